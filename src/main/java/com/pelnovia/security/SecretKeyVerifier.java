package com.pelnovia.security;

/** Checks a secret key; handed to a {@link SecretKeyCallback}. */
public interface SecretKeyVerifier {
}
