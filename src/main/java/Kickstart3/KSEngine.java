package Kickstart3;

import ddhcp.DHCPServer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * The kickstart engine.  Each client device is represented by a Device
 * object and stored by service tag in systemsByTag.  A second table,
 * systemsByAddress, stores devices by IP address.
 */
public class KSEngine
{
    private static KSEngine instance = null;

    Vector systemStatusListeners;
    Vector anotherKickstartListeners;
    Vector configStatusListeners;
    DHCPServer dhcpServer;
    DocumentBuilderFactory documentBuilderFactory;
    final static int CHUNK_SIZE = 1400;
    FileLogger configStore;
    String baseDirectory = decodeString("");
    boolean debugEnabled = false;
    String dataDirectory;
    final static int SERVER_PORT = 1266;
    final static int MSG_REQUEST_BASE = 1100;
    final static int MSG_PUT_CHUNK = 1110;
    final static int MSG_REQUEST_2 = 1120;
    final static int MSG_CONFIG_CHUNK = 1130;
    final static int MSG_LANGUAGE = 1140;
    final static int MSG_FETCH_START = 1150;
    final static int MSG_FETCH_ACK = 1160;
    final static int MSG_FETCH_END = 1170;
    final static int MSG_CONFIG_DONE = 1180;
    final static int MSG_ABORT = 1190;
    final static int MSG_REPLY_BASE = 2100;
    final static int MSG_READY_LOCKED = 2110;
    final static int MSG_LOCKED = 2120;
    final static int MSG_STOP = 2130;
    final static int MSG_CONFIG_REPLY = 2140;
    final static int MSG_CONFIG_REPLY_ALT = 2142;
    final static int MSG_CONFIG_CHUNK_REPLY = 2150;
    final static int MSG_DATA = 2160;
    final static int MSG_DATA_ALT = 2162;
    final static int MSG_RETRY = 2170;
    final static int MSG_RESPONSE = 2180;
    final static int MSG_RESPONSE_STATUS = 2190;
    final static int MSG_PUT_ACK = 2200;
    final static int MSG_PUT_RESEND = 2210;
    final static int MSG_PUT_DONE = 2220;
    public ServerClient nsComm;
    public String staticIpFile = null;
    boolean dataDirFound = false;
    boolean initFailed = false;
    byte mode = 0;
    UdpListener [] listeners = null;
    MessageDispatcher messageDispatcher = null;
    DeviceScheduler deviceScheduler = null;
    DhcpNotifier dhcpNotifier;
    ConfigSender configSender;
    LogRotator logRotator = null;
    QueueWorker queueWorker = null;
    WaitQueue receiveQueue;
    WaitQueue sendQueue;
    WaitQueue debugQueue;
    WaitQueue logQueue;
    String pathSeparator;
    String fileSeparator;
    String reservedPath;
    String userName;
    String hostName;
    String tempDir;
    String userHome = decodeString("");
    URL baseUrl;
    Locale locale;
    boolean debugOn = true;
    Hashtable systemDB = new Hashtable();
    Hashtable systemXmlCache = new Hashtable();
    Hashtable systemLocks = new Hashtable();
    Hashtable systemTimes = new Hashtable();
    Hashtable configTools = new Hashtable();
    Hashtable encodingTable = new Hashtable();
    TripleDes cipher;
    WaitQueue spareQueue;
    WaitQueue fetchQueue;
    boolean anotherKickstartStopped = false;
    UdpListener [] dhcpSockets;
    double randomKey;
    ResourceBundle resources;
    String configDirectory;
    boolean unusedFlagB = false;
    boolean unusedFlagA = false;
    boolean unusedFlagC = false;
    Hashtable systemsByTag;
    Hashtable systemsByAddress;
    Hashtable configurationTexts;
    boolean discoveryActive = false;
    Hashtable autoConfigs = new Hashtable();
    Thread configServer;
    Thread serviceConfigurator;
    boolean autoConfigState = true;
    static boolean testMode;
    
    
    /**
     * Initializes the engine.  One listener is created for each address
     * found for the local host.
     */
    protected KSEngine()
    {

        InetAddress [] addresses = null;

        systemStatusListeners = new Vector();
        anotherKickstartListeners = new Vector();
        configStatusListeners = new Vector();
        messageDispatcher = null;
        dhcpServer = DHCPServer.getInstance();

        receiveQueue = new WaitQueue(decodeString(""));
        fetchQueue = new WaitQueue(decodeString(""));
        debugQueue = new WaitQueue(decodeString(""));
        logQueue = new WaitQueue(decodeString(""));
        systemsByTag = new Hashtable();
        systemsByAddress = new Hashtable();
        configurationTexts = new Hashtable();
        pathSeparator = System.getProperty(decodeString(""));
        fileSeparator = System.getProperty(decodeString(""));
        userName = System.getProperty(decodeString(""));
        hostName = System.getProperty(decodeString(""));
        tempDir = System.getProperty(decodeString(""));
        userHome = System.getProperty(decodeString(""));

        userHome = userHome.substring(0, 2);

        File configFileObj = new File(userHome + decodeString(""));

        if (configFileObj.exists())
        {
            try
            {
                BufferedReader bufferedReaderObj = new BufferedReader(
                    new FileReader(configFileObj));
            
                String strVal = bufferedReaderObj.readLine();

                if (strVal != null)
                    userHome = strVal.trim();
            
                bufferedReaderObj.close();
            }
            catch(IOException e)
            {
                System.out.println(decodeString("") + e);
            }
        }

        if (hostName.indexOf(decodeString("")) != -1)
        {
            dataDirectory = userHome + decodeString("");
            dataDirFound = true;
        }
        else
        {
            dataDirectory = decodeString("");
            initFailed = true;
        }


        ReadEncodingTable(encodingTable, new String(dataDirectory + 
                decodeString("")));
        nsComm = new ServerClient();
        queueWorker = new QueueWorker(logQueue, dataDirectory + 
                decodeString(""), this);



        queueWorker.start();
        logRotator = new LogRotator(debugQueue, dataDirectory + 
                decodeString(""));
        logRotator.start();

        debugMsg(decodeString("") + userHome);
        debugMsg(decodeString("") + userHome);
        debugMsg(decodeString("") + hostName);

        if (hostName.indexOf(decodeString("")) != -1)
        {
            debugMsg(decodeString(""));
            initFailed = true;
        }
        else if (hostName.indexOf(decodeString("")) != -1)
        {
            debugMsg(decodeString(""));
            dataDirFound = true;
        }

        configDirectory = userHome + decodeString("");
        staticIpFile = userHome + decodeString("");

        this.locale = Locale.getDefault();

        try
        {
            String localHostName = InetAddress.getLocalHost().getHostName();

            debugMsg(decodeString("") + localHostName);
            addresses = InetAddress.getAllByName(localHostName);

            debugMsg(decodeString("") + addresses.length);

            for (int i = 0; i < addresses.length; i++)
            {
                debugMsg(decodeString("") + i
                    + decodeString("") + addresses[i].getHostAddress());
            }
        }
        catch (UnknownHostException e)
        {
            e.printStackTrace();
            // listen on every address when the host's own cannot be looked up
            addresses = new InetAddress[] { new InetSocketAddress(0).getAddress() };
        }


        this.randomKey = Math.random();
        this.sendQueue = new WaitQueue(decodeString(""));
        dhcpSockets = new UdpListener[addresses.length];

        for (int i = 0; i < addresses.length; i++)
        {
            dhcpSockets[i] = new UdpListener(addresses[i], receiveQueue, this);
            dhcpSockets[i].start();
        }


        deviceScheduler = new DeviceScheduler(fetchQueue, this, randomKey,
                systemsByAddress, systemsByTag, locale);
        deviceScheduler.start();


        cipher = new TripleDes(decodeString(""));

        locale = Locale.getDefault();
        debugMsg(decodeString("") + locale.toString());
        documentBuilderFactory = DocumentBuilderFactory.newInstance();

        // Do not resolve external entities or DTDs in parsed documents.
        try
        {
            documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-general-entities", false);
            documentBuilderFactory.setFeature(
                "http://xml.org/sax/features/external-parameter-entities", false);
            documentBuilderFactory.setFeature(
                "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        }
        catch (ParserConfigurationException e)
        {
        }


        try
        {
            initDirectories();
            dhcpNotifier = new DhcpNotifier(dhcpSockets, 30000, randomKey, dhcpServer, this);
            dhcpNotifier.start();

            messageDispatcher = new MessageDispatcher(receiveQueue, sendQueue, 
                this, systemsByTag, systemsByAddress, randomKey);
            messageDispatcher.start();

            configSender = new ConfigSender(sendQueue, this, mode, null);
            configSender.start();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    public static synchronized KSEngine getInstance()
    {
        if (instance == null)
        {
            instance = new KSEngine();
        }

        return instance;
    }

    /**
     * Starts the engine as the front end does.
     */
    public static void main(String[] args)
    {
        getInstance();
    }

    public double AddClient(String client_id) {
	    return 0l;
    }

    public void RemoveClient(long client_id) {

    }


    public String[] GetDiscoveredSystems(long client_id) {
        String[] res = null;

        if (systemsByTag.size() <= 0) {
            return res;
        }

        res = new String[systemsByTag.size()];

        Enumeration objs = systemsByTag.elements();
    	int cnt = 0;

        while (objs != null && objs.hasMoreElements()) {
            Device ds = (Device)objs.nextElement();
            res[cnt] = ds.getServiceTag();
            cnt++;
        }

        return res;
    }
    
    public String[] GetAutoConfigSystems(long client_id) {
        String[] res = null;

        if (autoConfigs.size() <= 0) {
            return res;
        }

        res = new String[autoConfigs.size()];

        Enumeration objs = autoConfigs.elements();
    	int cnt = 0;

        while (objs != null && objs.hasMoreElements()) {
            ConfigTask cfg = (ConfigTask)objs.nextElement();
            res[cnt] = cfg.getServiceTag();
            cnt++;
        }

        return res;
    }

    public String GetConfigToolURL(long client_id, String tool_name) {
        String configToolName = null;

        if (configTools.containsKey(tool_name)) {
    		configToolName = (String)configTools.get(tool_name);
    	}

        return configToolName;
    }

    /**
     * Maps a system locale encoding string to the encoding stored in the
     * encoding table.
     *
     * @param key The system locale encoding string for a target system.
     * @return The mapped encoding, or null if none is stored.
     */
    public String getNLSencoding(String key)
    {
        return (String)encodingTable.get(key);
    }
    
    /**
     * This method reads the name/value pairs in the formatted nls encoding
     * data file and puts them in the specified Hashtable.
     */
    public void ReadEncodingTable(Hashtable targetTable, String fileName)
    {
        try
        {
            File dataFileObj = new File(fileName);
            BufferedReader bufferedReaderObj = new BufferedReader(
                new FileReader(dataFileObj));
            String inLine = bufferedReaderObj.readLine();

            while (inLine != null && inLine.compareTo("") != 0)
            {
                if (!inLine.startsWith(""))
                {
                    StringTokenizer tokens = new StringTokenizer(inLine, "");
                    String name_token = tokens.nextToken();
                    String value_token = tokens.nextToken();


                    targetTable.put(name_token, value_token);
                }

                inLine = bufferedReaderObj.readLine();
            }

            bufferedReaderObj.close();
        }
        catch (Exception e)
        {
            debugMsg(decodeString(""));
        }

    }
    
    /**
     * This method finds the NLS encoding text string for the system locale of
     * a stored Device object.
     */
    public String GetTargetEncoding(long client_id, String service_tag)
    {
        String target_encoding= null;

        if (systemsByTag.containsKey(service_tag))
        {
            Device displayDevice = (Device)(systemsByTag.get(service_tag));

            target_encoding = displayDevice.getEncoding();
        }

        return target_encoding;
    }

    /**
     * This method retrieves the xml data at a node path of a system's
     * document.
     *
     * @param clientID An identifier for the client accessing the method.
     *
     * @param serviceTag The service tag of the target system.
     *
     * @param pathA The root level node.
     *
     * @param index0 The index into pathA
     * 
     * @param pathB The second level node under pathA.
     *
     * @param index1 The index into pathB
     * 
     * @param pathC The third level node under pathB.
     *
     * @param index2 The index into pathC
     * 
     * @param pathD The fourth level node under pathC.
     *
     * @param index3 The index into pathD
     *
     * @return A String containing the text value of the node found.
     *
     * @exception Exception Thrown if the service tag is unknown or the
     * system has no document.
     */
    public String GetSystemXMLData(long clientID, String serviceTag,
        String pathA, int index0, String pathB, int index1, String pathC,
        int index2, String pathD, int index3) throws Exception
    {
        String returnValue = null;
        
        if (systemsByTag.containsKey(serviceTag))
        {
            Device displayDevice = (Device)systemsByTag.get(serviceTag);
            Document displayDocument = displayDevice.getDocument();

            if (displayDocument == null)
                throw new Exception(decodeString(""));

            returnValue = getNodeTextAt(displayDocument,
                pathA, index0, pathB, index1, pathC, index2,
                pathD, index3);
        }
        else
            throw new Exception(decodeString(""));
            
        return returnValue;
    }
    
    /**
     * Registers a listener for system status events.
     *
     * @param clientID An identifier for the client accessing the method.
     * @param cb The callback object.
     * @see KSEventListener
     */
    public void AddSystemStatusListener(long clientID, KSEventListener cb)
    {
        systemStatusListeners.addElement(cb);
    }
    
    /**
     * Registers a listener for configuration status events.
     *
     * @param clientID An identifier for the client accessing the method.
     * @param cb The callback object.
     * @see KSEventListener
     */
    public void AddConfigStatusListener(long clientID, KSEventListener cb)
    {
        configStatusListeners.addElement(cb);
    }
    
    /**
     * Registers a listener that is notified when another kickstart is
     * detected.
     *
     * @param clientID an identifier for the client accessing the method
     * @param cb The callback object
     * @see KSEventListener
     */
    public void AddAnotherKickstartListener(long clientID, KSEventListener cb)
    {
        anotherKickstartListeners.addElement(cb);
    }
    
    /**
     * This method removes a listener from the list of registered listeners for
     * system events.
     *
     * @param clientID an identifier for the client accessing the method
     * @param cb The callback object
     * @see KSEventListener
     */
    public void RemoveSystemStatusListener(long clientID, KSEventListener cb)
    {
        systemStatusListeners.removeElement(cb);
    }
    
    /**
     * This method removes a listener from the list of registered listeners for
     * configuration events.
     *
     * @param clientID an identifier for the client accessing the method
     * @param cb The callback object
     * @see KSEventListener
     */
    public void RemoveConfigStatusListener(long clientID, KSEventListener cb)
    {
        configStatusListeners.removeElement(cb);
    }
    
    /**
     * This method removes a listener from the list of registered listeners for
     * another-kickstart events.
     *
     * @param clientID an identifier for the client accessing the method
     * @param cb The callback object
     * @see KSEventListener
     */
    public void RemoveAnotherKickstartListener(long clientID, KSEventListener cb)
    {
        anotherKickstartListeners.removeElement(cb);
    }

    /**
     * This method returns an xml string that represents the xml data retrieved
     * from a target system.  If the system is not known, null is returned.
     *
     * @param clientID An identifier for the client accessing the method
     * @return A string containing the xml data from a managed node.
     */
    public String GetTConfigXML(long clientID, String service_tag)
    {
        String returnValue = null;

        if (systemsByTag.containsKey(service_tag))
        {
            Device displayDevice = (Device)systemsByTag.get(service_tag);


            returnValue = displayDevice.getXMLString();

            if (returnValue.indexOf(decodeString("")) > 0)
            {
                int trimPoint = returnValue.indexOf(decodeString(""));                

                if (trimPoint > 0)
                    returnValue = returnValue.substring(trimPoint + 2);
            }
        }

        return returnValue;
    }
    
    /**
     * This method returns a string that represents the base os for a
     * system type.
     *
     * @return A description of the base os.
     */
    public String GetBaseOS(long clientID, String displayType)
    {
        String displayName;


        if ((displayType.equalsIgnoreCase(decodeString(""))) ||
            (displayType.equalsIgnoreCase(decodeString(""))) ||
            (displayType.equalsIgnoreCase(decodeString(""))))
        {
            displayName = decodeString("");
        }
        else
        {
            if ((displayType.equalsIgnoreCase(decodeString(""))) ||
                (displayType.equalsIgnoreCase(decodeString(""))))
            {
                displayName = decodeString("");
            }
            else
            {
                displayName = decodeString("");
            }

        }

        return displayName;
    }


    /**
     * This method returns a string that represents the XSL configuration for a
     * stored Device object.  If the system is not known, null is returned.
     *
     * @param clientID An identifier for the client accessing the method.
     *
     * @param service_tag The service tag name/value of the target system
     *
     */
    public String GetTConfigXSL(long clientID, String service_tag)
    {
        String returnValue = null;

        if (systemsByTag.containsKey(service_tag))
        {
            Device displayDevice = (Device)systemsByTag.get(service_tag);

            returnValue = displayDevice.getXSLString();

        }

        return returnValue;
    }
    
	/**
     * Replaces each occurrence of the marker in the input string.
     *
     * @param displayStr, The input string to be processed
     * @return Processed string
     *
     */
    String removeMarkerChars(String displayStr)
    {
        int iCtr = 0;
        int iCtr1 = 0;
        StringBuffer strBufObj = new StringBuffer(displayStr);
        for (boolean bln = testMode; bln || iCtr != -1; iCtr1++)
        {
            iCtr = displayStr.indexOf("" , iCtr1);
            if (iCtr == -1)
                break;
            strBufObj.replace(iCtr,iCtr+1,"");
            iCtr1=iCtr;                                        
        }
        return strBufObj.toString();
    }
    
    void collectNics(Device networkObj)
    {
        int nicCtr = 0;
        Document doc = networkObj.getDocument();


        networkObj.nics = new Vector();

        while (true)
        {
            String strResult = getNodeTextAt(doc, decodeString(""), 0,
                decodeString(""), nicCtr, decodeString(""), 0, null, 0);

            if (strResult == null)
                return;


            String strName = getNodeTextAt(doc, decodeString(""), 0,
                decodeString(""), nicCtr, decodeString(""), 0,
                decodeString(""), 0);


            debugMsg(decodeString("") + nicCtr +
                decodeString("") + strResult +
                decodeString("") + strName);

            SettingsRecord device_settings = new SettingsRecord();


            if (strName != null)
                device_settings.name = strName;


            device_settings.category = removeMarkerChars(strResult);

            String strUnit = getNodeTextAt(doc, decodeString(""), 0, decodeString(""),
                nicCtr, decodeString(""), 0, null,0);
            if (strUnit != null)
                device_settings.unit = strUnit;


            String strValue = getNodeTextAt(doc, decodeString(""), 0,
                decodeString(""), nicCtr, decodeString(""),
                0, decodeString(""), 0);
            if (strValue != null)
                device_settings.value = strValue;


            String strLabel = getNodeTextAt(doc, decodeString(""), 0,
                decodeString(""), nicCtr, decodeString(""), 0,
                decodeString(""), 0);
            if (strLabel != null)
                device_settings.label = strLabel;


            networkObj.nics.addElement(device_settings);
            nicCtr++;
        }

    }
    
    String buildNicString(Device dev)
    {
        Vector nList = dev.nics;
        String strResult = "";


        boolean r = !nList.isEmpty();
        if (!testMode)
            if (!r) return "";


        for (Enumeration nEnum = nList.elements(); nEnum.hasMoreElements();)
        {
            SettingsRecord nic = (SettingsRecord)nEnum.nextElement();

            strResult = strResult + decodeString("");

            if (nic.category != null)
                strResult = strResult + decodeString("") + nic.category +
					decodeString("");

            if (nic.name != null)
                strResult = strResult + decodeString("") + nic.name +
					decodeString("");

            if (nic.value != null)
                strResult = strResult + decodeString("") + nic.value +
					decodeString("");

            if (nic.label != null)
                strResult = strResult + decodeString("") + nic.label +
					decodeString("");

            if (nic.unit != null)
                strResult = strResult + decodeString("") + nic.unit +
					decodeString("");

            strResult = strResult + decodeString("");
        }

        return strResult;
    }

	void storeSystemXml(Device displayDevice)
    {
        String strResult = "";
        debugMsg(decodeString("") +
            displayDevice.getServiceTag());
        String returnValue;
        String service_tag;
        strResult = decodeString("") +
            displayDevice.getServiceTag() + decodeString("");

        Document doc = displayDevice.getDocument();
        String server_name = getNodeTextAt(doc, decodeString(""),
            0, decodeString(""), 0, null,
            0, null, 0);

        if (server_name != null)
            strResult = strResult + decodeString("") + server_name +
				decodeString("");

        strResult = strResult +
            buildNicString(displayDevice);

        returnValue = strResult;
        service_tag = displayDevice.getServiceTag();
        systemXmlCache.put(service_tag, returnValue);
    }
    
    public synchronized boolean systemDBRemove(String service_tag)
    {
        Device dev = (Device)systemsByTag.get(service_tag);
        boolean result = true;

        if (!systemDB.containsKey(service_tag))
            result = false;

        if (dev != null)
        {
            Enumeration enumAutoConfigs = autoConfigs.elements();

            while (enumAutoConfigs != null && enumAutoConfigs.hasMoreElements())
            {
                ConfigTask ct = (ConfigTask)enumAutoConfigs.nextElement();

                if (ct.getServiceTag().equalsIgnoreCase(service_tag))
                    autoConfigs.remove(service_tag);
            }

            systemsByAddress.remove(dev.getIPAddress().getHostAddress());
            systemsByTag.remove(service_tag);

            if (configTools.containsKey(service_tag))
                configTools.remove(service_tag);

            if (systemDB.containsKey(service_tag))
                systemDB.remove(service_tag);

            saveSystemDb();
        }

        return result;
    }

    public synchronized boolean systemDBAdd(String service_tag,
        String data, boolean overwrite)
    {
        byte[] filler = decodeString("").getBytes();
        boolean results = true;
        byte[] dataBytes;
        
        if (overwrite)
        {
            if (!systemDB.containsKey(service_tag))
                results = false;
        }
        
        try
        {
            ByteArrayOutputStream codeStream = new ByteArrayOutputStream();
            
            codeStream.write(data.getBytes());
            
            int mod = codeStream.size() % 8;
            
            if (mod != 0)
                codeStream.write(filler, 0, 8-mod);
            
            dataBytes = codeStream.toByteArray();
            
            systemDB.put(service_tag, data);
            writeFile(resolveWithin(dataDirectory, dataDirectory +
                decodeString("") + service_tag).getPath(), dataBytes, true);

        }
        catch (IOException e)
        {
            debugMsg(decodeString("") + e);
        }

        saveSystemDb();

        return results;
    }

    /**
     * Updates the nic records of a device from a configuration document and
     * stores the resulting system xml in the xml cache.
     *
     * @param displayDevice The device to be processed
     * @param displayDocument The document to be processed
     */
    void parseSystemNics(Device displayDevice, Document displayDocument)
    {
        int nicCtr = 0;
        int iCtr = 0;
        int nicCntObj = 0;
        int iCtr1 = 0;
        int iCtr2 = 0;
        String nicsXML = "";
        NodeList nList;
        String returnValue;
        String strResult;
        String ip;
        String mac;
        String strName;
        Node dNode;
        Node nextNode;
        SettingsRecord currentNic;
        
        // Build beginning tag
        debugMsg(decodeString("") +
            displayDevice.getServiceTag());
        
        returnValue = decodeString("") +
            displayDevice.getServiceTag() + decodeString("");
        
        // Read Nic Names.
        nList = displayDocument.getElementsByTagName(decodeString(""));
        debugMsg(decodeString(""));
        
        for (int i = 0; i < nList.getLength(); i++)
        {
            dNode = nList.item(i);
            strResult = getChildText(dNode, decodeString(""));

            if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                // The first matching entry is skipped.
                if (nicCntObj == 0)
                    nicCntObj = 1;
                else
                {
                    nextNode = dNode.getNextSibling();

                    while ((nextNode != null) &&
                        (nextNode.getNodeName().compareTo(decodeString("")) !=
                        0))
                    {
                        nextNode = nextNode.getNextSibling();
                    }

                    iCtr = nicCtr;
                    currentNic = null;

                    if (iCtr < displayDevice.nics.size())
                        currentNic = (SettingsRecord)displayDevice.nics.elementAt(iCtr);

                    if ((nextNode != null) && (currentNic != null))
                    {
                        strName = getChildText(nextNode,
                            decodeString(""));

                        if ((strName != null) && (strName.length() > 0))
                            currentNic.name = strName;
                        else
                        {
                            ip = displayDevice.getIPAddress().getHostAddress();
                            mac = dhcpServer.getMAC(ip);

                            if (ip != null && mac != null &&
                                mac.equalsIgnoreCase(currentNic.category))
                                currentNic.name = ip;
                        }
                    }

                    nicCtr++;
                }
            }
            else if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                if (iCtr1 == 0)
                    iCtr1 = 1;
                else
                {
                    nextNode = dNode.getNextSibling();

                    while ((nextNode != null) &&
                        (nextNode.getNodeName().compareTo(decodeString("")) !=
                        0))
                    {
                        nextNode = nextNode.getNextSibling();
                    }

                    if (nextNode != null)
                    {
                        strName = getChildText(nextNode,
                            decodeString(""));

                        if ((strName != null) && (strName.length() > 0))
                        {
                            currentNic = null;

                            if (iCtr < displayDevice.nics.size())
                                currentNic = (SettingsRecord)displayDevice.nics.elementAt(iCtr);

                            if (currentNic != null)
                                currentNic.value = strName;
                        }
                    }
                }
            }
            else if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                if (iCtr2 == 0)
                    iCtr2 = 1;
                else
                {
                    nextNode = dNode.getNextSibling();

                    while ((nextNode != null) &&
                        (nextNode.getNodeName().compareTo(decodeString("")) !=
                        0))
                    {
                        nextNode = nextNode.getNextSibling();
                    }

                    if (nextNode != null)
                    {
                        strName = getChildText(nextNode,
                            decodeString(""));

                        if ((strName != null) && (strName.length() > 0))
                        {
                            currentNic = null;

                            if (iCtr < displayDevice.nics.size())
                                currentNic = (SettingsRecord)displayDevice.nics.elementAt(iCtr);

                            if (currentNic != null)
                                currentNic.label = strName;
                        }
                    }
                }
            }
        }

        debugMsg(decodeString(""));

        returnValue = returnValue +
            buildNicString(displayDevice);
        // Build Ethernet Details
        debugMsg(decodeString(""));
        nList = displayDocument.getElementsByTagName(decodeString(""));

        for (int i = 0; i < nList.getLength(); i++)
        {
            dNode = nList.item(i);
            strResult = getChildText(dNode, decodeString(""));

            if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                nextNode = dNode.getNextSibling();

                while ((nextNode != null) &&
                    (nextNode.getNodeName().compareTo(decodeString("")) !=
                    0))
                {
                    nextNode = nextNode.getNextSibling();
                }

                if (nextNode != null)
                {
                    strName = getChildText(nextNode,
                        decodeString(""));

                    if ((strName != null) && (strName.length() > 0))
                        returnValue = returnValue + decodeString("") + strName +
                            decodeString("");
                }
            }
            else if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                nextNode = dNode.getNextSibling();

                while ((nextNode != null) &&
                    (nextNode.getNodeName().compareTo(decodeString("")) !=
                    0))
                {
                    nextNode = nextNode.getNextSibling();
                }

                if (nextNode != null)
                {
                    strName = getChildText(nextNode,
                        decodeString(""));

                    if ((strName != null) && (strName.length() > 0))
                        returnValue = returnValue + decodeString("") + strName +
                            decodeString("");
                }
            }
            else if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                nextNode = dNode.getNextSibling();

                while ((nextNode != null) &&
                    (nextNode.getNodeName().compareTo(decodeString("")) !=
                    0))
                {
                    nextNode = nextNode.getNextSibling();
                }

                if (nextNode != null)
                {
                    strName = getChildText(nextNode,
                        decodeString(""));

                    if ((strName != null) && (strName.length() > 0))
                        nicsXML = nicsXML + decodeString("") + strName +
                            decodeString("");
                }
            }
            else if (strResult != null && strResult.equalsIgnoreCase(decodeString("")))
            {
                nextNode = dNode.getNextSibling();

                while ((nextNode != null) &&
                    (nextNode.getNodeName().compareTo(decodeString("")) !=
                    0))
                {
                    nextNode = nextNode.getNextSibling();
                }

                if (nextNode != null)
                {
                    strName = getChildText(nextNode,
                        decodeString(""));

                    if ((strName != null) && (strName.length() > 0))
                        nicsXML = nicsXML + decodeString("") + strName +
                            decodeString("");
                }
            }
        }

        debugMsg(decodeString(""));

        // Build ending tag
        returnValue = returnValue + nicsXML;
        
        systemXmlCache.put(displayDevice.getServiceTag(), returnValue);
    }
    
    /**
     * Tells the core engine to perform an autoconfig operation for a
     * specific server.  If the specified tag already exists, then the existing
     * autoconfig entry is overwritten.
     *
     * @param clientID an identifier for the client accessing this method
     *
     * @param service_tag The service tag of the target system
     *
     * @param config_xml The first part of the configuration name
     *
     * @param config_xsl The second part of the configuration name
     */
    public synchronized void AddAutoConfig(long clientID, String service_tag,
        String config_xml, String config_xsl)
    {
        debugMsg(decodeString("") + service_tag + 
			decodeString("") + config_xml +
            decodeString("") + config_xsl);

        ConfigTask task = new ConfigTask(ConfigTask.TYPE_SERVTAG, service_tag,
            config_xml + "" + config_xsl, ConfigTask.STR_STATUS_PENDING);


        autoConfigs.put(service_tag, task);
        saveSystemDb();


        String preData = "";
        String boundaryStr = "";


        boundaryStr =
            decodeString("") +
				decodeString("") +
                service_tag + decodeString("");

        boundaryStr = boundaryStr +
            decodeString("") + config_xml +
            decodeString("");


        preData = boundaryStr +
            decodeString("");

        debugMsg(decodeString("") +
            preData);

        try
        {
            String response = nsComm.sendMsg(preData);


            if (response != null)
            {
                debugMsg(decodeString(""));
                debugMsg(response);
            }
            else
                debugMsg(decodeString(""));

        }
        catch (Exception e)
        {
            debugMsg(decodeString("") + e);
        }


    }

    public String GetAutoConfigName(long clientID, String service_tag)
    {
        String returnValue = null;

        if (autoConfigs.containsKey(service_tag))
        {
            ConfigTask task = (ConfigTask)autoConfigs.get(service_tag);
            String cutTag = task.getFileName();

            returnValue = cutTag;
        }

        return returnValue;
    }

    /**
     * Tells the core engine to stop performing an autoconfig operation for a
     * specific server.  If the specified tag does not exist, then the method
     * returns.
     *
     * @param clientID an identifier for the client accessing this method
     *
     * @param service_tag The service tag of the target system
     */
    public synchronized void RemoveAutoConfig(long clientID, String service_tag)
    {
        if (autoConfigs.containsKey(service_tag))
        {            
            autoConfigs.remove(service_tag);
            saveSystemDb();
        }
    }
    
    /**
     * Tells the core engine to enable auto configuration tasks
     *
     * @param clientID an identifier for the client accessing this method
     * 
     * @param state Flag denoting if autoconfig should be turned on or off
     */
    public synchronized void SetAutoConfigState(long clientID, boolean state)
    {
        autoConfigState = state;
        
        debugMsg(decodeString("") + state);
        saveSystemDb();
    }
    
    /**
     * Tells the caller if autoconfig tasks are enabled
     *
     * @param clientID an identifier for the client accessing this method
     * 
     */
    public boolean GetAutoConfigState(long clientID)
    {
        return autoConfigState;
    }
    
    /**
     * Gets a file from a target system.  The target device
     * is stored in the system dictionary.
     *
     * @param clientID An identifier for the client accessing the method.
     *
     * @param service_tag The service tag of the target system.
     *
     * @param file_path Contents of the file path to get.
     *
     * @return A byte string containing the requested data, or null if the
     * service tag is unknown.
     *
     * @exception IOException Thrown if the target system returned no data.
     */
    public byte[] FetchData(long clientID, String service_tag,
        String file_path) throws IOException
    {
        byte[] byteVal = null;
        Device displayDevice;



        debugMsg(decodeString(""));
        
        if (systemsByTag.containsKey(service_tag))
        {
            displayDevice = (Device)systemsByTag.get(service_tag);
                        
            // Find the system by service tag.
            byteVal = displayDevice.doFetch(this, file_path, randomKey);

            if ((byteVal == null) || (byteVal.length == 0))
                throw new IOException(decodeString(""));

        }
        else
        {
            debugMsg(decodeString("") +
				service_tag + decodeString(""));
        }
        
        return byteVal;
    }

    /**
     * Puts a file on a target system.  The service tag determines which
     * system is to accept the file.
     *
     * @param clientID An identifier for the client accessing the method.
     *
     * @param service_tag String defining the service tag for the target system
     *
     * @param file_path String contains the path of the file to put
     *
     * @param fileData byte[] containing the contents of the file
     */
    public void PutData(long clientID, String service_tag, String file_path,
        byte[] fileData) throws IOException
    {
        Device displayDevice;
        

        debugMsg(decodeString(""));
            
        if (systemsByTag.containsKey(service_tag))
        {
            displayDevice = (Device)systemsByTag.get(service_tag);
            displayDevice.doPut(this, file_path, fileData, randomKey);
        }
        else
        {
            debugMsg(decodeString("") +
                service_tag + decodeString(""));
        }
        
    }
    
    /**
     * Returns the part of the string before the marker, or the whole string
     * if the marker is not found after the first character.
     *
     * @param errMsg The string to be truncated
     */
    String truncateAtMarker(String errMsg)
    {
        String data = errMsg;
        int pos = data.indexOf("");
        
        if (pos > 0)
            data = data.substring(0,pos);
        return data;
    }
        
    /**
     * This method is used to apply a configuration to a displayDevice specified by
     * the serviceTag parameter.  The configuration is loaded on a separate
     * thread.
     *
     * @param clientID an identifier for the client accessing this method
     * @param serviceTag The service tag of the target system
     * @param configName The name of the configuration file
     * @exception Exception Thrown if the configuration does not fit the
     * system type.
     */
    public synchronized void ApplyConfiguration(long clientID, 
        String serviceTag, String configName) throws Exception
    {

        Device displayDevice = null;
        Document displayDocument = null;
        String cfgString;
        debugMsg(decodeString(""));

        logEntry(serviceTag, LogBundle.INFO_CFGSTART, (truncateAtMarker(configName)), null, null, null, null, true);
       
        configurationTexts.put(serviceTag, configName);         
                
        if (systemsByTag.containsKey(serviceTag))
        {
            // Find the system by service tag.
            displayDevice =(Device)systemsByTag.get(serviceTag);                       
            String configType = configName.substring(configName.indexOf("") + 1);

            if (configType.equalsIgnoreCase(decodeString("")))
            {
                if (!displayDevice.getCfgString().equalsIgnoreCase(decodeString("")) &&
                    !displayDevice.getCfgString().equalsIgnoreCase(decodeString("")) &&
                    !displayDevice.getCfgString().equalsIgnoreCase(decodeString("")))
                {                               
                    throw new Exception(decodeString("") +
                        serviceTag + decodeString(""));
                }
            }

            if (configType.equalsIgnoreCase(decodeString("")))
            {
                if (!displayDevice.getCfgString().equalsIgnoreCase(decodeString("")) &&
                    !displayDevice.getCfgString().equalsIgnoreCase(decodeString("")))
                {
                    throw new Exception(decodeString("") +
                        serviceTag + decodeString(""));
                }
            }
                                
            // Get the configuration data     
            cfgString = configDirectory +
                        pathSeparator + configName;
            
            File xmlFile;
            FileInputStream stream;
            DataInputStream dStr = null;
            DocumentBuilder db = null;
            byte[] chunk;
            byte[] decrypted;
            int bytesRead;
                 
            xmlFile = resolveWithin(configDirectory, cfgString);
            chunk = new byte[(int)xmlFile.length()];
            try
            {
                stream = new FileInputStream(xmlFile);
                dStr =  new DataInputStream(stream);
                bytesRead = dStr.read(chunk, 0, (int)xmlFile.length());
            
                // Decrypt the data
                decrypted = decryptPrefix(chunk, bytesRead);
            
                stream.close();
                dStr.close();
    
                try
                {
                    db = documentBuilderFactory.newDocumentBuilder();
                }
                catch (ParserConfigurationException e)
                {
                    System.err.println(e);
                }
            
                try
                {
                    debugMsg(decodeString(""));
                    ByteArrayInputStream bstr = new ByteArrayInputStream(decrypted);
                
                    displayDocument = db.parse(new InputSource(bstr));

                    debugMsg(decodeString(""));
                
                    parseSystemNics(displayDevice, displayDocument);
                
                    debugMsg(decodeString(""));
                
                    bstr.close();
                }
                catch (Exception e)
                {
                    logEntry(serviceTag, LogBundle.ERROR_CFGPARSE, (truncateAtMarker(configName)), null, null, null, null, false);                
                    debugMsg(e.getMessage());
                }

                String cfgNLS = displayDevice.getEncoding();
            
                // Re-encode the configuration for the target system's encoding.
                if (cfgNLS != null)
                {
                    cfgNLS = getNLSencoding(displayDevice.getEncoding());           
            
                    String translatedText = new String(decrypted, decodeString(""));
           
                    byte[] filler = decodeString("").getBytes();
                    ByteArrayOutputStream codeStream = new ByteArrayOutputStream();
            
                    codeStream.write(translatedText.getBytes(cfgNLS == null ?
                        decodeString("") : cfgNLS));
            
                    int mod = codeStream.size() % 8;
            
                    if (mod != 0)
                        codeStream.write(filler, 0, 8-mod);
            
                    byte[] outBytes = codeStream.toByteArray();
            
                    chunk = encryptBytes(outBytes);
                }

                // Allocate a thread to load the device in parallel.
                ConfigLoader loader = new ConfigLoader(this, this, serviceTag, chunk,
                    configName);
                
                loader.start();
            }   
            catch(IOException e)
            {
                logEntry(serviceTag, LogBundle.ERROR_CFGFAILED, (truncateAtMarker(configName)), null, null, null, null, false);
                debugMsg(decodeString("") + serviceTag + decodeString("") + e);
            }     
        }
        else
        {
            debugMsg(decodeString("") +
				serviceTag + decodeString(""));
        }
    }
    
 
    /**
     * Reads a template XML file from the data directory.
     *
     * @param clientID An identifier for the client accessing the method.
     * @param fileName The name of the template XML file to read.
     * @return A string containing the template data.
     * @exception IOException Thrown if the file cannot be read.
     */
    public synchronized String ReadTemplateXML(long clientID, String fileName)
        throws IOException
    {
        byte[] dataChunk;
        String cfgString;

        cfgString = dataDirectory + fileName + decodeString("");

        dataChunk = readFile(resolveWithin(dataDirectory, cfgString).getPath(),
            false);

        return new String(dataChunk);
    }


    /**
     * Reads and decrypts an XML configuration file.
     *
     * @param clientID An identifier for the client accessing the method.
     * @param serviceTag The service tag of the target service tag.
     * @param date The configuration date that uniquely qualifies the XML
     * configuration file being read.
     *
     * @return A string containing the configuration data.
     *
     * @exception IOException Thrown for exception conditions that prevent the successful
     * reading of the configuration file.
     */
    public synchronized String ReadConfiguration(long clientID, String serviceTag,
        String date) throws IOException
    {
        byte[] dataChunk;
        String cfgString;

        cfgString = configDirectory + pathSeparator + serviceTag +
            "" + date;

        dataChunk = readFile(resolveWithin(configDirectory, cfgString).getPath(),
            true);

        return new String(dataChunk);
    }

    /**
     * Encrypts and writes an XML configuration file, replacing any existing
     * file of the same name.
     *
     * @param clientID An identifier for the client accessing the method.
     * @param serviceTag The service tag of the target service tag.
     * @param configData The configuration data to write.
     * @param date The configuration date that uniquely qualifies the XML
     * configuration file being written.
     *
     * @exception IOException Thrown for exception conditions that prevent the successful
     * writing of the configuration file.
     */
    public synchronized void WriteConfiguration(long clientID, String serviceTag,
        byte[] configData, String date) throws IOException
    {


        String cfgString = configDirectory + pathSeparator + serviceTag +
            "" + date;
        writeFile(resolveWithin(configDirectory, cfgString).getPath(),
            configData, true);
    }

    public synchronized boolean ConfigExists(long clientID, String serviceTag,
        String date) throws IOException
    {

        boolean existCheck = false;


        existCheck = resolveWithin(configDirectory, configDirectory +
            pathSeparator + serviceTag + "" + date).exists();

        return existCheck;
    }
    
    /**
     * Removes a specific XML configuration file from the hardrive, together
     * with the autoconfig entries that refer to it.
     *
     * @param clientID An identifier for the client accessing the method.
     * @param serviceTag The service tag of the target service tag.
     * @param date The configuration date that uniquely qualifies the XML
     * configuration file being removed.
     */
    public synchronized void RemoveConfiguration(long clientID, String serviceTag,
        String date) throws IOException
    {
        File configFile = resolveWithin(configDirectory, configDirectory +
                            pathSeparator + serviceTag + "" + date);
                            
        debugMsg(decodeString("") + serviceTag +
            "" + date);


        configFile.delete();


        for (Enumeration ces = autoConfigs.elements(); ces.hasMoreElements(); )
        {
            ConfigTask task = (ConfigTask)ces.nextElement();

            if (task.getFileName().equalsIgnoreCase(serviceTag +
                "" + date))
            {
                debugMsg(decodeString("") +
					task.getServiceTag());
                autoConfigs.remove(task.getServiceTag());
            }
        }
        saveSystemDb();


    }

    public String[] GetConfigurationList(long clientID, String serviceTag)
            throws java.io.IOException
    {
        String[] fileList = null;
        File tempDirectory = new File(configDirectory);


        if (!tempDirectory.isDirectory())
            return fileList;

        fileList = tempDirectory.list(new ConfigFileFilter(serviceTag));

        debugMsg(decodeString(""));

        for (int i = 0; i < fileList.length; i++)
        {
            // Drop the last four characters of the file name.
            fileList[i] = fileList[i].substring(0, fileList[i].length() - 4);
            debugMsg(decodeString("") + fileList[i]);
        }

        return fileList;
    }

    public String GetSystemStatus(long clientID, String serviceTag)
    {
        String status = decodeString("");
        Device displayDevice;
        
        if (!systemsByTag.containsKey(serviceTag))
            return status;

        displayDevice = (Device)systemsByTag.get(serviceTag);
         
        if (displayDevice.getStatus() == Device.STATUS_CONFIGURED)
            return decodeString("");

        if (displayDevice.getStatus() == Device.STATUS_CONFIGURING)
            return decodeString("");

        if (displayDevice.getStatus() == Device.STATUS_READY)
            return decodeString("");

        if (displayDevice.getStatus() == Device.STATUS_UNKNOWN)
            return decodeString("");

        if (displayDevice.getStatus() == Device.STATUS_CONFIGFAIL)
            status = decodeString("");
        
        return status;
    }
    
    /**
     * Returns the configuration type string of a device.
     *
     * @param clientID An identifier for the client accessing the method
     * @param serviceTag The service tag of the displayDevice to query 
     *
     * @return String The configuration type
     */
    public String GetSystemType(long clientID, String serviceTag)
    {
        Device displayDevice;
        String displayType = decodeString("");
        
        if (systemsByTag.containsKey(serviceTag))
        {
            displayDevice = (Device)systemsByTag.get(serviceTag);
            
            displayType = displayDevice.getCfgString();           
        }
       
        return displayType;
    }
    
    /**
     * The GetSystemIPAddress method returns the IP Address of a managed node
     * specified by its service tag.
     *
     * @param clientID unique identifier for this consumer of the engine
     * @param serviceTag service tag of the managed node
     * @return A string containing the IP address
     */
    public String GetSystemIPAddress(long clientID, String serviceTag) {
        Device device;
        String host = decodeString("");

        if (systemsByTag.containsKey(serviceTag)) {
            device = (Device) systemsByTag.get(serviceTag);

            host = device.getIPAddress().getHostAddress();
        }

        return host;
    }
    
    public String[] GetRCMessages(long clientID, String serviceTag) {
        String[] returnValue = null;
 
        if (systemsByTag.containsKey(serviceTag)) {
			Device dev = (Device)systemsByTag.get(serviceTag);
        }

        return returnValue;
    }
    
    /**
     * Queues the debug information.
     *
     * @param msg String containing the debug message.
     */
    public void debugMsg(String msg)
    {
        if (debugOn)
            debugQueue.AddQueueItem(msg);


    }
    
    public void logEntry(String serviceTag, int errorCode, String errorMsg, String 
		errSevr, String errMgtSol, String errDescLink, String errSpecTask, 
		boolean isEvent)
    {
        LogBundle dat = new LogBundle(serviceTag, errorCode, errorMsg, errSevr,
            errMgtSol, errDescLink, errSpecTask, isEvent);
            
        logQueue.AddQueueItem(dat);
    }

    boolean isDiscoveryActive() {
        return discoveryActive;
    }

    boolean hasSystems() {
        return systemsByTag.isEmpty() != true;
    }

    /**
     * A helper method that returns a node based on a service tag and a node
     * path.  The pathA, pathB, pathC, pathD arguments name elements in the
     * target document.
     *
     * @param serviceTag The service tag of the target system.
     * @param pathA The root level node.
     * @param index0 The index into pathA
     * @param pathB The second level node under pathA.
     * @param index1 The index into pathB
     * @param pathC The third level node under pathB.
     * @param index2 The index into pathC
     * @param pathD The fourth level node under pathC.
     * @param index3 The index into pathD
     *
     * @return The node found, or null.
     *
     * @exception Exception Thrown if the service tag is unknown or the
     * system has no document.
     */
    Node findNodeInSystem(String serviceTag, String pathA, int index0,
        String pathB, int index1, String pathC, int index2,
        String pathD, int index3) throws Exception
    {
        Node node = null;
        Device displayDevice;
        
        if (systemsByTag.containsKey(serviceTag))
        {
            displayDevice = (Device)(systemsByTag.get(serviceTag));
            
            Document doc = displayDevice.getDocument();
            
            if (doc == null)
                throw new Exception(decodeString(""));
            
            node = findNodeAt(doc, pathA, index0, pathB, index1, pathC,
                index2, pathD, index3);
        }
        else
            throw new Exception(decodeString(""));
            
        return node;
    }
    
    /**
     * A helper method that returns the text of the node at a path.
     *
     * @param doc The target document.
     * @param pathA The root node.
     * @param index0 The index into pathA
     * @param pathB The second level node under pathA.
     * @param index1 The index into pathB
     * @param pathC The third level node under pathB.
     * @param index2 The index into pathC
     * @param pathD The fourth level node under pathC.
     * @param index3 The index into pathD
     *
     * @return The text of the node found, or null.
     */
    String getNodeTextAt(Document doc, String pathA, int index0,
        String pathB, int index1, String pathC, int index2, String pathD,
        int index3)
    {
        String returnValue;
        Node node = null;
        
        node = findNodeAt(doc, pathA, index0, pathB, index1, pathC, index2,
            pathD, index3);
        
        if (node != null)
            returnValue = getChildText(node, decodeString(""));
        else
            returnValue = null;
            
        return returnValue;
    }
    
    /**
     * A helper method used to find a Node object at a path.  A level is only
     * searched when the level above it is given.
     *
     * @param doc The target document.
     * @param pathA The root node.
     * @param index0 The index into pathA
     * @param pathB The second level node under pathA.
     * @param index1 The index into pathB
     * @param pathC The third level node under pathB.
     * @param index2 The index into pathC
     * @param pathD The fourth level node under pathC.
     * @param index3 The index into pathD
     *
     * @return The node found, or null.
     */
    Node findNodeAt(Document doc, String pathA, int index0,
        String pathB, int index1, String pathC, int index2, String pathD,
        int index3)
    {
        Node node;
        NodeList nList;
        
        node = null;
        if (pathA != null)
        {
            nList = doc.getElementsByTagName(pathA);
                
            if (nList.getLength() <= 0)
                return null;

            node = nList.item(index0);
                
            if ((node != null) && (pathB != null))
            {
                for (node = node.getFirstChild(); node != null; node = node.getNextSibling())
                {
                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                        node.getNodeName().equalsIgnoreCase(pathB))
                    {
                        if (index1 == 0)
                        {
                            if (pathC == null)
                                return node;

                            for (node = node.getFirstChild(); node != null; node = node.getNextSibling())
                            {
                                if (node.getNodeType() == Node.ELEMENT_NODE &&
                                    node.getNodeName().equalsIgnoreCase(pathC))
                                {
                                    if (index2 == 0)
                                    {
                                        if (pathD == null)
                                            return node;

                                        for (node = node.getFirstChild(); node != null; node = node.getNextSibling())
                                        {
                                            if (node.getNodeType() == Node.ELEMENT_NODE &&
                                                node.getNodeName().equalsIgnoreCase(pathD))
                                            {
                                                if (index3 == 0)
                                                    return node;
                                                index3--;
                                            }
                                        }

                                        return null;
                                    }
                                    index2--;
                                }
                            }

                            return null;
                        }
                        index1--;
                    }
                }

                return null;
            }
        }

        return node;
    }
    
    /**
     * A helper method that returns the value of an attribute of the node at
     * a path.
     *
     * @param doc The target document.
     * @param attributeName The attribute to read.
     * @param pathA The root node.
     * @param index0 The index into pathA
     * @param pathB The second level node under pathA.
     * @param index1 The index into pathB
     * @param pathC The third level node under pathB.
     * @param index2 The index into pathC
     * @param pathD The fourth level node under pathC.
     * @param index3 The index into pathD
     *
     * @return The attribute value, or null.
     */
    String getNodeTextByPath(Document doc, String attributeName, String pathA, 
        int index0, String pathB, int index1, String pathC, int index2, 
        String pathD, int index3)
    {
        Node node = null;
        NodeList nList;
        
        if (pathA != null)
        {
            nList = doc.getElementsByTagName(pathA);
                
            if (nList.getLength() <= 0)
                return null;
                
            node = nList.item(index0);
    
            if ((node != null) && (pathB != null))
            {
                node = node.getFirstChild();
    
                while (true)
                {
                    if (node == null)
                        return null;

                    if (node.getNodeType() == Node.ELEMENT_NODE &&
                        node.getNodeName().equalsIgnoreCase(pathB))
                    {
                        if (index1 == 0)
                            break;
                        index1--;
                    }

                    node = node.getNextSibling();
                }

                if (pathC != null)
                {
                    node = node.getFirstChild();

                    while (true)
                    {
                        if (node == null)
                            return null;

                        if (node.getNodeType() == Node.ELEMENT_NODE &&
                            node.getNodeName().equalsIgnoreCase(pathC))
                        {
                            if (index2 == 0)
                                break;
                            index2--;
                        }

                        node = node.getNextSibling();
                    }

                    if (pathD != null)
                    {
                        node = node.getFirstChild();

                        while (true)
                        {
                            if (node == null)
                                return null;

                            if (node.getNodeType() == Node.ELEMENT_NODE &&
                                node.getNodeName().equalsIgnoreCase(pathD))
                            {
                                if (index3 == 0)
                                    break;
                                index3--;
                            }

                            node = node.getNextSibling();
                        }
                    }
                }
            }
        }

        if (node == null)
            return null;
        NamedNodeMap attrMap = node.getAttributes();
        if(attrMap != null)
        {            
            Node attributeNode = attrMap.getNamedItem(attributeName);
            
            if (attributeNode != null)
            {
                return attributeNode.getNodeValue();
            }
        }
        return null;
    }
    
    String getSystemNodeText(String serviceTag, String attributeName,
        String pathA, int index0, String pathB, int index1, String pathC, 
        int index2, String pathD, int index3) throws Exception
    {
        Device displayDevice;
        
        if (systemsByTag.containsKey(serviceTag))
        {
            displayDevice = (Device)(systemsByTag.get(serviceTag));
            
            Document doc = displayDevice.getDocument();
            
            if (doc == null)
                throw new Exception(decodeString(""));
            
            return getNodeTextByPath(doc, attributeName, pathA, index0, pathB, 
                index1, pathC, index2, pathD, index3);
         }
        else
            throw new Exception(decodeString(""));                
    }
    
    void setBaseUrl(URL url) {
    }
        
    
    URL getBaseUrl() {
        return null;
    }

    /**
     * Gets the configuration directory.
     *
     */
    String getConfigDirectory() {
        return configDirectory;
    }

    /**
     * Resolves a file path and makes sure that it lies below the given
     * base directory.
     */
    private File resolveWithin(String baseDir, String filePath)
            throws IOException
    {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(filePath).getCanonicalFile();

        for (File p = target.getParentFile(); p != null; p = p.getParentFile())
        {
            if (p.equals(base))
                return target;
        }

        throw new IOException("Path outside of directory: " + filePath);
    }
    
    void writeFile(String filePath, byte[] message, boolean encrypt)
            throws IOException
    {
        byte[] fillData;
        int rem;

        FileOutputStream fileOut;

        if (encrypt)
        {
            fillData = decodeString("").getBytes();
            ByteArrayOutputStream encText = new ByteArrayOutputStream();


            encText.write(message);

            rem = encText.size() % 8;

            if (rem != 0)
                encText.write(fillData, 0, 8 - rem);


            message = encryptBytes(encText.toByteArray());
        }


        fileOut = new FileOutputStream(filePath);
        fileOut.write(message);
        fileOut.close();
    }


    byte[] readFile(String filePath,boolean decrypt) throws IOException
    {
        byte[] chunk;
        File xmlFile;
        FileInputStream inStream = null;

        xmlFile = new File(filePath);
        try
        {
            chunk = new byte[(int)xmlFile.length()];
            inStream = new FileInputStream(filePath);
            inStream.read(chunk);
            inStream.close();
            if (decrypt)
                chunk = decryptBytes(chunk);
        }
        catch (Exception e)
        {
            debugMsg(decodeString("") +
				filePath + "" + e);
            throw new IOException(decodeString("") + filePath);
        }

        return chunk;
    }
    
    void writeLines(String fileName, String[] message) throws IOException
    {
        byte[] fillData, codedText;
        int rem;

        fillData = decodeString("").getBytes();
        ByteArrayOutputStream encText = new ByteArrayOutputStream();
        DataOutputStream writeType = new DataOutputStream(encText);
        FileOutputStream fileOut;


        for (int i = 0; i < message.length; i++)
        {
            writeType.writeBytes(message[i]);
            writeType.writeBytes("\n");
        }

        rem = encText.size() % 8;

        if (rem != 0)
            encText.write(fillData, 0, 8 - rem);


        codedText = encryptBytes(encText.toByteArray());
        fileOut = new FileOutputStream(configDirectory + pathSeparator +
                                   fileName);
        fileOut.write(codedText);
        fileOut.flush();
        fileOut.close();
    }
    
    void mergeDocuments(Document displayDocument, Document configDocument)
    {
        String strVal = null;
        NodeList nodeList;
        NodeList bnNodeList;
        NamedNodeMap attrMap;
        Node attr;
        Vector evalVector;
        Vector bnVector;

        nodeList = displayDocument.getElementsByTagName(decodeString(""));
        bnNodeList = displayDocument.getElementsByTagName(decodeString(""));

        bnVector = new Vector(bnNodeList.getLength());
        evalVector = new Vector(nodeList.getLength());

        for (int i = 0; i < nodeList.getLength(); i++)
        {
            evalVector.addElement(nodeList.item(i));
        }

        for (int i = 0; i < bnNodeList.getLength(); i++)
        {
            bnVector.addElement(bnNodeList.item(i));
        }


        for (Node srcConfigNode = configDocument.getFirstChild().getFirstChild();
            srcConfigNode != null;
            srcConfigNode = srcConfigNode.getNextSibling())
        {
            strVal = srcConfigNode.getNodeName();

            if (strVal.compareTo(decodeString("")) == 0)
            {
                attrMap = srcConfigNode.getAttributes();

                if (attrMap != null)
                {
                    attr = attrMap.getNamedItem(decodeString(""));
                    if (attr != null)
                    {
                        updateNodeValues(strVal, getChildText(srcConfigNode,
                            decodeString("")), attr.getNodeValue(),
                            evalVector, displayDocument);
                    }
                }
            }
            else if (strVal.compareTo(decodeString("")) == 0)
            {
                attrMap = srcConfigNode.getAttributes();

                if (attrMap != null)
                {
                    attr = attrMap.getNamedItem(decodeString(""));
                    if (attr != null)
                    {
                        updateNodeValues(strVal, getChildText(srcConfigNode,
                            decodeString("")), attr.getNodeValue(),
                            bnVector, displayDocument);
                    }
                }
            }
        }


    }
    
    /**
     * Returns the concatenated values of the child nodes whose name equals
     * iText.
     *
     * @param node The node whose children are searched.
     * @param iText The node name of the children to read
     * @return The concatenated values, or null if none is found.
     */
    private String getChildText(Node node, String iText)
    {
        Node nChild;
        String numericValue3 = null;
        String data;

        nChild = node.getFirstChild();

        while ((nChild != null))
        {

            // Get only tags of the input Text
            String cNodeName;

            cNodeName = nChild.getNodeName();
            if (cNodeName.compareTo(iText) == 0)
            {
                data = nChild.getNodeValue();

                if (data != null)
                {
                    if (numericValue3 == null)
                        numericValue3 = nChild.getNodeValue();
                    else
                        numericValue3 = numericValue3 + nChild.getNodeValue();
                }

            }


            nChild = nChild.getNextSibling();
        }

        return numericValue3;
    }

	/**
     * Appends the input text to the parent of every node in the vector whose
     * attribute matches ipAddr, ignoring case.  Depending on the node name,
     * the text is added as a text node or as a CDATA section.
     *
     * @param serviceTag The node name that selects the kind of node added
     * @param numericValue4 The text to add
     * @param ipAddr The attribute value to match
     * @param nodeList The nodes to be searched
     * @param displayDocument The document that creates the new nodes
     */
    private void updateNodeValues(String serviceTag, 
							String numericValue4,
							String ipAddr, 
							Vector nodeList, 
							Document displayDocument)
	{

        if( (numericValue4 == null) || (ipAddr == null))
            return;

		Enumeration edl = nodeList.elements();

		while (edl.hasMoreElements()) {
        	Node node = (Node)edl.nextElement();

        	NamedNodeMap attrMap = node.getAttributes();

			if (attrMap != null) {
        		Node attr = attrMap.getNamedItem(decodeString(""));

				if (attr != null) {
                	String displayName = attr.getNodeValue();
					if ((displayName != null) && (displayName.toUpperCase().
							compareTo(ipAddr.toUpperCase()) == 0)) {
    	            	Node pNode = node.getParentNode();
						if (serviceTag.compareTo(decodeString("")) == 0) {
        	        		pNode.appendChild(displayDocument.createTextNode(
													numericValue4));
        
	                	}else {
    	            		pNode.appendChild(displayDocument.createCDATASection(
           														 numericValue4));
        	        	}

                }

            }

        }

		}
        
       
	}  
        
	/**
     * Encrypts the input data in blocks of eight bytes with the engine
     * cipher.  The input byte array remains intact.
     *
     * @param inData, an input data which is to be encrypted
     * @return outData, encrypted data
     */
    byte[] encryptBytes(byte[] inData)
    {
        byte[] outData = new byte[inData.length];

        for (int i = 0; i < inData.length; i += 8)
        {
            cipher.encrypt(inData, i, outData, i);
        }

        return outData;
    }

	/**
     * Decrypts the input data in blocks of eight bytes with the engine
     * cipher.  The input byte array remains intact.
     *
     * @param inData, an input data which is to be decrypted
     * @return outData, decrypted data
     */
    private byte[] decryptBytes(byte[] inData)
    {
        byte[] outData = new byte[inData.length];

        for (int i = 0; i < inData.length; i += 8)
        {
            cipher.decrypt(inData, i, outData, i);
        }

        return outData;
    }
    
    /**
     * Decrypts the first len bytes of the input data in blocks of eight
     * bytes with the engine cipher.  The input byte array remains intact.
     *
     * @param inData, an input data which is to be decrypted
     * @param len, the number of bytes to decrypt
     * @return outData, decrypted data
     */
	protected byte[] decryptPrefix(byte[] inData, int len)
	{
        byte[] outData = new byte[len];

        for (int i = 0; i < len; i += 8)
        {
            cipher.decrypt(inData, i, outData, i);
        }

        return outData;
	}
	
	void processMessage(ResponseMessage msg)
	{
		String data;
		StringReader strIO;
		BufferedReader bufferSrc;
        
		try
		{
			data = msg.getMessageString();
        
			strIO = new StringReader(data);
			bufferSrc = new BufferedReader(strIO);
        
			String ln = bufferSrc.readLine();
        
			while (ln != null)
			{
				int iErrorCode = 0;
				String tokenStr1 = null, tokenStr2 = null, tokenStr3 = null;
				String tokenStr4 = null, line = null;
        
				line = ln.trim();
        
				StringTokenizer strTokenizerObj = new StringTokenizer(line, "",
																   false);
        
				// The first token holds the error code.
				if (strTokenizerObj.hasMoreTokens())
				{
					String codeToken = strTokenizerObj.nextToken();
				
					try
					{
						iErrorCode = Integer.parseInt(codeToken);
					}
					catch(NumberFormatException iEx)
					{
					}
				}
				if (strTokenizerObj.hasMoreTokens())
				{
					tokenStr1 = strTokenizerObj.nextToken();
				}
				if (strTokenizerObj.hasMoreTokens())
				{
					tokenStr2 = strTokenizerObj.nextToken();
				}
				
				if (strTokenizerObj.hasMoreTokens())
				{
					tokenStr3 = strTokenizerObj.nextToken();
				}
				if (strTokenizerObj.hasMoreTokens())
				{
					tokenStr4 = strTokenizerObj.nextToken();
				}
        
				if (msg.getErrStatus() == ResponseMessage.ERRSTAT_NOERR)
				{
					debugMsg(decodeString("") +
						msg.getServiceTag() + decodeString("") + line);
				}
				else
				{
					if (msg.getErrStatus() == ResponseMessage.ERRSTAT_ERRCONTINUE)
					{
						debugMsg(decodeString("") +
							msg.getServiceTag() + decodeString("") + line);
						if(iErrorCode > 0)
							logEntry(msg.getServiceTag(),iErrorCode,
							(truncateAtMarker((String)configurationTexts.
												get(msg.getServiceTag()))),
										tokenStr1,tokenStr2, tokenStr3,
										tokenStr4,false);
						logEntry(msg.getServiceTag(),LogBundle.ERROR_CFGERRCONTINUE, (truncateAtMarker(
					    (String)configurationTexts.get(msg.getServiceTag()))),
						null, null, null, null, false);
        
					}
					else
					{
						if (msg.getErrStatus() == ResponseMessage.ERRSTAT_ERRTERMINATE)
						{
							debugMsg(decodeString("") +
									msg.getServiceTag() + decodeString("") + line);
							if(iErrorCode > 0)																	
								logEntry(msg.getServiceTag(),iErrorCode,
									(truncateAtMarker((String)configurationTexts.
												get(msg.getServiceTag()))),
										tokenStr1,tokenStr2, tokenStr3, tokenStr4,
										false);
							logEntry(msg.getServiceTag(),LogBundle.ERROR_CFGERRTERMINATE,(truncateAtMarker(
							(String)configurationTexts.get(msg.getServiceTag()))),
							null, null, null, null, false);															
						}
        
					}
        
				}
        
				ln = bufferSrc.readLine();
			}
        
		}
		catch (IOException e)
		{
			debugMsg(decodeString("") + e);
		}
        
	}
    
    synchronized void updateSystemStatus(Device displayDevice)
	{	
		StringBuffer data = new StringBuffer();
        
		String statusStr = decodeString("");
		String firstConfig = decodeString("");
        
		collectNics(displayDevice);
		
		try
		{
	        firstConfig = getNodeTextAt(displayDevice.getDocument(),
    	                              decodeString(""),
        	                          0, null, 0, null, 0,
            	                      null, 0);
		}
		catch (NullPointerException e)
		{
			debugMsg(decodeString(""));
		}
        
		if ((firstConfig != null) && firstConfig.equalsIgnoreCase(decodeString("")))
		{
			storeSystemXml(displayDevice);
			fetchQueue.AddQueueItem(displayDevice);
			return;
		}
        
		// A pending autoconfig task leaves the status unreported.
		if (displayDevice.getStatus() == Device.STATUS_READY || displayDevice.getStatus() == Device.STATUS_READYLOCKED ||
			displayDevice.getStatus() == Device.STATUS_CONFIGFAIL)
		{
			if (autoConfigs.containsKey(displayDevice.getServiceTag()) &&
				((ConfigTask)autoConfigs.get(displayDevice.getServiceTag())).
					getStatus() == ConfigTask.STATUS_PENDING)
				return;
		}
        
		int deviceStatus = displayDevice.getStatus();
		if (deviceStatus == Device.STATUS_CONFIGURED)
			statusStr = decodeString("");
		else if (deviceStatus == Device.STATUS_CONFIGURING)
			statusStr = decodeString("");
		else if (deviceStatus == Device.STATUS_READY)
			statusStr = decodeString("");
		else if (deviceStatus == Device.STATUS_READYLOCKED)
			statusStr = decodeString("");
		else if (deviceStatus == Device.STATUS_UNKNOWN)
			statusStr = decodeString("");
		else if (deviceStatus == Device.STATUS_CONFIGFAIL)
			statusStr = decodeString("");
        
		data = data.append(decodeString("")).append(decodeString("")).append(
																displayDevice.
																getServiceTag()).
				append(decodeString("")).append(decodeString("")).append(
														   statusStr).append(
																	decodeString("")).append(decodeString(""));
        
		debugMsg(decodeString("") + data);
        
		try
		{	
			String msgRes = nsComm.sendMsg(data.toString());
            
			if (msgRes != null)
			{
				debugMsg(decodeString(""));
				debugMsg(msgRes);
			}
			else
				debugMsg(decodeString(""));
            
		}
		catch (Exception e)
		{
			debugMsg(decodeString("") + e);
		}
	}        
   
	/**
     * Notifies the listeners of an anotherKickstart event.
     *
     * @param data The notification string containing the notification data.
     */
    void notifyAnotherKickstart(String data)
    {
        if (anotherKickstartStopped)
            return;

        Enumeration kickstartListeners = anotherKickstartListeners.elements();

        while (kickstartListeners != null && kickstartListeners.hasMoreElements())
        {
            KSEventListener listener = (KSEventListener)kickstartListeners.nextElement();
            listener.AnotherKickstartEvent(data);
        }
    }

    /**
     * Reports a new device that is not fetched to the status listeners and
     * the console server.
     *
     * @param device The new device.
     */
    void registerDevice(Device device)
    {
        messageDispatcher.broadcastStatus(device);
    }

    private void initDirectories() throws Exception
    {        
        File curDirectory = new File(dataDirectory);
        
        if (!curDirectory.exists())
            curDirectory.mkdirs();
                
        curDirectory = new File(configDirectory);
        if (!curDirectory.exists())
            curDirectory.mkdirs();
        
        try
        {
            File configFileObj = new File(dataDirectory + decodeString(""));
        
            if (configFileObj.exists())
            { 
                String strVal = null,displayValue=null;
                StringTokenizer tokenize;
                BufferedReader dataval = new BufferedReader(new FileReader(configFileObj));
                
                strVal = dataval.readLine();

                if (strVal != null)
                {
                    // The first line holds the configuration directory.
                    configDirectory = strVal.trim();

                    for (strVal = dataval.readLine(); strVal != null;
                         strVal = dataval.readLine())
                    {
                        strVal = strVal.trim();
            
                        tokenize = new StringTokenizer(strVal, "", false);
            
                        if (!tokenize.hasMoreTokens()) 
                            continue;
            
                        displayValue = tokenize.nextToken();
                    
                        if (displayValue.equalsIgnoreCase(decodeString("")))
                        {
                            String name = tokenize.nextToken();
                            String cutTag = tokenize.nextToken();
                            String configDate = tokenize.nextToken();
                            ConfigTask task = new 
                                ConfigTask(ConfigTask.TYPE_SERVTAG, name, cutTag,
                                configDate);
                       
                            autoConfigs.put(name, task);
                        }
                        else if (displayValue.equalsIgnoreCase(decodeString("")))
                        {                        
                            displayValue = tokenize.nextToken();         
                        
                            if (displayValue.equalsIgnoreCase(decodeString("")))
                            {                      
                                autoConfigState = true;                            
                            }
                            else
                                autoConfigState = false;
                        }
                        else if (displayValue.equalsIgnoreCase(decodeString("")))
                        {
                            String configDate1 = tokenize.nextToken();
                            String cutTag = tokenize.nextToken();
                        
                            systemDB.put(configDate1, cutTag);
                        }
                        else if (displayValue.equalsIgnoreCase(decodeString("")))
                        {
                            String configDate2 = tokenize.nextToken();
                            String cutTag = tokenize.nextToken();

                            configTools.put(configDate2, cutTag);
                        }
                    }
                }
        
                dataval.close();
            }
            
        }        
	catch (Exception e)
        {
                logEntry(null, LogBundle.ERROR_KSDATA, null, null, null, null, null, false);
                debugMsg(decodeString(""));
        }
                
         if (configDirectory.endsWith(pathSeparator))
         {
                configDirectory = configDirectory.substring(0, configDirectory.length() - 1);
         }
        
         configStore = new FileLogger(dataDirectory, decodeString(""));
         
        serviceConfigurator = new ServiceConfigurator(this);
        serviceConfigurator.start();
        
        configServer  = new ConfigServer(this);
        configServer.start();
       
    }
    
    synchronized void dispatchDatagram(DatagramPacket packet, 
        InetAddress ipAddress)
    {
        UdpListener nList;
        String addrString;

        for (int i = 0; i < dhcpSockets.length; i++)
        {
            nList = dhcpSockets[i];
            addrString = nList.ipAddress.getHostAddress();

            if (addrString.compareTo(ipAddress.getHostAddress()) == 0 ||
                addrString.compareTo(decodeString("")) == 0)
            {
                nList.sendDatagram(packet);
                return;
            }
        }

    }
    
    boolean fileMissing(String filePath)
    {
        try
        {
            File atest = new File(filePath);

            if (atest.exists() == true)
                return false;
        }
        catch (Exception e)
        {
        }

        return true;
    }
    
    synchronized void saveSystemDb()
    {
        Device device = null;
        ConfigTask task;
        Enumeration edl;
        BufferedWriter writer;
        File cfgFile = null;
        Object obj;
        String service_tag;
        String value;

        cfgFile = new File(dataDirectory +
            decodeString(""));
            
        try
        {
            writer = new BufferedWriter(new FileWriter(cfgFile));

            writer.write(configDirectory + "\n");
            
            // Write the systems that answered a ping
            edl = systemsByTag.elements();
            
            while (edl != null && edl.hasMoreElements())
            {
                obj = edl.nextElement();
                
                if (!(obj instanceof Device))
                    continue;

                device = (Device)obj;
                if (device.getStatus() != Device.STATUS_CONFIGURED)
                   continue;                  

                writer.write(decodeString(""));
                writer.write(device.getIPAddress().getHostAddress() + "");
                writer.write(device.getModel() + "");
                writer.write(device.getServiceTag() + "");
                writer.write(device.getMAC() + "");
                writer.write(device.getCfgString());
                
                Enumeration cfgAddresses = device.getCfgIPVector().elements();
                
                while (cfgAddresses != null && cfgAddresses.hasMoreElements())
                {
                    obj = cfgAddresses.nextElement();
                    
                    if (!(obj instanceof String))
                        continue;

                    String ipVal = (String)obj;                    
                    writer.write("" + ipVal);
                }

                writer.write("\n");
            }
            
            // Write auto configs
            edl = autoConfigs.elements();
            
            while (edl != null && edl.hasMoreElements())
            {
                task = (ConfigTask)edl.nextElement();
                
                if (task.getType() != ConfigTask.TYPE_SERVTAG)
                    continue;
                    
                writer.write(decodeString(""));
                writer.write(task.getServiceTag() + "");
                writer.write(task.getFileName() + "");
                writer.write("" + task.getStatus() + "\n");
            }
            
            // Write config tools
            edl = configTools.keys();
            
            while (edl != null && edl.hasMoreElements())
            {
                value = (String)edl.nextElement();
                service_tag = (String)configTools.get(value);
                
                writer.write(decodeString(""));
                writer.write(value + "");
                writer.write(service_tag + "\n");
            }
            
            writer.write(decodeString(""));

            if (autoConfigState)
                writer.write(decodeString(""));
            else
                writer.write(decodeString(""));
            
            edl = systemDB.keys();
            Enumeration s = systemDB.elements();
            
            while (edl != null && edl.hasMoreElements())
            {
               writer.write(decodeString("") + (String)edl.nextElement() + "" +
                        (String)s.nextElement() + "\n");
            }
            
            writer.close();
        }
        catch (IOException e)
        {
        }
    }
    
    // Decodes an XOR-masked string.
    private static String decodeString(String enc)
    {
        char[] chars = enc.toCharArray();
        int cnt = chars.length;
        char outchar;
        int key, index;
        
        for (int i = 0; i<cnt; i++)
        {
            index = i;
            outchar = chars[index];
            switch (i % 5)
            {
                case(0): key = 'x';break;
                case(1): key = 'S';break;
                case(2): key = '7';break;
                case(3): key = 'N';break;
                default: key = 5;break;
            }
            
            chars[index] = (char)(outchar ^ key);
        }
        
        return new String(chars);
    }
    
    
}
