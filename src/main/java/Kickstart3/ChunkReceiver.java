/*
 * Fetches data from a device over UDP as a numbered series of encrypted chunks, on its own thread.
 * run sends a fetch-start request naming the session, then takes replies from the device's fetch
 * queue. Each in-order chunk of the matching session is decrypted into a buffer and acknowledged.
 * On the chunk marked last, run sends an end message. Every outgoing datagram goes through the
 * engine and carries randomKey. getData holds the assembled bytes only after run returns from a
 * transfer that reached its last chunk.
 */
package Kickstart3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

class ChunkReceiver extends Thread
{

    /**
     * remoteFilePath serves as the session string: it is sent in the start request, and incoming
     * chunks are matched against it.
     */
    public ChunkReceiver(KSEngine engine, Device deviceReceiving, String remoteFilePath, double randomKey)
    {
        sourceAddress = null;
        this.randomKey = randomKey;
        this.engine = engine;
        device = deviceReceiving;
        sessionId = remoteFilePath;
        // The one cipher instance that decryptBytes uses for every chunk.
        cipher = new TripleDes(xorString(""));
        // Collects decrypted chunk bytes in arrival order until run copies them into receivedData.
        data = new ByteArrayOutputStream();
    }

    /**
     * Returns null before run finishes, and after a run that ended without the last chunk.
     */
    public byte[] getData()
    {
        return receivedData;
    }

