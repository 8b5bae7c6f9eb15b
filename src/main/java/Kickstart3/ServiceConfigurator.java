/*
 * Runs as a background thread that every interval milliseconds (10000 by default) walks the
 * engine's autoConfigs and configures devices that are ready. For each pending ConfigTask it finds
 * the Device by service tag in systemsByTag. The device must have XML and a ready, ready-locked or
 * config-fail status. It then reads a node text from the device's document. A matching text
 * removes the auto-config; otherwise the task is marked configuring and ApplyConfiguration runs
 * with the task's file name. The elements, currentEntry and currentConfig fields hold per-task
 * working state.
 */
package Kickstart3;

import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilderFactory;

class ServiceConfigurator extends Thread {

   Enumeration elements;
   ConfigTask currentEntry;
   Device currentConfig;
   KSEngine engine;
   int interval=10000;
   DocumentBuilderFactory docBuilderFactory;


   public ServiceConfigurator(KSEngine engine) {
      this.engine=engine;
      docBuilderFactory= DocumentBuilderFactory.newInstance();
   }
   public void setInterval(int interval) {
      this.interval=interval;
   }

   public void run() {
      for ( ; ; ) {
         // A fresh enumeration each round picks up tasks added since the last pass.
         elements=engine.autoConfigs.elements();
         // autoConfigState is checked before every task, so clearing it stops the current pass
         // partway; the sleep still runs.
         while (engine.autoConfigState && elements.hasMoreElements()) {
            //For every device on the list, check if it is online yet
            currentEntry=(ConfigTask) elements.nextElement(); //get next service tag to configure

            // Only pending tasks are acted on; any other status only logs the tag and status.
            if (currentEntry.getStatus()==ConfigTask.STATUS_PENDING) { //device acquired, now configure it

               engine.debugMsg(decodeString("")+currentEntry.getServiceTag());

               Object deviceObj=engine.systemsByTag.get(currentEntry.getServiceTag());
               // A device not yet in systemsByTag is skipped, and because its task stays pending
               // it is retried next round.
               if (deviceObj==null) {
                  continue;
               }
               currentConfig = (Device) deviceObj;

               if (currentConfig.getXMLString()==null) {
                  engine.debugMsg(decodeString(""));
                  continue;
               }
               //only ready, ready-locked or failed devices get configured
               if (currentConfig.getStatus()!=Device.STATUS_READYLOCKED && currentConfig.getStatus()!=Device.STATUS_CONFIGFAIL && currentConfig.getStatus()!=Device.STATUS_READY) {
                  continue;
               }

               String report=decodeString("");
               // A NullPointerException while reading the document is treated like missing data:
               // the task is logged and left pending.
               try {
                  report= engine.getNodeTextAt(currentConfig.
                     getDocument(),decodeString(""),0,null,0,null,0,null,0);
               } catch (NullPointerException e) {
                  engine.debugMsg(decodeString(""));
                  continue;
               }
               // The comparison ignores case, and a match removes the auto-config instead of
               // applying it.
               if (report.equalsIgnoreCase(decodeString(""))) {
                  engine.RemoveAutoConfig(0,currentConfig.getServiceTag());
                  engine.debugMsg(decodeString(""));
                  continue;
               }
               engine.debugMsg(decodeString("")+currentConfig.getServiceTag());
               // The status is set before ApplyConfiguration, so later rounds only log this task
               // even if the call throws. Failures are logged, not retried.
               currentEntry.setStatus(ConfigTask.STATUS_CONFIGURING);
               try {
                  engine.ApplyConfiguration(0,currentConfig.getServiceTag(),currentEntry.getFileName());
               } catch (Exception e) {
                  engine.debugMsg(decodeString("")+e);
               }
            } else {
               engine.debugMsg(decodeString("")+currentEntry.getServiceTag()+decodeString("")+currentEntry.getStatus());
            }
         }
         try {
            Thread.sleep(interval);
         } catch (InterruptedException e) {}
      }
   }

   //XOR-decodes an obfuscated string literal
   private static String decodeString(String s) {
      // Each char is XORed with a key picked by its position mod 5 (102, 58, 4, 34, 116).
      char[] chars=s.toCharArray();
      for (int i=0; i<chars.length; i++) {
         int key;
         switch (i%5) {
            case 0:
               key=102;
               break;
            case 1:
               key=58;
               break;
            case 2:
               key=4;
               break;
            case 3:
               key=34;
               break;
            default:
               key=116;
               break;
         }
         chars[i]=(char) (chars[i]^key);
      }
      return new String(chars);
   }
}
