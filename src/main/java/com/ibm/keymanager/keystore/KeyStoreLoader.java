package com.ibm.keymanager.keystore;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.KeystoreEvent;
import com.ibm.keymanager.config.Config;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.KeyStore;
import java.security.PrivilegedAction;
import java.security.PrivilegedExceptionAction;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;

import javax.net.ssl.KeyManager;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;

/**
 * Provides access to Keystores. It maintains a list of previously loaded
 * Keystores so that we don't have to reload them every time we need them.
 *
 */
public class KeyStoreLoader
{
  private Config               config;
  private KMSDebug             dbg;
  private Audit                audit         = Audit.getInstance();

  // Key: name, Value: KeyStore object
  private HashMap<String, KeyStore> ksList = new HashMap<String, KeyStore>(3);

  // Key: name, Value: KeyStore object
  private HashMap<String, KeyStore> tsList = new HashMap<String, KeyStore>(3);

  // Key: name, Value: array of TrustManager objects
  private HashMap<String, TrustManager[]> tmList = new HashMap<String, TrustManager[]>(1);

  // Key: name, Value: array of KeyManager objects
  private HashMap<String, KeyManager[]> kmList = new HashMap<String, KeyManager[]>(1);

  private static KeyStoreLoader instance;

  public static final String   ADMIN_KEYSTORE;

  public static final String   LISTENER_KEYSTORE;

  public static final String   TAPEDRIVE_KEYSTORE;

  static final String ADMIN_KS_NAME;
  static final String ADMIN_KS_TYPE;
  static final String ADMIN_KS_PASSWORD;
  static final String ADMIN_TS_NAME;
  static final String ADMIN_TS_TYPE;
  static final String TRANSPORT_KS_NAME;
  static final String TRANSPORT_KS_TYPE;
  static final String TRANSPORT_KS_PASSWORD;
  static final String TRANSPORT_TS_NAME;
  static final String TRANSPORT_TS_TYPE;
  static final String TAPE_KS_PROVIDER;
  static final String TAPE_KS_TYPE;
  static final String TAPE_KS_FILE;
  static final String TAPE_KS_PASSWORD;

  private static final String[] STRINGS;

  static
  {
    TAPE_KS_PASSWORD = decode("");
    TAPE_KS_PROVIDER = decode("");
    TAPE_KS_FILE = decode("");
    ADMIN_KS_NAME = decode("");
    TRANSPORT_KS_PASSWORD = decode("");
    TRANSPORT_KS_NAME = decode("");
    TRANSPORT_KS_TYPE = decode("");
    TAPE_KS_TYPE = decode("");
    ADMIN_TS_NAME = decode("");
    LISTENER_KEYSTORE = decode("");
    TRANSPORT_TS_TYPE = decode("");
    ADMIN_TS_TYPE = decode("");
    ADMIN_KEYSTORE = decode("");
    TRANSPORT_TS_NAME = decode("");
    TAPEDRIVE_KEYSTORE = decode("");
    ADMIN_KS_TYPE = decode("");
    ADMIN_KS_PASSWORD = decode("");
    STRINGS = new String[] {
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode(""), decode(""), decode(""),
      decode(""), decode(""), decode("")
    };
  }

  // Strings are stored XOR-encoded with a five-character repeating key.
  private static String decode(String encoded)
  {
    char[] chars = encoded.toCharArray();
    for (int i = 0; i < chars.length; i++)
    {
      int key;
      switch (i % 5)
      {
        case 0:
          key = 65;
          break;
        case 1:
          key = 52;
          break;
        case 2:
          key = 81;
          break;
        case 3:
          key = 18;
          break;
        default:
          key = 63;
          break;
      }
      chars[i] = (char) (chars[i] ^ key);
    }
    return new String(chars).intern();
  }

  private KeyStoreLoader(Config the_config, KMSDebug the_dbg)
  {
    config = the_config;
    dbg = the_dbg;
  }

