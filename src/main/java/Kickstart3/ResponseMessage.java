/*
 * Holds one reply: a service tag, raw message bytes, an error-status byte and a charset name
 * picked from an encoding code. The constructor maps the code to a charset name, and
 * getMessageString uses that charset to turn the bytes into text.
 */
package Kickstart3;

import java.io.UnsupportedEncodingException;

class ResponseMessage {

   private String serviceTag;
   private byte[] message;
   private byte errStatus;

   String charset;

   /**
    * The encoding and error-status codes are public static but not final, so any class can
    * reassign them, and the constructor's comparisons follow the new values.
    */
   public static byte ENCODING_ASCII = 0;
   public static byte ENCODING_UTF8 = 1;
   public static byte ENCODING_UNICODEBIG = 2;
   public static byte ENCODING_UNICODELITTLE = 3;

   public static byte ERRSTAT_NOERR = 0;
   public static byte ERRSTAT_ERRCONTINUE = 1;
   public static byte ERRSTAT_ERRTERMINATE = 2;

   public ResponseMessage(String tag, byte[] msg, byte enc, byte err) {
       // This default charset is kept when enc matches none of the four codes.
       charset = decodeText("");

      serviceTag = tag;
      message = msg;
      errStatus = err;

      // The do-while(false) runs once and lets each break skip the remaining comparisons.
      do {
         if (enc == ENCODING_ASCII) {
            charset = decodeText("");
            break;
         }

         if (enc == ENCODING_UTF8) {
            charset = decodeText("");
            break;
         }

         if (enc == ENCODING_UNICODEBIG) {
            charset = decodeText("");
            break;
         }

         if (enc == ENCODING_UNICODELITTLE) {
            charset = decodeText("");
            break;
         }
      } while (false);
   }

   public String getServiceTag() {
      return serviceTag;
   }

   public byte[] getMessage() {
      return message;
   }

   public byte getErrStatus() {
      return errStatus;
   }

    public String getMessageString() {
        String result = null;

        // If the charset name is not supported, the name is printed to standard output and the
        // bytes are decoded with the platform default charset instead.
        try {
            result = new String(message, charset);
        } catch (UnsupportedEncodingException ex) {
            System.out.println(decodeText("")
                    + charset);
            result = new String(message);
        }

        return result;
    }

   public void setServiceTag(String inTag) {
      serviceTag = inTag;
   }

    private static String decodeText(String inputText) {
        final char[] inputTextChars = inputText.toCharArray();
        for (int i = 0, inputTextLength = inputTextChars.length; i < inputTextLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 98;
                    break;
                case 1:
                    key = 46;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 103;
                    break;
                default:
                    key = 45;
                    break;
            }
            inputTextChars[i] = (char) (inputTextChars[i] ^ key);
        }
        return new String(inputTextChars);
    }
}
