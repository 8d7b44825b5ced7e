package com.soltaren.store.iap;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks payload signatures against an RSA public key given as base64 X.509 data. Decoding and
 * crypto failures are logged and turned into null or false rather than thrown.
 */
class Security {
  private static final String TAG = "IAPManager/Security";

  private static final String KEY_FACTORY_ALGORITHM = "RSA";
  private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

  /**
   * Verifies that the (payload, signature) array passes signature verification.
   *
   * @param base64PublicKey the base64-encoded public key to use for verifying the signature
   * @param payload signed data
   * @param base64Signature signature
   *
   * @return integrity verification result
   */
  static boolean verifyPayload(
      String base64PublicKey,
      String payload,
      String base64Signature
  ) {
    // Starts false, so every path that does not reach a successful verify returns false.
    boolean verified = false;
    // TextUtils.isEmpty treats null and zero-length strings alike.
    if (TextUtils.isEmpty(payload) || TextUtils.isEmpty(base64PublicKey) || TextUtils
        .isEmpty(base64Signature)) {
      Log.e(TAG, "Signature verification failed: missing data.");
    } else {
      // A null key means decoding or parsing failed; generatePublicKey has already logged why.
      PublicKey key = generatePublicKey(base64PublicKey);
      if (key != null && verify(key, payload, base64Signature)) {
        verified = true;
      }
    }
    return verified;
  }

  /**
   * Generates public key from base64-encoded string.
   *
   * @param encodedPublicKey base64-encoded public key
   *
   * @return public key
   */
  static PublicKey generatePublicKey(String encodedPublicKey) {
    // Returns null instead of throwing when the algorithm is unavailable, the base64 is malformed,
    // or the bytes are not a valid X.509 key.
    PublicKey key = null;
    try {
      byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
      KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
      key = keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "Error in getting public key", e);
    } catch (InvalidKeySpecException e) {
      Log.e(TAG, "Invalid key specification.", e);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Base64 decoding failed.", e);
    }
    return key;
  }

  /**
   * Verifies that the signature from the server matches the computed signature on the data.
   * Returns true if the data is correctly signed.
   *
   * @param publicKey public key associated with the developer account
   * @param signedData signed data from server
   * @param base64Signature server signature
   *
   * @return true if the data and signature match
   */
  static boolean verify(PublicKey publicKey, String signedData, String base64Signature) {
    boolean verified = false;
    try {
      Signature sig = Signature.getInstance(SIGNATURE_ALGORITHM);
      sig.initVerify(publicKey);
      // The checked bytes are the payload's getBytes() result, so the payload must arrive exactly
      // as it was signed.
      sig.update(signedData.getBytes());
      // A signature that decodes but does not match returns false here. Malformed base64 ends in
      // the IllegalArgumentException branch instead.
      if (!sig.verify(Base64.decode(base64Signature, Base64.DEFAULT))) {
        Log.e(TAG, "Signature verification failed.");
      } else {
        verified = true;
      }
    } catch (NoSuchAlgorithmException e) {
      Log.e(TAG, "NoSuchAlgorithmException.", e);
    } catch (InvalidKeyException e) {
      Log.e(TAG, "Invalid key specification.", e);
    } catch (SignatureException e) {
      Log.e(TAG, "Signature exception.", e);
    } catch (IllegalArgumentException e) {
      Log.e(TAG, "Base64 decoding failed.", e);
    }
    return verified;
  }
}
