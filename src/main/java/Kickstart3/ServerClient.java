package Kickstart3;

import com.dell.oma.common.CharConverter;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.Socket;

class ServerClient {
   static final int PORT = 10005;
   static final int BUFFER_SIZE = 4096; // 4k buffer

   Socket socket;
   BufferedReader reader;
   PrintWriter writer;

   public ServerClient() {
   }

   public synchronized String sendMsg(String msg) throws IOException {
      // send message to server app and return reply string
      String result = null;
      char buf[] = new char[BUFFER_SIZE];
      int nRead = 0;
      String server;
      server = decodeText("");
      socket = new Socket(InetAddress.getByName(server), PORT);

      try {
         reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
         writer = new PrintWriter(new OutputStreamWriter(socket.getOutputStream(), decodeText("")));

         KSEngine.getInstance().debugMsg(decodeText("") + msg);
         writer.println(msg);
         writer.flush();

         nRead = reader.read(buf);

         if (nRead > 0) {
            result = new String(buf, 0, nRead).trim();
         }
      } finally {
         socket.close();
      }

      return result;
   }

   private String unescapeEntities(final String s) {
      // convert numeric character references back to characters
      if (null == s) {
         return null;
      }

      String sTmp = "";
      int nHash = -1;
      String sTmp2 = s;
      int nAscii = 0;

      // find the start char
      while (true) {
         nHash = sTmp2.indexOf(decodeText(""));
         if (-1 == nHash) {
            break;
         }
         char digits[] = new char[1];
         int nLength = 0;

         // find the length of the decimal number after the marker
         while (true) {
            if ((sTmp2.charAt(nHash + 2 + nLength) < '0')
                    || (sTmp2.charAt(nHash + 2 + nLength) > '9')) {
               break;
            } else {
               ++nLength;
            }
         }

         // number not terminated by ';': keep the marker as it is and go on
         if (';' != sTmp2.charAt(nHash + 2 + nLength)) {
            KSEngine.getInstance().debugMsg(decodeText("")
                    + nLength + decodeText("")
                    + sTmp2.indexOf(nHash + 2 + nLength));
            sTmp += sTmp2.substring(0, nHash + 2);
            sTmp2 = sTmp2.substring(nHash + 2, sTmp2.length());
            continue;
         }

         // get whole ascii escape char
         String sNumber =
                 sTmp2.substring(nHash + 2,
                         nHash + 2 + nLength);
         KSEngine.getInstance().debugMsg(decodeText("") + sNumber);

         // remove it from remaining string
         String sTmp3 = sTmp2.substring(0, nHash);
         sTmp2 = sTmp2.substring(nHash + 3 + nLength, sTmp2.length());

         // convert original ASCII escape char to original Unicode character
         nAscii = Integer.parseInt(sNumber, 10);
         digits[0] = (char) nAscii;
         sNumber = new String(digits);

         // get byte array in the target encoding
         byte[] byteCharArray = null;
         try {
            byteCharArray = sNumber.getBytes(decodeText(""));
         } catch (UnsupportedEncodingException
                 ex) {
             return s;
         }

         // in Java, byte is signed and we have to convert it back
         for (int i = 0; i < byteCharArray.length; i++) {
            KSEngine.getInstance().debugMsg(decodeText("") + (byteCharArray[i] + 256));
         }

         // create string back from the bytes
         sNumber = new String(byteCharArray);

         // append
         KSEngine.getInstance().debugMsg(decodeText("") + sTmp);
         KSEngine.getInstance().debugMsg(decodeText("")
                 + CharConverter.toEscapeString(1, sTmp));
         sTmp += sTmp3 + sNumber;
      }

      // don't forget existing remaining string
      sTmp += sTmp2;

      return sTmp;
   }

    private static String decodeText(String inputText) {
        final char[] inputTextChars = inputText.toCharArray();
        for (int i = 0, inputTextLength = inputTextChars.length; i < inputTextLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 5;
                    break;
                case 3:
                    key = 27;
                    break;
                default:
                    key = 8;
                    break;
            }
            inputTextChars[i] = (char) (inputTextChars[i] ^ key);
        }
        return new String(inputTextChars);
    }
}
