/*
 * Reads a StreamTable file whose 'feature_modules' list holds one table per extension and sorts
 * the entries by name. It writes an HTML div with one paragraph per selected extension, either to
 * standard output or to a UTF-8 file. Entries carrying an 'error' key are left out, as are entries
 * whose build range falls outside the selection chosen by -old. Printed rows alternate between
 * even and odd CSS classes.
 */
package com.pelnovia.admin;

import com.infinitekind.util.StreamTable;
import com.infinitekind.util.StreamVector;

import java.io.File;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Comparator;

/** Generates an HTML fragment describing extensions */
public class PrintExtensionInfo {
	private static void printUsage() {
		System.err.println("usage: java [-text] [-v] [-old] com.pelnovia.admin.PrintExtensionInfo <extension-file> [<outputfile>]");
	}
	
	public static void main(final String[] argv) throws Exception {
		String inputFilename = null;
		String outputFilename = null;
		boolean verbose = false;
		boolean textFormat = false;
		boolean printNewerExtensions = true;

		// Flags may appear anywhere. The first bare argument is the input file and the second the
		// output file. A third bare argument or an unknown flag exits with status 1.
		for (String arg : argv) {
			if (arg.startsWith("-")) {
				arg = arg.substring(1);
				if (arg.equals("v")) {
					verbose = true;
				}
				else if (arg.equals("text")) {
					textFormat = true;
				}
				else if (arg.equals("old")) {
					printNewerExtensions = false;
				}
				else {
					printUsage();
					System.exit(1);
				}
			}
			else {
				if (inputFilename == null) {
					inputFilename = arg;
				}
				else if (outputFilename == null) {
					outputFilename = arg;
				}
				else {
					System.err.println("unrecognised parameter: '" + arg + "'");
					printUsage();
					System.exit(1);
				}
			}
		}
		
		if (inputFilename == null) {
			System.err.println("no input filename provided");
			printUsage();
			System.exit(1);
		}
		
		StreamTable extInfo = new StreamTable();
		extInfo.readFromFile(new File(inputFilename));
		
		// The cast expects the value under 'feature_modules' to be a StreamVector. A missing list
		// ends the run with status 1.
		StreamVector extensionsList = (StreamVector) extInfo.get("feature_modules");
		if (extensionsList == null) {
			System.err.println("No 'feature_modules' list found in FI list file '" + inputFilename + "'");
			System.exit(1);
		}
		// Entries without a name compare as empty strings, so they sort first. The comparison is
		// case-sensitive, so "Zeta" sorts before "alpha".
		Collections.sort(extensionsList, new Comparator<Object>() {
				@Override
				public int compare(Object o1, Object o2) {
					StreamTable extInfo1 = (StreamTable) o1;
					StreamTable extInfo2 = (StreamTable) o2;
					return extInfo1.getStr("name", "").compareTo(
						   extInfo2.getStr("name", ""));
				}
			});
		
		PrintWriter out = null;
		if (outputFilename == null) {
			out = new PrintWriter(System.out);
		} else {
			out = new PrintWriter(outputFilename, StandardCharsets.UTF_8);
		}
		
		out.println("<div id=\"extlist\" class=\"extension_list\">");
		int rowIdx = 0;
		for (Object extensionInfoObj : extensionsList) {
			StreamTable extRecord = (StreamTable) extensionInfoObj;
			if (extRecord.containsKey("error")) {
				continue;
			}
			
			long minBuild = extRecord.getLong("minbuild", 0);
			// By default only newer entries are kept. For example, minbuild 2012 with no maxbuild
			// passes: 999999 >= 950, 2012 <= 50000 and 2012 >= 1000. With -old that same entry is
			// skipped, while minbuild 500 passes only under -old. Entries with maxbuild below 950
			// or minbuild above 50000 are dropped in either mode.
			if (extRecord.getLong("maxbuild", 999999) < 950
					|| minBuild > 50000 
					|| (printNewerExtensions && minBuild < 1000)
					|| (!printNewerExtensions && minBuild >= 1000)) {
				// skip entries outside the selected build range
				continue;
			}
			
			// 'vendor_url' is preferred, with 'vendor.url' as the fallback. A null result selects
			// the plain vendor span without a link.
			String vendorURL = extRecord.getStr("vendor_url", extRecord.getStr("vendor.url", null));
			out.println("<p class=\"extinfo_" + (rowIdx % 2 == 0 ? "even" : "odd") + "\">");
			out.println("<h2 class=\"extname\">" + extRecord.getStr("name", "?") + "</h2>");
			out.println("<a class=\"extdownload\" href=\"" + extRecord.getStr("module_url", "") + "\">download</a>");
			out.println("<span class=\"extversion\">v" + extRecord.getStr("module_build", "?") + "</span>");
			if (vendorURL != null) {
				out.println("<span class=\"extvendor\"><a href=\"" + vendorURL + "\">" + extRecord.getStr("vendor", "?") + "</a></span>");
			}
			else {
				out.println("<span class=\"extvendor\">" + extRecord.getStr("vendor", "?") + "</span>");
			}
			// 'desc' is preferred, then 'module_desc', then "?".
			out.println("<span class=\"extdescription\">" + extRecord.getStr("desc", extRecord.getStr("module_desc", "?")) + "</span>");
			out.println("</p>");

			// Only printed rows are counted, so skipped entries do not disturb the even/odd
			// alternation.
			rowIdx += 1;
		}
		out.println("</div>");

		// Flushing covers both destinations. Only a file writer is closed, so System.out stays
		// open.
		out.flush();
		if (outputFilename != null) {
			out.close();
		}
	}

}
