/*
 * Sends one file's bytes to a device over UDP, one chunk at a time, waiting for a reply after
 * each. The bytes are zero-padded to a multiple of 8, encrypted by the engine and cut into
 * CHUNK_SIZE chunks numbered from 1. run sends chunk 1 and then reads replies from the device's
 * putQueue. An ack moves to the next chunk, a resend request repeats the current one and a done
 * message ends in success. Three timeouts in a row end the transfer as failed, and putSuccessful
 * reports the outcome after run returns.
 */
package Kickstart3;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Puts a file on a device: the file is encrypted, cut into numbered chunks
 * and each chunk is sent until the device acknowledges it.
 */
class PutTask
{
    static final int SERVER_PORT = 1266;
    static final int MSG_PUT_CHUNK = 1110;
    static final int MSG_PUT_ACK = 2200;
    static final int MSG_PUT_RESEND = 2210;
    static final int MSG_PUT_DONE = 2220;

    public PutTask(KSEngine engine, Device device, String filePath, double randomKey, byte buf[])
    {
        this.engine = engine;
        this.device = device;
        this.filePath = filePath;
        this.randomKey = randomKey;
        this.buf = buf;
    }

    public boolean putSuccessful()
    {
        return successful;
    }

    public void run()
    {
        byte data[] = encryptBytes(buf);
        // Ceiling division with a floor of 1, so an empty file still sends one empty chunk; with a
        // CHUNK_SIZE of 1024, 2500 bytes give 3 chunks.
        int chunkCount = Math.max(1, (data.length + KSEngine.CHUNK_SIZE - 1) / KSEngine.CHUNK_SIZE);
        int chunk = 1;
        int retries = 0;
        sendChunk(data, chunk, chunkCount);
        while (!successful && retries < 3)
        {
            ReceivedPacket packetItem;
            try
            {
                packetItem = (ReceivedPacket)device.putQueue.GetQueueItem(5000);
                // Any reply resets the count, so only three consecutive 5-second timeouts end the
                // loop; the third timeout exits without resending.
                retries = 0;
            }
            catch (Exception e)
            {
                // nothing arrived in time: send the chunk again
                engine.debugMsg("No reply to chunk " + chunk + " of " + filePath + " from " + device.getServiceTag());
                if (++retries < 3)
                    sendChunk(data, chunk, chunkCount);
                continue;
            }
            DataInputStream is = new DataInputStream(new ByteArrayInputStream(packetItem.getDatagramPacket().getData()));
            try
            {
                switch (is.readInt())
                {
                case MSG_PUT_ACK:
                    // An ack for the last chunk sends nothing, and the loop keeps waiting for the
                    // done message; reply types not listed here are ignored.
                    if (chunk < chunkCount)
                        sendChunk(data, ++chunk, chunkCount);
                    break;

                case MSG_PUT_RESEND:
                    sendChunk(data, chunk, chunkCount);
                    break;

                case MSG_PUT_DONE:
                    successful = true;
                    break;
                }
            }
            catch (IOException e)
            {
                engine.debugMsg("Bad reply to put of " + filePath + ": " + e);
            }
        }
        engine.debugMsg("Put of " + filePath + " to " + device.getServiceTag() + (successful ? " done" : " failed"));
    }

    private void sendChunk(byte data[], int chunk, int chunkCount)
    {
        // Chunks are 1-based: with a CHUNK_SIZE of 1024, chunk 3 starts at offset 2048, and the
        // last chunk takes only the bytes that are left.
        int offset = (chunk - 1) * KSEngine.CHUNK_SIZE;
        int length = Math.min(KSEngine.CHUNK_SIZE, data.length - offset);
        try
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream os = new DataOutputStream(bos);
            // Layout: int type, double randomKey, path length in chars, path as two-byte chars,
            // int chunk number, one byte set to 1 only on the last chunk, int data length, then
            // the data.
            os.writeInt(MSG_PUT_CHUNK);
            os.writeDouble(randomKey);
            os.writeInt(filePath.length());
            os.writeChars(filePath);
            os.writeInt(chunk);
            os.writeByte(chunk == chunkCount ? 1 : 0);
            os.writeInt(length);
            os.write(data, offset, length);
            os.flush();
            byte outBytes[] = bos.toByteArray();
            DatagramPacket outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);
            engine.dispatchDatagram(outPacket, device.getSocketIPAddr());
            os.close();
        }
        catch (IOException e)
        {
            engine.debugMsg("Cannot send chunk " + chunk + " of " + filePath + ": " + e);
        }
    }

    // encrypts with the engine cipher, a last partial block zero-filled
    private byte[] encryptBytes(byte input[])
    {
        // Rounds the length up to a multiple of 8; for example, 13 bytes become 16.
        byte padded[] = new byte[(input.length + 7) / 8 * 8];
        System.arraycopy(input, 0, padded, 0, input.length);
        return engine.encryptBytes(padded);
    }

    KSEngine engine;
    Device device;
    String filePath;
    double randomKey;
    byte buf[];
    boolean successful;
}
