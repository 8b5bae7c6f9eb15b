/*
 * Pushes a configuration to one device over UDP in a worker thread, then records what the device
 * and the server send back. `run()` decrypts the stored configuration, parses it as XML, drops
 * marked elements, re-serializes, pads and re-encrypts it, and sends it in numbered chunks through
 * `engine.dispatchDatagram`, reading each reply from `device.configQueue`. It then sends a
 * language packet, takes data back through `ChunkReceiver`, merges that data into the cached XML
 * for the device and posts it through `engine.nsComm`. Next it fetches the device's document,
 * stores it, pushes it and the device address with `PutTask`, and sends a done packet. The
 * `successful` field gates each phase in turn and is read afterwards through `putSuccessful()`,
 * while the output and input stream fields are rebuilt for every packet.
 */
package Kickstart3;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.Namespace;
import org.jdom.input.SAXBuilder;
import org.jdom.output.XMLOutputter;
import org.xml.sax.InputSource;

/**
 * This thread class processes requests from Devices to transfer
 * configuration files to them.
 */
class ConfigTransferThread extends Thread
{
	String                  label;
	/**
	 * Receive-side state; each reply read from the device queue overwrites these fields before its
	 * command word is decoded.
	 */
	ReceivedPacket          receivedPacket;
    InetAddress             remoteAddress;
    DatagramPacket          receivedDatagram;
    DataInputStream         dataInput;
    ByteArrayInputStream    byteInput;
  	/**
  	 * Static, so every instance shares one factory, and each constructor call replaces it with a
  	 * fresh one configured the same way.
  	 */
  	static DocumentBuilderFactory documentBuilderFactory;
	/**
	 * Per-instance JDOM builder used for the configuration and for the merge documents; its entity
	 * features are set in the constructor.
	 */
	private SAXBuilder	saxBuilder= new SAXBuilder();
	/**
	 * Destination port written into every outgoing datagram (chunks, language and done packets).
	 */
	static final int SERVER_PORT	= 1266;
    /**
     * Command codes that this class writes are this base plus a multiple of ten.
     */
    static final int MSG_REQUEST_BASE   = 1100;
    static final int MSG_PUT_CHUNK      = MSG_REQUEST_BASE + 10;
    static final int MSG_REQUEST_2      = MSG_REQUEST_BASE + 20;
    static final int MSG_CONFIG_CHUNK   = MSG_REQUEST_BASE + 30;
    static final int MSG_LANGUAGE       = MSG_REQUEST_BASE + 40;
    static final int MSG_FETCH_START    = MSG_REQUEST_BASE + 50;
    static final int MSG_FETCH_ACK      = MSG_REQUEST_BASE + 60;
    static final int MSG_FETCH_END      = MSG_REQUEST_BASE + 70;
    static final int MSG_CONFIG_DONE    = MSG_REQUEST_BASE + 80;
    static final int MSG_ABORT          = MSG_REQUEST_BASE + 90;
    /**
     * Codes read from device replies; the `_ALT` values sit two above their partners and are
     * accepted alongside them.
     */
    static final int MSG_REPLY_BASE     = 2100;
    static final int MSG_READY_LOCKED   = MSG_REPLY_BASE + 10;
    static final int MSG_LOCKED         = MSG_REPLY_BASE + 20;
    static final int MSG_STOP    		= MSG_REPLY_BASE + 30;
    static final int MSG_CONFIG_REPLY   = MSG_REPLY_BASE + 40;
    static final int MSG_CONFIG_REPLY_ALT  = MSG_REPLY_BASE + 42;
    static final int MSG_CONFIG_CHUNK_REPLY = MSG_REPLY_BASE + 50;
    static final int MSG_DATA           = MSG_REPLY_BASE + 60;
    static final int MSG_DATA_ALT       = MSG_REPLY_BASE + 62;
    static final int MSG_RETRY          = MSG_REPLY_BASE + 70;
    static final int MSG_RESPONSE       = MSG_REPLY_BASE + 80;
    static final int MSG_RESPONSE_STATUS = MSG_REPLY_BASE + 90;
    static final int MSG_PUT_ACK        = MSG_REPLY_BASE + 100;
    static final int MSG_PUT_RESEND     = MSG_REPLY_BASE + 110;
    static final int MSG_PUT_DONE       = MSG_REPLY_BASE + 120;
    /**
     * Output objects rebuilt for each packet; they are fields, so every phase of `run()`
     * overwrites the same references.
     */
    DatagramPacket  outPacket;
    DataOutputStream    outStream;
	ByteArrayOutputStream byteOutput;
    byte[]                  outBytes;
    /**
     * Written as a double right after the command word in every packet header, and passed on to
     * `ChunkReceiver` and `PutTask`.
     */
    double                  randomKey;
    Locale                  locale;
    InetAddress     peerAddress = null;                 //  address of peer
    /**
     * Replaced step by step in `run()`: first by the decrypted bytes, then by the re-serialized
     * XML, and finally by the padded, encrypted bytes that are sent in chunks.
     */
    byte[]                  configBytes;
    int                     chunkCount;
    byte                    flag;
    Device                  device;
    String                  name;
    KSEngine             	engine;
    /**
     * Phase gate for `run()`: set after chunk transfer, cleared and set again by the language
     * step, cleared before the cache step and set only when the done packet is built.
     */
    boolean         successful = false;
    /**
     * Shared lookup maps; the language step stores the device under its reply address, and the
     * done step removes the device from both maps.
     */
    Hashtable               devicesByIp;
    Hashtable               devicesByTag;
    /**
     * One cipher instance serves both `encryptBytes` and `decryptBytes`, so the incoming
     * configuration and the outgoing chunks use the same key.
     */
    TripleDes   tripleDes = new TripleDes(xorString(""));
	/**
	 * Namespace given to every element built during the merge in `run()`.
	 */
	private Namespace namespace = Namespace.getNamespace(xorString(""), xorString(""));

