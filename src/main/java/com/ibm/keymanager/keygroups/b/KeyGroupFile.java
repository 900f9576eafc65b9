package com.ibm.keymanager.keygroups.b;

import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;

import java.io.File;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;

/**
 * The key group data store: the XML file that the configuration names
 * under FILE.
 */
public class KeyGroupFile
{
  public static final String FILE = "keygroup.file";

  private File file;
  private Document document;

  private KeyGroupFile(File file)
  {
    this.file = file;
  }

  /**
   * Returns the data store named in the configuration.
   */
  public static KeyGroupFile getInstance(Config config, Audit audit) throws KeyManagerException
  {
    String name = (String) config.get(FILE);
    if (name == null)
    {
      throw new KeyManagerException(FILE + " is not set");
    }
    return new KeyGroupFile(new File(name));
  }

  /**
   * Returns the key group document, parsed from the file, or empty if there is none.
   */
  public synchronized Document getDocument() throws KeyManagerException
  {
    if (document == null)
    {
      try
      {
        DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
        document = file.exists() ? builder.parse(file) : builder.newDocument();
      }
      catch (Exception e)
      {
        throw new KeyManagerException(e);
      }
    }
    return document;
  }

  /**
   * Saves the document to the file.
   */
  public synchronized void save(Document doc) throws KeyManagerException
  {
    try
    {
      TransformerFactory.newInstance().newTransformer().transform(new DOMSource(doc), new StreamResult(file));
      document = doc;
    }
    catch (Exception e)
    {
      throw new KeyManagerException(e);
    }
  }

  /**
   * Reads the file named in the configuration again; the last key aliases
   * of the old document are forgotten.
   */
  public synchronized void reload(Config config, Audit audit, HashMap lastAliases) throws KeyManagerException
  {
    String name = config == null ? null : (String) config.get(FILE);
    if (name != null)
    {
      file = new File(name);
    }
    document = null;
    lastAliases.clear();
    getDocument();
  }

  /**
   * Saves the document at shutdown.
   */
  public synchronized void shutdown(HashMap lastAliases) throws KeyManagerException
  {
    if (document != null)
    {
      save(document);
    }
  }
}
