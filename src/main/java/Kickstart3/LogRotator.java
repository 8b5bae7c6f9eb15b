/*
 * Runs as a background thread that takes messages one at a time from a WaitQueue and appends each
 * to the file at logPath, prefixed with a local-time stamp. Before each write the file's size is
 * checked. Once it is over 5,000,000 bytes the file is deleted, so the append starts a new file
 * and no older copy is kept.
 */
package Kickstart3;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.GregorianCalendar;

class LogRotator extends Thread {

   WaitQueue queue;
   String logPath, lineSeparator;

   protected LogRotator(WaitQueue queue, String logPath) {
      this.queue=queue;
      this.logPath=logPath;
      lineSeparator=System.getProperty(decodeString(""));
      System.out.println(decodeString("")+logPath);
   }

   public void run() {
      for ( ; ; ) {
         // The item is cast to String, so anything else in the queue throws ClassCastException and
         // ends this thread.
         String eNext=(String) queue.GetQueueItem();
         File f=new File(logPath);
         // File.length returns 0 for a missing file, so the first message simply creates the file.
         long flength=f.length();

         // 5*1000*1000 = 5,000,000 bytes.
         if (flength>5*1000*1000) { //do roughly 5 megabytes
            f.delete();
         }
         Calendar cal=new GregorianCalendar();
         StringBuffer buffer=new StringBuffer();

         try {
            // The file is opened in append mode and closed for every message, so the next size
            // check counts all earlier writes. If opening or writing fails, that message is
            // dropped.
            PrintWriter out=new PrintWriter(new FileWriter(logPath,true)); //append
            // Calendar.MONTH is zero-based, hence +1. Fields are not zero-padded, so 09:05 is
            // written with hour 9 and minute 5.
            buffer.append(cal.get(Calendar.MONTH)+1);buffer.append("");
            buffer.append(cal.get(Calendar.DAY_OF_MONTH));buffer.append("");
            buffer.append(cal.get(Calendar.YEAR));buffer.append(" ");
            buffer.append(cal.get(Calendar.HOUR_OF_DAY));buffer.append("");
            buffer.append(cal.get(Calendar.MINUTE));buffer.append("");
            buffer.append(cal.get(Calendar.SECOND));buffer.append(decodeString(""));

            out.write(buffer.toString()+eNext+lineSeparator);
            out.flush();
            out.close();
          } catch (IOException e) {}
       }
   }

   //XOR-decodes an obfuscated string literal
   private static String decodeString(String s) {
      // Each char is XORed with a key picked by its position mod 5 (57, 30, 57, 40, 71).
      char[] chars=s.toCharArray();
      for (int i=0; i<chars.length; i++) {
         int key;
         switch (i%5) {
            case 0:
               key=57;
               break;
            case 1:
               key=30;
               break;
            case 2:
               key=57;
               break;
            case 3:
               key=40;
               break;
            default:
               key=71;
               break;
         }
         chars[i]=(char) (chars[i]^key);
      }
      return new String(chars);
   }
}
