/*
 * Builds a signed .mxt zip from a folder of Python extension files. main checks the arguments and
 * hands them to packagePythonExtension, which decodes the private key using AdminSecretKeyCallback
 * for the passphrase. It then walks the folder, zipping each file while a SHA1 DigestOutputStream
 * records a per-file hex digest. Those digests are added to the folder's top-level meta_info.dict,
 * which is stored under the module's metadata resource and signed. The signature and key version
 * go into the signature resource, so the signature covers every file through its digest.
 */
package com.pelnovia.admin;

import com.infinitekind.util.StreamTable;
import com.infinitekind.util.StringEncodingException;
import com.infinitekind.util.StringUtils;
import com.pelnovia.apps.md.controller.ModuleLoader;
import com.pelnovia.security.KeyUtil;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.DigestOutputStream;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packages and signs a python extension. */
public class PythonExtensionPackager {

	public static void main(final String[] argv) throws Exception {
		// Four arguments are required. A fifth optional one names the output folder, which
		// otherwise defaults to the current directory.
		if (argv.length < 4) {
			System.err.println("usage: java PythonExtensionPackager <privkeyfile> <privkeyversion> <extensionID> <python-folder> [<output-folder>]");
			System.exit(1);
			return;
		}
		
		String privFileStr = argv[0];
		String keyVersion = argv[1];
		String moduleID = argv[2];
		String pythonDir = argv[3];
		
		Path outputDir = null;
		if (argv.length > 4) {
			outputDir = Paths.get(argv[4]);
		}
		
		packagePythonExtension(new File(privFileStr), keyVersion, moduleID, Paths.get(pythonDir), outputDir);
	}

