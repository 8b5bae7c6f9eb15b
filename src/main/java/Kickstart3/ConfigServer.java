/*
 * Runs as a thread that accepts TCP connections on a fixed port and local address, reads one XML
 * message per connection, parses it with the builder prepared in the constructor and writes back
 * one response line. The command element's text chooses a branch that asks the shared engine to
 * add or remove systems, or lists unconfigured devices from its table. Connections are served one
 * at a time, reusing the reader, writer, document and response fields.
 */
package Kickstart3;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Command server
 */
class ConfigServer extends Thread {

   /** server port */
   static final int port = 10003;
   /** input buffer */
   char buffer[] = new char[4096];
   /**
    * Stays null if newDocumentBuilder fails; each parse then throws NullPointerException, caught
    * per connection, and the default response goes out.
    */
   DocumentBuilder builder = null;
   /**
    * Static, so each new ConfigServer replaces the factory shared by every instance.
    */
   static DocumentBuilderFactory factory;
   Document document;
   BufferedReader reader;
   PrintWriter writer;
   KSEngine engine;
   ServerSocket serverSocket;
   Socket clientSocket;
   String response;


   /**
    * Constructor for the ConfigServer object
    */
   protected ConfigServer(KSEngine e) {

      engine = e;
      factory = DocumentBuilderFactory.newInstance();
      // Do not resolve external entities in XML received over the socket
      try {
         factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
         factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         // setFeature throws for a feature the factory does not support, leaving the later
         // features in this block unset.
         factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      } catch (ParserConfigurationException _pCE) {
         System.err.println(_pCE);
      }
      factory.setExpandEntityReferences(false);
      try {
         builder = factory.newDocumentBuilder();
      } catch (ParserConfigurationException _pCE) {
         System.err.println(_pCE);
      }

   }


   /**
    * Null out the buffer.
    */
   void clearBuffer() {

      // Clearing matters because one read fills only the front of the buffer while new
      // String(buffer) takes all 4096 chars, so a longer earlier message would trail a shorter
      // one.
      for(int i = 0; i < 4096; i++)
         buffer[i] = '\0';

   }


