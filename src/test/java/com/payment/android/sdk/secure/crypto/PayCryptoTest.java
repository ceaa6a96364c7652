/*
 * Checks PayCrypto.encryptCardData by undoing it by hand. The token is split into its RSA and AES
 * parts, the AES key is rebuilt from the same random characters, and the card text is decrypted.
 * The private random field is swapped through reflection for a SecureRandom whose nextInt always
 * returns 0 and whose nextBytes fills with 7, which fixes the wrapped key.
 */
package com.payment.android.sdk.secure.crypto;

import static org.junit.Assert.assertEquals;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;

public class PayCryptoTest {

    /** The card goes out as "number;MM;year;cvv;holder", AES-encrypted (OpenSSL salted format)
     *  under the key that the RSA part wraps for the gateway. */
    @Test
    public void cardDataDecryptsWithTheWrappedKey() throws Exception {
        PayCrypto crypto = new PayCrypto(Environment.SANDBOX);
        Field random = PayCrypto.class.getDeclaredField("random");
        random.setAccessible(true);
        random.set(crypto, new SecureRandom() {
            @Override public int nextInt(int bound) { return 0; }
            @Override public void nextBytes(byte[] bytes) { Arrays.fill(bytes, (byte) 7); }
        });

        String token = crypto.encryptCardData("4111111111111111", 7, 2030, "123", "Somchai J");

        // The first four hex digits give the length of the Base64 RSA part. Padded Base64 of 128
        // bytes, one block of a 1024-bit key, is 172 characters.
        int rsaLength = Integer.parseInt(token.substring(0, 4), 16);
        assertEquals(128, Base64.getDecoder().decode(token.substring(4, 4 + rsaLength)).length);
        byte[] data = Base64.getDecoder().decode(token.substring(4 + rsaLength));
        assertEquals("Salted__", new String(data, 0, 8, StandardCharsets.US_ASCII));

        // The wrapped key: SHA-256 of ten characters drawn from the set ("A" each time here).
        byte[] key = MessageDigest.getInstance("SHA-256").digest("AAAAAAAAAA".getBytes(StandardCharsets.US_ASCII));
        // The pass is the Base64 text of the digest, not the raw 32 bytes.
        byte[] pass = Base64.getEncoder().encodeToString(key).getBytes(StandardCharsets.US_ASCII);
        // The salt is read back from bytes 8 to 15, right after the Salted__ tag, so the test does
        // not depend on how it was drawn.
        byte[] salt = Arrays.copyOfRange(data, 8, 16);
        byte[] derived = new byte[48], round = new byte[0];
        // OpenSSL's key derivation with MD5 and one iteration: each 16-byte block is MD5 of the
        // previous block, the pass and the salt. Three blocks give a 32-byte AES key and a 16-byte
        // IV.
        for (int at = 0; at < 48; at += 16) {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(round);
            md5.update(pass);
            round = md5.digest(salt);
            System.arraycopy(round, 0, derived, at, 16);
        }
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(derived, 0, 32, "AES"), new IvParameterSpec(derived, 32, 16));
        // Decryption starts at byte 16, past the tag and the salt.
        byte[] plain = aes.doFinal(data, 16, data.length - 16);

        // Month 7 comes out zero-padded as 07.
        assertEquals("4111111111111111;07;2030;123;Somchai J", new String(plain, StandardCharsets.US_ASCII));
    }
}
