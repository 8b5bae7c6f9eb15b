/*
 * Round-trip test of UdpListener on loopback. A peer socket sends a datagram to the listener's
 * port, and the test reads it back from the receive queue. Then the listener sends a reply that
 * the peer must receive.
 */
package Kickstart3;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

import org.junit.Test;

public class UdpListenerTest {

    @Test
    public void receivesIntoQueueAndSendsQueuedDatagrams() throws Exception {
        InetAddress local = InetAddress.getByName("127.0.0.1");
        WaitQueue receiveQueue = new WaitQueue("receive");
        UdpListener listener = new UdpListener(local, receiveQueue, null);
        // A daemon thread, so the listener does not keep the JVM running after the test ends.
        listener.setDaemon(true);
        listener.start();

        DatagramSocket peer = new DatagramSocket(0, local);
        peer.setSoTimeout(5000);
        try {
            byte[] hello = "hello".getBytes();
            // Gives the listener thread time to bind its port first; a datagram sent before that
            // is lost.
            Thread.sleep(300);
            peer.send(new DatagramPacket(hello, hello.length, local, UdpListener.listenPort));
            ReceivedPacket received = (ReceivedPacket) receiveQueue.GetQueueItem(5000);
            DatagramPacket packet = received.getDatagramPacket();
            // The packet buffer can be longer than the data received, so only the first getLength
            // bytes are compared.
            assertArrayEquals(hello, Arrays.copyOf(packet.getData(), packet.getLength()));

            byte[] reply = "reply".getBytes();
            listener.sendDatagram(new DatagramPacket(reply, reply.length, local, peer.getLocalPort()));
            DatagramPacket in = new DatagramPacket(new byte[64], 64);
            peer.receive(in);
            assertEquals("reply", new String(in.getData(), 0, in.getLength()));
        } finally {
            peer.close();
        }
    }
}
