/*
 * Dispatches inbound UDP packets and tracks the state of each device that announces itself.
 * Packets come from the inbound queue, and the first int of each one picks a branch of run.
 * Announcement messages carry a series of length-prefixed char fields, and run uses them to create
 * or update a Device in two shared tables, one keyed by service tag and one by host address. It
 * then queues the device to a FetchDispatcher through a private work queue, registers it with the
 * engine, or broadcasts its status. Later traffic from a known host goes to that device's fetch,
 * config or put queue, and response messages become ResponseMessage items on the outbound queue.
 * tick advances each device's clock and marks a device unknown, with a broadcast, once its app id
 * runs out.
 */
package Kickstart3;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * run loops forever and never returns, so this thread is given over entirely to packet dispatch
 * once started.
 */
class MessageDispatcher
    extends Thread
{
  static final int SERVER_PORT = 0x4F2;
  /**
   * These operation codes are compared with the first int of each datagram in run. MSG_PUT_CHUNK,
   * MSG_REQUEST_2, MSG_CONFIG_CHUNK, MSG_LANGUAGE, MSG_FETCH_START, MSG_CONFIG_DONE and MSG_ABORT
   * have no case there, so a packet carrying one of them is printed by the default branch and
   * dropped.
   */
  static final int MSG_REQUEST_BASE = 0x44C;
  static final int MSG_PUT_CHUNK = 0x456;
  static final int MSG_REQUEST_2 = 0x460;
  static final int MSG_CONFIG_CHUNK = 0x46A;
  static final int MSG_LANGUAGE = 0x474;
  static final int MSG_FETCH_START = 0x47E;
  static final int MSG_FETCH_ACK = 0x488;
  static final int MSG_FETCH_END = 0x492;
  static final int MSG_CONFIG_DONE = 0x49C;
  static final int MSG_ABORT = 0x4A6;
  static final int MSG_REPLY_BASE = 0x834;
  static final int MSG_READY_LOCKED = 0x83E;
  static final int MSG_LOCKED = 0x848;
  static final int MSG_STOP = 0x852;
  static final int MSG_CONFIG_REPLY = 0x85C;
  static final int MSG_CONFIG_REPLY_ALT = 0x85E;
  static final int MSG_CONFIG_CHUNK_REPLY = 0x866;
  static final int MSG_DATA = 0x870;
  static final int MSG_DATA_ALT = 0x872;
  static final int MSG_RETRY = 0x87A;
  static final int MSG_RESPONSE = 0x884;
  static final int MSG_RESPONSE_STATUS = 0x88E;
  static final int MSG_PUT_ACK = 0x898;
  static final int MSG_PUT_RESEND = 0x8A2;
  static final int MSG_PUT_DONE = 0x8AC;

  /**
   * sessions and sessionsByHost are held by reference and shared with the FetchDispatcher that run
   * creates, so entries added here are visible to it. randomKey lets run recognise request
   * broadcasts that carry this instance's own key.
   */
  public MessageDispatcher(WaitQueue inQueue, WaitQueue outQueue, KSEngine engine, Hashtable sessions, Hashtable sessionsByHost, double randomKey)
  {
    this.engine = engine;
    this.inQueue = inQueue;
    this.outQueue = outQueue;
    this.sessions = sessions;
    this.sessionsByHost = sessionsByHost;
    this.randomKey = randomKey;
    this.cipher = new TripleDes(unscramble(""));
    try
    {
      // If the lookup fails, localAddress stays null and the local-address test in the request
      // branch never matches, so only the key comparison filters this instance's own requests.
      this.localAddress = InetAddress.getLocalHost();
    }
    catch (UnknownHostException e) {
    }
    // The timer is started during construction, before run has created workQueue or
    // FetchDispatcher; tick touches only the sessions table, so it does not depend on run having
    // started.
    this.watchdog = new TickTimer(this, null, 1000);
    this.watchdog.start();
  }

  /**
   * Synchronized on this dispatcher, but run takes no lock, so this does not exclude packet
   * handling; it only keeps two tick calls from overlapping.
   */
  public synchronized void tick(Object o)
  {
    for (Enumeration e = this.sessions.elements(); e.hasMoreElements(); ) {
      Device deviceObj = (Device)e.nextElement();

      // A device whose status changes is one that is not configured and whose app id had not yet
      // expired before this tick.
      if ((deviceObj.getStatus() != Device.STATUS_CONFIGURED) && (!deviceObj.isAppIdExpired()))
      {
        deviceObj.clockTick();

        // the app id ran out on this tick
        if (deviceObj.isAppIdExpired()) {
          deviceObj.setStatus(Device.STATUS_UNKNOWN);
          broadcastStatus(deviceObj);
        }
      }
      else
      {
        // Configured devices and devices already expired still get a clock tick but never change
        // status here, so each expiry produces exactly one unknown broadcast.
        deviceObj.clockTick();
      }
    }
  }

  /**
   * Maps the device status to a label, notifies every system status listener, then sends a status
   * message through the engine's nsComm and logs the reply. Statuses missing from the chain, such
   * as STATUS_LOCKED, keep the label assigned at declaration.
   */
  void broadcastStatus(Device deviceObj)
  {
    String status = unscramble("");
    String dialtone = unscramble("");
    String serviceTag = deviceObj.getServiceTag();

    if (deviceObj.getStatus() == Device.STATUS_CONFIGURED)
    {
      status = unscramble("");
    }
    else if (deviceObj.getStatus() == Device.STATUS_CONFIGURING)
    {
      status = unscramble("");
    }
    else if (deviceObj.getStatus() == Device.STATUS_READY)
    {
      status = unscramble("");
    }
    else if (deviceObj.getStatus() == Device.STATUS_READYLOCKED)
    {
      status = unscramble("");
    }
    else if (deviceObj.getStatus() == Device.STATUS_UNKNOWN)
    {
      status = unscramble("");
    }
    else if (deviceObj.getStatus() == Device.STATUS_CONFIGFAIL)
    {
      status = unscramble("");
    }

    Enumeration listeners = this.engine.systemStatusListeners.elements();

    // Listeners are called one after another on the current thread, either the timer's or the
    // packet loop's, so a slow listener delays tick or the dispatch of the next packet.
    while ((listeners != null) && (listeners.hasMoreElements())) {
      KSEventListener l = (KSEventListener)listeners.nextElement();
      l.SystemStatusEvent(serviceTag, status);
    }

    // The outgoing message is built by wrapping the service tag and the status label in fixed text
    // pieces.
    String statusMsg = unscramble("");
    statusMsg = statusMsg + unscramble("") + serviceTag + unscramble("");
    statusMsg = statusMsg + unscramble("") + status + unscramble("");
    statusMsg = statusMsg + unscramble("");
    this.engine.debugMsg(unscramble("") + statusMsg);
    try
    {
      // A null reply and a thrown exception are both only logged. Nothing escapes to tick or run,
      // and a failed send is not retried.
      String reply = this.engine.nsComm.sendMsg(statusMsg);

      if (reply != null) {
        this.engine.debugMsg(unscramble(""));
        this.engine.debugMsg(reply);
        return;
      }
      this.engine.debugMsg(unscramble(""));
    } catch (Exception e) {
      this.engine.debugMsg(unscramble("") + e);
    }
  }

  /**
   * Only IOException is caught inside the loop. A truncated or malformed packet is dropped and the
   * loop goes on, but any other exception thrown while handling a packet ends the loop and the
   * thread.
   */
  public void run()
  {
    // Throttles notifyAnotherKickstart across all foreign hosts together. The first foreign
    // request notifies and sets count to 10, and the next ten requests only count it down. For
    // example, requests 2 through 11 bring count to 0, and request 12 notifies again, giving one
    // notification per 11 requests.
    int count = 0;

    // The work queue exists only once run starts. FetchDispatcher is its consumer and also
    // receives both shared tables, so it sees the devices created below.
    this.workQueue = new WaitQueue(unscramble(""));
    FetchDispatcher fetchDispatcher = new FetchDispatcher(this.workQueue, this.engine, this.randomKey, this.sessions, this.sessionsByHost);

    fetchDispatcher.start();
    while (true) {
      // currentPacket, sourceAddress, datagram, byteIn and input are instance fields that every
      // iteration overwrites. readLength depends on input, so these are only meaningful inside the
      // current loop pass.
      this.currentPacket = ((ReceivedPacket)this.inQueue.GetQueueItem());
      this.sourceAddress = this.currentPacket.getInetAddress();
      this.datagram = this.currentPacket.getDatagramPacket();
      // The stream wraps the packet's whole backing array rather than only its received length.
      // available() in readLength therefore counts bytes up to the end of that array.
      this.byteIn = new ByteArrayInputStream(this.datagram.getData());
      this.input = new DataInputStream(this.byteIn);
      try
      {
        int operation = this.input.readInt();
        switch (operation)
        {
        case MSG_REQUEST_BASE:
        {
          InetAddress inetAddress = this.datagram.getAddress();
          double remoteKey = this.input.readDouble();

          int fieldLength = readLength(2);
          char[] chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          // Requests from this host, or requests carrying this instance's own key, are skipped
          // before the throttle, so they never use up or reset count.
          if ((inetAddress.equals(this.localAddress)) || (remoteKey == this.randomKey))
          {
            break;
          }

          // throttle notifications about another instance with a different key
          if (count > 0)
          {
            count--;
          }
          else if (count == 0)
          {
            this.engine.notifyAnotherKickstart(inetAddress.getHostAddress());
            count = 10;
          }
          break;
        }
        // Fetch-related packets are routed by the sender's host address. The whole ReceivedPacket,
        // not the partly read stream, goes to the device's fetchQueue, so its consumer parses it
        // from the beginning.
        case MSG_FETCH_ACK:
        case MSG_FETCH_END:
        case MSG_DATA:
        case MSG_DATA_ALT:
        {
          InetAddress inetAddress = this.datagram.getAddress();

          // sessionsByHost is filled only by the announcement and response branches, so a host
          // that has not announced itself has its packets logged and dropped.
          if (this.sessionsByHost.containsKey(inetAddress.getHostAddress()))
          {
            Device device = (Device)this.sessionsByHost.get(inetAddress.getHostAddress());

            // The count is left alone while configuring, because the response branches set it to
            // 300 and a restore would replace that value.
            if (device.getStatus() != Device.STATUS_CONFIGURING)
            {
              device.restoreAppIdCount();
            }

            device.fetchQueue.AddQueueItem(this.currentPacket);
            break;
          }
          this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress());
          break;
        }
        // Field order is version, service tag, client id, display name, device type and one more
        // field, all as int-length-prefixed chars. A port type follows only when the version sorts
        // after a threshold string. If the fields run past the buffer, readLength throws before
        // any table is touched.
        case MSG_REPLY_BASE:
        {
          InetAddress inetAddress = this.datagram.getAddress();
          int fieldLength = readLength(2);
          char[] chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String version = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String serviceTag = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String thisClientid = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String displayName = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String deviceType = new String(chars).trim();

          // this field is read but not used
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String portType = null;

          this.engine.debugMsg(unscramble("") + version);

          // String.compareTo orders versions character by character rather than numerically, so
          // for example 10.0 sorts before 9.0.
          if (version.compareTo(unscramble("")) > 0)
          {
            this.engine.debugMsg(unscramble(""));

            fieldLength = readLength(2);
            chars = new char[fieldLength];

            for (int i = 0; i < fieldLength; i++) {
              chars[i] = this.input.readChar();
            }
            portType = new String(chars).trim();
            this.engine.debugMsg(unscramble("") + portType);
          }

          // For a known tag, the attributes and host mapping are refreshed first. The status
          // change and broadcast happen only afterwards, so the host table is updated even when
          // the status is left as it is.
          if (this.sessions.containsKey(serviceTag))
          {
            Device device = (Device)this.sessions.get(serviceTag);

            if (device.getStatus() != Device.STATUS_CONFIGURING)
            {
              device.restoreAppIdCount();
            }

            device.setAttributes(inetAddress
              .getHostAddress(), thisClientid, serviceTag, 
              displayName, deviceType, 
              version, this.sourceAddress, portType);
            this.sessionsByHost.put(inetAddress.getHostAddress(), device);

            // An announcement that repeats the current state, or arrives while the device is
            // configuring or has failed configuration, changes no status and sends no broadcast.
            if ((device.getStatus() == Device.STATUS_READY) || (device.getStatus() == Device.STATUS_CONFIGURING) || (device.getStatus() == Device.STATUS_CONFIGFAIL))
            {
              break;
            }

            // A device coming back from unknown with a new-enough version and a device type other
            // than the excluded one is handed to FetchDispatcher instead of being broadcast. Every
            // other case falls through to a READY broadcast.
            if ((device.getStatus() == Device.STATUS_UNKNOWN) && (version.compareTo(unscramble("")) >= 0) && 
              (!deviceType.equalsIgnoreCase(unscramble(""))))
            {
              this.engine.debugMsg(unscramble(""));
              device.setStatus(Device.STATUS_READY);
              this.workQueue.AddQueueItem(device);
              break;
            }

            device.setStatus(Device.STATUS_READY);
            broadcastStatus(device);
            break;
          }

          // A new device needs a trimmed service tag of 5 to 7 characters that differs from one
          // rejected value. For example, a 5-character tag passes the length check and an
          // 8-character one is logged and ignored.
          if ((serviceTag == null) || (serviceTag.length() < 5) || (serviceTag.length() > 7) || 
            (serviceTag.equalsIgnoreCase(unscramble(""))))
          {
            this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress() + unscramble(""));
            break;
          }

          // Only tags present in the engine's systemDB get a session. An unlisted device is logged
          // again on every announcement, because nothing about it is stored.
          if (!this.engine.systemDB.containsKey(serviceTag))
          {
            this.engine.debugMsg(unscramble("") + serviceTag + unscramble(""));
            break;
          }

          this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress() + 
            unscramble("") + serviceTag + 
            unscramble("") + thisClientid + 
            unscramble("") + deviceType + 
            unscramble("") + this.sourceAddress);
          // The new device is entered in both tables before it is dispatched. New-enough devices
          // of a type other than the excluded one go to FetchDispatcher through workQueue, and the
          // rest are registered with the engine directly.
          Device device = new Device(inetAddress.getHostAddress(), thisClientid, serviceTag, 
            displayName, deviceType, Device.STATUS_READY, version, this.sourceAddress, portType);
          this.sessions.put(serviceTag, device);
          this.sessionsByHost.put(inetAddress.getHostAddress(), device);

          if ((version.compareTo(unscramble("")) >= 0) && (!deviceType.equalsIgnoreCase(unscramble(""))))
          {
            this.workQueue.AddQueueItem(device);
            break;
          }
          this.engine.registerDevice(device);
          break;
        }
        // Same field layout and flow as MSG_REPLY_BASE, with STATUS_READYLOCKED as the target
        // status, and the creation log leaves out the source address.
        case MSG_READY_LOCKED:
        {
          InetAddress inetAddress = this.datagram.getAddress();
          int fieldLength = readLength(2);
          char[] chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String version = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String serviceTag = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String thisClientid = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String displayName = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String deviceType = new String(chars).trim();

          // this field is read but not used
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String portType = null;

          this.engine.debugMsg(unscramble("") + version);

          if (version.compareTo(unscramble("")) > 0)
          {
            this.engine.debugMsg(unscramble(""));

            fieldLength = readLength(2);
            chars = new char[fieldLength];

            for (int i = 0; i < fieldLength; i++) {
              chars[i] = this.input.readChar();
            }
            portType = new String(chars).trim();
            this.engine.debugMsg(unscramble("") + portType);
          }

          if (this.sessions.containsKey(serviceTag))
          {
            Device device = (Device)this.sessions.get(serviceTag);

            if (device.getStatus() != Device.STATUS_CONFIGURING)
            {
              device.restoreAppIdCount();
            }

            device.setAttributes(inetAddress
              .getHostAddress(), thisClientid, serviceTag, 
              displayName, deviceType, 
              version, this.sourceAddress, portType);
            this.sessionsByHost.put(inetAddress.getHostAddress(), device);

            // Repeated ready-locked announcements, or ones that arrive while configuring or after
            // a configuration failure, leave the status untouched and send no broadcast.
            if ((device.getStatus() == Device.STATUS_READYLOCKED) || (device.getStatus() == Device.STATUS_CONFIGURING) || (device.getStatus() == Device.STATUS_CONFIGFAIL))
            {
              break;
            }

            if ((device.getStatus() == Device.STATUS_UNKNOWN) && (version.compareTo(unscramble("")) >= 0) && 
              (!deviceType.equalsIgnoreCase(unscramble(""))))
            {
              device.setStatus(Device.STATUS_READYLOCKED);
              this.engine.debugMsg(unscramble(""));
              this.workQueue.AddQueueItem(device);
              break;
            }

            device.setStatus(Device.STATUS_READYLOCKED);
            broadcastStatus(device);
            break;
          }

          if ((serviceTag == null) || (serviceTag.length() < 5) || (serviceTag.length() > 7) || 
            (serviceTag.equalsIgnoreCase(unscramble(""))))
          {
            this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress() + unscramble(""));
            break;
          }

          if (!this.engine.systemDB.containsKey(serviceTag))
          {
            this.engine.debugMsg(unscramble("") + serviceTag + unscramble(""));
            break;
          }

          this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress() + 
            unscramble("") + serviceTag + 
            unscramble("") + thisClientid + 
            unscramble("") + deviceType);
          Device device = new Device(inetAddress.getHostAddress(), thisClientid, serviceTag, 
            displayName, deviceType, Device.STATUS_READYLOCKED, version, this.sourceAddress, portType);
          this.sessions.put(serviceTag, device);
          this.sessionsByHost.put(inetAddress.getHostAddress(), device);

          if ((version.compareTo(unscramble("")) >= 0) && (!deviceType.equalsIgnoreCase(unscramble(""))))
          {
            device.setStatus(Device.STATUS_READYLOCKED);
            this.workQueue.AddQueueItem(device);
            break;
          }
          this.engine.registerDevice(device);
          break;
        }
        // Same field layout and flow as MSG_REPLY_BASE, with STATUS_LOCKED as the target status.
        case MSG_LOCKED:
        {
          InetAddress inetAddress = this.datagram.getAddress();
          int fieldLength = readLength(2);
          char[] chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String version = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String serviceTag = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String thisClientid = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String displayName = new String(chars).trim();
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String deviceType = new String(chars).trim();

          // this field is read but not used
          fieldLength = readLength(2);
          chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String portType = null;

          this.engine.debugMsg(unscramble("") + version);

          if (version.compareTo(unscramble("")) > 0)
          {
            this.engine.debugMsg(unscramble(""));

            fieldLength = readLength(2);
            chars = new char[fieldLength];

            for (int i = 0; i < fieldLength; i++) {
              chars[i] = this.input.readChar();
            }
            portType = new String(chars).trim();
            this.engine.debugMsg(unscramble("") + portType);
          }

          if (this.sessions.containsKey(serviceTag))
          {
            Device device = (Device)this.sessions.get(serviceTag);

            if (device.getStatus() != Device.STATUS_CONFIGURING)
            {
              device.restoreAppIdCount();
            }

            device.setAttributes(inetAddress
              .getHostAddress(), thisClientid, serviceTag, 
              displayName, deviceType, 
              version, this.sourceAddress, portType);
            this.sessionsByHost.put(inetAddress.getHostAddress(), device);

            if ((device.getStatus() == Device.STATUS_LOCKED) || (device.getStatus() == Device.STATUS_CONFIGURING) || (device.getStatus() == Device.STATUS_CONFIGFAIL))
            {
              break;
            }

            if ((device.getStatus() == Device.STATUS_UNKNOWN) && (version.compareTo(unscramble("")) >= 0) && 
              (!deviceType.equalsIgnoreCase(unscramble(""))))
            {
              device.setStatus(Device.STATUS_LOCKED);
              this.engine.debugMsg(unscramble(""));
              this.workQueue.AddQueueItem(device);
              break;
            }

            // broadcastStatus has no branch for STATUS_LOCKED, so this broadcast sends the default
            // label.
            device.setStatus(Device.STATUS_LOCKED);
            broadcastStatus(device);
            break;
          }

          if ((serviceTag == null) || (serviceTag.length() < 5) || (serviceTag.length() > 7) || 
            (serviceTag.equalsIgnoreCase(unscramble(""))))
          {
            this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress() + unscramble(""));
            break;
          }

          if (!this.engine.systemDB.containsKey(serviceTag))
          {
            this.engine.debugMsg(unscramble("") + serviceTag + unscramble(""));
            break;
          }

          this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress() + 
            unscramble("") + serviceTag + 
            unscramble("") + thisClientid + 
            unscramble("") + deviceType);
          Device device = new Device(inetAddress.getHostAddress(), thisClientid, serviceTag, 
            displayName, deviceType, Device.STATUS_LOCKED, version, this.sourceAddress, portType);
          this.sessions.put(serviceTag, device);
          this.sessionsByHost.put(inetAddress.getHostAddress(), device);

          if ((version.compareTo(unscramble("")) >= 0) && (!deviceType.equalsIgnoreCase(unscramble(""))))
          {
            this.workQueue.AddQueueItem(device);
            break;
          }
          this.engine.registerDevice(device);
          break;
        }
        // Configuration replies are routed like the fetch packets, but into the device's
        // configQueue.
        case MSG_STOP:
        case MSG_CONFIG_REPLY:
        case MSG_CONFIG_REPLY_ALT:
        case MSG_CONFIG_CHUNK_REPLY:
        case MSG_RETRY:
        {
          InetAddress inetAddress = this.datagram.getAddress();

          if (this.sessionsByHost.containsKey(inetAddress.getHostAddress()))
          {
            Device device = (Device)this.sessionsByHost.get(inetAddress.getHostAddress());

            if (device.getStatus() != Device.STATUS_CONFIGURING)
            {
              device.restoreAppIdCount();
            }

            device.configQueue.AddQueueItem(this.currentPacket);
            break;
          }
          this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress());
          break;
        }
        // The service tag comes first. An unknown tag drops the packet without a log entry. The
        // host mapping is stored before the rest is read, so it stays in place even if a later
        // read throws.
        case MSG_RESPONSE:
        {
          InetAddress inetAddress = this.datagram.getAddress();
          int fieldLength = readLength(2);
          char[] chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String serviceTag = new String(chars).trim();

          if (!this.sessions.containsKey(serviceTag))
          {
            break;
          }
          Device device = (Device)this.sessions.get(serviceTag);
          this.sessionsByHost.put(inetAddress.getHostAddress(), device);

          int nameLength = readLength(2);
          char[] nameChars = new char[nameLength];

          for (int i = 0; i < nameLength; i++) {
            nameChars[i] = this.input.readChar();
          }

          byte encoding = this.input.readByte();
          // readLength(1) has already checked that dataLength bytes remain, and a read backed by a
          // ByteArrayInputStream returns them all, so data is filled completely.
          int dataLength = readLength(1);
          byte[] data = new byte[dataLength];
          this.input.read(data, 0, dataLength);
          this.outQueue.AddQueueItem(new ResponseMessage(serviceTag, data, encoding, ResponseMessage.ERRSTAT_NOERR));
          // Sets the app id count to 300 and the status to configuring. This keeps the routing
          // branches from restoring the count while configuration is in progress.
          device.setAppIdCount(300);
          device.setStatus(Device.STATUS_CONFIGURING);
          break;
        }
        // Unlike MSG_RESPONSE, the error status byte comes before the service tag, and one extra
        // byte follows the tag before the name field. The error status is passed into the
        // ResponseMessage in place of ERRSTAT_NOERR.
        case MSG_RESPONSE_STATUS:
        {
          InetAddress inetAddress = this.datagram.getAddress();
          byte errStatus = this.input.readByte();
          int fieldLength = readLength(2);
          char[] chars = new char[fieldLength];

          for (int i = 0; i < fieldLength; i++) {
            chars[i] = this.input.readChar();
          }

          String serviceTag = new String(chars).trim();
          this.engine.debugMsg(unscramble("") + serviceTag + unscramble("") + inetAddress.getHostAddress());

          if (this.sessions.containsKey(serviceTag))
          {
            Device device = (Device)this.sessions.get(serviceTag);
            this.sessionsByHost.put(inetAddress.getHostAddress(), device);
            this.input.readByte();

            int nameLength = readLength(2);
            char[] nameChars = new char[nameLength];

            for (int i = 0; i < nameLength; i++) {
              nameChars[i] = this.input.readChar();
            }

            byte encoding = this.input.readByte();
            int dataLength = readLength(1);
            byte[] data = new byte[dataLength];
            this.input.read(data, 0, dataLength);
            this.outQueue.AddQueueItem(new ResponseMessage(serviceTag, data, encoding, errStatus));
            device.setAppIdCount(300);
            device.setStatus(Device.STATUS_CONFIGURING);
            break;
          }
          this.engine.debugMsg(unscramble("") + serviceTag);
          break;
        }
        // Put replies are routed by host into the device's putQueue, with the same count refresh
        // as the other routing branches.
        case MSG_PUT_ACK:
        case MSG_PUT_RESEND:
        case MSG_PUT_DONE:
        {
          InetAddress inetAddress = this.datagram.getAddress();

          if (this.sessionsByHost.containsKey(inetAddress.getHostAddress()))
          {
            Device device = (Device)this.sessionsByHost.get(inetAddress.getHostAddress());

            if (device.getStatus() != Device.STATUS_CONFIGURING)
            {
              device.restoreAppIdCount();
            }

            device.putQueue.AddQueueItem(this.currentPacket);
            break;
          }
          this.engine.debugMsg(unscramble("") + inetAddress.getHostAddress());
          break;
        }
        // An unrecognised code is printed and the packet dropped, and the loop waits for the next
        // item.
        default:
          System.out.println(unscramble("") + operation);
          break;
        }
      }
      catch (IOException e)
      {
        System.out.println(unscramble("") + e);
      }
    }
  }

  /**
   * Reads an int count and rejects it unless it is non-negative and fits in the bytes still
   * remaining, divided by unitSize. The char fields pass 2 and the data blocks pass 1. For
   * example, with 9 bytes left after the int and unitSize 2, the largest accepted count is 4. This
   * also caps each array allocation at what the buffer can supply.
   */
  private int readLength(int unitSize)
    throws IOException
  {
    int length = this.input.readInt();
    if ((length < 0) || (length > this.input.available() / unitSize)) {
      throw new EOFException();
    }
    return length;
  }

  /**
   * Walks the input in 8-byte steps and passes each offset to the cipher, writing to the same
   * offset of a new array of equal length. The input array itself is not changed.
   */
  private byte[] decryptBlock(byte[] input)
  {
    int length = input.length;
    byte[] myoutput = new byte[length];

    for (int i = 0; i < length; i += 8) {
      this.cipher.decrypt(input, i, myoutput, i);
    }

    return myoutput;
  }

  /**
   * XORs each character with a value chosen by its index mod 5, so index 5 reuses the value of
   * index 0. Because XOR undoes itself, calling this twice on a string returns the original.
   */
  private static String unscramble(String input)
  {
    char[] string = input.toCharArray();

    int inlength = string.length;

    for (int i = 0; i < inlength; i++) {
      char inchar = string[i];
      int value = 0;
      switch (i % 5) {
      case 0:
        value = 77;
        break;
      case 1:
        value = 87;
        break;
      case 2:
        value = 27;
        break;
      case 3:
        value = 8;
        break;
      case 4:
        value = 113;
      }

      inchar = (char)(inchar ^ value);
      string[i] = inchar;
    }

    return new String(string);
  }
  String hostName;
  /**
   * Stays null if the local host lookup in the constructor failed.
   */
  InetAddress localAddress = null;
  TripleDes cipher = null;
  String value;
  TickTimer watchdog = null;
  double randomKey;
  WaitQueue inQueue = null;
  WaitQueue outQueue = null;
  /**
   * Created in run and shared only with the FetchDispatcher started there.
   */
  WaitQueue workQueue = null;
  ReceivedPacket currentPacket = null;
  InetAddress sourceAddress;
  DatagramPacket datagram;
  DatagramPacket replyDatagram;
  DatagramPacket outDatagram;
  DataInputStream input;
  DataOutputStream output;
  BufferedReader reader;
  BufferedWriter writer;
  ByteArrayOutputStream byteOut;
  ByteArrayInputStream byteIn;
  /**
   * sessions maps service tag to Device, and sessionsByHost maps a host address string to the same
   * Device objects. Both are written by run and read by tick and FetchDispatcher.
   */
  Hashtable sessions = null;
  Hashtable sessionsByHost = null;
  KSEngine engine;
}
