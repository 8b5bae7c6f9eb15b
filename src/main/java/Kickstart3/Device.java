package Kickstart3;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**     
Class corresponding to a system information (client) device.  Holds the identity, status, command buffer 
and XML/XSL data of the device.
<p>
Handles gathering system information from, and sending system configuration to, the system device 
represented by the object.</p>
*/
class Device {
	
	/** Constants defining device status */
	public static final int STATUS_READY = 1;
	public static final int STATUS_CONFIGURED = 2;
	public static final int STATUS_LOCKED = 3;
	public static final int STATUS_READYLOCKED = 4;
	public static final int STATUS_CONFIGURING = 5;
	public static final int STATUS_UNKNOWN = 6;
	public static final int STATUS_CONFIGFAIL = 7;
	
	/** Constants defining device command status */
	public static final int COMMAND_STATUS_NONE = 0;
	public static final int COMMAND_STATUS_READY = 1;
	public static final int COMMAND_STATUS_SENT = 2;
	
	public static final int COMMAND_STATUS_CONFIG_ACKED = 3;
	public static final int COMMAND_STATUS_APPLIED = 4;
	public static final int COMMAND_STATUS_LOCK = 5;
	public static final int COMMAND_STATUS_UNLOCK = 6;
	public static final int COMMAND_STATUS_PACKET_SENT = 7;
	public static final int COMMAND_STATUS_PACKET_RECEIVED = 8;
	public static final int COMMAND_STATUS_FETCH_ACKED = 9;
	public static final int COMMAND_STATUS_FETCH_ACKED_PACKET = 10;
	public static final int COMMAND_STATUS_FETCH_PACKET = 11;
	public static final int COMMAND_STATUS_APPLY_ACKED = 12;
	
	public static final int COMMAND_STATUS_PUTDATA = 13;
	public static final int COMMAND_STATUS_PUTDATA_ACKED = 14;
	
	/** Version string of the device. */
	public String ksVersion;
	/** Host's service tag string. */
   	private String serviceTag;   
   	/** Host's model string. */
   	private String model;
   	/** Host's network MAC address string. */
   	private String mac;
   	/** Host's configuration string. */
   	private String cfgString; 
   	/** Application ID countdown, decremented on each clock tick. */
   	private int appIdCount;
   	/** The IP address associated with the device. */
   	private InetAddress ipAddress;
   	/** The current device status. */
   	private int status;
   	/** The current device command status. */
   	private int commandStatus;
   	/** Array of bytes representing commands sent to the device. */
	byte[] commands;  
	/** Socket IP address of the device. */
	private InetAddress socketIPAddr;   
	/** Document Object Model tree parsed from the XML string. */
	private Document document = null;
	/** String representing the XML data held by the XML Document. */
	private String xmlString = null;   
	/** String representing the XSL configuration directives for the device. */
	private String xslString  = null;           
	/** Vector containing IP address strings parsed from the IP text buffer. */
	 private Vector cfgIPVector = new Vector(); 
		
	static DocumentBuilderFactory documentBuilderFactory;
	
	private String encoding = null;
	
	/** Queue used for fetching system information. */
	public WaitQueue fetchQueue;   
	/** Queue used for transferring data to the device. */
	public WaitQueue putQueue;
	/** Queue used for configuring the device. */
	public WaitQueue configQueue;
	
	private byte[] rawBuffer;
	public Vector nics = new Vector();
	

	public Device(String ipAddress, String model, String serviceTag, String mac, 
					String cfgString, int status, String ksVersion, InetAddress socketIPAddr, String encoding) {
		
       documentBuilderFactory = DocumentBuilderFactory.newInstance();
       disableExternalEntities();
       
       try {
       	   this.ipAddress = InetAddress.getByName(ipAddress);
       } catch (UnknownHostException e) {
       	   System.out.println(xorChars("") + ipAddress);
       }  
	   this.serviceTag = serviceTag;	 
	   this.model = model;
	   this.mac = mac;
	   this.ksVersion = ksVersion;
	   this.cfgString = cfgString.toLowerCase();
	   this.status = status;
	   this.socketIPAddr = socketIPAddr;
	   appIdCount = 60;  
	   this.encoding = encoding;
	   
	   fetchQueue = new WaitQueue(xorChars(""));
	   putQueue = new WaitQueue(xorChars(""));
	   configQueue = new WaitQueue(xorChars(""));
	}
	
	public Device() {
       documentBuilderFactory = DocumentBuilderFactory.newInstance();
       disableExternalEntities();
	   fetchQueue = new WaitQueue(xorChars(""));
	   putQueue = new WaitQueue(xorChars(""));
	   configQueue = new WaitQueue(xorChars(""));
	}
	