   /**
    * Accepts connections on the command port, handles one XML command per
    * connection and writes back the response.
    */
   public void run() {

      try {
         engine.debugMsg(decodeString(""));
         // Backlog of 20 pending connections; a bind failure jumps to the outer catch.
         serverSocket = new ServerSocket(port, 20, InetAddress.getByName(decodeString("")));
         while (true) {
            // Blocks for a client; the next one waits until this one is answered and closed.
            clientSocket = serverSocket.accept();
            engine.debugMsg(decodeString(""));
            reader = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
            writer = new PrintWriter(clientSocket.getOutputStream());
            // Default reply, kept when no branch matches or an exception is caught.
            response = decodeString("");
            try {
               // an I/O error on this connection ends only this connection
               clearBuffer();
               // A single read takes whatever has arrived, at most 4096 chars; the rest of a
               // longer message is not read.
               reader.read(buffer);
               // trim removes leading and trailing chars up to U+0020, including the '\0' padding.
               String _message = (new String(buffer)).trim();
               engine.debugMsg(decodeString(""));
               engine.debugMsg(_message);
               document = builder.parse(new InputSource(new StringReader(_message)));
               // Branches are tried in order with a case-insensitive match; the first match sets
               // the response.
               String _command = engine.getNodeTextAt(document, decodeString(""), 0, null, 0, null, 0, null, 0);
               if (_command.equalsIgnoreCase(decodeString(""))) {
                  engine.debugMsg(decodeString(""));
                  String _servTag = engine.getNodeTextAt(document, decodeString(""), 0, decodeString(""), 0, null, 0, null, 0);
                  String _profileName = engine.getNodeTextAt(document, decodeString(""), 0, decodeString(""), 0, null, 0, null, 0);
                  engine.systemDBAdd(_servTag, _profileName, false);
                  response = decodeString("");
               } else if (_command.equalsIgnoreCase(decodeString(""))) {
                  engine.debugMsg(decodeString(""));
                  String _servTag = engine.getNodeTextAt(document, decodeString(""), 0, decodeString(""), 0, null, 0, null, 0);
                  String _profileName = engine.getNodeTextAt(document, decodeString(""), 0, decodeString(""), 0, null, 0, null, 0);
                  // A false return is only logged; the same response is set either way.
                  if (!engine.systemDBAdd(_servTag, _profileName, true)) {
                     engine.debugMsg(decodeString(""));
                  }
                  response = decodeString("");
               } else if (_command.equalsIgnoreCase(decodeString(""))) {
                  engine.debugMsg(decodeString(""));
                  String _servTag = engine.getNodeTextAt(document, decodeString(""), 0, decodeString(""), 0, null, 0, null, 0);
                  if (!engine.systemDBRemove(_servTag)) {
                     engine.debugMsg(decodeString(""));
                  }
                  response = decodeString("");
               } else if (_command.equalsIgnoreCase(decodeString(""))) {
                  engine.debugMsg(decodeString(""));
                  engine.getNodeTextAt(document, decodeString(""), 0, decodeString(""), 0, null, 0, null, 0);
                  response = decodeString("");
               } else if (_command.equalsIgnoreCase(decodeString(""))) {
                  engine.debugMsg(decodeString(""));
                  response = decodeString("");
                  Enumeration e = engine.systemsByTag.elements();
                  // List every known device that is not configured
                  while (e != null && e.hasMoreElements()) {
                     Object o = e.nextElement();
                     // Entries that are not Device objects are skipped; each Device not in
                     // STATUS_CONFIGURED adds its service tag to the reply.
                     if (o instanceof Device) {
                        Device _d = (Device)o;
                        if (_d.getStatus() != Device.STATUS_CONFIGURED) {
                           response = response + decodeString("") + "" + _d.getServiceTag() + decodeString("");
                        }
                     }
                  }

                  // The closing part is appended even when no device matched.
                  response = response + decodeString("");
               }
            } catch (SAXException _sE) {
               System.err.println(decodeString("") + _sE.getMessage());
               _sE.printStackTrace();
            } catch (IOException _iOE) {
               System.err.println(decodeString("") + _iOE.getMessage());
               _iOE.printStackTrace();
            } catch (Exception _e) {
               System.err.println(decodeString("") + _e.getMessage());
               _e.printStackTrace();
            }
            engine.debugMsg(decodeString(""));
            engine.debugMsg(response);
            // println adds a line separator and flush sends the reply before the socket, and with
            // it its streams, closes.
            writer.println(response);
            writer.flush();
            clientSocket.close();
         }
      } catch (Exception _e) {
         // Any exception outside the per-connection try, such as from bind or accept, ends the
         // accept loop here.
         engine.debugMsg(decodeString("") + _e);
         engine.debugMsg(decodeString(""));
         try {
            // If the first bind failed, serverSocket is still null and close throws into the inner
            // catch.
            serverSocket.close();
            serverSocket = new ServerSocket(port, 20, InetAddress.getByName(decodeString("")));
         } catch (Exception _e2) {
            engine.debugMsg(decodeString(""));
         }
      }

   }
  /**
   * XORs each char with one of five fixed chars chosen by its index mod 5, so index 7 uses the key
   * of case 2; length is kept, and applying it twice returns the input.
   */
  private static String decodeString( String encodedString ) {
    char[] chars = encodedString.toCharArray();
    for( int i = 0, len = chars.length; i < len; i++ ) {
      char current = chars[i];
      switch ( i % 5 ) {
        case 0: {
          current = ( char )( current ^ 'd' );
          break;
        }
        case 1: {
          current = ( char )( current ^ 'X' );
          break;
        }
        case 2: {
          current = ( char )( current ^ 'R' );
          break;
        }
        case 3: {
          current = ( char )( current ^ '5' );
          break;
        }
        default: {
          current = ( char )( current ^ '0' );
          break;
        }
      }
      chars[i] = current;
    }
    return new String( chars );
  }

}
