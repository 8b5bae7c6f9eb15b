/*
 * Appends timestamped lines to a log file whose path is basePath, a system property and fileName
 * joined together. Each logEntry call opens the file in append mode, writes the time, then the id
 * (or fixed text when the id is null), the text and a line end taken from a system property, then
 * flushes and closes it, so no file handle stays open between calls. reset deletes the file, and
 * clear and finalize add an entry with a null id.
 */
package Kickstart3;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

class FileLogger {
   String basePath, fileName;
   PrintWriter writer;

   public FileLogger(String path,
                     String name) {

      basePath = path;
      fileName = name;
   }

   public void finalize() {
      logEntry(null, decodeText(""));
   }

   public void clear() {
      logEntry(null, decodeText(""));
   }

   public void reset() {

      File toDelete =
              new File(basePath +
                      System.getProperty(
                              decodeText(""))
                      + fileName
              );

      // The boolean result of delete is ignored, so a file that cannot be deleted leaves no trace.
      toDelete.delete();
   }

   public void logEntry(String sId,
                        String sText) {
      // A new calendar on each call gives the current local date and time.
      Calendar cCal =
              new GregorianCalendar();

      try {
         writer =
                 new PrintWriter(
                         new FileWriter(
                                 basePath +
                                         System.
                                         getProperty(
                                                 decodeText(""))
                                         + fileName,
                                 true
                         )
                 );

         StringBuffer sTime =
                 new StringBuffer();

         sTime.append(cCal.get(cCal.YEAR));
         sTime.append(" ");
         // Calendar months run from 0, so January comes out as 1.
         sTime.append(cCal.get(cCal.MONTH) + 1);
         sTime.append(" ");
         sTime.append(cCal.get(cCal.DATE));
         sTime.append(" ");
         sTime.append(cCal.get(cCal.HOUR_OF_DAY));
         sTime.append("");
         sTime.append(cCal.get(cCal.MINUTE));
         sTime.append("");
         sTime.append(cCal.get(cCal.SECOND));

         writer.write(sTime.toString() + "");

         if (null == sId) {
            writer.write(decodeText(""));
         } else {
            writer.write(sId + "");
         }

         writer.write(sText);
         writer.write(
                 System.getProperty(decodeText(""))
         );
         writer.flush();
         writer.close();
      } catch (IOException ioe) {
         // Open or write failures are printed to standard output and not rethrown, so callers
         // never see them.
         System.out.println(decodeText("") + ioe);
      }
   }

    private static String decodeText(String inputText) {
        final char[] inputTextChars = inputText.toCharArray();
        for (int i = 0, inputTextLength = inputTextChars.length; i < inputTextLength; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 33;
                    break;
                case 1:
                    key = 64;
                    break;
                case 2:
                    key = 110;
                    break;
                case 3:
                    key = 18;
                    break;
                default:
                    key = 118;
                    break;
            }
            inputTextChars[i] = (char) (inputTextChars[i] ^ key);
        }
        return new String(inputTextChars);
    }
}
