package com.pelnovia.security;

/** Supplies the passphrase that decrypts a private key. */
public interface SecretKeyCallback {
	void setVerifier(SecretKeyVerifier verifier);

	String getPassphrase(String hint);

	String getPassphrase(String name, String hint);
}
