/*
 * Hands out namespace-aware SAX readers from a shared pool of reused readers and takes them back.
 */
package oracle.sysman.emSDK.xml;

import java.util.LinkedList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A pool of namespace-aware SAX readers: elements and attributes come with their local names.
 */
public class ReaderFactory
{
  private static final ReaderFactory s_instance = new ReaderFactory();

  /**
   * The factory is used under its own lock, since SAXParserFactory is not required to be
   * thread-safe.
   */
  private final SAXParserFactory m_factory = SAXParserFactory.newInstance();

  private final LinkedList m_readers = new LinkedList();

  private ReaderFactory()
  {
    m_factory.setNamespaceAware(true);
  }

  public static ReaderFactory instance()
  {
    return s_instance;
  }

  public XMLReader getReader() throws SAXException, ParserConfigurationException
  {
    synchronized (m_readers)
    {
      // Pooled readers go out in the order they came back.
      if (!m_readers.isEmpty())
        return (XMLReader)m_readers.removeFirst();
    }
    synchronized (m_factory)
    {
      // When the pool is empty a new reader is made; the pool has no size limit.
      return m_factory.newSAXParser().getXMLReader();
    }
  }

  /**
   * Takes back a reader from getReader; it drops the caller's handler.
   */
  public void returnReader(XMLReader reader)
  {
    // Swapping in an empty handler stops the pooled reader from holding on to the caller's
    // handler.
    reader.setContentHandler(new DefaultHandler());
    synchronized (m_readers)
    {
      m_readers.addLast(reader);
    }
  }
}
