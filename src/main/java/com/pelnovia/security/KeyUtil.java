package com.pelnovia.security;

import com.infinitekind.util.StreamTable;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.HexFormat;
import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class KeyUtil {
	/**
	 * Asks for a passphrase on the console without echo. Without a console (input piped), the
	 * prompt goes to standard error and one line of standard input is read.
	 */
	public static char[] getPassphrase(String prompt) {
		Console console = System.console();
		if (console != null) {
			return console.readPassword("%s: ", prompt);
		}
		System.err.print(prompt + ": ");
		try {
			String line = new BufferedReader(new InputStreamReader(System.in)).readLine();
			return line == null ? null : line.toCharArray();
		}
		catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	/** A missing passphrase (end of input) counts as an empty one. */
	public static String getStringFromPassphrase(char[] passphrase) {
		return passphrase == null ? "" : new String(passphrase);
	}

	/**
	 * Decrypts the key whose "priv_key" is the hex of a passphrase-encrypted PKCS#8 key, and whose
	 * "key_alg" names its algorithm. The optional "hint" is handed to the callback.
	 */
	public static PrivateKey decodePrivateKey(StreamTable keyInfo, SecretKeyCallback callback) throws GeneralSecurityException, IOException {
		EncryptedPrivateKeyInfo encryptedKey = new EncryptedPrivateKeyInfo(HexFormat.of().parseHex(keyInfo.getStr("priv_key", "")));
		AlgorithmParameters params = encryptedKey.getAlgParameters();
		// the PBES2 parameters are named for the key derivation and the cipher, e.g. PBEWithHmacSHA256AndAES_256
		String pbeAlgorithm = params.toString();
		PBEKeySpec passphrase = new PBEKeySpec(callback.getPassphrase(keyInfo.getStr("hint", null)).toCharArray());
		Cipher cipher = Cipher.getInstance(pbeAlgorithm);
		cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance(pbeAlgorithm).generateSecret(passphrase), params);
		return KeyFactory.getInstance(keyInfo.getStr("key_alg", null)).generatePrivate(encryptedKey.getKeySpec(cipher));
	}

	/** A SHA-1 signature with the key's algorithm. */
	public static Signature getSignatureForKey(PrivateKey key) throws GeneralSecurityException {
		return Signature.getInstance("SHA1with" + key.getAlgorithm());
	}
}
