/*
 * Pairs a DatagramPacket with an InetAddress passed in separately and hands both back unchanged
 * through getters, doing no parsing of its own.
 */
package Kickstart3;

import java.net.DatagramPacket;
import java.net.InetAddress;

class ReceivedPacket {

   private DatagramPacket packet;
   private InetAddress address;

   public ReceivedPacket(DatagramPacket datagramPacket,
                         InetAddress inetAddress) {
      packet = datagramPacket;
      address = inetAddress;
   }

   public DatagramPacket getDatagramPacket() {
      return packet;
   }

   public InetAddress getInetAddress() {
      return address;
   }
}