	/**
	Turns off loading of external entities and external DTDs by the shared parser factory.
	*/
	private static void disableExternalEntities() {
		try {
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		} catch (ParserConfigurationException pce) {
			System.err.println(pce);
		}
	}
	
    /**
    Gets and returns the MAC address field, representing the Ethernet MAC address, of the associated device.
    @return The MAC address string of the associated device.
    */   
	public String getMAC() {
		return mac;
	}
  
  	public String getCfgString() {
  		return cfgString;
  	}
    /**
    Initializes and creates XML document object model (DOM) tree.  
    @param xmlStr The XML string to be used to generate the document object model.
    */
	public void setXMLString(String xmlStr) {
		this.xmlString = xmlStr;
	  	DocumentBuilder parser = null;
       
       	try {
            parser = documentBuilderFactory.newDocumentBuilder();
          	
       	} catch (ParserConfigurationException pce) {
            System.err.println(pce);  // Dump it                
       	}
       	
       	try {  
            //parse the input string
            document = parser.parse(new InputSource(new StringReader(xmlStr)));
       	} catch(SAXException se) {
            System.err.println(se.getMessage()); // Dump it
       	} catch (IOException ioe) {
            System.err.println(ioe);             // Dump it
       	}
	}
  
 /**
 Sets the XSL configuration string to the parameter string.
 @param xslString The string to which the XSL configuration string will be set. 
 */     
	public void setXSLString(String xslString) {
		this.xslString = xslString;
	}  
	
	/**
	Initializes and creates XML document object model (DOM) tree, decoding the buffer with the
	device's encoding when one is set.  
	@param xmlBuf Array of bytes representing XML data from which the document object model will be created.
	@param engine The engine whose methods are being invoked in this method.		
	*/
	public void setXMLString(byte[] xmlBuf,  KSEngine engine) {
		String str;
		
		try {  
			String encoding = this.encoding;
			if (encoding != null) {
				String newEncoding = engine.getNLSencoding(encoding); 
				engine.debugMsg(xorChars("") + encoding);
				engine.debugMsg(xorChars("") + newEncoding);
				if (newEncoding == null)
					newEncoding = xorChars("");
		 		str = new String(xmlBuf, newEncoding); 
			} else {
		   		str = new String(xmlBuf, xorChars("")); 
			}
		 
			setXMLString(str);							
		} catch(Exception e) {}
	}
	
	
/**
Gets and returns encoding string. 
@return The encoding string.
*/
	public String getEncoding() {
		return encoding;
	}
	
/**
Sets the XSL string from a byte buffer.  
@param b 	Byte array from which the string is otherwise to be created and represented in the XSL string buffer.		
*/
	public void setXSLString(byte[] b) {
		   try {
		   	setXSLString(new String(b, xorChars("")));
		   } catch (Exception e) {}
	}
  
/**
Gets and returns the current XML tree as a string. 
@return The current XML tree as a string.
*/
	public String getXMLString() {
		return xmlString;
	}
  
/**
Gets and returns the current XSL configuration string.
@return The current XSL configuration string. 
*/
	public  String getXSLString() {
		return xslString;
	}
	
/**
Gets and returns the current document object model tree. 
@return The current document object model tree. 
*/
	public Document getDocument() {
		return document;
	}     
  
/**
Gets and returns the commands field of the current device object. 
@return The commands field.
*/
	public byte[] getCommands() {
		return commands;
	}
  
  
/**
Resets the application ID status counter to 60 for the current device.
*/
	public void restoreAppIdCount() {
		appIdCount = 60;
	}
  
/**
Sets the application counter status to the parameter value.
@param appIdCount The count value to which the application ID status counter will be set.
*/
	public void setAppIdCount(int appIdCount) {
		this.appIdCount = appIdCount;
	}
  
/**
Sets the application counter status by decrementing (if it is currently greater than 0) its value by one.
*/
	public void clockTick() {
		if (0 < appIdCount)
			--appIdCount;
	}
  
  
/**
Gets and returns the IP address associated with the current device.  
@return The IP address associated with the current device.
*/
	public InetAddress getIPAddress() {
		return ipAddress;
	}
  
/**
Gets and returns the status field of the current device.
@return The status field of the current device.
*/
	public int getStatus() {
		return status;
	}

	
/**
Sets the command buffer to the bytes representing command strings, padded to a multiple of 8 bytes.  
@param sa  The (String) array from which the command buffer will be set.
*/ 
	public void setCommands(String[] sa) {
		byte[] fillBytes = xorChars("").getBytes();
		try {
			ByteArrayOutputStream bop = new ByteArrayOutputStream();
			DataOutputStream dos = new DataOutputStream(bop);   	
			for (int i = 0; i < sa.length; ++i) {
				dos.writeBytes(sa[i]);
				dos.writeBytes("\n");    
			}   
			 
			int bytesLeft = bop.size() % 8;
			if (0 != bytesLeft) 
				bop.write(fillBytes, 0, 8 - bytesLeft);  
			       
			commands = bop.toByteArray();
			
			commandStatus = COMMAND_STATUS_READY;       
		} catch (IOException ioe) {}
	}
	
	

/**
Sets the command buffer to the bytes values of the passed parameter.   
@param buf The buffer from which to set the command buffer.
*/
	public void setCommandBuf(byte[] buf) {
		commands = buf;
		commandStatus = COMMAND_STATUS_READY;
	}
	