  public static KeyStoreLoader getInstance(Config the_config, KMSDebug the_dbg)
                                                               throws KeyManagerException
  {
    if (the_config == null)
    {
      throw new KeyManagerException(STRINGS[32]);
    }

    if (the_dbg == null)
    {
      throw new KeyManagerException(STRINGS[31]);
    }

    if (instance != null)
    {
      return instance;
    }
	  
    instance = new KeyStoreLoader(the_config, the_dbg);
    return instance;
  }

  public static KeyStoreLoader getInstance()
  {
    if (instance != null)
    {
      return instance;
    }
    
    return null;
  }

  /**
   * Loads a KeyManager array from the given keystore. A previously loaded
   * array is returned from the cache.
   * 
   * @param BigString
   *          the name of the keystore (prefix)
   * @param password
   *          the keystore password; if null and nothing is cached, null is returned
   * @return KeyManager array for the keystore
   * @exception KeyManagerException
   */
  public KeyManager[] loadKeyManagers(String BigString, char[] password)
                                                                      throws KeyManagerException
  {
    KeyManager[] km = null;
    javax.net.ssl.KeyManagerFactory kmf = null;
    KeyStore ks = null;

    // If this is the first time we've accessed this KeyManager,
    // go ahead and load it.
    km = kmList.get(BigString);
    if (km != null)
    { 
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[3], STRINGS[6] + 
                BigString);
      return km;
    }
    if (password == null)
    {
      return null;
    }
    
    dbg.trace(STRINGS[5], STRINGS[8], STRINGS[3],
               STRINGS[1] + BigString);
    try
    {
      ks = loadKeyStore(BigString, password, false);
      kmf = javax.net.ssl.KeyManagerFactory.getInstance(STRINGS[4],
                                                        STRINGS[7]);
      kmf.init(ks, password);
    }
    catch (Exception e)
    {
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[3], e);