    //  Construct with the arguments passed to this class
    public ConfigTransferThread(KSEngine	engine, Device device, double randomKey,
    							byte[]	configBytes, Locale locale,
    							Hashtable devicesByIp, Hashtable devicesByTag)
    {
		// Only stores references; no I/O happens until `run()`, and `configBytes` is still in its
		// encrypted form here.
		this.engine         = engine;
		this.randomKey      = randomKey;
		this.device			= device;
		this.configBytes    = configBytes;
		this.locale         = locale;
		this.devicesByIp    = devicesByIp;
		this.devicesByTag   = devicesByTag;

      //  Get the factory
      documentBuilderFactory =
         DocumentBuilderFactory.newInstance();

      //  keep the XML parsers from resolving external entities
      try
      {
          // Uses the standard SAX feature names, applied to the factory that later parses the
          // server's reply document.
          documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
          documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      }
      catch (ParserConfigurationException e)
          {
              // A parser that rejects these features only logs here; construction goes on with the
              // factory's defaults.
              engine.debugMsg("Unable to disable external XML entities: " + e);
          }
      // Sets the same two features on the JDOM builder, which parses the configuration text and
      // the data merged from the device.
      saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    }

    /**
     * True once `run()` has reached the done-packet step. It stays false on every earlier return,
     * because the cache phase clears the flag first.
     */
    public boolean putSuccessful()
    {
        return(successful);
    }

	/**
	 * Finishes the queued task for this device. It scans `engine.autoConfigs` for the task whose
	 * service tag matches, marks it done, removes it by tag, and persists the system database.
	 */
	void markDone()
	{
		for (Enumeration eConfigs= engine.autoConfigs.elements(); eConfigs.hasMoreElements(); )
		{
			ConfigTask configTask= (ConfigTask)eConfigs.nextElement();
            // The tag comparison ignores case, so tags differing only in letter case count as the
            // same device.
            if (configTask.getServiceTag().equalsIgnoreCase(device.getServiceTag()))
	            {
	                configTask.setStatus(ConfigTask.STATUS_DONE);
	                // Removal is keyed by the device's tag, not by the tag stored in the task.
	                engine.autoConfigs.remove(device.getServiceTag());
	            }
        }
        // Saves even when no task matched.
        engine.saveSystemDb();
    }

	//  Report the system's status
    boolean reportStatus()
    {
        // Maps the device status to a text, tells each listener, and posts a status message
        // through `engine.nsComm`.
        engine.debugMsg(xorString(""));
        //  get the remote system's service tag
        String      serviceTag;
        // Keeps this initial value if the device status matches none of the six cases below.
        String      status = xorString("");

        serviceTag = device.getServiceTag();
        // Each branch compares against one `Device` status constant; only the first match sets
        // `status`.
        if (device.getStatus() == Device.STATUS_CONFIGURED)
        {
            status = xorString("");
        }
        else if (device.getStatus() == Device.STATUS_CONFIGURING)
            {
                status = xorString("");
            }
            else if (device.getStatus() == Device.STATUS_READY)
                {
                    status = xorString("");
                }
                else if (device.getStatus() == Device.STATUS_READYLOCKED)
                    {
                        status = xorString("");
                    }
                    else if (device.getStatus() == Device.STATUS_UNKNOWN)
                        {
                            status = xorString("");
                        }
                        else if (device.getStatus() == Device.STATUS_CONFIGFAIL)
                            {
                                status = xorString("");
                            }

        //  report the system's status to the listeners
        for (Enumeration eListeners= engine.systemStatusListeners.elements(); eListeners.hasMoreElements(); )
            ((KSEventListener)eListeners.nextElement()).SystemStatusEvent(serviceTag, status);

        //  create a status message for the server
        String      msg = xorString("");
        // The message is built by wrapping the service tag and the status text in fixed pieces.
        msg += xorString("");
        msg += serviceTag + xorString("");
        msg += xorString("");
        msg += status + xorString("");
        msg += xorString("");

        engine.debugMsg(xorString("") +msg);

        //  send the message to the server
        try
        {
            String  reply;
            // A null reply means the server did not answer; like an exception, it is only logged
            // and does not change the return value.
            reply = engine.nsComm.sendMsg(msg);
            if (reply == null)
                engine.debugMsg(xorString(""));
            else
                {
                    engine.debugMsg(xorString(""));
                    engine.debugMsg(reply);
                }
			// Test mode only adds one more debug line.
			if (KSEngine.testMode)
				{
					engine.debugMsg(xorString(""));
				}
		}
        catch (Exception e)
            {
                // Send failures are caught here, so callers never see an exception from this
                // method.
                engine.debugMsg(xorString("") + e);
            }

        engine.debugMsg(xorString(""));

        // Always true; callers cannot tell from the result whether the server got the status.
        return(true);
    }

    /**
     * Encrypts in 8-byte blocks at offsets 0, 8, 16 and so on. For example, a 24-byte input is
     * handled as three blocks at offsets 0, 8 and 16. Callers pad to a multiple of 8 first.
     */
    private byte[]  encryptBytes(byte[]    inputBytes)
	{
		int length= inputBytes.length;
		byte[]  outputBytes= new byte[length];
		for (int i= 0; i < length; i+= 8)
			tripleDes.encrypt(inputBytes, i, outputBytes, i);
		return(outputBytes);
	}

