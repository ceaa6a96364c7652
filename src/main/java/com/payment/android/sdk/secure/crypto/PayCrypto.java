/*
 * Encrypts card details into one string using a hybrid scheme. encryptCardData joins the fields
 * with semicolons, and encryptPayload then makes a fresh random 32-byte key. It encrypts the text
 * with AES-CBC under a key and IV derived from that key and a random salt, and encrypts the same
 * key with RSA under the public key for the chosen Environment. The result is a hex length of the
 * RSA part, then the RSA part, then the AES part, all Base64 text. Any failure yields an empty
 * string, with details printed only when logging is on.
 */
package com.payment.android.sdk.secure.crypto;

import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secure Card Data Encryption.
 **/
public final class PayCrypto {

  /**
   * Initialise {@link PayCrypto} with its default environment and no debug log.
   */
  private PayCrypto() {
    this(Environment.PRODUCTION, false);
  }

  public PayCrypto(Environment environment) {
    this(environment, false);
  }

  public PayCrypto(Environment environment, boolean enableLog) {
    // A null environment leaves the field's PRODUCTION default, which is set before this body
    // runs.
    if (environment != null) this.environment = environment;
    this.enableLog = enableLog;
    if (enableLog) {
      System.out.println("SecurePaySDK[Version] : 1.1.1");
      System.out.println("SecurePaySDK[APIEnvironment] : " + this.environment.name());
    }
  }

  /**
   * Fields are separated by semicolons and left empty where null or non-positive, so a null cvv2
   * with month 7 gives "ccn;07;year;;holder"; the separators stay, so each field keeps its
   * position.
   */
  public String encryptCardData(String ccn, int month, int year, String cvv2, String cardHolder) {
    lastInput = ccn;
    StringBuilder payload = new StringBuilder();
    payload.append(ccn == null ? "" : ccn).append(";");
    // Month 7 becomes "07"; an out-of-range month such as 13 is still written as "13".
    payload.append(month > 0 ? formatExpiryMonth(month): "").append(";");
    payload.append(year > 0 ? year: "").append(";");
    payload.append(cvv2 == null ? "" : cvv2).append(";");
    payload.append(cardHolder == null ? "" : cardHolder);
    return encryptPayload(payload);
  }

  // Length of the data as hex, left-padded with zeros to at least four digits.
  private String lengthPrefix(String data) {
    String length = "";
    // For example, a 172-character string gives "ac", which is padded to "00ac"; lengths of 65536
    // or more give five or more digits and are not cut.
    length = Integer.toHexString(data.length());
    if (length.length() < 4) {
      switch (length.length()) {
        case 0:
          length = "0000";
          break;
        case 1:
          length = "000" + length;
          break;
        case 2:
          length = "00" + length;
          break;
        case 3:
          length = "0" + length;
          break;
      }
    }
    return length;
  }

  /**
   * US-ASCII encoding turns any non-ASCII character, such as an accented letter in a cardholder
   * name, into '?'.
   */
  private final String charsetName = "US-ASCII";
  private final String digestAlgorithm = "SHA-256";
  private final String md5Algorithm = "MD5";
  private final String rsaAlgorithm = "RSA";
  private final String rsaTransform = "RSA/ECB/PKCS1Padding";
  private final String aesAlgorithm = "AES";
  private final String aesTransform = "AES/CBC/PKCS5Padding";
  /**
   * Ten characters drawn from these 76 form the seed that hashRandomKey hashes; all are ASCII, so
   * toBytes keeps each one intact.
   */
  private final String randomCharset = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789!@#$%^&*()-+=_";
  /**
   * Written before the salt so the AES output begins with this marker, which puts the salt at
   * bytes 8 to 15.
   */
  private final String saltPrefix = "Salted__";
  private Environment environment = Environment.PRODUCTION;
  private final String productionPublicKey =
      "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQC/1ljsxI+r6qQraTFrHfWNrV41vxumBF+4ILAG3WsN6HEBQU2wSUv/IyQmZkiys1ilOb+OOuQTH8OXMnqQg9E4epyePW3L7IeOieSbIIDeSX6UpTWmT/Fs7moWZkN8RpuCV0u87n3AY2tQbtcSqwEKi2sxzWLFwscoGn6N5yVIpQIDAQAB";
  private final String sandboxPublicKey =
      "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDKakJC+2MSZikKoPzlNqXvJCuWNLhejg3gMRePSetYNNgnhyqFwwAR7t7i/B2QFZoixSYc2/23cJz0jA5O+q+Cu3fycqKlf1L9966+X3B9nyHe2eKQZr8KrcS/8+sEKcd0pLATY4AleW1iktuN+2oghrDKuv+aDNztWcOy+PTofwIDAQAB";
  /**
   * One generator serves both the salt and the random key characters.
   */
  private final SecureRandom random = new SecureRandom();
  private String lastInput = "";
  private boolean enableLog = false;