      String message = e.getLocalizedMessage();
      if (message == null)
      {
        KeyManagerException kme = new KeyManagerException();
        kme.initCause(e);
        throw kme;
      }
      else
      {
        KeyManagerException kme = new KeyManagerException(message);
        kme.initCause(e);
        throw kme;
      }
    }
    
    km = kmf.getKeyManagers();
    if (km != null)
    {
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[3],
                 STRINGS[2]);
    }
    kmList.put(BigString, km);

    return km;
  }

  /**
   * Loads a TrustManager array from the given KeyStore. A previously loaded
   * array is returned from the cache.
   * 
   * @param BigString
   *          the name of the keystore (prefix)
   * @return TrustManager array for the keystore
   * @exception KeyManagerException
   */
  public TrustManager[] loadTrustManagers(String BigString)
                                                  throws KeyManagerException
  {
    KeyStore ts = null;
    TrustManager[] tm = null;
    TrustManagerFactory tmf = null;

    // If this is the first time we've accessed this TrustManager,
    // go ahead and load it.
    tm = tmList.get(BigString);
    if (tm != null)
    {
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[30],
                 STRINGS[6] + BigString);
      return tm;
    }

   dbg.trace(STRINGS[5], STRINGS[8], STRINGS[30],
              STRINGS[1] + BigString);

    ts = loadTrustStore(BigString);
    try
    {
      tmf = TrustManagerFactory.getInstance(STRINGS[4], STRINGS[7]);
      tmf.init(ts);
    }
    catch (Exception e)
    {
      dbg.trace(STRINGS[5], STRINGS[8],
                 STRINGS[30], e);
      KeyManagerException kme = new KeyManagerException();
      kme.initCause(e);
      throw kme;
    }

    tm = tmf.getTrustManagers();
    tmList.put(BigString, tm);

    return tm;
  }

  /**
   * Returns the truststore when given either the admin or the listener
   * keystore name, using the configuration information in the properties
   * file.
   * 
   * @exception KeyManagerException
   */
  public KeyStore loadTrustStore(String BigString)
                                              throws KeyManagerException
  {
    if (BigString.equalsIgnoreCase(ADMIN_KEYSTORE))
    {
      return loadTrustStore(ADMIN_TS_NAME, ADMIN_TS_TYPE);
    }
    else if (BigString.equalsIgnoreCase(LISTENER_KEYSTORE))
    {
      return loadTrustStore(TRANSPORT_TS_NAME,
                            TRANSPORT_TS_TYPE);
    }
    else
    {
      throw new KeyManagerException(STRINGS[0]);
    }
  }

  /**
   * Loads a trust store whose name and type are specified. The name is also
   * used as a key to the list of TrustStores, if one has already been loaded
   * it will be returned rather than loading it again.
   * 
   * @param nameKey
   *          - Key for finding the name of the TS in the properties file
   * @param typeKey
   *          - Key for finfing the type of the TS in the properties file
   * @return a KeyStore cooresponding to the nameKey entry in the configuration
   */
  private KeyStore loadTrustStore(String nameKey, String typeKey)
                                                        throws KeyManagerException
  {
    KeyStore ts = null;
    String tsName = null;
    String tsType = null;

    dbg.entry(STRINGS[5], STRINGS[8], STRINGS[16]);
    tsName = initProp(nameKey);

    if (tsName == null)
    {
      throw new KeyManagerException(STRINGS[12]);
    }

    tsType = initProp(typeKey);

    // Fall back to the default type if none is configured.
    if (tsType == null)
      tsType = STRINGS[9];

    ts = ksList.get(tsName);
    if (ts != null)
    {
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[16], STRINGS[6]
                + tsName + STRINGS[18]);
      return ts;
    }
    else
    {
      ts = tsList.get(tsName);
      if (ts != null)
      {
        if (tsType.equalsIgnoreCase(STRINGS[14])) {
          throw new KeyManagerException(STRINGS[10]);
        }
        
        dbg.trace(STRINGS[5], STRINGS[8], STRINGS[16], STRINGS[6]
                  + tsName + STRINGS[19]);
        return ts;
      }
    }

    try
    {
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[16],
                STRINGS[1] + tsName);

      if (tsType.equalsIgnoreCase(STRINGS[14]))
      {
         ts = loadHWKeyStore(tsName, null);
      }
      else
      {
         ts = KeyStore.getInstance(tsType);
         ts.load(new FileInputStream(tsName), null);
      }
    }
    catch (Exception e)
    {
      try
      {
        if (audit.isOn(STRINGS[15], STRINGS[11]))
        {
          KeystoreEvent auditRecord = null;
          auditRecord = new KeystoreEvent(this, STRINGS[20],
                                           tsName, STRINGS[17], false);

          String message = e.getMessage();
          if (message != null)
          {
            auditRecord.setDetail(message);
          }
          audit.record(auditRecord);
        }
      }
      catch (KeyManagerException kme)
      {
      
       dbg.trace(STRINGS[5], STRINGS[8], STRINGS[16], kme);
      }

      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[16], e);
      throw (KeyManagerException) new KeyManagerException(e.getMessage()).initCause(e);
    }

    try
    {
      if (audit.isOn(STRINGS[15], STRINGS[13]))
      {
        KeystoreEvent auditRecord = null;
        auditRecord = new KeystoreEvent(this, STRINGS[20],
                                         tsName, STRINGS[17], true);
        audit.record(auditRecord);
      }
    }
    catch (KeyManagerException kme)
    {
      dbg.trace(STRINGS[5], STRINGS[8], STRINGS[16], kme);
    }

    tsList.put(tsName, ts);
    return ts;
  }

  /**
   * Loads a KeyStore Object from a URL or a local file. This will work with a
   * KeyStore from a remote location, such as a central server.
   * 
   * @param which
   *          The name of the KeyStore to load: the admin, listener or tape
   *          drive keystore name.
   * @param password
   *          The passphrase to the KeyStore.
   * @param reload
   *          whether to load the KeyStore again even if it is cached
   * @return a KeyStore object corresponding to the given name
   * @exception KeyManagerException
   */
  public KeyStore loadKeyStore(String which, char[] password, boolean reload)
                                                                       throws KeyManagerException
  {
    if (which.equalsIgnoreCase(ADMIN_KEYSTORE))
    {
      return loadKeyStore(ADMIN_KS_NAME, ADMIN_KS_TYPE, password, reload);
    }
    else if (which.equalsIgnoreCase(LISTENER_KEYSTORE))
    {
      return loadKeyStore(TRANSPORT_KS_NAME, TRANSPORT_KS_TYPE, password, reload);
    }
    else if (which.equalsIgnoreCase(TAPEDRIVE_KEYSTORE))
    {
      return loadKeyStore(TAPE_KS_FILE, TAPE_KS_TYPE, password, reload);
    }
    else
    {
      throw new KeyManagerException(STRINGS[0]);
    }
  }

  private KeyStore loadHWKeyStore(String name, char[] password)
                                                        throws KeyManagerException
  {
    KeyStore ks = null;
    Class pc = null;
    java.util.prefs.Preferences prefs = null;
    IBMPKCS11Impl pkcs11prov = null;
    Provider[] provs = Security.getProviders(STRINGS[25]);

    if (provs == null)
    {
      try
      {
        pc = Class.forName(STRINGS[22]);
      }
      catch (Exception e)
      {
        throw new KeyManagerException(e.toString());
      }

      /*
       * Set up Preferences the way IBMPKCS11Impl wants them....
       */
      prefs = java.util.prefs.Preferences.userNodeForPackage(pc);
      prefs.put(STRINGS[24], name);
      if (password != null)
        prefs.put(STRINGS[21], new String(password));
      try
      {
        pkcs11prov = new IBMPKCS11Impl();
      }
      finally
      {
      try
      {
        prefs.remove(STRINGS[24]);
        prefs.remove(STRINGS[21]);
      }
      catch (Exception e)
      {
        dbg.trace(STRINGS[5], STRINGS[8], STRINGS[23], e);
      }
      }
      Security.addProvider(pkcs11prov);
    }

    try
    {
      ks = KeyStore.getInstance(STRINGS[14]);
      ks.load(null, password);
    }
    catch (Exception e)
    {
      throw new KeyManagerException(e.toString());
    }

    return ks;
  }

  private KeyStore loadKeyStore(String nameKey, String typeKey,
                                char[] password, boolean reload)
                                                throws KeyManagerException
  {
    KeyStore ks = null;
    KeyStore prevLoadedKs = null;
    String ksName = null;
    String ksType = null;
    URL ksURL = null;
    File ksFile = null;
    
    ksName = initProp(nameKey);
    
    if (ksName == null)
    {
      throw new KeyManagerException(STRINGS[27]);
    }
    
    prevLoadedKs = ksList.get(ksName);
    
    ksType = initProp(typeKey);
    
    // Fall back to the default type if none is configured.
    if (ksType == null)
      ksType = STRINGS[9];
    
    // If this is the first time we tried to access this KeyStore,
    // go ahead and load it.
    if ((reload) || (prevLoadedKs == null))
    {
    	try
    	{
    		dbg.trace(STRINGS[5], STRINGS[8], STRINGS[26],
    				STRINGS[1] + ksName);
    		
    	    if (ksType.equalsIgnoreCase(STRINGS[14]))
    	    {
    	       ks = loadHWKeyStore(ksName, password);
    	    }
    	    else
    	    {
    		     ks = KeyStore.getInstance(ksType);
    		     try
    		     {
    		    	 ksURL = new URL(ksName);
    		     }
    		     catch (MalformedURLException mue)
    		     {
    		    	 ksFile = new File(ksName);
    		    	 if (fileExists(ksFile) == true)
    		    	 {
    		    		 ksURL = new URL(STRINGS[28] + getCanonicalPath(ksFile));
    		    	 }
    		    	 else
    		    	 {
    		    		 try
    		    		 {
    		    			 if (audit.isOn(STRINGS[15], STRINGS[11]))
    		    			 {
    		    				 KeystoreEvent auditRecord = null;
    		    				 auditRecord = new KeystoreEvent(this, STRINGS[20],
    		                                              ksName, STRINGS[17], false);

    		    				 String message = mue.getMessage();
    		    				 if (message != null)
    		    				 {
    		    					 auditRecord.setDetail(message);
    		    				 }
    		    				 audit.record(auditRecord);
    		    			 }
    		    		 }
    		    		 catch (KeyManagerException kme)
    		    		 {
    		    			 dbg.trace(STRINGS[5], STRINGS[8], STRINGS[26], kme);
    		    		 }

    		    		 dbg.trace(STRINGS[5], STRINGS[8],
    		    				 STRINGS[26], STRINGS[29] + ksName);
    		    		 
    		    		 throw new KeyManagerException(STRINGS[29] + ksName);    		    		
    		    	 }
    		     }
    		     
    		     ks.load(openStream(ksURL), password);
    	       }
    	} catch (Exception e)
    	{
    		try
    		{
    			if (audit.isOn(STRINGS[15], STRINGS[11]))
    			{
    				KeystoreEvent auditRecord = null;
    				auditRecord = new KeystoreEvent(this, STRINGS[20],
    						ksName, STRINGS[17], false);

    				String message = e.getMessage();
    				if (message != null)
    				{
    					auditRecord.setDetail(message);
    				}
    				audit.record(auditRecord);
    			}
    		}
    		catch (KeyManagerException kme)
    		{
    			dbg.trace(STRINGS[5], STRINGS[8], STRINGS[26], kme);
    		}

    		dbg.trace(STRINGS[5], STRINGS[8],
    				STRINGS[26], e);
    		KeyManagerException kme = new KeyManagerException(e.getMessage());
    		kme.initCause(e);
    		throw kme;
    	}

    	try
    	{
    		if (audit.isOn(STRINGS[15], STRINGS[13]))
    		{
    			KeystoreEvent auditRecord = null;
    			auditRecord = new KeystoreEvent(this, STRINGS[20],
    					ksName, STRINGS[17], true);
    			audit.record(auditRecord);
    		}
    	}
    	catch (KeyManagerException kme)
    	{
    		dbg.trace(STRINGS[5], STRINGS[8], STRINGS[26], kme);
    	}
    	
    	ksList.put(ksName, ks);
    }
    else
    {
    	dbg.trace(STRINGS[5], STRINGS[8], STRINGS[26],
                STRINGS[6] + ksName);
    	ks = prevLoadedKs;
    }

    return ks;
  }

  /**
   * Initializes a property
   * 
   * @param name
   *          the key of the property
   * @return the value of the property, or null if it is not set
   */
  private String initProp(String name)
  {
    String property = null;

    try
    {
      property = (String) config.get(name);
    }
    catch (KeyManagerException kme)
    {    	  
    }

    if (property == null)
    {
      try
      {
          // We didn't get the property. Try it again with the
          // leading part of the key stripped off.
          property = (String)config.get(name.substring(name.indexOf("") + 1));                
      }
      catch (KeyManagerException kme)
      {    	  	  
      }      
    }

    return property;
  }
  
  /**
   * This cleans up and frees any resources (memory) that this class uses.
   */
  public void removeAll()
  {
    kmList.clear();
    tmList.clear();
    ksList.clear();
    tsList.clear();

    instance = null;    
  }
  
  static String getCanonicalPath(final File file) throws Exception {
      return (String)AccessController.doPrivileged (new PrivilegedExceptionAction() {
          public Object run() throws IOException
          {
        	  return file.getCanonicalPath();
          }
      });
  }
  
  static InputStream openStream(final URL url) throws Exception 
  {
      return (InputStream)AccessController.doPrivileged (new PrivilegedExceptionAction() {
          public Object run() throws IOException
          {
              return url.openStream();
          }
      });
  }

  static boolean fileExists(final File file)
  {
      return ((Boolean)AccessController.doPrivileged (new PrivilegedAction() {
          public Object run() {
              if (file.exists())
              {
                  return new Boolean(true);
              }
              else
              {
                  return new Boolean(false);
              }
          }
      })).booleanValue();
  }
}
