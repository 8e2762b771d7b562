/*
 * Supplies the passphrase for decrypting a private key by trying, in order, the pelnovia_key_pass
 * system property, the PELNOVIA_KEY_PASS environment variable and an interactive prompt through
 * KeyUtil. The verifier passed in is not kept.
 */
package com.pelnovia.admin;

import com.pelnovia.security.KeyUtil;
import com.pelnovia.security.SecretKeyCallback;
import com.pelnovia.security.SecretKeyVerifier;

class AdminSecretKeyCallback implements SecretKeyCallback {
	@Override
	public void setVerifier(SecretKeyVerifier verifier) {
		// ignore
	}
	
	private void logPassphrase(String desc, String passphrase) {
	}

	@Override
	public String getPassphrase(String hint) {
		// Delegates with no key name, so the prompt refers to "this key".
		return getPassphrase(null, hint);
	}

	@Override
	public String getPassphrase(String name, String hint) {
		String passphrase = System.getProperty("pelnovia_key_pass", null);
		logPassphrase("pelnovia_key_pass property", passphrase);
		// A blank property falls through to the environment. The environment variable is returned
		// whenever it is set, even if empty.
		if (passphrase != null && !passphrase.isBlank())
			return passphrase;
		
		passphrase = System.getenv("PELNOVIA_KEY_PASS");
		logPassphrase("PELNOVIA_KEY_PASS environment variable", passphrase);
		if (passphrase != null)
			return passphrase;

		String prompt = "Enter a passphrase to decrypt " + (name == null ? "this key" : name);
		if (hint != null) {
			prompt += " (hint: " + hint + ")";
		}
		passphrase = KeyUtil.getStringFromPassphrase(KeyUtil.getPassphrase(prompt));
		logPassphrase("prompted passphrase", passphrase);
		return passphrase;
	}
}