  // Output: hex length of the RSA part, the RSA-encrypted key, then the AES-encrypted payload.
  private String encryptPayload(StringBuilder payload) {
    try {
      // The same key feeds both ciphers: AES uses it to derive its key and IV, and RSA carries it
      // so the receiver can repeat that derivation.
      byte[] X_KEY = hashRandomKey();
      String data = aesEncrypt(X_KEY, payload.toString());
      String info = rsaEncrypt(X_KEY);
      // The prefix marks where the RSA part ends and the AES part starts, since both are Base64 of
      // varying length.
      String prefix = lengthPrefix(info);
      return prefix + info + data;
    } catch (Exception e) {
      if (enableLog) {
        e.printStackTrace();
        System.err.println("SecurePaySDK[CardInfo] : execute encryption failed.");
      }
    }
    // Reached only after an exception, so callers get an empty string rather than a throw.
    return "";
  }

  private String rsaEncrypt(byte[] pt) throws UnsupportedEncodingException, InvalidKeyException,
      NoSuchAlgorithmException, InvalidKeySpecException, BadPaddingException,
      IllegalBlockSizeException, NoSuchPaddingException {

    if (pt != null && pt.length > 0) {
      // SANDBOX picks the sandbox key, and PRODUCTION picks the production key.
      byte[] xKey2 = fromBase64(
          (environment.equals(Environment.SANDBOX) ? sandboxPublicKey : productionPublicKey));
      X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(xKey2);
      KeyFactory keyFactory = KeyFactory.getInstance(rsaAlgorithm);
      PublicKey yKey = keyFactory.generatePublic(publicKeySpec);
      Cipher cipher = Cipher.getInstance(rsaTransform);
      cipher.init(Cipher.ENCRYPT_MODE, yKey);
      // The RSA input is the Base64 text of the 32-byte key (44 ASCII bytes), not the raw bytes,
      // so the receiver must Base64-decode after decrypting.
      return toBase64(cipher.doFinal(toBase64(pt).getBytes(charsetName)));
    }
    if(enableLog){
      System.err.println("SecurePaySDK[Encrypt] : Key not exists, encryption failed.");
    }
    // A null or empty key yields an empty string, which encryptPayload still joins behind the
    // prefix "0000".
    return "";
  }

  private String aesEncrypt(byte[] xKey, String message)
      throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
      NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException, NoSuchPaddingException {
    if (xKey != null && xKey.length > 0) {
      // A fresh 8-byte salt per call makes the derived key and IV differ even for identical
      // payloads.
      byte[] salt_bytes = randomBytes(8);
      byte[] pt = message.getBytes(charsetName);
      byte[] cryptoKey = new byte[32];
      byte[] cryptoIV = new byte[16];
      // The password is the Base64 form of the key, the same text RSA encrypts, so both sides
      // derive from the same 44 characters.
      deriveKeyAndIv(toBase64(xKey), salt_bytes, cryptoKey, cryptoIV);
      SecretKeySpec key = new SecretKeySpec(cryptoKey, aesAlgorithm);
      IvParameterSpec iv = new IvParameterSpec(cryptoIV);
      Cipher cipher = Cipher.getInstance(aesTransform);
      cipher.init(Cipher.ENCRYPT_MODE, key, iv);
      byte[] ct = cipher.doFinal(pt);
      // The extra 16 bytes of capacity cover the 8-byte marker plus the 8-byte salt.
      ByteArrayOutputStream baos = new ByteArrayOutputStream(16 + ct.length);
      baos.write(saltPrefix.getBytes(charsetName));
      baos.write(salt_bytes);
      baos.write(ct);
      return toBase64(baos.toByteArray());
    }
    if(enableLog){
      System.err.println("SecurePaySDK[EncryptMessage] : Key not exists, encryption failed.");
    }
    return "";
  }