	/**
	Sets the current object's status field to the passed value.
	@param status The status value to which the status field will be set.
	*/     
	public void setStatus(int status) {
		this.status = status;
	}
  
/**
Sets the command status to LOCK when a ready device is to be locked, or to UNLOCK when a 
ready-locked device is to be unlocked. 
@param state Whether the device is to be locked.
*/
	public void setLocked(boolean state) {
		if (state) {
			if (status == STATUS_READY)
				commandStatus = COMMAND_STATUS_LOCK;
			return;
		}
		if (status == STATUS_READYLOCKED) 
			commandStatus = COMMAND_STATUS_UNLOCK;
	}
	
/**
Checks if the application ID count of the currently accessed device is zero
and returns that value. 
@return The value that indicates whether the application ID count of the currently accessed device is zero.
	    <dl>
        <dt>False:</dt>    The application ID count is not 0.
        <dt>True:</dt>     The application ID count is 0.
		</dl>
*/
	public  boolean isAppIdExpired() {
		if (0 == appIdCount)
			return true;                 
		return false;
	}
	
   
	
/**
Gets and returns the socket IP address of the device.
@return The socket IP address for the current object.
*/
	public InetAddress getSocketIPAddr() {
		return socketIPAddr;
	}
   
 /**
 Sets the attributes to the values of the corresponding IP address, model type, service tag MAC address, and configuration 
 string parameter values.  Sets the socket IP address, version and encoding values to the corresponding parameter values. 
 @param ipAddress       The IP address used to identify this host device. 
 @param model           The model type for this host device. 
 @param serviceTag      The service tag number for this host device. 
 @param mac             The MAC address for this host device. 
 @param cfgString       The configuration string for this host device. 
 @param version         The KickStart version number for this host device. 
 @param socketIPAddr    The socket IP address of this host device.
 @param encoding        The encoding of data received from this host device.
*/
	public void setAttributes(  String ipAddress, 
								String model, 
								String serviceTag, 
								String mac,
								String cfgString, 
							 	String version, 
								InetAddress socketIPAddr, String encoding) {		
			try {
				this.ipAddress = InetAddress.getByName(ipAddress);
			} catch (UnknownHostException e) {
				System.out.println(xorChars("") + ipAddress);
			}
			this.serviceTag = serviceTag;
			this.model = model;
			this.mac = mac;
			this.ksVersion = version;
			this.cfgString = cfgString.toLowerCase();
			this.socketIPAddr = socketIPAddr;
			this.encoding = encoding;
	}
   	
	
/**
Gets and returns the service tag of for the current device.
@return The service tag for the current device.
*/
	public String getServiceTag() {
		return serviceTag;
	}
	
/**
Sets the service tag value of the current device object to the passed value.
@param serviceTag The service tag value for the current device object.
*/
	public void setServiceTag(String serviceTag) {
		this.serviceTag = serviceTag;
	}
	
   
 /**
 Gets and returns the model of the current device. 
 @return The model of the current device. 
 */
	public String getModel() {
		return model;
	}
	  
	  
/**
Returns a string identifying the device by its service tag.
@return The description of the associated device.
*/
	public String toString() {  
		String str = xorChars("");
		str += serviceTag;
		return str;
	}
	
	
	  
 /**
 Sets the current object's IP address field to the passed value.
 @param ipAddress The IP address to which the current object's IP address field will be set.
 */
	public void setIPAddress(InetAddress ipAddress) {
		this.ipAddress = ipAddress;
	}
	
 	
 /**
 Sets the configuration IP vector to the passed vector.
 @param cfgIPVector The vector of IP address strings.
 */
	public void setCfgIPVector(Vector cfgIPVector) {
		this.cfgIPVector = cfgIPVector;
	}
	 
	   
 /**
 Gets and returns the configuration IP vector.
 @return The vector of IP address strings.
 */   
	public Vector getCfgIPVector() {
		return cfgIPVector;
	}
   
	
	/**
	Fetches data from the device.
	@param engine The engine whose methods are being invoked in this method.
	@param remoteFilePath   The file path passed to the fetch operation.
	@param randomKey 		The engine's random key passed to the fetch operation.
	@return  				The data received by the fetch operation.
	*/
	public synchronized byte[] doFetch(KSEngine engine, String remoteFilePath, double randomKey) {
		engine.debugMsg(xorChars("") + serviceTag);
		byte[] mBuf = null;
		ChunkReceiver chunkReceiver = new ChunkReceiver(engine, this, remoteFilePath, randomKey);
		chunkReceiver.run();

		engine.debugMsg(xorChars("") + serviceTag);
		mBuf = chunkReceiver.getData();
		return mBuf;
	}
	

