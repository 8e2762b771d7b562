/*
 * Packages an extension folder with PythonExtensionPackager.main and checks the signed .mxt
 * archive it writes. The signing key is an RSA key made before each test and stored in the
 * encrypted key file format that KeyUtil.decodePrivateKey reads. The arguments are the key file, a
 * key version, the module ID, the source folder and the output folder. One test checks the
 * archive's entries, its rewritten metadata and its signature; the other checks that a missing or
 * malformed meta_info.dict makes the run fail.
 */
package com.pelnovia.admin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.infinitekind.util.StreamTable;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.AlgorithmParameters;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.HexFormat;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PythonExtensionPackagerTest {
	@TempDir
	Path dir;

	/**
	 * Set before each test, so the signature can be checked against the matching public key.
	 */
	KeyPair keyPair;

	/** Writes an RSA key encrypted with a passphrase in the key file format, and sets that passphrase. */
	@BeforeEach
	void writeKeyFile() throws Exception {
		keyPair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
		String pbe = "PBEWithHmacSHA256AndAES_128";
		Cipher cipher = Cipher.getInstance(pbe);
		cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance(pbe).generateSecret(new PBEKeySpec("test pass".toCharArray())));
		byte[] encrypted = cipher.doFinal(keyPair.getPrivate().getEncoded());
		// Rewrapping the cipher's encoded parameters as PBES2 gives the EncryptedPrivateKeyInfo
		// the algorithm parameters whose toString decodePrivateKey passes to Cipher.getInstance.
		AlgorithmParameters pbes2 = AlgorithmParameters.getInstance("PBES2");
		pbes2.init(cipher.getParameters().getEncoded());
		StreamTable keyInfo = new StreamTable();
		keyInfo.put("key_alg", "RSA");
		keyInfo.put("priv_key", HexFormat.of().formatHex(new EncryptedPrivateKeyInfo(pbes2, encrypted).getEncoded()));
		try (OutputStream out = Files.newOutputStream(dir.resolve("key.dict"))) {
			keyInfo.writeTo(out);
		}
		System.setProperty("pelnovia_key_pass", "test pass");
	}

	/**
	 * StreamTable reads only from a File, so the entry is first copied to entry.dict; each call
	 * overwrites that one file.
	 */
	private StreamTable readTable(ZipFile zip, String entryName) throws Exception {
		Path file = Files.write(dir.resolve("entry.dict"), zip.getInputStream(zip.getEntry(entryName)).readAllBytes());
		StreamTable table = new StreamTable();
		table.readFromFile(file.toFile());
		return table;
	}

	@Test
	void packagesAndSignsFolder() throws Exception {
		Files.createDirectories(dir.resolve("ext/lib"));
		Files.writeString(dir.resolve("ext/meta_info.dict"), "{ \"module_name\" = \"Hello\" \"minbuild\" = \"1500\" }");
		Files.writeString(dir.resolve("ext/main.py"), "print('hello')\n");
		Files.writeString(dir.resolve("ext/lib/helper.py"), "X = 1\n");
		Files.writeString(Files.createDirectories(dir.resolve("ext/.git")).resolve("config"), "hidden\n");

		PythonExtensionPackager.main(new String[] { dir.resolve("key.dict").toString(), "3", "hello", dir.resolve("ext").toString(), dir.toString() });

		try (ZipFile zip = new ZipFile(dir.resolve("hello.mxt").toFile())) {
			// Files keep their paths relative to the folder, meta_info.dict moves under the module
			// ID beside the new signature.dict, and the .git folder is left out.
			assertEquals(Set.of("main.py", "lib/helper.py", "hello/meta_info.dict", "hello/signature.dict"),
				zip.stream().map(ZipEntry::getName).collect(Collectors.toSet()));
			StreamTable metadata = readTable(zip, "hello/meta_info.dict");
			// The minbuild of 1500 in the source is expected to come out as 2012.
			assertEquals("2012", metadata.getStr("minbuild", null));
			String helperDigest = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest("X = 1\n".getBytes()));
			// The digests table maps each packaged path to the lowercase hex SHA-1 of its bytes.
			assertEquals(helperDigest, ((StreamTable) metadata.get("digests")).getStr("lib/helper.py", null));

			StreamTable signature = readTable(zip, "hello/signature.dict");
			assertEquals("3", signature.getStr("key_version", null));
			// SHA1withRSA matches what KeyUtil.getSignatureForKey builds for an RSA key, and the
			// signed data is the exact bytes of the packaged meta_info.dict.
			Signature verifier = Signature.getInstance("SHA1withRSA");
			verifier.initVerify(keyPair.getPublic());
			verifier.update(zip.getInputStream(zip.getEntry("hello/meta_info.dict")).readAllBytes());
			assertTrue(verifier.verify(HexFormat.of().parseHex(signature.getStr("signature", ""))));
		}
	}

	@Test
	void failsWithoutMetadataFile() throws Exception {
		Files.createDirectories(dir.resolve("ext"));
		Files.writeString(dir.resolve("ext/main.py"), "print('hello')\n");
		Exception error = assertThrows(Exception.class, () -> PythonExtensionPackager.main(new String[] {
			dir.resolve("key.dict").toString(), "3", "hello", dir.resolve("ext").toString(), dir.toString() }));
		assertTrue(error.getMessage().contains("no metadata file (meta_info.dict)"));

		// a malformed meta_info.dict is not packaged in part
		Files.writeString(dir.resolve("ext/meta_info.dict"), "{ \"module_name\" = \"Hello\" \"vendor\" = }");
		// The value after vendor = is a closing brace, which StreamTable.readValue rejects as
		// malformed.
		assertThrows(Exception.class, () -> PythonExtensionPackager.main(new String[] {
			dir.resolve("key.dict").toString(), "3", "hello", dir.resolve("ext").toString(), dir.toString() }));
	}
}
