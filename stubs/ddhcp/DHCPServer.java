/*
 * Stand-in for the DHCP server library that the engine runs beside. It is
 * not a DHCP server: it only holds a lease table (IP address to MAC address),
 * which starts empty, and answers the engine's questions from it.
 */
package ddhcp;

import java.util.Hashtable;

public class DHCPServer {

   private static DHCPServer instance = null;

   Hashtable leases = new Hashtable();

   public static synchronized DHCPServer getInstance() {
      if (instance == null) {
         instance = new DHCPServer();
      }
      return instance;
   }

   /** The addresses that are leased. */
   public synchronized String[] GetLeasedAddresses() {
      String[] addresses = new String[leases.size()];
      leases.keySet().toArray(addresses);
      return addresses;
   }

   /** The MAC address holding the lease on ip, or null. */
   public synchronized String getMAC(String ip) {
      return (String) leases.get(ip);
   }
}