	/**
	 * Mirrors `encryptBytes`, writing each 8-byte block at the same offset in a new array. Used on
	 * the stored configuration before it is parsed.
	 */
	private byte[]  decryptBytes(byte[]    inputBytes)
	{
		int length= inputBytes.length;
		byte[]  outputBytes= new byte[length];
		for (int i= 0; i < length; i+= 8)
			tripleDes.decrypt(inputBytes, i, outputBytes, i);
		return(outputBytes);
	}

	//  remove the parent of every third-level element whose attribute has the marked value
	private  org.jdom.Document  stripMarkedElements(org.jdom.Document configDoc)
	{
		try
			{
				// Walks root, then top, then child, then leaf, filtering each level by element
				// name.
				List rootList= configDoc.getRootElement().getChildren();
				for (int irootList= 0; irootList < rootList.size(); irootList++)
					{
						Element topElement= (Element)rootList.get(irootList);
						// Null checks guard each level before its name is compared with the marker
						// returned by `xorString`.
						if (topElement != null && topElement.getName().compareTo(xorString("")) == 0)
							{
								List childList= topElement.getChildren();
								for (int iChildList= 0; iChildList < childList.size(); iChildList++)
									{
										Element childElement= (Element)childList.get(iChildList);
										if (childElement != null && childElement.getName().compareTo(xorString("")) == 0)
											{
												List leafList= childElement.getChildren();
												for (int iLeafList= 0; iLeafList < leafList.size(); iLeafList++)
													{
														Element leafElement= (Element)leafList.get(iLeafList);
														if (leafElement != null && leafElement.getName().compareTo(xorString("")) == 0)
															{
																// A leaf without the attribute yields null and is
																// skipped.
																String attributeValue= leafElement.getAttributeValue(xorString(""));
																if (attributeValue != null && attributeValue.compareTo(xorString("")) == 0)
																	{
																		// Removes the leaf's parent from its grandparent. In
																		// root > top > child > leaf, a matching leaf removes
																		// that child from top, together with its other
																		// leaves.
																		Element parent= leafElement.getParent();
																		Element grandparent= parent.getParent();
																		grandparent.removeContent(parent);
																	}
															}
													}
											}
									}
							}
					}
			}
		catch (Exception e)
			{
				// Any exception is logged and the document is returned as modified so far; the
				// caller keeps going with it.
				engine.debugMsg(xorString("") + e);
			}
		return(configDoc);
	}

