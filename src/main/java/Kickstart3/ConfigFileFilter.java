package Kickstart3;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Accepts the configuration files of one service tag: their names begin
 * with the service tag.
 */
class ConfigFileFilter implements FilenameFilter {

   String serviceTag;

   public ConfigFileFilter(String serviceTag) {
      this.serviceTag = serviceTag;
   }

   public boolean accept(File dir, String name) {
      return name.startsWith(serviceTag);
   }
}
