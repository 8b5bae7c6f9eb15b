package Kickstart3;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * UDP Packet Listener
 */
class UdpListener extends Thread {

   final static int listenPort = 1266;
   final static int bufferSize = 2048;
   byte[] receiveBuffer;
   DatagramPacket receivePacket;
   WaitQueue receiveQueue;
   KSEngine engine;
   WaitQueue sendQueue;
   /** DatagramSocket for this Thread */
   public volatile DatagramSocket socket = null;
   /** Local IP address the socket is bound to */
   public InetAddress ipAddress;


   /**
    * Add DatagramPacket to sendQueue for transmission on this socket.
    */
   public void sendDatagram(DatagramPacket testPacket) {

      sendQueue.AddQueueItem(testPacket);

   }


   /**
    * Utility method to bind the Datagram socket.
    */
   void bindSocket() {

      try {
         if (ipAddress.getHostAddress().compareTo(decodeString("")) == 0) {
            socket = new DatagramSocket(listenPort);
         } else {
            socket = new DatagramSocket(listenPort, ipAddress);
         }
         socket.setSoTimeout(100); // ms
      } catch (SocketException _sE) {
         engine.debugMsg(decodeString("") + _sE.toString());
      }

   }


   /**
    * Constructor for the UdpListener object taking everything we need to know
    * to run.
    */
   public UdpListener(InetAddress ip, WaitQueue q, KSEngine e) {

      ipAddress = ip;
      receiveQueue = q;
      engine = e;
      sendQueue = new WaitQueue(decodeString(""));

   }


   /**
    * Close UDP socket on this Thread
    */
   public void closeSocket() {

      if (socket != null) {
         engine.debugMsg(decodeString("") + socket);
         socket.close();
         socket = null;
      }

   }


   /**
    * Ensure socket is closed before giving up on this object.
    */
   public void finalize() {

      closeSocket();

   }


   /**
    * Receives packets into the receive queue and sends queued outbound packets.
    */
   public void run() {

      /*
       * Constantly read on this socket
       */
      bindSocket();
      while (true) {
         try {
            receiveBuffer = new byte[bufferSize];
            receivePacket = new DatagramPacket(receiveBuffer, bufferSize);
            if (socket == null) {
               // the port could not be bound: wait as long as a receive would, then bind again
               Thread.sleep(100);
               bindSocket();
               continue;
            }
            socket.receive(receivePacket);
            receiveQueue.AddQueueItem(new ReceivedPacket(receivePacket, socket.getLocalAddress()));
         } catch (InterruptedIOException _iIE) {
            /*
             * Timeouts occur every now and then; just ignore this, and do nothing.
             */
         } catch (IOException _iO) {
            try {
               if (socket != null) {
                  socket.close();
               }
               bindSocket();
            } catch (Exception _e) {
               engine.debugMsg(decodeString("") + _e);
            }
         } catch (InterruptedException _iE) {
         }

         /*
       * Now check sendQueue for outbound packets
       */
         for(DatagramPacket _sendPacket = (DatagramPacket)sendQueue.GetQueueItemNoWait(); _sendPacket != null; _sendPacket = (DatagramPacket)sendQueue.GetQueueItemNoWait())
            try {
               socket.send(_sendPacket);
            } catch (Exception _e) {
               engine.debugMsg(decodeString("") + _e);
            }

      }
   }
  private static String decodeString( String encodedString ) {
    char[] chars = encodedString.toCharArray();
    for( int i = 0, len = chars.length; i < len; i++ ) {
      char current = chars[i];
      switch ( i % 5 ) {
        case 0: {
          current = ( char )( current ^ '8' );
          break;
        }
        case 1: {
          current = ( char )( current ^ 'C' );
          break;
        }
        case 2: {
          current = ( char )( current ^ '%' );
          break;
        }
        case 3: {
          current = ( char )( current ^ 'G' );
          break;
        }
        default: {
          current = ( char )( current ^ '>' );
          break;
        }
      }
      chars[i] = current;
    }
    return new String( chars );
  }

}