    //  thread entry point
    public void run()
    {
        boolean         done;
        int             chunkLength;
        boolean         sending= true;
        int             i, chunkNumber;
        // `totalBytes` stays 0 when there is no configuration, so no chunk sizes are ever computed
        // from it.
        int             size, totalBytes = 0;
        String          serviceTag;
		// Reused for the configuration document and, later, for the cached XML message.
		org.jdom.Document		  jdomDocument= null;
        Document        dom1Document= null;
		Document        dom2Document= null;
        String				ipString= null;
        //  get the remote system's service tag
        serviceTag = device.getServiceTag();
        //  if there is no configuration file, then set the flags
        //  to indicate that the system is configured
        if (configBytes == null)
        {
            // A device with no configuration counts as already transferred, so the chunk loop
            // below is skipped. Because `configBytes` stays null, `successful` is not cleared and
            // the language loop body is skipped too.
            successful = true;
            engine.debugMsg(xorString("") + serviceTag);
        }
        else
        {
            //  set the system's status for the transfer
            device.setStatus(Device.STATUS_CONFIGURING);

            //  send a status message before the transfer
            String      msg, reply;

            // Announces the transfer to the server; the message wraps the service tag in fixed
            // pieces.
            msg = xorString("");
            msg += xorString("") + serviceTag + xorString("");
            msg += xorString("");
            msg += xorString("");

            engine.debugMsg(xorString("") + msg);

            try
            {
                // With no reply, or an exception, the thread returns with `successful` false and
                // the device left in `STATUS_CONFIGURING`.
                reply = engine.nsComm.sendMsg(msg);
                if (reply == null)
                    {
                        engine.debugMsg(xorString(""));
                        return;
                    }
                else
                    {
                        engine.debugMsg(xorString(""));
                        engine.debugMsg(reply);
                    }
            }
            catch (Exception e)
                {
                    engine.debugMsg(xorString("") + e);
                    return;
                }


			byte[]	paddedBytes= null;
			// Decrypts first; `trim()` on the text then removes leading and trailing characters at
			// or below space before the parse.
			configBytes= decryptBytes(configBytes);
			// Source of fill bytes for every 8-byte padding step in `run()`.
			byte[]	paddingBytes= xorString("").getBytes();

			try
				{
					// Parses with the entity-restricted builder; a parse failure falls to the
					// catch below and ends the thread.
					jdomDocument= saxBuilder.build(new BufferedReader(new StringReader(new String(configBytes).trim())));
					jdomDocument= stripMarkedElements(jdomDocument);
					XMLOutputter	xmlOutputter= new XMLOutputter();
					StringWriter	stringWriter= new StringWriter();
					xmlOutputter.output(jdomDocument, stringWriter);
					String          str = stringWriter.toString();
					// Re-encodes the serialized XML with the platform default charset.
					configBytes= str.getBytes();
					stringWriter.close();

					//  pad the data to an 8 byte boundary
					ByteArrayOutputStream byteArrayOutputStream= new ByteArrayOutputStream();
					byteArrayOutputStream.write(configBytes);
					// Pads to the block size. For example, 1001 bytes gives 1001 % 8 = 1, so 7
					// fill bytes are written and the result is 1008 bytes.
					int padLength= byteArrayOutputStream.size() % 8;
					if (padLength != 0)
						byteArrayOutputStream.write(paddingBytes, 0, 8 - padLength);
					paddedBytes= byteArrayOutputStream.toByteArray();
				}
			catch (Exception e)
				{
					// Any parse, serialize or pad failure ends the thread before anything is sent
					// to the device.
					engine.debugMsg(xorString("") + e);
					return;
				}

			// The sent length is the padded length, so every chunk offset falls within the
			// encrypted array.
			configBytes= encryptBytes(paddedBytes);
            totalBytes= configBytes.length;
        }

        //  send the config file
        for (int attempt = 0; !successful && attempt< 3; attempt++)
            {
                // Each outer attempt restarts at chunk 1 with `size` at zero.
                chunkNumber = 1;
                size = 0;
                // Runs until a STOP reply, the retry limit or a final-chunk outcome clears
                // `sending`.
                while (sending == true)
                	{
	                    // For example, with chunk size C and 2.5C total bytes, chunk 3 has offset
	                    // 2C and length 2.5C − 2C = 0.5C, while chunks 1 and 2 are capped at C.
	                    int offset= (chunkNumber - 1) * KSEngine.CHUNK_SIZE;
	                    chunkLength = totalBytes - offset;
	                    if (chunkLength > KSEngine.CHUNK_SIZE)
	                        chunkLength = KSEngine.CHUNK_SIZE;
	                    try
	                    {
	                        // The starting capacity is only a hint; the stream grows if a chunk
	                        // needs more.
	                        byteOutput = new ByteArrayOutputStream(1424);
	                        outStream = new DataOutputStream(byteOutput);

	                        //  write the chunk packet's header information
	                        outStream.writeInt(MSG_CONFIG_CHUNK);
	                        // Header layout: int command, double key, int payload length, then the
	                        // payload, an int chunk number and one flag byte, which is 21 bytes
	                        // plus the payload.
	                        outStream.writeDouble(randomKey);
	                        outStream.writeInt(chunkLength);
	                        outStream.write(configBytes, offset, chunkLength);

	                        //  write chunk number
	                        outStream.writeInt(chunkNumber);

	                        // Running total of bytes sent; equality with `totalBytes` marks the
	                        // final chunk.
	                        size= size + chunkLength;

	                        //  write last chunk flag
	                        if (size == totalBytes)
	                            {
	                                engine.debugMsg(xorString("") + serviceTag);
	                                // A flag of 1 tells the device this is the last chunk; every
	                                // other chunk carries 0.
	                                outStream.writeByte(1);
	                            }
	                        else
	                            outStream.writeByte(0);

	                        outStream.flush();

	                        //  create a datagram packet to send to the remote
	                        outBytes = byteOutput.toByteArray();
	                        // Addressed to the device's IP on the fixed port, while the dispatch
	                        // below also passes the device's socket address.
	                        outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);

	                        //  send the chunk and wait for the reply.  If there is a timeout, attempt
	                        //  to resend up to three times.
	                        for (done = false, i = 0; !done && ++i < 4;)
	                            {
	                                // The loop condition `++i < 4` allows three sends. A third
	                                // timeout raises `i` to 4, which ends the loop, and the check
	                                // after it then clears `sending`.
	                                engine.debugMsg(xorString("") + chunkNumber + xorString("") + serviceTag);
	                                // Each pass resends the same `outPacket`, so a timeout repeats
	                                // the identical chunk.
	                                engine.dispatchDatagram(outPacket, device.getSocketIPAddr());

	                                //  get the reply from the dispatched datagram.
	                                //  If none arrives, it is a timeout, so we send again.
	                                //  Otherwise, get the response and decide what to do.
	                                try
	                                {
	                                    // Blocks for a reply with timeout argument 5000; an
	                                    // exception here is treated as a timeout.
	                                    receivedPacket = (ReceivedPacket)device.configQueue.GetQueueItem(5000);
	                                }
	                                catch (Exception e)
	                                    {
	                                        // `continue` goes back to the loop condition,
	                                        // increments `i` and resends.
	                                        engine.debugMsg(xorString("") + serviceTag);
	                                        continue;
	                                    }
	                                // Only the datagram's data is decoded below; the first four
	                                // bytes are the reply command.
	                                remoteAddress = receivedPacket.getInetAddress();                 //  address of peer
	                                receivedDatagram = receivedPacket.getDatagramPacket();

	                                //  get the data from the packet
	                                byteInput = new ByteArrayInputStream(receivedDatagram.getData());
	                                dataInput = new DataInputStream(byteInput);

	                                //  read the command from the incoming packet
	                                int command = dataInput.readInt();

	                                // STOP at any point ends the whole transfer as a success, even
	                                // before the last chunk.
	                                if (command == MSG_STOP)
	                                {
	                                         sending = false;
	                                         successful = true;
	                                         // Leaving the loop with `i` below 4 keeps the
	                                         // retry-limit check from clearing `sending`.
	                                         break;
	                                }
	                                else if (command == MSG_CONFIG_CHUNK_REPLY)
	                                       {
	                                       // The device acknowledged the chunk just sent.
	                                       engine.debugMsg(xorString("") + serviceTag);

	                                         //  if the size of all chunks sent is the total size,
	                                         //  wait for the reply from sending the last chunk.
	                                         if (size == totalBytes)
	                                                    {
	                                                        //  get a reply packet
	                                                        try
	                                                        {
	                                                            // After the last chunk's acknowledgement, a second
	                                                            // reply is awaited; only STOP in that reply counts
	                                                            // as success.
	                                                            receivedPacket = (ReceivedPacket)device.configQueue.GetQueueItem(5000);
	                                                        }
	                                                        catch (Exception e)
	                                                            {
	                                                                engine.debugMsg(xorString("") + serviceTag);

	                                                                // A timeout on the final reply resends the last
	                                                                // chunk through the retry loop.
	                                                                continue;
	                                                            }

	                                                        remoteAddress = receivedPacket.getInetAddress();                 //  address of peer
	                                                        receivedDatagram = receivedPacket.getDatagramPacket();

	                                                        //  get the data from the packet
	                                                        byteInput = new ByteArrayInputStream(receivedDatagram.getData());
	                                                        dataInput = new DataInputStream(byteInput);

	                                                        //  read the command from the incoming packet
	                                                        int lastCommand = dataInput.readInt();

	                                                        //   if the command is a stop message, it is assumed
	                                                        //   that the chunk was properly received and the
	                                                        //  entire configuration was successful.
	                                                        if (lastCommand == MSG_STOP)
	                                                        {
	                                                            engine.debugMsg(xorString("") + serviceTag);
															  sending = false;
	                                                            successful = true;
	                                                        }
	                                                        // Leaves the retry loop whether or not STOP arrived;
	                                                        // any other reply leaves `sending` true and
	                                                        // `successful` unchanged.
	                                                        break;
	                                                    }
	                                                    else
	                                                        {
	                                                            //  increment the chunk number to be sent
	                                                            chunkNumber++;
	                                                            // Moving to the next chunk also moves `offset`
	                                                            // forward by one chunk size on the next pass.
	                                                            break;
	                                                        }
										}
										else if (command == MSG_RETRY)
	                                           {
	                                           //  specified retry, so subtract what we added before
	                                           //  and resend the chunk
												engine.debugMsg(xorString("") + serviceTag);
												// Undoes the count added for this chunk. For
												// example, at size 3C with the third chunk refused,
												// `size` drops to 2C, and the resend adds C again.
												size= size - chunkLength;
												break;
											}
	                                        else
	                                            {
	                                                // An unknown reply is only logged, and the loop
	                                                // sends the chunk again, using up one of the three
	                                                // sends.
	                                                engine.debugMsg(xorString("") + command + xorString("") + serviceTag);
	                                            }
	                            }

	                        //  not done - too many retries configuring system
	                        if (i >= 4)
	                                sending = false;
	                    }
	                    catch (IOException e)
	                        {
	                            // A stream error building or reading a packet ends the thread at
	                            // once.
	                            engine.debugMsg(xorString("") + serviceTag + "" + e);
	                            return;
	                        }
	                }
            }

