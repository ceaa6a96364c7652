/*
 * Selects which embedded RSA public key PayCrypto encrypts with.
 */
package com.payment.android.sdk.secure.crypto;

public enum  Environment {
  SANDBOX,
  PRODUCTION
}