    public void run()
    {
        boolean keepReceiving = true;
        boolean complete = false;
        // Clears any bytes left in the buffer, so each run starts from an empty one.
        data.reset();
        String serviceTag = device.getServiceTag();
        try
        {
            bos = new ByteArrayOutputStream();
            os = new DataOutputStream(bos);
            // Start request layout: message type, randomKey, the session string's length in chars,
            // then the chars themselves at two bytes each.
            os.writeInt(MSG_FETCH_START);
            os.writeDouble(randomKey);
            os.writeInt(sessionId.length());
            os.writeChars(sessionId);
            os.flush();
            outBytes = bos.toByteArray();
            // Stays in outPacket, so a timeout below resends it until the first acknowledgement
            // replaces it.
            outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);
            engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
            engine.dispatchDatagram(outPacket, device.getSocketIPAddr());
            os.close();
        }
        catch (IOException e)
        {
            engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
        }
        int retries = 0;
        // The loop ends on the final chunk, on an unknown message type, or after three consecutive
        // timeouts.
        while (keepReceiving && retries < 3)
        {
            try
            {
                packetItem = (ReceivedPacket)device.fetchQueue.GetQueueItem(5000);
                // Any arrival resets the count, so three is a limit on timeouts in a row, not in
                // total. For example, timeout, timeout, packet, timeout leaves retries at 1.
                retries = 0;
            }
            catch (Exception e)
            {
                // nothing arrived in time: send the last datagram again
                engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
                engine.dispatchDatagram(outPacket, device.getSocketIPAddr());
                retries++;
                continue;
            }
            inetaddr = packetItem.getInetAddress();
            inPacket = packetItem.getDatagramPacket();
            bis = new ByteArrayInputStream(inPacket.getData());
            is = new DataInputStream(bis);
            try
            {
                // Data packets hold: type, a double that is skipped, a length-prefixed string
                // (DATA_ALT has two, and the second is the session), the chunk number, the last
                // flag, the payload size, and then the payload.
                int type = is.readInt();
                switch (type)
                {
                case MSG_DATA: 
                case MSG_DATA_ALT: 
                    engine.debugMsg(xorString("") + serviceTag);
                    is.readDouble();
                    int length = readCharCount(is);
                    char chars[] = new char[length];
                    for (int n = 0; n < length; n++)
                        chars[n] = is.readChar();

                    if (type == MSG_DATA_ALT)
                    {
                        // this packet type carries a leading string that is not used
                        length = readCharCount(is);
                        chars = new char[length];
                        for (int n = 0; n < length; n++)
                            chars[n] = is.readChar();

                    }
                    String session = new String(chars);
                    int chunk = is.readInt();
                    byte lastFlag = is.readByte();
                    int size = is.readInt();
                    // The buffer is always CHUNK_SIZE long. The check keeps size inside it, so a
                    // bad size ends this packet through the IOException handler rather than
                    // overrunning the buffer.
                    byte encrypted[] = new byte[KSEngine.CHUNK_SIZE];
                    if (size < 0 || size > encrypted.length)
                        throw new IOException("invalid chunk size " + size);
                    is.read(encrypted, 0, size);
                    // the first chunk of our session restarts the transfer
                    if (chunk == 1 && sessionId.equals(session))
                    {
                        // For example, after chunks 1 to 3 a new chunk 1 sets this back to 0, so
                        // the check below accepts it as the next one and the buffer starts over.
                        lastChunkReceived = 0;
                        data.reset();
                    }
                    // Chunks from another session, duplicates and gaps fall through with no reply.
                    // Because retries was already reset, they do not count toward the timeout
                    // limit.
                    if (sessionId.equals(session) && chunk == lastChunkReceived + 1)
                    {
                        // The whole CHUNK_SIZE buffer is decrypted, but only the first size bytes
                        // are kept.
                        byte decrypted[] = decryptBytes(encrypted);
                        data.write(decrypted, 0, size);
                        lastChunkReceived = chunk;
                        try
                        {
                            bos = new ByteArrayOutputStream();
                            os = new DataOutputStream(bos);
                            os.writeInt(MSG_FETCH_ACK);
                            os.writeDouble(randomKey);
                            // The acknowledgement names the highest chunk accepted so far.
                            os.writeInt(lastChunkReceived);
                            os.writeByte(flags);
                            os.flush();
                            outBytes = bos.toByteArray();
                            outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);
                            engine.dispatchDatagram(outPacket, device.getSocketIPAddr());
                            os.close();
                        }
                        catch (IOException e)
                        {
                            engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
                        }
                        // last chunk: confirm the end of the transfer and stop
                        if (lastFlag == 1)
                        {
                            engine.debugMsg(xorString("") + serviceTag);
                            try
                            {
                                bos = new ByteArrayOutputStream();
                                os = new DataOutputStream(bos);
                                os.writeInt(MSG_FETCH_END);
                                os.writeDouble(randomKey);
                                os.flush();
                                outBytes = bos.toByteArray();
                                outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);
                                engine.dispatchDatagram(outPacket, device.getSocketIPAddr());
                                os.close();
                                // These flags are set only after the end message is written, so an
                                // IOException while building it leaves the transfer incomplete and
                                // still receiving.
                                keepReceiving = false;
                                complete = true;
                            }
                            catch (IOException e)
                            {
                                engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
                            }
                        }
                    }
                    break;

                default:
                    // An unexpected message type stops receiving with complete still false, so
                    // getData will return null.
                    keepReceiving = false;
                    engine.debugMsg(xorString("") + type + xorString("") + serviceTag);
                    break;
                }
            }
            catch (IOException e)
            {
                System.out.println(xorString("") + e);
            }
        }
        // only a transfer that reached its last chunk gives data
        receivedData = complete ? data.toByteArray() : null;
        engine.debugMsg(xorString("") + serviceTag);
    }

    /**
     * Each char takes two bytes, so the count may not exceed half of the bytes still unread. With
     * 10 bytes left, at most 5 chars are allowed. A negative or larger count throws before any
     * array is allocated.
     */
    private static int readCharCount(DataInputStream in) throws IOException
    {
        int count = in.readInt();
        if (count < 0 || count > in.available() / 2)
            throw new IOException("invalid string length " + count);
        return count;
    }

    /**
     * Decrypts in 8-byte blocks at the same offsets in input and output, for example offsets 0, 8
     * and 16 for a 24-byte input.
     */
    private byte[] decryptBytes(byte input[])
    {
        int length = input.length;
        byte output[] = new byte[length];
        for (int offset = 0; offset < length; offset += 8)
            cipher.decrypt(input, offset, output, offset);

        return output;
    }

    /**
     * XORs each char with a key char picked by its position modulo 5, so positions 0, 5, 10 share
     * one key char. Applying it twice returns the original string.
     */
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
                c = '|';
                break;

            case 1: // '\001'
                c = '\f';
                break;

            case 2: // '\002'
                c = '"';
                break;

            case 3: // '\003'
                c = 'l';
                break;

            default:
                c = '\023';
                break;
            }
            ac[j] = (char)(k ^ c);
        }
        return new String(ac);
    }

    /**
     * The device port that every datagram built here is sent to.
     */
    static final int SERVER_PORT = 1266;
    static final int MSG_REQUEST_BASE = 1100;
    static final int MSG_PUT_CHUNK = 1110;
    static final int MSG_REQUEST_2 = 1120;
    static final int MSG_CONFIG_CHUNK = 1130;
    static final int MSG_LANGUAGE = 1140;
    /**
     * Of these codes, run sends only FETCH_START, FETCH_ACK and FETCH_END, and accepts only DATA
     * and DATA_ALT.
     */
    static final int MSG_FETCH_START = 1150;
    static final int MSG_FETCH_ACK = 1160;
    static final int MSG_FETCH_END = 1170;
    static final int MSG_CONFIG_DONE = 1180;
    static final int MSG_ABORT = 1190;
    static final int MSG_REPLY_BASE = 2100;
    static final int MSG_READY_LOCKED = 2110;
    static final int MSG_LOCKED = 2120;
    static final int MSG_STOP = 2130;
    static final int MSG_CONFIG_REPLY = 2140;
    static final int MSG_CONFIG_REPLY_ALT = 2142;
    static final int MSG_CONFIG_CHUNK_REPLY = 2150;
    static final int MSG_DATA = 2160;
    static final int MSG_DATA_ALT = 2162;
    static final int MSG_RETRY = 2170;
    static final int MSG_RESPONSE = 2180;
    static final int MSG_RESPONSE_STATUS = 2190;
    static final int MSG_PUT_ACK = 2200;
    static final int MSG_PUT_RESEND = 2210;
    static final int MSG_PUT_DONE = 2220;
    String label;
    ReceivedPacket packetItem;
    InetAddress inetaddr;
    DatagramPacket inPacket;
    DataInputStream is;
    ByteArrayInputStream bis;
    DatagramPacket outPacket;
    DataOutputStream os;
    ByteArrayOutputStream bos;
    byte outBytes[];
    String sessionId;
    double randomKey;
    /**
     * Starts at 0 and is reset to 0 by chunk 1, so the first chunk accepted is always number 1.
     */
    int lastChunkReceived;
    /**
     * Sent as-is in each acknowledgement.
     */
    byte flags;
    KSEngine engine;
    Device device;
    TripleDes cipher;
    ByteArrayOutputStream data;
    byte receivedData[];
    InetAddress sourceAddress;
}