        //  send the language packet
        if (successful)
            {
                // After a real transfer, `successful` must be earned again by the language step;
                // with no configuration it stays true.
                if (configBytes != null)
                    successful = false;

                //  try to send a language packet to the remote
                for (int attempt = 0; !successful && attempt < 3; attempt++)
                    {
                        // Up to three attempts; the `break` after a decoded reply stops further
                        // attempts.
                        engine.debugMsg(xorString("") + serviceTag);

                        //  send the language to the system
                        try
                        {
                            byteOutput = new ByteArrayOutputStream();
                            outStream = new DataOutputStream(byteOutput);

                            //  write the language packet's header information
                            outStream.writeInt(MSG_LANGUAGE);
                            // Layout: int command, double key, int language length in chars, then
                            // the chars at two bytes each. For "en" that is 4 + 8 + 4 + 4 = 20
                            // bytes.
                            outStream.writeDouble(randomKey);
                            outStream.writeInt(locale.getLanguage().length());
                            outStream.writeChars(locale.getLanguage());
                            outStream.flush();

                            //  create a datagram packet to send to the remote
                            outBytes = byteOutput.toByteArray();
                            outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);

                            //  send the language packet
                            engine.dispatchDatagram(outPacket, device.getSocketIPAddr());

                            // Closing the stream does not affect the array already copied into
                            // `outPacket`.
                            outStream.close();
                        }
                        catch (IOException e)
                            {
                                // The error message includes the device address and tag before the
                                // thread ends.
                                engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
                                return;
                            }

                        //  get the reply from the dispatched datagram.  If none arrives, it is a timeout, so
                        //  send again.  Otherwise, get the response and decide what to do.
                        try
                        {
                            // Waits with a far larger timeout argument (300000) than the chunk
                            // waits use.
                            receivedPacket = (ReceivedPacket)device.configQueue.GetQueueItem(300000);
                        }
                        catch (Exception e)
                            {
                                engine.debugMsg(xorString("") + serviceTag);
                                // A timeout moves on to the next language attempt.
                                continue;
                            }

                        remoteAddress = receivedPacket.getInetAddress();                 //  address of peer
                        receivedDatagram = receivedPacket.getDatagramPacket();

                        // The device's address is replaced with the source of this reply, so later
                        // packets and the final map removal use it.
                        InetAddress address= receivedDatagram.getAddress();
                        device.setIPAddress(address);
                        // Keyed by the textual host address; an earlier entry for that address is
                        // replaced.
                        devicesByIp.put(address.getHostAddress(), device);

                        //  get the data from the packet
                        byteInput = new ByteArrayInputStream(receivedDatagram.getData());
                        dataInput = new DataInputStream(byteInput);

                        //  read the command from the incoming packet
                        try
                        {
                            // The command is read before the branches, so a short packet raises
                            // `IOException` and the loop tries again.
                            int command = dataInput.readInt();

                            // Either reply code starts the data return from the device.
                            if (command == MSG_CONFIG_REPLY || command == MSG_CONFIG_REPLY_ALT)
                                {
                                    engine.debugMsg(xorString("") + serviceTag);

                                    //  receive the data sent back by the remote
                                    ChunkReceiver chunkReceiver= new ChunkReceiver(engine, device, xorString(""), randomKey);
                                    chunkReceiver.run();
                                    byte[] rawFile= chunkReceiver.getData();
									engine.debugMsg(xorString("") + (rawFile != null ? new String(rawFile) : null));
                                    if (rawFile != null && rawFile.length > 0)
                                    	ipString= device.setIpTxtBuf(rawFile, engine);
                                    // Success does not depend on any data having arrived.
                                    successful= true;
                                }
                            else if (command == MSG_RETRY)
                                {
                                    engine.debugMsg(xorString("") + serviceTag);

                                    //  mark the system as unreachable
                                    device.setStatus(Device.STATUS_CONFIGFAIL);
                                    // Reports the failure status to listeners and the server, then
                                    // closes the queued task.
                                    reportStatus();
                                    markDone();

                                    successful= false;
                                }
                            else
                                {
                                    // Any other reply is handled like RETRY, but the unexpected
                                    // code is logged first.
                                    engine.debugMsg(xorString("") + command + xorString("") + serviceTag);

                                    //  mark the system as unreachable
                                    device.setStatus(Device.STATUS_CONFIGFAIL);
                                    reportStatus();
                                    markDone();

									successful= false;
                                }
                            // Ends the attempts after any decoded reply, whether success or
                            // failure.
                            break;
                        } //  try - dataInput.readInt()
                        catch (IOException e)
                            {
                                // Only a failed `readInt` leads to another language attempt.
                                engine.debugMsg(xorString("") + serviceTag + "" + e);
                            }
                    }