	/**
	 * The order of steps matters here. The digest table must be complete before the metadata is
	 * serialized, and the signature is computed over exactly the metadata bytes stored in the zip.
	 */
	private static void packagePythonExtension(final File privateKeyFile, 
											   final String keyVersion,
											   final String moduleID,
											   final Path pythonFolder,
											   Path outputDir) throws Exception {
		StreamTable privKeyInfo = new StreamTable();
		privKeyInfo.readFromFile(privateKeyFile);
		PrivateKey privKey = KeyUtil.decodePrivateKey(privKeyInfo, new AdminSecretKeyCallback());
		
		if (outputDir == null) {
			outputDir = Paths.get(".");
		}
		
		// For example, moduleID "abc" with no output folder gives ./abc.mxt.
		File outputFile = new File(outputDir.toFile(), moduleID + ".mxt");
		
		FileOutputStream fOut = new FileOutputStream(outputFile);
		ZipOutputStream zipOut = new ZipOutputStream(new BufferedOutputStream(fOut));
		
		// set up an output stream to include the digest in
		final MessageDigest digest = MessageDigest.getInstance("SHA1");
		// Bytes written through hashOut update the digest before reaching zipOut. Bytes written to
		// zipOut directly, such as the metadata and signature entries, bypass it.
		DigestOutputStream hashOut = new DigestOutputStream(zipOut, digest);
		hashOut.on(true);

		final String metaDataResource = ModuleLoader.getFeatureModuleMetaResource(moduleID);
		final StreamTable digestTable = new StreamTable();
		final StreamTable metadata = new StreamTable();

		// Zip entry names are relative, so for example "/a/b" becomes "a/b".
		String signatureRsrc = ModuleLoader.getSignatureResource(moduleID);
		// strip any leading slashes
		while (signatureRsrc.startsWith("/")) {
			signatureRsrc = signatureRsrc.substring(1);
		}
		
		System.err.println("Adding files: ");
		// Used as a set of relative names already added; the values are unused.
		final HashMap<String, String> entryNames = new HashMap<>();
		Files.walkFileTree(pythonFolder, new SimpleFileVisitor<Path>() {

			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// directories below the python folder go through visitFile, which skips hidden ones
				return dir.equals(pythonFolder) ? FileVisitResult.CONTINUE : visitFile(dir, attrs);
			}

			@Override
			public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) throws IOException {
				String filename = file.getFileName().toString();
				// For a regular file, SKIP_SUBTREE acts like CONTINUE under Files.walkFileTree.
				if (filename.startsWith(".")) { // skip any hidden file (like, .DS_Store) and directory
					return FileVisitResult.SKIP_SUBTREE;
				}
				if (attrs.isDirectory()) {
					// skip directories (just return)
					return FileVisitResult.CONTINUE;
				}
				Path relativePath = pythonFolder.relativize(file);
				// Separators are normalized to '/' so entry names and digest keys match across
				// platforms. For example, "pkg\mod.py" becomes "pkg/mod.py".
				String relativeName = relativePath.toString().replace(File.separatorChar, '/');
				// Only a meta_info.dict directly inside the folder counts as metadata. Deeper
				// copies and any signature.dict fall to the next branch and are left out.
				if (filename.equals("meta_info.dict") && relativePath.getNameCount() == 1) { // meta file on the base dir
					// read in the meta data but don't include it yet
					try {
						metadata.readFromFile(file.toFile());
					}
					catch (StringEncodingException e) {
						System.err.println("Error parsing metadata file " + relativeName);
						e.printStackTrace();
						// TERMINATE ends the walk without an exception. The metadata size check
						// after the walk then decides whether packaging goes on.
						return FileVisitResult.TERMINATE;
					}
				}
				else if (filename.equals("meta_info.dict") || filename.equals("signature.dict")) {
					// skip meta data or the signature file, they need to be added later
					System.err.println("Ignoring metadata/signature file: " + relativeName);
				}
				else if (entryNames.containsKey(relativeName)) {
					System.err.println("Skipping duplicate resource: " + relativeName);
				}
				else {
					System.err.println("  " + relativeName);
					// Resetting ensures each digest covers only this file's bytes.
					digest.reset();
					entryNames.put(relativeName, "");
					InputStream entryIn = new FileInputStream(file.toFile());
					
					zipOut.putNextEntry(new ZipEntry(relativeName));
					byte[] buf = new byte[1024];
					int r; // copy this python file, generating its digest along the way
					while ((r = entryIn.read(buf, 0, buf.length)) >= 0) {
						hashOut.write(buf, 0, r);
					}
					entryIn.close();
					hashOut.flush();
					zipOut.closeEntry();
					// Maps the relative name to the hex form of this file's SHA1 digest.
					digestTable.put(relativeName, StringUtils.encodeHex(digest.digest(), false));
				}
				return FileVisitResult.CONTINUE;
			}
			
		});
		
		// Without top-level metadata, the partial zip is closed and deleted before the exception
		// is thrown.
		if (metadata.size() <= 0) {
			System.err.println("Error: no metadata file (meta_info.dict) was found in the script folder (" + pythonFolder + ")");
			zipOut.close();
			outputFile.delete();
			throw new Exception("Error: no metadata file (meta_info.dict) was found in the script folder (" + pythonFolder + ")");
		}
		hashOut.on(false);
		
		metadata.put("digests", digestTable);
		metadata.put("digest_alg", "sha1");
		metadata.put("extension_type", "python");
		
		// For example, a minbuild of 1500, or no minbuild at all, becomes 2012, while 3000 is left
		// unchanged.
		if (metadata.getInt("minbuild", 0) < 2012) {
			// raise minbuild to at least 2012
			metadata.put("minbuild", 2012);
		}
		
		// The metadata is serialized once, so the stored entry and the signed data are identical
		// bytes.
		ByteArrayOutputStream metaOut = new ByteArrayOutputStream();
		metadata.writeTo(metaOut);
		
		byte[] metaDataBytes = metaOut.toByteArray();
		System.err.println("writing " + metaDataBytes.length + " bytes of meta data for " + metaDataResource);
		zipOut.putNextEntry(new ZipEntry(metaDataResource));
		zipOut.write(metaDataBytes);
		zipOut.closeEntry();
		
		// KeyUtil picks the signature algorithm to match the key.
		Signature mdSignature = KeyUtil.getSignatureForKey(privKey);
		mdSignature.initSign(privKey);
		mdSignature.update(metaDataBytes);
		byte[] signatureBytes = mdSignature.sign();
		
		StreamTable signatureTable = new StreamTable();
		signatureTable.put("key_version", keyVersion);
		signatureTable.put("signature", StringUtils.encodeHex(signatureBytes, false));
		zipOut.putNextEntry(new ZipEntry(signatureRsrc));
		// The signature table is written straight into its zip entry, which is the last entry in
		// the archive.
		signatureTable.writeTo(zipOut);
		zipOut.closeEntry();
		
		zipOut.finish();
		zipOut.close();
		fOut.close();

		System.err.println("packaged extension " + moduleID + " build " + metadata.getStr("module_build", "???"));
		System.err.println("  module_name: " + metadata.getStr("module_name", null));
		System.err.println("       vendor: " + metadata.getStr("vendor", null));
		System.err.println("   vendor_url: " + metadata.getStr("vendor_url", null));
		System.err.println("  module_desc: " + metadata.getStr("module_desc", null));
		System.err.println("       vendor: " + metadata.getStr("vendor", null));
		
	}

}