 /**
 Initiates the operations required to send configuration data to the device.  On error throws an exception.    
 @param engine The engine whose methods are being invoked in this method.
 @param randomKey 	The engine's random key passed to the configuration operation.
 @param buf 		The buffer of data to use for the configuration operation.
 @param clientLocale 	Locale passed to the configuration operation.
 @param matchedCfgAttrs 	Hash table of matched configuration attributes. 
 @param commentCfgAttrs 	Hash table of comment configuration attributes.
 @throws 			Exception thrown if the system configuration operation is not successful.
 */
	public synchronized void doConfig(
		KSEngine engine, 
		double randomKey, 
		byte[] buf, 
		Locale clientLocale, 
		Hashtable matchedCfgAttrs, 
		Hashtable commentCfgAttrs) throws Exception {

		engine.debugMsg(xorChars("") + serviceTag);
		ConfigTransferThread configTransferTask = new ConfigTransferThread(engine, this, randomKey, buf, clientLocale, matchedCfgAttrs, commentCfgAttrs);
		configTransferTask.run();

		engine.debugMsg(xorChars("") + serviceTag);
		if (false == configTransferTask.putSuccessful()) 
			throw new IOException(xorChars(""));
	}
	   
	
	/**
	Transfers a data buffer to the device.    
	@param engine   The engine whose methods are being invoked in this method.
	@param filePath The file path passed to the transfer operation.
	@param buf      Array of bytes representing data buffer to be transferred.
	@param randomKey  The engine's random key passed to the transfer operation.
	@throws         IOException if the transfer is not successful.
	 */
    public synchronized void doPut(KSEngine engine, String filePath, byte[] buf, double randomKey) throws IOException  {
		engine.debugMsg(xorChars("") + serviceTag);
		PutTask putTask = new PutTask(engine, this, filePath, randomKey, buf);
		putTask.run();
		engine.debugMsg(xorChars("") + serviceTag);
		if (false == putTask.putSuccessful()) 
			throw new IOException(xorChars(""));
	} 
	     
   
	
/** 
Parses the IP text buffer line by line and adds the IP address strings to the configuration IP vector. 
@param ipTxtBuf Byte buffer of IP address text data to be parsed into strings. 
@param engine   The engine whose methods are being invoked in this method.
@return The concatenated line parts following the separator, or null if there were none.
*/ 
	public String setIpTxtBuf(byte[] ipTxtBuf, KSEngine engine) {
		String returnStr = null;
		String address;
		engine.debugMsg(xorChars(""));
		BufferedReader bufReader;

		try { 
			String xmlStr = encoding != null ? new String(ipTxtBuf, encoding) : new String(ipTxtBuf);
			bufReader = new BufferedReader(new StringReader(xmlStr));
			
			String line = bufReader.readLine();
			while (line != null) {
				line = line.trim();  
		
				if (line.length() >= 7) {
					int startPos = line.indexOf("");
					if (startPos > 0) {
						engine.debugMsg(xorChars(""));
						
						address = line.substring(0, startPos - 3);
						
						if (null == returnStr)
							returnStr = "";
						
						returnStr += line.substring(startPos);
						
						engine.debugMsg(xorChars("")+address);
						engine.debugMsg(xorChars("")+returnStr);
						cfgIPVector.addElement(address);
					} else {
						cfgIPVector.addElement(line);
					}
				}
				line = bufReader.readLine();
			} 
		} catch(Exception e) {
			System.out.println(xorChars(""));
		}
		engine.debugMsg(xorChars(""));
		return returnStr;
	}

	private static String xorChars(String s) {
      char[] arr = s.toCharArray();
	  int key;
      for (int i = 0, len = arr.length; i < len; i++) {
          switch(i % 5) {
              case 0:  key = 59;  break;
              case 1:  key = 46;  break;
              case 2:  key = 2;  break;
              case 3:  key = 109;  break;
			  default:  key = 110;
          }
          arr[i] ^= key;
       }
       return new String(arr);
	}

}