        //  send the cached XML and fetch the system's document
        if (successful)
            {
                // Cleared so that only the done-packet path can leave it true.
                successful= false;
                engine.debugMsg(xorString("") + serviceTag);

                //  see if the cache holds an entry for this system
                if (engine.systemXmlCache.containsKey(serviceTag))
                    {
                        // Without a cache entry, the code jumps straight to the final
                        // log-and-return.
                        engine.debugMsg(xorString("") + serviceTag);

                        //  build the message from the cached entry
                        String      midText;
                        String      msgPart2;
                        String      xmlMsgText;

                        // Builds the outgoing message by wrapping the cached text in fixed pieces.
                        msgPart2 = xorString("");
                        midText = (String)engine.systemXmlCache.get(serviceTag);
                        msgPart2 = msgPart2 + midText + xorString("");

                        xmlMsgText = msgPart2;

						// The merge runs only when the language step produced text from the
						// device.
						if (ipString != null)
							{
								int			indexA, indexB;
								String		stringA= null, stringB= null;
								String		markerA= xorString("");
								String		markerB= xorString("");

								//  merge the received data into the XML message
								indexA= ipString.indexOf(markerA);
								// `stringA` is the prefix through the end of `markerA`, and is set
								// only when the marker is found after index 0. For example, a
								// marker of length 6 at index 10 gives characters 0–15.
								if (indexA > 0)
									{
										stringA= ipString.substring(0, indexA + markerA.length());
										engine.debugMsg(xorString("") + stringA + "");
									}
								// The search for `markerB` starts right after `markerA`. When the
								// text ends there, `indexB` is forced to 0, so `stringB` stays
								// null.
								if (ipString.length() > indexA + markerA.length())
									indexB= ipString.indexOf(markerB, indexA + markerA.length());
								else
									indexB= 0;
								// `stringB` is the suffix starting at `markerB`, marker included.
								if (indexB > 0)
									{
										stringB= ipString.substring(indexB);
										engine.debugMsg(xorString("") + stringB + "");
									}

								try
									{
										// Each piece is parsed as its own XML document; a
										// malformed piece jumps to the catch and the merge is
										// skipped.
										if (stringA != null)
											dom1Document= saxBuilder.build(new BufferedReader(new StringReader(stringA.trim())));
										if (stringB != null)
											dom2Document= saxBuilder.build(new BufferedReader(new StringReader(stringB.trim())));

										Element		parentElement= null;
										// The cached message is parsed so that its matching
										// children can be replaced.
										jdomDocument= saxBuilder.build(new BufferedReader(new StringReader(xmlMsgText.trim())));
										List rootList= jdomDocument.getRootElement().getChildren();
										for (int irootList= 0; irootList < rootList.size(); irootList++)
											{
												Element topElement= (Element)rootList.get(irootList);
												if (topElement != null && topElement.getName().compareTo(xorString("")) == 0)
													{
														List childList= topElement.getChildren();
														for (int iChildList= 0; iChildList < childList.size(); iChildList++)
															{
																Element childElement= (Element)childList.get(iChildList);
																// Each matching child is removed, and its parent is
																// kept as the place where the new elements go.
																if (childElement.getName().compareTo(xorString("")) == 0)
																	{
																		parentElement= childElement.getParent();
																		parentElement.removeContent(childElement);
																	}
															}
													}
											}

										// Builds one element with four children filled from named
										// children of the first piece's root.
										if (stringA != null)
											{
												Element newElement= new Element(xorString(""), namespace);
												Element firstChild= new Element (xorString(""), namespace);
												Element secondChild= new Element (xorString(""), namespace);
												Element thirdChild= new Element (xorString(""), namespace);
												Element fourthChild= new Element (xorString(""), namespace);
												String	tterm;
												// `getChildTextTrim` returns null when the child is
												// absent, and the new child then stays empty.
												tterm= dom1Document.getRootElement().getChildTextTrim(xorString(""));
												if (tterm != null)
													firstChild.addContent(tterm);
												tterm= dom1Document.getRootElement().getChildTextTrim(xorString(""));
												if (tterm != null)
													secondChild.addContent(tterm);
												tterm= dom1Document.getRootElement().getChildTextTrim(xorString(""));
												if (tterm != null)
													thirdChild.addContent(tterm);
												tterm= dom1Document.getRootElement().getChildTextTrim(xorString(""));
												if (tterm != null)
													fourthChild.addContent(tterm);
												newElement.addContent(firstChild);
												newElement.addContent(secondChild);
												newElement.addContent(thirdChild);
												newElement.addContent(fourthChild);
												// Appended to the last parent recorded above. If
												// nothing matched, `parentElement` is null, the
												// append throws, and the catch below leaves the
												// message unmerged.
												parentElement.addContent(newElement);
											}

										// Same construction as above, filled from the second
										// piece.
										if (stringB != null)
											{
												Element newElement= new Element(xorString(""), namespace);
												Element firstChild= new Element (xorString(""), namespace);
												Element secondChild= new Element (xorString(""), namespace);
												Element thirdChild= new Element (xorString(""), namespace);
												Element fourthChild= new Element (xorString(""), namespace);
												String	dterm;
												dterm= dom2Document.getRootElement().getChildTextTrim(xorString(""));
												if (dterm != null)
													firstChild.addContent(dterm);
												dterm= dom2Document.getRootElement().getChildTextTrim(xorString(""));
												if (dterm != null)
													secondChild.addContent(dterm);
												dterm= dom2Document.getRootElement().getChildTextTrim(xorString(""));
												if (dterm != null)
													thirdChild.addContent(dterm);
												dterm= dom2Document.getRootElement().getChildTextTrim(xorString(""));
												if (dterm != null)
													fourthChild.addContent(dterm);
												newElement.addContent(firstChild);
												newElement.addContent(secondChild);
												newElement.addContent(thirdChild);
												newElement.addContent(fourthChild);
												parentElement.addContent(newElement);
											}

										// The merged document replaces the message text only when
										// every step succeeded.
										XMLOutputter	xmlOutputter= new XMLOutputter();
										StringWriter	stringWriter= new StringWriter();
										xmlOutputter.output(jdomDocument, stringWriter);
										xmlMsgText= stringWriter.toString();
										stringWriter.close();
									}
								catch (Exception e)
									{
										// On any failure, `xmlMsgText` keeps the cached text
										// wrapped in its fixed pieces.
										engine.debugMsg(xorString("") + e);
									}
							}
						else
							engine.debugMsg(xorString(""));

                        //  send the cached XML to the server
                        engine.debugMsg(xorString("") + xmlMsgText);

                        String      xmlReply;

                        try
                        {
                            // No reply, or an exception, ends the thread with `successful` false.
                            xmlReply = engine.nsComm.sendMsg(xmlMsgText);
                            if (xmlReply == null)
                                {
                                    engine.debugMsg(xorString(""));
                                    return;
                                }
                            else
                                {
                                    engine.debugMsg(xorString(""));
                                    engine.debugMsg(xmlReply);
                                }
                        }
                        catch (Exception e)
                            {
                                engine.debugMsg(xorString("") + e);
                                return;
                            }

                        //  request the system's document from the server
                        String      msg = xorString("");
                        // Requests the device's document by service tag.
                        msg += xorString("");
                        msg += serviceTag + xorString("");
                        msg += xorString("");

                        engine.debugMsg(xorString("") + msg);

                        String      reply;

                        try
                        {
                            reply = engine.nsComm.sendMsg(msg);
                            if (reply == null)
                                {
                                    engine.debugMsg(xorString(""));
                                    return;
                                }
                            else
                                {
                                    engine.debugMsg(xorString(""));
                                    engine.debugMsg(reply);
                                }
                        }
                        catch (Exception e)
                            {
                                engine.debugMsg(xorString("") + e);
                                return;
                            }

                        //  parse the xml document
                        org.w3c.dom.Document		document= null;
                        DocumentBuilder documentBuilder;
                        try
                        {
                            // Uses the shared factory with external entities turned off.
                            documentBuilder = documentBuilderFactory.newDocumentBuilder();
                        }
                        catch (ParserConfigurationException e)
                            {
                                engine.debugMsg(xorString("") + serviceTag + "" + e);
                                return;
                            }

                        engine.debugMsg(xorString("") + serviceTag);

                        String				documentValue;
                        try
                        {
							// The reply is parsed with DOM; any parse or lookup failure ends the
							// thread.
							document= documentBuilder.parse(new InputSource(new StringReader(reply)));
                            engine.debugMsg(xorString("") + serviceTag);

							//  confirm the document is for this system
							if (!engine.getNodeTextAt(document, xorString(""), 0, xorString(""), 0, null, 0, null, 0).equalsIgnoreCase(device.getServiceTag()))
								engine.debugMsg(xorString("") + serviceTag);

							// A tag mismatch above is only logged; the value is still extracted
							// and used.
							documentValue= engine.getNodeTextAt(document, xorString(""), 0, xorString(""), 0, null, 0, null, 0);
							// Drops the DOM tree once the needed text is copied out.
							document= null;
                        }
                        catch (Exception e)
                            {
                                engine.debugMsg(xorString("") + serviceTag);
                                return;
                            }

						byte[]		xmlBytes= null;
                        byte[]		paddingBytes= xorString("").getBytes();

                        try
                        {
                            //  pad the data to an 8 byte boundary
                            byteOutput = new ByteArrayOutputStream();
                            // Pads the document text to 8 bytes as before. For example, 30 bytes
                            // gives a remainder of 6, so 2 fill bytes are added to make 32.
                            byteOutput.write(documentValue.getBytes());
                            int padLength= byteOutput.size() % 8;
                            if (padLength != 0)
                                byteOutput.write(paddingBytes, 0, 8 - padLength);
                            // The database keeps the unpadded text, while the file and the device
                            // receive the padded bytes.
                            xmlBytes = byteOutput.toByteArray();

                            //  save the data to the system database
                            engine.systemDB.put(serviceTag, documentValue);

                            //  write the data to the system's file
                            engine.writeFile(engine.dataDirectory + xorString("") + serviceTag, xmlBytes, true);

                            // Saved only after the file write, so a write failure skips the save.
                            engine.saveSystemDb();
                        }
                        catch (IOException e)
                            {
                                engine.debugMsg(xorString("") + serviceTag);
                                return;
                            }

                        //  task to put the file to the system
                        PutTask     putTask;
                        String      filename;

                        // The target filename depends on the device's configuration string,
                        // compared without regard to case.
                        if (device.getCfgString().equalsIgnoreCase(xorString("")) ||
                                device.getCfgString().equalsIgnoreCase(xorString("")))
                            filename = xorString("");
                        else
                            filename = xorString("");

                        // Runs on this thread; a failed put ends the thread without sending a done
                        // packet.
                        putTask = new PutTask(engine, device, filename, randomKey, xmlBytes);
                        putTask.run();
                        if (!putTask.putSuccessful())
                            return;
                        //  put the system's IP address to the system
                        engine.debugMsg(xorString("") + serviceTag);

                        byte[] addressBytes = null;
                        // The address here is the one taken from the language reply.
                        engine.debugMsg(xorString("") + device.getIPAddress().getHostAddress());
                        try
                        {
							//  pad the data to an 8 byte boundary
							byteOutput= new ByteArrayOutputStream();
							// The dotted address text is padded to 8 bytes, the same way as the
							// document.
							byteOutput.write(device.getIPAddress().getHostAddress().getBytes());
							int			padLength= byteOutput.size() % 8;
							if (padLength != 0)
								byteOutput.write(paddingBytes, 0, 8 - padLength);
							addressBytes= byteOutput.toByteArray();
						}
						catch (IOException e)
							{
								engine.debugMsg(xorString("") + serviceTag);
								return;
							}

                        // Second put, carrying the address bytes.
                        putTask = new PutTask(engine, device, xorString(""), randomKey, addressBytes);
                        putTask.run();

                        if (putTask.putSuccessful())
                            {
                                //  send a done status message
                                try
                                {
                                    // `successful` is set before the done packet is built, so a
                                    // later `IOException` still leaves it true.
                                    engine.debugMsg(xorString("") + serviceTag);

                                    //  we were successful
                                    successful = true;

                                    byteOutput = new ByteArrayOutputStream();
                                    outStream = new DataOutputStream(byteOutput);

                                    //  write the done packet's header information
                                    outStream.writeInt(MSG_CONFIG_DONE);
                                    // The done packet is only the command and the key, 12 bytes in
                                    // all.
                                    outStream.writeDouble(randomKey);

                                    //  create a datagram packet to send to the remote
                                    outBytes = byteOutput.toByteArray();
                                    outPacket = new DatagramPacket(outBytes, outBytes.length, device.getIPAddress(), SERVER_PORT);

                                    //  send the done packet
                                    engine.dispatchDatagram(outPacket, device.getSocketIPAddr());

                                    outStream.close();
                                    // Marks the device configured, reports that status, and closes
                                    // the queued task.
                                    device.setStatus(Device.STATUS_CONFIGURED);
                                    reportStatus();
                                    markDone();
                                    // Removes the device from both lookup maps, which ends its
                                    // tracking here.
                                    devicesByIp.remove(device.getIPAddress().getHostAddress());
                                    devicesByTag.remove(serviceTag);
                                    return;
                                }
                                catch (IOException e)
                                    {
                                        engine.debugMsg(xorString("") + device.getIPAddress() + xorString("") + serviceTag);
                                        return;
                                    }
                            }
                        else
                            {
                                // A failed address put is only logged; the device keeps
                                // `STATUS_CONFIGURING`.
                                engine.debugMsg(xorString("") + serviceTag);
                            }
                        return;
                    }

                // Reached when no cached XML exists for the device, with `successful` still false.
                engine.debugMsg(xorString("") + serviceTag);
                return;
            }
            }
    }

    /**
     * XORs each char with a key picked by its position modulo 5. For example, position 7 gives 7 %
     * 5 = 2, so the third key in the cycle is used.
     */
    private static String xorString(String s)
    {
        char[] chars = s.toCharArray();
        int length = chars.length;
        for (int i = 0; i < length; i++)
        {
            int index = i;
            char c = chars[index];
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 16;
                    break;
                case 1:
                    key = 80;
                    break;
                case 2:
                    key = 95;
                    break;
                case 3:
                    key = 76;
                    break;
                default:
                    key = 115;
                    break;
            }
            // XOR undoes itself, so applying the method twice returns the input.
            chars[index] = (char) (c ^ key);
        }
        return new String(chars);
    }
}
