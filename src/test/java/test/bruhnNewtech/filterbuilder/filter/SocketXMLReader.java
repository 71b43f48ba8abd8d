package test.bruhnNewtech.filterbuilder.filter;

import com.bruhnNewtech.commons.exception.XMLException;
import com.bruhnNewtech.commons.util.StaxXMLUtil;
import com.bruhnNewtech.commons.util.XMLUtil;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;

import javax.xml.stream.XMLStreamException;

/**
 * Read an XML document from a socket.
 *
 */
public class SocketXMLReader {
  // Constants
  private static final int BUFFER_SIZE = 1024 * 4;  // 4KB buffer

  // Members
  private int openElementCount;
  private boolean xmlHeaderFound;
  private boolean xmlHdrComplete;
  private boolean xmlElementStart;
  private boolean xmlElementEnd;
  private boolean xmlElementClose;
  private boolean xmlClosedElement;
  private boolean xmlDocComplete;
  private byte[] buffer = new byte[BUFFER_SIZE];
  private int bufferSize = 0;
  private int bufferIndex = 0;
  private boolean useStax = false;

  /**
   * Read an XML document from the clientSocket.
   * @param clientSocket the socket to read from
   * @return the xml string
   * @throws IOException the io exception
   */
  public String readMessage(Socket clientSocket) throws IOException {
    String xmlStr = null;
    
    if (isUseStax()) {
      StaxXMLUtil staxReader = StaxXMLUtil.createReader(clientSocket.getInputStream());
      try {
        xmlStr = XMLUtil.convertDomToString(staxReader.readDocument(), true, false);
      } catch (XMLException e) {
        throw new IOException(e);
      } catch (XMLStreamException e) {
        throw new IOException(e);
      }
    } else {
      byte[] xmlHeader = new String ("<?xml ").getBytes();
      int c = 0;
      ByteArrayOutputStream xml = new ByteArrayOutputStream();
      // read straight into buffer, which keeps what is read ahead for the next call
      InputStream inputStream = clientSocket.getInputStream();
      // Only the parse state is reset; buffer, bufferSize and bufferIndex are kept, so bytes read
      // ahead past one document start the next call.
      reset();

      int index = 0;
      int prevChar = 0;
      while (!xmlDocComplete) {
        if (bufferSize == bufferIndex) {
          // At end of stream read returns -1, which leaves bufferSize below bufferIndex and yields
          // c == -1.
          bufferSize = inputStream.read(buffer);
          bufferIndex = 0;
        }
        if (bufferSize > bufferIndex) {
          c = buffer[bufferIndex++];
        } else {
          c = -1;
        }
        // Signals end of stream (FIN)
        if (c == -1) {
          throw new EOFException();
        }
        // check for the xml header (parse off any data we might have missed up to this point) ignore first header
        if (xmlHdrComplete) {
          if (c == '<') {
            xmlElementStart = true;
          }
          if (c == '>') {
            xmlElementEnd = true;
            if (prevChar == '/') {
              xmlClosedElement = true;
            }
          }
          if (c == '/' && prevChar == '<') {
            xmlElementClose = true;
          }
          xml.write(c);
          // check for document complete, only when the element has been closed.
          if (xmlElementEnd) {
            // Counting starts at the first tag after the header. "<Request><Payload/></Request>"
            // goes 1, stays 1 on the self-closed tag, then reaches 0 and ends the read.
            xmlDocComplete = isDocumentComplete();
          }
          prevChar = c;
        }
        if (xmlHeaderFound && !xmlHdrComplete) {
          if (c == '>') {
            xmlHdrComplete = true;
          }
          xml.write(c);
        }
        // Bytes before the "<?xml " header are dropped; the header is written out once all of it
        // has matched.
        if (!xmlHeaderFound && c == xmlHeader[index]) {
          index++;
          // matches xml header, start buffering the string
          if (index == xmlHeader.length) {
            xmlHeaderFound = true;
            // write the header to the buffer
            xml.write(xmlHeader, 0, xmlHeader.length);
          }
        }
      }
      // Decoded with the platform default charset.
      xmlStr = new String(xml.toByteArray());
    }
      
    return xmlStr;
  }
  
  /**
   * Called once per '>'. It adjusts the open count for the tag just ended and clears the per-tag
   * flags. A lone self-closed root such as "<a/>" leaves the count at 0 and completes at once.
   */
  private boolean isDocumentComplete() {
    if (!xmlClosedElement) {
      // this is not a closed element ("<test/>"), hence a start or end element
      if (xmlElementStart && !xmlElementClose) {
        // element case <test..>, increment for start element
        openElementCount++;
      }
      if (xmlElementClose) {
        // end case </test>, decrement for the matching start element
        openElementCount--;
      }      
    }
    xmlElementStart = false;
    xmlElementEnd = false;
    xmlElementClose = false;
    xmlClosedElement = false;
    return openElementCount == 0;
  }
  
  private void reset() {
    openElementCount = 0;
    xmlHeaderFound = false;
    xmlHdrComplete = false;
    xmlElementStart = false;
    xmlElementEnd = false;
    xmlElementClose = false;
    xmlClosedElement = false;
    xmlDocComplete = false; 
  }

  public boolean isUseStax() {
    return useStax;
  }

  public void setUseStax(boolean useStax) {
    this.useStax = useStax;
  }
  
  
}
