/*
 * Runs as a background thread that repeatedly sends one fixed UDP payload to port 1266 through
 * every UdpListener in senders. The constructor builds the payload once, along with a default
 * packet addressed to a host it resolves at that point. Each round of run first sends the payload
 * to each address the DHCP server reports as leased. It then sends the default packet, handles the
 * engine's static IP file when one is set, and sleeps for interval milliseconds. The address field
 * is shared: the constructor sets it, and run overwrites it for every destination.
 */
package Kickstart3;

import ddhcp.DHCPServer;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;

class DhcpNotifier extends Thread {

   /**
    * Destination port for every packet this thread builds, leased, default and static alike.
    */
   static final int notifyPort=1266;
   /**
    * Written as the first int of the payload so receivers can tell the message kind.
    */
   static final int messageType=1100;
   static final int packetSize=128;
   /**
    * Milliseconds slept between rounds; setInterval changes it and run reads it at its next sleep.
    */
   private int interval;
   private DatagramPacket packet;
   private DataOutputStream out;
   private ByteArrayOutputStream buffer;
   private InetAddress address;
   /**
    * Each packet is passed to every listener in turn, so one round sends each destination once per
    * listener.
    */
   UdpListener senders[];
   private double randomKey;
   private String header=decodeString("");
   /**
    * Built once in the constructor and shared by every packet, so a later change to randomKey or
    * header does not reach what is sent.
    */
   byte payload[];
   DHCPServer server;
   KSEngine engine;

   public DhcpNotifier(UdpListener senders[], int interval,double randomKey, DHCPServer server, KSEngine engine) {
      this.senders=senders;
      this.interval=interval;
      this.randomKey=randomKey;
      this.server=server;
      this.engine=engine;
      buffer=new ByteArrayOutputStream();
      out=new DataOutputStream(buffer);

      // DataOutputStream writes big-endian: a 4-byte type, an 8-byte double, a 4-byte char count,
      // then 2 bytes per char. A 3-char header therefore gives 4+8+4+6 = 22 bytes. A
      // ByteArrayOutputStream target does not fail on write, which is why the catch is left empty.
      try {
         out.writeInt(messageType);
         out.writeDouble(this.randomKey);
         out.writeInt(header.length());
         out.writeChars(header);
      } catch (java.io.IOException e) {}
      payload=buffer.toByteArray();
      try {
         // If resolution fails, address stays null when the default packet is built just below.
         address=InetAddress.getByName(decodeString(""));
      } catch (UnknownHostException e) {System.out.println(decodeString(""));}
      packet=new DatagramPacket(payload,payload.length,address,notifyPort);
   }

   public void setInterval(int interval) {
      this.interval=interval;
   }

   public void run() {
      for ( ; ; ) {
         // The lease list is fetched again each round, so hosts leased since the last round are
         // notified.
         String leased[]=server.GetLeasedAddresses(); //get the list of leased addresses

         for (int i=0 ; i<leased.length; ++i) {
            try {
               address=InetAddress.getByName(leased[i]);
            } catch (java.net.UnknownHostException e) {
               engine.debugMsg(decodeString("")+leased[i]);
               continue; //send nothing for an address that does not resolve
            }
            // A new packet per lease reuses the shared payload array and changes only the
            // destination.
            DatagramPacket leasePacket=new DatagramPacket(payload,payload.length,address,notifyPort);

            for (int j=0; j<senders.length; ++j) { //send to all bound addresses
               senders[j].sendDatagram(leasePacket); //send the packet
            }
         }

         // The default packet goes out after the leased hosts, once per listener per round.
         for (int i=0 ; i<senders.length; ++i) { //send the default packet through every sender
            senders[i].sendDatagram(packet); //send the packet
         }

         // The file is reopened every round, so edits to it take effect without restarting the
         // thread.
         if (engine.staticIpFile!=null) {
            File file=new File(engine.staticIpFile);
            boolean exists=file.exists(); //returns true even if a directory
            if (exists) {
                   BufferedReader in=null;
                   String line;
                  try {
                     in = new BufferedReader(new FileReader(file));
                     line = in.readLine();
                     while (line!=null) {
                        line=line.trim();
                        if (!line.startsWith("")) {

                           try {
                              address=InetAddress.getByName(line);
                           } catch (java.net.UnknownHostException e) {
                              engine.debugMsg(decodeString("")+line);
                           }
                           DatagramPacket staticPacket=new DatagramPacket(payload,payload.length,address,notifyPort);
                           for (int i=0; i<senders.length; ++i) { //send to all bound addresses
                              senders[i].sendDatagram(staticPacket); //send the packet
                           }
                        }
                        line=in.readLine();
                     }
                     in.close();
                  } catch (FileNotFoundException e) {
                      engine.debugMsg(decodeString("")+e);
                  } catch (IOException e) {
                    engine.debugMsg(decodeString("")+e);
                  }
            }
         }
         try {
            // An interrupt only cuts this sleep short; the loop never exits.
            Thread.sleep(interval);
         } catch (InterruptedException e) {}
      }
   }

   //XOR-decodes an obfuscated string literal
   private static String decodeString(String s) {
      // XORs each char with a key picked by its position mod 5 (123, 95, 56, 38, 110). Positions 0
      // and 5 share key 123, and applying the method twice returns the input.
      char[] chars=s.toCharArray();
      for (int i=0; i<chars.length; i++) {
         int key;
         switch (i%5) {
            case 0:
               key=123;
               break;
            case 1:
               key=95;
               break;
            case 2:
               key=56;
               break;
            case 3:
               key=38;
               break;
            default:
               key=110;
               break;
         }
         chars[i]=(char) (chars[i]^key);
      }
      return new String(chars);
   }
}