  // Derives a 32-byte key and 16-byte IV by chained MD5 over (previous digest + pass + salt).
  private void deriveKeyAndIv(String passString, byte[] salt, byte[] resultKey, byte[] resultIv)
      throws UnsupportedEncodingException, NoSuchAlgorithmException {
    byte[] result = new byte[1000];
    byte[] tmpAppend = new byte[48];
    byte[] tmpPre = new byte[0];
    MessageDigest md = MessageDigest.getInstance(md5Algorithm);
    byte[] passBytes = passString.getBytes(charsetName);
    int currentPos = 0;
    boolean keyOk = false;
    // Each MD5 round adds 16 bytes, so three rounds reach 48. The first round hashes pass plus
    // salt (44+8=52 bytes), and later rounds prepend the previous digest (16+44+8=68 bytes).
    while (!keyOk) {
      int preLen = tmpPre.length;
      byte[] data = new byte[preLen + passBytes.length + salt.length];
      System.arraycopy(tmpPre, 0, data, 0, preLen);
      System.arraycopy(passBytes, 0, data, preLen, passBytes.length);
      System.arraycopy(salt, 0, data, preLen + passBytes.length, salt.length);
      tmpPre = md.digest(data);
      System.arraycopy(tmpPre, 0, result, currentPos, tmpPre.length);
      currentPos += tmpPre.length;
      if (currentPos >= 48) {
        keyOk = true;
      }
    }
    System.arraycopy(result, 0, tmpAppend, 0, 48);
    // Bytes 0 to 31 become the AES-256 key, and bytes 32 to 47 become the IV.
    System.arraycopy(tmpAppend, 0, resultKey, 0, 32);
    System.arraycopy(tmpAppend, 32, resultIv, 0, 16);
    md.reset();
  }

  private byte[] randomBytes(int length) {
    byte[] salt_bytes = new byte[length];
    random.nextBytes(salt_bytes);
    return salt_bytes;
  }

  private byte[] toBytes(char[] chars) {
    byte[] bytes = new byte[chars.length];
    for (int i = 0; i < bytes.length; i++) {
      bytes[i] = (byte) chars[i];
    }
    return bytes;
  }

  private char[] randomChars() {
    int length = 10;
    final char[] buffer = new char[length];
    for (int index = 0; index < buffer.length; index++) {
      buffer[index] = randomCharset.charAt(random.nextInt(randomCharset.length()));
    }
    return buffer;
  }

  private String formatExpiryMonth(int expiryStr) {
    if (expiryStr <= 0 || expiryStr > 12) {
      if(enableLog){
        System.err.println("SecurePaySDK[Parse] : Expire month only allowed between 1 and 12.");
      }
    }
    String expiryMonth = "";
    try {
      expiryMonth = String.valueOf(expiryStr);
    } catch (Exception e) {
      if(enableLog){
        System.err.println("SecurePaySDK[Parse] : Parse expire month failed.");
      }
    }
    String expiryMonthParsed = "";
    // String.valueOf of a positive int is never empty, so months 1 to 9 get a leading zero, while
    // three or more digits fall through to an empty string.
    if (expiryMonth.length() <= 2) {
      switch (expiryMonth.length()) {
        case 0:
          expiryMonthParsed = "00";
          break;
        case 1:
          expiryMonthParsed = "0" + expiryMonth;
          break;
        case 2:
          expiryMonthParsed = expiryMonth;
          break;
      }
    }
    return expiryMonthParsed;
  }

  private String toBase64(byte[] payload) {
    final String input = Base64.encodeToString(payload, Base64.DEFAULT);
    // Base64.DEFAULT breaks long output into lines; removing the breaks keeps each part on one
    // line, so the length prefix and concatenation stay predictable.
    return input.replace("\n", "");
  }

  private byte[] hashRandomKey() throws NoSuchAlgorithmException {
    final MessageDigest md = MessageDigest.getInstance(digestAlgorithm);
    md.reset();
    // Hashing ten random characters with SHA-256 yields the 32-byte key that encryptPayload shares
    // between AES and RSA.
    return md.digest(toBytes(randomChars()));
  }

  private byte[] fromBase64(String payload) {
    return Base64.decode(payload, Base64.DEFAULT);
  }
}
