package com.pelnovia.apps.md.controller;

/** Names the resources of a feature module, which lie in a folder named for the module ID. */
public class ModuleLoader {
	public static String getFeatureModuleMetaResource(String moduleID) {
		return moduleID + "/meta_info.dict";
	}

	/** A classpath resource, so it starts with a slash. */
	public static String getSignatureResource(String moduleID) {
		return "/" + moduleID + "/signature.dict";
	}
}
