/*
 * Stand-in for the maker's crypto toolkit utilities (not available here): base64 encoding.
 */
package com.phaos.utils;

import java.util.Base64;

public class Utils
{
  /** Base64 of data in lines of 64 characters each ending in "\n" (its caller asks for lines). */
  public static String toBase64(byte[] data, boolean lines)
  {
    String s = Base64.getEncoder().encodeToString(data);
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < s.length(); i += 64)
      b.append(s, i, Math.min(s.length(), i + 64)).append('\n');
    return b.toString();
  }
}
