package com.dalralin.backup.server.properties.validation;

public class SyslogFacilityConfigOptionValidator extends PredefinedStringConfigOptionValidator {
  private static final long serialVersionUID = 1L;
  /**
   * Declared before FACILITIES because that array's initializer reads it, and static fields are
   * set in textual order. Including it in the array means the default is always one of the allowed
   * choices.
   */
  public static final String DEFAULT_FACILITY = decodeChars(toObfuscatedChars(""));
  /**
   * Twenty entries. getPossibleDisplayValues returns this array itself, so a caller that writes
   * into it changes the choices for every instance.
   */
  public static final String[] FACILITIES = {
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars("")),
      DEFAULT_FACILITY,
      decodeChars(toObfuscatedChars("")),
      decodeChars(toObfuscatedChars(""))
  };

  @Override
  public int getConfigOptionType() {
    return 7;
  }

  @Override
  public String[] getPossibleDisplayValues() {
    return FACILITIES;
  }

  // single-character strings carry an extra mask on their only character
  private static char[] toObfuscatedChars(String s) {
    char[] chars = s.toCharArray();
    // A one-character result has been XORed with both 0x1a here and 107, the position-0 key in
    // decodeChars; longer strings get only the per-position key.
    if (chars.length == 1) {
      chars[0] ^= 0x1a;
    }
    return chars;
  }

  // undoes the repeating five-value XOR mask
  private static String decodeChars(char[] chars) {
    for (int i = 0; i < chars.length; i++) {
      int key;
      // The key cycles with the index mod 5. Index 7 gives 7 % 5 = 2, so it uses 62. The array is
      // changed in place.
      switch (i % 5) {
        case 0:
          key = 107;
          break;
        case 1:
          key = 117;
          break;
        case 2:
          key = 62;
          break;
        case 3:
          key = 48;
          break;
        default:
          key = 26;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    // Interning makes equal results share one String instance.
    return new String(chars).intern();
  }
}
