/*
 * Runs PrintExtensionInfo.main twice on one five-module list file and checks the HTML each run
 * writes. The first run is the default; the second puts -old before the list and output paths. The
 * checks cover which modules appear, their order, the alternating even and odd paragraph classes,
 * and the vendor links and descriptions.
 */
package com.pelnovia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PrintExtensionInfoTest {
	@TempDir
	Path dir;

	@Test
	void printsNewerExtensionsByDefaultAndOldOnesWithOldFlag() throws Exception {
		Path list = dir.resolve("list.dict");
		// Zeta and Old use different URL keys, and Zeta and Alpha use different description keys.
		Files.writeString(list, "{ \"feature_modules\" = [\n"
			+ "{ \"name\" = \"Zeta\" \"minbuild\" = \"1500\" \"vendor\" = \"Z Inc\" \"vendor_url\" = \"https://z.example\" \"desc\" = \"Charts\" }\n"
			+ "{ \"name\" = \"Alpha\" \"minbuild\" = \"2000\" \"vendor\" = \"A Co\" \"module_desc\" = \"Exports\" }\n"
			+ "{ \"name\" = \"Old\" \"minbuild\" = \"500\" \"vendor\" = \"O Co\" \"vendor.url\" = \"https://o.example\" }\n"
			+ "{ \"name\" = \"Broken\" \"minbuild\" = \"1500\" \"error\" = \"fails\" }\n"
			+ "{ \"name\" = \"Dropped\" \"minbuild\" = \"500\" \"maxbuild\" = \"900\" }\n"
			+ "] }\n");

		Path newer = dir.resolve("newer.html");
		PrintExtensionInfo.main(new String[] { list.toString(), newer.toString() });
		String html = Files.readString(newer);
		assertTrue(html.startsWith("<div id=\"extlist\" class=\"extension_list\">"));
		assertTrue(html.indexOf("<p class=\"extinfo_even\">\n<h2 class=\"extname\">Alpha</h2>")
			< html.indexOf("<p class=\"extinfo_odd\">\n<h2 class=\"extname\">Zeta</h2>"));
		assertTrue(html.contains("<span class=\"extvendor\">A Co</span>\n<span class=\"extdescription\">Exports</span>"));
		assertTrue(html.contains("<span class=\"extvendor\"><a href=\"https://z.example\">Z Inc</a></span>\n<span class=\"extdescription\">Charts</span>"));
		// Splitting on "<h2" yields one more piece than there are headings, so two means Old,
		// Broken and Dropped are all left out.
		assertEquals(2, html.split("<h2").length - 1);

		Path old = dir.resolve("old.html");
		PrintExtensionInfo.main(new String[] { "-old", list.toString(), old.toString() });
		html = Files.readString(old);
		assertTrue(html.contains("<h2 class=\"extname\">Old</h2>"));
		assertTrue(html.contains("<a href=\"https://o.example\">O Co</a>"));
		// Only Old is listed here; Dropped, though its minbuild is as low, does not appear.
		assertEquals(1, html.split("<h2").length - 1);
	}
}
