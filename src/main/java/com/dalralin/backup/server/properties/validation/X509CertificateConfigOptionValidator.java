/*
 * Accepts a multi-line value only when the superclass check passes and the text parses as an X.509
 * certificate through SslKeyStores.parseCertificate. If parsing fails, the validator records a
 * fixed error message and rejects the value.
 */
package com.dalralin.backup.server.properties.validation;

import com.dalralin.util.SslKeyStores;

import java.security.cert.CertificateException;

public class X509CertificateConfigOptionValidator extends MultiLineConfigOptionValidator {
  private static final long serialVersionUID = 1L;
  private static final String errorMessage = decode("");

  @Override
  public boolean isValidValue(String value, long jobID, long jobRunID) {
    // The superclass check runs first. When it fails, false is returned without setting this
    // class's message, so any message the superclass set stays.
    if (!(super.isValidValue(value, jobID, jobRunID)))
      return false;
    try {
      SslKeyStores.parseCertificate(value);
      return true;
    } catch (CertificateException ex) {
      // Only CertificateException is caught; any other exception from parsing reaches the caller.
      setErrorMessage(errorMessage);
    }
    return false;
  }

  // undoes the repeating five-value XOR mask
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      // Index 6 gives 6 % 5 = 1, so it uses key 56.
      switch (i % 5) {
        case 0:
          key = 111;
          break;
        case 1:
          key = 56;
          break;
        case 2:
          key = 70;
          break;
        case 3:
          key = 63;
          break;
        default:
          key = 77;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }
}
