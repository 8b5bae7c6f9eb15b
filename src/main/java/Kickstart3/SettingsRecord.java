/*
 * Plain holder for one setting's name, value, category, unit and label, all starting null.
 */
package Kickstart3;

class SettingsRecord {

   String name = null;
   String value = null;
   String category = null;
   String unit = null;
   String label = null;

   public SettingsRecord() {
   }
}
