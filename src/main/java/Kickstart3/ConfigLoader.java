/*
 * Applies configuration files to one device on a separate thread and records the outcome in the
 * engine's log. run looks the device up by tag, then passes doConfig the engine's random key,
 * locale and both device maps. If the device's document yields a tool entry, run builds a path
 * around the device's IP address, stores it in configTools and saves the system database. On
 * success the device is removed from both maps. On any exception the failure is logged and that
 * removal is skipped.
 */
package Kickstart3;

class ConfigLoader extends Thread
{

  public ConfigLoader(KSEngine engineThis, KSEngine engineRef, String newDevice, byte configFiles[], String displayName)
  {
    this.engine = engineThis;
    engineReference = engineRef;
    device = newDevice;
    cfiles = configFiles;
    deviceDisplayName = displayName;
  }

  public void run()
  {
    engine.debugMsg(xorString("") + device);
    // The start entry is logged before the lookup, so a failure still follows a matching start
    // entry.
    engine.logEntry(device, LogBundle.INFO_CFGSTART, engine.truncateAtMarker(deviceDisplayName), null, null, null, null, true);
    Device target = (Device)engine.systemsByTag.get(device);
    try
    {
      target.doConfig(engineReference, engine.randomKey, cfiles, engine.locale, engine.systemsByAddress, engine.systemsByTag);
      String tool = engine.getNodeTextAt(target.getDocument(), xorString(""), 0, xorString(""), 0, xorString(""), 0, null, 0);
      if(tool != null)
      {
        String path = engine.getNodeTextAt(target.getDocument(), xorString(""), 0, xorString(""), 0, xorString(""), 0, null, 0);
        String pathr = engine.getNodeTextAt(target.getDocument(), xorString(""), 0, xorString(""), 0, xorString(""), 0, null, 0);
        // The path is the first looked-up text, then the device's IP address as dotted text, then
        // the second.
        path = path + target.getIPAddress().getHostAddress() + pathr;
        engine.configTools.put(device, path);
        engine.debugMsg(xorString("") + path);
        engine.saveSystemDb();
      }
      // Removal comes last, so only a device that passed every step leaves the maps.
      engine.systemsByTag.remove(device);
      engine.systemsByAddress.remove(target.getIPAddress().getHostAddress());
      engine.logEntry(device, LogBundle.INFO_CFGAPPLIED, engine.truncateAtMarker(deviceDisplayName), null, null, null, null, true);
    }
    catch(Exception exception)
    {
      engine.logEntry(device, LogBundle.ERROR_CFGFAILED, engine.truncateAtMarker(deviceDisplayName), null, null, null, null, false);
      engine.debugMsg(xorString("") + device + xorString("") + exception);
    }
    engine.debugMsg(xorString("") + device);
  }

  private static String xorString(String s)
  {
    char ac[] = s.toCharArray();
    int i = ac.length;
    for(int j = 0; j < i; j++)
    {
      int k = ac[j];
      char c;
      switch(j % 5)
      {
      case 0: // '\0'
        c = '4';
        break;

      case 1: // '\001'
        c = '\004';
        break;

      case 2: // '\002'
        c = '\030';
        break;

      case 3: // '\003'
        c = 'R';
        break;

      default:
        c = 'g';
        break;
      }
      ac[j] = (char)(k ^ c);
    }
    return new String(ac);
  }

  String device;
  /**
   * Passed through to doConfig. Every other call in run uses engine.
   */
  KSEngine engineReference;
  byte cfiles[];
  String deviceDisplayName;
  private final KSEngine engine;
}
