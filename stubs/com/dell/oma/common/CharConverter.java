/*
 * Small replacement for the character conversion helper that ServerClient
 * uses to show a string in its debug output.
 */
package com.dell.oma.common;

public class CharConverter {

   /**
    * Returns the string with each character outside printable ASCII written
    * as a numeric character reference (&#N;).
    */
   public static String toEscapeString(int mode, String s) {
      StringBuffer buffer = new StringBuffer();
      for (int i = 0; i < s.length(); i++) {
         char c = s.charAt(i);
         if (c < 0x20 || c > 0x7E) {
            buffer.append("&#").append((int) c).append(';');
         } else {
            buffer.append(c);
         }
      }
      return buffer.toString();
   }
}
