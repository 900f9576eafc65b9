/*
 * Answers key lookups by combining a group repository document with key stores. init takes the
 * document from KeyGroupFile, checks a digest over its group names, and creates the caches. It
 * then loads or adopts the default key store, and populateDKICache fills dkiCache with that
 * store's aliases. getKey serves a cached KeyBundle if there is one. Otherwise it rotates through
 * the key entries of a matching group, or falls back to dkiCache and subject-key-identifier
 * lookups in defKeyTab. The caches, keyRep, encKey and ksSKI are shared by all lookups, and the
 * caches are null until init runs.
 */
package com.ibm.keymanager.keygroups;

import com.ibm.crypto.pkcs11impl.provider.IBMPKCS11Impl;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.KeystoreEvent;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.keygroups.b.KeyGroupFile;
import com.ibm.keymanager.logic.Logic;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;
import com.ibm.security.keystoreski.KeyStoreSKI;
import com.ibm.security.keystoreski.KeyStoreSKIFactory;
import com.ibm.security.keystoreski.SKIDefinition;
import com.ibm.security.keystoreski.SKIDefinitionFactory;

import java.io.File;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.AccessController;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;
import java.util.prefs.Preferences;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyGroupManager {

	/**
	 * docIn is the repository document from KeyGroupFile; keyRep is the first element with tag
	 * strings[75], or null when the document is absent or has no such element, in which case
	 * group-based lookups fall through or return null.
	 */
	private Document docIn = null;
	private Element keyRep = null;
	private String EncryptionKey, EncryptionKeyType;
	private String RepositoryHash, RepHashType;

	public static String urlString;	

	private Config DTconf;
	private Audit DTaudit;

	/**
	 * encKeyXML holds the base64-decoded key attribute of keyRep; encKey is derived from it and
	 * the default store password by setDecryptionKey and is then used by getKeyElement to recover
	 * store and key passwords.
	 */
	private byte[] encKey, encKeyXML;
	/**
	 * Overwritten on every getKeyElement call with the decoded password attributes of the element
	 * being resolved.
	 */
	private byte[] KSPassEncByte, KeyPassEncByte;
	private BASE64Encoder base64enc;
	private BASE64Decoder base64dec;

	public KeyGroupFile kgf;
	/**
	 * groupKeyCache maps a requested alias to the KeyBundle built for it; only the dkiCache branch
	 * of getKey adds entries, and a hit is returned before any other lookup.
	 */
	public HashMap groupKeyCache;
	/**
	 * skiCache is consulted first by containsAlias when bySKI is true, and is emptied by clearall.
	 */
	public HashMap skiCache;
	/**
	 * dkiCache maps lookup names (plain aliases, derived names and decoded names) to the real key
	 * store alias; populateDKICache fills it for every store that is loaded.
	 */
	public Hashtable dkiCache;
	/**
	 * keyStoreCache maps the exact location string given to loadKeyStore to the loaded KeyStore.
	 */
	public HashMap keyStoreCache;
	/**
	 * groupLastKeyAlias maps a group name to the label of the key last served for it; getKey uses
	 * it to pick the next entry, and it is handed to KeyGroupFile on refresh and shutdown.
	 */
	public HashMap groupLastKeyAlias;
	public KeyStore defKeyTab;
	/**
	 * ksSKI wraps defKeyTab for lookups by subject key identifier; it is built whenever defKeyTab
	 * is set. getKey and containsAlias try the X.509-extension definition first and the
	 * SHA-1-of-public-key definition second.
	 */
	public KeyStoreSKI  ksSKI   = null;
	public  SKIDefinition aSKIDefX509 =SKIDefinitionFactory.newX509ExtensionSKIDefinition();
	public  SKIDefinition aSKIDefSHA1 =SKIDefinitionFactory.newSHA1PublicKeySKIDefinition();

	/**
	 * Names of Config entries that give the default store's provider, type, location and password.
	 */
	static final String TAPE_KS_PROVIDER = decode("");
	static final String TAPE_KS_TYPE     = decode("");
	static final String TAPE_KS_FILE     = decode("");
	static final String TAPE_KS_PASSWORD = decode("");

	/**
	 * Separator used by parseName to split complex aliases.
	 */
	public static final char COMPLEX_SEPARATOR_STR = ':';

	/**
	 * charset name used for password bytes
	 */
	private static final String UTF8 = decode("");

	/**
	 * Table of messages, tag names and attribute names, addressed by index throughout the class.
	 */
	private static final String[] strings = {
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),
		decode(""), decode(""), decode("")
	};

	/**
	 * class name
	 */
	private String className = strings[119];

	/**
	 * Replaced with the current KMSDebug instance by init and refresh.
	 */
	private KMSDebug debug = KMSDebug.getInstance();

	/**
	 * Decodes an obfuscated string literal by XOR-ing each character with a
	 * five-value rotating key.
	 */
	private static String decode(String encoded) {
		// Each character is XOR-ed with a key chosen by its position modulo 5. For example, index
		// 7 gives 7 % 5 = 2, so key 125 is used. XOR is its own inverse, so applying the same
		// sequence twice gives back the input.
		char[] chars = encoded.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
				case 0:
					key = 4;
					break;
				case 1:
					key = 77;
					break;
				case 2:
					key = 125;
					break;
				case 3:
					key = 73;
					break;
				default:
					key = 83;
					break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		// intern returns the pooled instance for this content.
		return new String(chars).intern();
	}

	/**
	 * init(Config config, Audit audit, KeyStore ksDisp)
	 * @param config Config
	 * @param audit Audit
	 * @param ksDisp KeyStore
	 * @exception KeyManagerException
	 *
	 */

	public void init(Config config, Audit audit, KeyStore ksDisp) throws KeyManagerException {

		// A null store is rejected before any state is touched. Setting defKeyTab first makes
		// loadDefaultKeyStore, called from the two-argument init, take its branch that only
		// derives encKey instead of loading a file.
		if (ksDisp != null){ 
			defKeyTab = ksDisp;
			ksSKI   = KeyStoreSKIFactory.newKeyStoreSKI(defKeyTab);    	          
		}else {
			debug.trace(strings[1], className, strings[4], strings[122]);
			throw new KeyManagerException(strings[121]);
		}
		// Runs first so that DTconf is set before populateDKICache, which reads the configured
		// store password for each alias.
		init(config, audit);
		try {
			// The caches were already created by the two-argument init. They are replaced here,
			// and dkiCache is then filled from the supplied store.
			groupKeyCache = new HashMap();	
			skiCache = new HashMap();		
			dkiCache = new Hashtable();	

			groupLastKeyAlias = new HashMap();	
			keyStoreCache = new HashMap();
			populateDKICache(ksDisp);
		}catch (Exception e) {
			e.printStackTrace();
			throw new KeyManagerException(e.getMessage());
		}
	}

	/**
	 * init(Config config, Audit audit)
	 * @param config Config
	 * @param audit Audit
	 * @exception KeyManagerException
	 *
	 */

	public void init(Config config, Audit audit) throws KeyManagerException {

		// Both arguments are checked before any field is assigned, so a failed call leaves the
		// earlier configuration in place.
		if ((config == null) || (audit == null))
			throw new KeyManagerException(strings[78]);

		/* set instance variables */
		DTconf = config;
		DTaudit = audit;
		debug = KMSDebug.getInstance();					
		debug.entry(strings[1], className, strings[4]);

		/* initialize instance variables */		
		kgf = KeyGroupFile.getInstance(DTconf, DTaudit);

		NodeList list = null;

		try {

			// A null document leaves list and keyRep null; init still continues to the caches and
			// the default store.
			docIn = kgf.getDocument();
			if (docIn != null) {				
				list = docIn.getElementsByTagName(strings[75]);
			} else {				
				debug.trace(strings[1], className, strings[4], strings[72]);	
			}

			// Only the first matching element is used, even when the document holds several.
			if ((list != null) && (list.getLength() > 0)) {
				keyRep = (Element)list.item(0);

				EncryptionKey = keyRep.getAttribute(strings[79]);
				EncryptionKeyType = keyRep.getAttribute(strings[76]);

				RepositoryHash = keyRep.getAttribute(strings[73]);
				RepHashType = keyRep.getAttribute(strings[71]);

				if (base64dec == null) base64dec = new BASE64Decoder();

				// encKeyXML must be set here before loadDefaultKeyStore runs below, because
				// setDecryptionKey does nothing while it is null.
				byte[] repositoryHash = base64dec.decodeBuffer(RepositoryHash);
				encKeyXML = base64dec.decodeBuffer(EncryptionKey);

				if (base64enc == null) base64enc = new BASE64Encoder();

				base64enc.encode(repositoryHash);				
				// Throws on a digest mismatch; the catch below turns that into a
				// KeyManagerException, and init stops before the caches and default store are set
				// up.
				testHash(repositoryHash, RepHashType, keyRep);

				debug.trace(strings[1], className, strings[4], strings[77]);	
			}


			// Fresh caches on every init drop all earlier entries. They must exist before
			// loadDefaultKeyStore, because loadKeyStore reads keyStoreCache and populateDKICache
			// writes dkiCache.
			groupKeyCache = new HashMap();
			skiCache = new HashMap();	
			dkiCache = new Hashtable();

			groupLastKeyAlias = new HashMap();	
			keyStoreCache = new HashMap();

			loadDefaultKeyStore();		
			debug.trace(strings[1], className, strings[4], strings[74]);	

		}
		catch (Exception e) {
			// Any failure is rethrown with only its message; the original exception is printed,
			// not chained.
			e.printStackTrace();
			throw new KeyManagerException(e.getMessage());
		}		

		debug.exit(strings[1], className, strings[4]);
	}



	/**
	 * loadDefaultKeyStore()
	 * @exception KeyManagerException
	 *
	 * Loads the default key store from the location specified in the configuration
	 */

	private void loadDefaultKeyStore() throws KeyManagerException {

		debug.entry(strings[1], className, strings[9]);
		// With no store supplied, the location, type and password come from Config. Lookup
		// failures are swallowed, so missing settings stay null.
		if (defKeyTab == null){
			
			String tklmfile = null;
			String kspassword = null;
			String kstype = null;

			try {
				kspassword = (String)DTconf.get(TAPE_KS_PASSWORD);
				tklmfile = (String)DTconf.get(TAPE_KS_FILE);				
				kstype = (String)DTconf.get(TAPE_KS_TYPE);				
			}
			catch (KeyManagerException kme) { }

			// A missing password or location is only traced here. It then surfaces as the
			// KeyManagerException thrown from the catch below, which covers the failed load.
			if (kspassword == null || tklmfile == null) {
				debug.trace(strings[1], className, strings[4], strings[11]);						
			}

			else setDecryptionKey(kspassword);

			try {
				// reload is false, so a store already cached under the same location is reused
				// instead of being reopened.
				defKeyTab = loadKeyStore(tklmfile, kstype, kspassword.toCharArray(), false);
				ksSKI   = KeyStoreSKIFactory.newKeyStoreSKI(defKeyTab);    
			} catch(Exception e) {
				debug.trace(strings[1], className, strings[4], strings[12]);	
				debug.exit(strings[1], className, strings[9]);
				throw new KeyManagerException(strings[10]);
			}
		} else {
			// With a supplied store, only encKey is derived, and only when a password is
			// configured.
			String kspassword = (String)DTconf.get(TAPE_KS_PASSWORD);
			if (kspassword != null) setDecryptionKey(kspassword);
		}
	}

	/**
	 * getDefaultKeyStore()
	 * @return KeyStore
	 * @exception KeyManagerException
	 *
	 * Returns the default key store
	 */

	public KeyStore getDefaultKeyStore() throws KeyManagerException {
		if (defKeyTab != null) return defKeyTab;
		else return null;
	}

	/**
	 * Returns the live table, not a copy; changes made by callers affect later lookups.
	 */
	public Hashtable getDkiCache() throws KeyManagerException {
		if (dkiCache != null) return dkiCache;
		else return null;
	}

	/**
	 * setDecryptionKey(String keyPass)
	 * @param keyPass String
	 * @exception KeyManagerException
	 *
	 * Sets the decryption key for the key group repository
	 */

	private void setDecryptionKey(String keyPass) throws KeyManagerException {

		debug.entry(strings[1], className, strings[70]);

		try {
			// When the repository had no key attribute, encKey stays null. The password is encoded
			// with the UTF8 charset constant and passed with encKeyXML to KeyGroupCipher.crypt in
			// mode 2.
			if (encKeyXML != null) {
				byte[] pass = keyPass.getBytes(UTF8);
				encKey = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(encKeyXML, pass, 2);	
			}
		} catch(Exception e) { throw new KeyManagerException(e); }	

		debug.exit(strings[1], className, strings[70]);
	}

	/**
	 * testHash(byte[] rHash, String RepHashType, Element keyRep)
	 * @param byte[] rHash
	 * @param String RepHashType
	 * @param Element keyRep
	 * @exception UnsupportedEncodingException
	 * @exception KeyManagerException
	 *
	 */

	private void testHash(byte[] rHash, String RepHashType, Element keyRep) throws UnsupportedEncodingException, KeyManagerException {

		debug.entry(strings[1], className, strings[109]);

		String alias = null;

		// Joins the strings[3] attribute of every group element in document order, with no
		// separator, so reordering the groups changes the digest.
		NodeList aList = keyRep.getElementsByTagName(strings[7]);
		StringBuffer testHash = new StringBuffer();

		for (int i = 0; i < aList.getLength(); i++) {
			Element element = (Element) aList.item(i);
			alias = element.getAttribute(strings[3]); 
			testHash.append(alias);
		}

		byte[] testHashBytes = testHash.toString().getBytes(UTF8);

		// The digest uses algorithm strings[110] through hash, which prefers a named provider, and
		// its bytes must equal the decoded stored digest exactly.
		byte[] computedHash = hash(strings[110], testHashBytes, 0, testHashBytes.length);		

		if (base64enc == null) base64enc = new BASE64Encoder();

		if (!Arrays.equals(computedHash, rHash)) {
			throw new KeyManagerException(strings[108]);
		}

		debug.exit(strings[1], className, strings[109]);
	}

	/**
	 * aliases(String group)
	 * @param String group
	 * @return Enumeration
	 * @exception KeyManagerException
	 *
	 * Retrieves group entry aliases for a specified group
	 */

	public synchronized Enumeration aliases(String group)
		throws KeyManagerException
	{
		debug.entry(strings[1], className, strings[83]);
		Hashtable aliasHash = new Hashtable();
		String groupName = group;
		Element element;
		String alias = null;

		// Returns null rather than an empty enumeration when there is no group name or no
		// repository element.
		if ((groupName == null) || (keyRep==null)) {
			debug.trace(strings[1], className, strings[83], strings[84]);						
			debug.exit(strings[1], className, strings[83]);
			return null;		
		}

		debug.trace(strings[1], className, strings[83], strings[82]);						

		NodeList aList = keyRep.getElementsByTagName(strings[7]);

		for (int i = 0; i < aList.getLength(); i++) {
			element = (Element)aList.item(i);	    		 
			// Matches group names exactly, including case, while getKey compares them ignoring
			// case. Every group element with the same name contributes its entries.
			if (element.getAttribute(strings[3]).compareTo(groupName) == 0) {
			    debug.trace(strings[1], className, strings[83], strings[80]);						

				// Collects the strings[50] attribute of each key entry element under the group.
				// The Hashtable drops duplicates, and its keys come back in no set order.
				NodeList detailList = ((Element)aList.item(i)).getElementsByTagName(strings[60]);
				for (int j = 0; j < detailList.getLength(); j++) {
					element = (Element)detailList.item(j);
					alias = element.getAttribute(strings[50]);	        
					if (alias != null) aliasHash.put(alias, alias);
				}
			}
		}

		// A group with no entries and an unknown group both give null.
		if (! aliasHash.isEmpty()) {
			debug.exit(strings[1], className, strings[83]);
			return aliasHash.keys();
		}
		else {
			debug.trace(strings[1], className, strings[83], strings[81]);						
			debug.exit(strings[1], className, strings[83]);
			return null;
		}
	}

	/**
	 * groups()
	 * @return Enumeration
	 * @exception KeyManagerException
	 *
	 * Returns the list of group names in the KeyManager key repository
	 */

	public synchronized Enumeration groups() throws KeyManagerException {
		debug.entry(strings[1], className, strings[4]);

		// Returns null when init found no repository element.
		if (keyRep==null) {
			debug.trace(strings[1], className, strings[6], strings[8]);			
			debug.exit(strings[1], className, strings[6]);
			return null;			
		}

		Hashtable group = new Hashtable();
		Element element;
		String groupName = null;

		NodeList aList = keyRep.getElementsByTagName(strings[7]);

		for (int i = 0; i < aList.getLength(); i++) {
			element = (Element)aList.item(i);
			groupName = element.getAttribute(strings[3]);		    
			// Group elements that share a name collapse into one entry.
			group.put(groupName, groupName);
		}

		if (! group.isEmpty()) {
			debug.trace(strings[1], className, strings[6], strings[2]);			
			debug.exit(strings[1], className, strings[6]);
			return group.keys();	    
		}
		else {
			debug.trace(strings[1], className, strings[6], strings[5]);			
			debug.exit(strings[1], className, strings[6]);
			return null;
		}
	}


	/**
	 * containsAlias(String aliasIn, boolean bySKI)
	 * @param String aliasIn
	 * @param boolean bySKI
	 * @return boolean
	 * @exception KeyManagerException
	 * @exception KeyStoreException
	 *
	 * Checks whether a key alias is defined in the KeyManager key repository
	 */

	public boolean containsAlias(String aliasIn, boolean bySKI)
		throws KeyManagerException,
			KeyStoreException
	{
		debug.entry(strings[1], className, strings[107]);

		boolean found = false;
		String alias = null;    
		String skiAlias = null;

		// With bySKI, a hit in skiCache answers at once, before the document or the store is
		// searched.
		if (bySKI) {
		    debug.trace(strings[1], className, strings[107], strings[104]);						
			if (skiCache.containsKey(aliasIn)) {
				debug.exit(strings[1], className, strings[107]);
				return true;
			}
		}

		if ((aliasIn != null) && (keyRep!=null)) {
		    debug.trace(strings[1], className, strings[107], strings[106]);
			// Scans key entry elements of all groups, comparing the strings[50] attribute or, with
			// bySKI, the strings[103] attribute exactly against aliasIn.
			NodeList aList = keyRep.getElementsByTagName(strings[60]);

			for (int i = 0; i < aList.getLength(); i++) {
				if (!bySKI) 
					alias = ((Element)aList.item(i)).getAttribute(strings[50]);
				else 
					alias = ((Element)aList.item(i)).getAttribute(strings[103]);

				if (alias.compareTo(aliasIn) == 0) {	   
					debug.exit(strings[1], className, strings[107]);
					return true;
				}
			}
		}    
		// Falls back to the default store's table. By SKI, aliasIn is first resolved to a store
		// alias with the X.509 definition, then with the SHA-1 definition, and that alias must be
		// a key of dkiCache. Otherwise aliasIn itself must be a key.
		if (! dkiCache.isEmpty()) {
		    debug.trace(strings[1], className, strings[107], strings[105]);						
			if (bySKI) {
				try{
					skiAlias =ksSKI.getAlias(aliasIn, aSKIDefX509);
					if (skiAlias == null) {
						skiAlias = ksSKI.getAlias(aliasIn, aSKIDefSHA1);

						if (dkiCache.containsKey(skiAlias)) {
							found = true;
						}
					}else {
						if (dkiCache.containsKey(skiAlias)) {
							found = true;
						}
					}
				}catch(Exception e){throw new  KeyManagerException (e);}
			}
			else  found = dkiCache.containsKey(aliasIn);  
		}

		debug.exit(strings[1], className, strings[107]);
		return found;
	}



	   /**
	    * getKey(String alias, char[] passphrase)
	    * @param String alias
	    * @param char[] passphrase
	    * @return KeyBundle
	    * @exception KeyManagerException
	    * @exception KeyStoreException
	    * @exception NoSuchAlgorithmException
	    * @exception UnrecoverableKeyException
	    *
	    * Returns the requested key entry
	    */

	public KeyBundle getKey(String alias, char[] passphrase)
	   	throws KeyManagerException,
	   		KeyStoreException,
	   		NoSuchAlgorithmException,
	   		UnrecoverableKeyException
	{
	    debug.entry(strings[1], className, strings[54]);

		// A cached bundle is returned as is; the passphrase plays no part in a cache hit.
		if (groupKeyCache.containsKey(alias)) {			
			KeyBundle keyBundleTemp = (KeyBundle)groupKeyCache.get(alias);
			
			debug.trace(strings[1], className, strings[54], strings[44]);			
			debug.exit(strings[1], className, strings[54]);
			
			return keyBundleTemp;		
		}	


		NodeList aList;
		NodeList detailList;	    
		String namePart = null;
		String lastAlias = null;
		Element element;
		String groupName = null;
		String type = null;
		int controlVar = 0;
		Element elementTemp = null;

		if ((alias != null) && (keyRep != null)) {
			groupName = alias;
			aList = keyRep.getElementsByTagName(strings[7]);	    	    
			for (int i = 0; i < aList.getLength(); i++) {
				element = (Element)aList.item(i);
				namePart = element.getAttribute(strings[3]);

				// Group names match ignoring case, so "Tape" selects a group named "TAPE".
				if (namePart.compareToIgnoreCase(groupName) == 0) {

					// The rotation point comes from groupLastKeyAlias or, the first time, from the
					// group's strings[58] attribute, which is then stored for later calls.
					if (groupLastKeyAlias.containsKey(namePart)) {
						lastAlias = (String)groupLastKeyAlias.get(namePart);	
						debug.trace(strings[1], className, strings[54], strings[67] + 
						            namePart + lastAlias);						
					} else {
						lastAlias = ((Element)aList.item(i)).getAttribute(strings[58]);							
						debug.trace(strings[1], className, strings[54], strings[48] + 
						       namePart + lastAlias);						

						if (lastAlias != null) groupLastKeyAlias.put(namePart, lastAlias);
					}	
					detailList = ((Element)aList.item(i)).getElementsByTagName(strings[60]);
					for (int j = 0; j < detailList.getLength(); j++) {
						elementTemp = (Element)detailList.item(j);
						String value = elementTemp.getAttribute(strings[50]); 
						// Finds the entry whose label equals the last served alias; an empty last
						// alias matches the first entry. The scan then starts at the following
						// entry, or at index 0 when the match is the last entry.
						if (value.equalsIgnoreCase(lastAlias) || lastAlias.equalsIgnoreCase("")) {
							int idx = 0;
							if ((j+1) < detailList.getLength()) {
								idx = j+1;
							}
							// Scans from idx to the end without wrapping. For example, with 3
							// entries and the match at index 0, idx is 1, so entries 1 and 2 are
							// tried. With the match at index 2, idx is 0, so all three are tried.
							for (int k = 0; k < (detailList.getLength()-idx); k++) {
								elementTemp = (Element)detailList.item(idx+k);
								type = elementTemp.getAttribute(strings[50]);

								// An entry is accepted when Logic.validateDKiAlias approves its
								// label and, if there is a default store, that store holds the
								// label. Each rejected entry is audited when auditing is on, and
								// the scan moves to the next one.
								if (Logic.validateDKiAlias(type) 
	                                && (defKeyTab == null || defKeyTab.containsAlias(type))) {
								    	debug.trace(strings[1], strings[33], strings[54], strings[47] + type);						
																						  							    
										controlVar = 1;
										break;
									}
									try {
										if (DTaudit.isOn(strings[21], strings[30])) {
											KeystoreEvent event = new KeystoreEvent(this, strings[26], value, strings[33], false);
											DTaudit.record(event);
										}
									} catch(KeyManagerException kme) { 
									    debug.trace(strings[1], strings[33], strings[54], kme); 
									}	 										
									debug.trace(strings[1], strings[33], strings[54], strings[57] + type);						
								}
							// The chosen label becomes the group's new last alias before
							// getKeyElement builds the bundle, so the next call starts after it.
							// When the group has no acceptable entry, null is returned without
							// trying dkiCache.
							if (controlVar == 1) {
								groupLastKeyAlias.put(namePart, elementTemp.getAttribute(strings[50]));							
											debug.exit(strings[1], className, strings[54]);
								return getKeyElement(elementTemp, passphrase, alias);
							} else {
							    debug.trace(strings[1], className, strings[54], strings[59] + groupName);						
								return null;
							}
						}
					}
				}
			}
			debug.trace(strings[1], className, strings[54], strings[49] + groupName);						
		}

		// Reached when no group matched, or when the last served alias was not among a matching
		// group's entries.
		if (! dkiCache.isEmpty()) {
			debug.trace(strings[1], className, strings[54], strings[40]);						
			String tempAlias = null;
			
			// dkiCache translates the requested name to a store alias. Otherwise the name is tried
			// as a subject key identifier, X.509 definition first; if neither resolves, the name
			// itself is used.
			if  (dkiCache.containsKey(alias)) {
				
				tempAlias = (String) dkiCache.get(alias);
			}
			else {
				
				tempAlias =ksSKI.getAlias(alias, aSKIDefX509);
				if (tempAlias == null)
					tempAlias =ksSKI.getAlias(alias, aSKIDefSHA1);
			}
			
			if (tempAlias == null) {
				
				debug.trace(strings[1], className, strings[54], 
				            strings[63] + alias + strings[53]);						
				tempAlias = alias;
			}
		    
			// The resolved alias must exist in the default store, or the result is null.
			if (defKeyTab == null || !defKeyTab.containsAlias(tempAlias)) {
			    
			    debug.trace(strings[1], className, strings[54], strings[68] + tempAlias + strings[61]);						
				debug.exit(strings[1], className, strings[54]);
				return null;
			}	    	

			Provider provider   = defKeyTab.getProvider();
			Certificate cert    = defKeyTab.getCertificate(tempAlias);
			Certificate[] chain = defKeyTab.getCertificateChain(tempAlias);
			Key qpki            = null;
			// A null passphrase is refused only for key entries; certificate entries are read
			// without one.
			if ((passphrase == null) && defKeyTab.isKeyEntry(tempAlias))
				throw new KeyManagerException(strings[43]);

			// When the store gives no key under the resolved alias, the SKI helpers are asked for
			// a private key using the original requested alias.
			qpki = defKeyTab.getKey(tempAlias, passphrase);
			if (qpki == null)
				qpki =ksSKI.getPrivateKey(alias, aSKIDefX509, passphrase);

			if (qpki == null){
				qpki =ksSKI.getPrivateKey(alias, aSKIDefSHA1, passphrase);
			}

			// hw ends up false for certificate entries, and for key entries whose algorithm is
			// strings[56] or strings[46]. That key is read with the configured store password, not
			// the caller's passphrase.
			boolean hw = true;
			try {
				if (defKeyTab != null && defKeyTab.isCertificateEntry(tempAlias)) {
					debug.trace(strings[1], className, strings[54], strings[66]);					
					hw = false;
				}else if (defKeyTab.isKeyEntry(tempAlias)){
					try {
						char [] cspass = ((String)DTconf.get(TAPE_KS_PASSWORD)).toCharArray();
						Key tempKey = defKeyTab.getKey(tempAlias, cspass);
						if (tempKey.getAlgorithm() == strings[56] || 
						    tempKey.getAlgorithm() == strings[46]) {
							debug.trace(strings[1], className, strings[54], strings[69]);						
							hw = false;
						}
					}catch(Exception ex){
					    debug.trace(strings[1], className, strings[54], ex.getMessage());						
						throw new KeyStoreException(ex.getMessage());
					}
				}
			}catch(Exception ex){
			    debug.trace(strings[1], className, strings[54], ex.getMessage());
				throw new KeyManagerException(ex.getMessage());
			}
									   
			// The creation date is left null when the store cannot supply it.
			Date creationDate = new Date();
			try {
				creationDate         = defKeyTab.getCreationDate(tempAlias);
			}
			catch (Exception e2) {
				creationDate = null;
			}  

			String dkiAlias = "";
			// For five-part names with hw and marker parts 1 and 3, a last part of 24 characters
			// is used uppercased, and a longer one is cut to its first 24. A last part of 21 or at
			// most 12 characters is validated and converted through Logic to hex. Other lengths,
			// such as 15, throw a KeyStoreException.
			String[] parts = parseName(tempAlias);
			if (parts.length == 5 && hw) {
				if (parts[1].equalsIgnoreCase(strings[62]) && 
					  parts[3].equalsIgnoreCase(strings[52])) {
					try {
						if (parts[4].length() == 24) 
							dkiAlias = parts[4].toUpperCase();
 						else if (parts[4].length() > 24){
							dkiAlias = parts[4].substring(0,24).toUpperCase();
 						}
 						else if (parts[4].length() == 21 || parts[4].length() <= 12) {
							if (!Logic.validateDKiAlias(parts[4])) { 
								debug.trace(strings[1], className, strings[54], strings[42] + parts[4] + strings[65]);	            
								debug.exit(strings[1], className, strings[54]);
								return null;
							}
							String dki = Logic.byteArrayToHexString(Logic.convertAliasToDki(parts[4]));
							if (dki != null)
							    dkiAlias = dki.toUpperCase();								
						}else 
							throw new KeyStoreException(strings[55]);
							  
					}catch(Exception ex){
					    debug.trace(strings[1], className, strings[45], ex.getMessage());
						throw new KeyStoreException(ex.getMessage());
					}
				}
			}else if ((hw && parts[0].length() == 21) || parts[0].length() <=12) {
				if (!Logic.validateDKiAlias(parts[0])) {
				    debug.trace(strings[1], className, strings[54], strings[42] + parts[0] + strings[65]);
					debug.exit(strings[1], className, strings[54]);
					return null;
				}
				dkiAlias = (Logic.byteArrayToHexString(Logic.convertAliasToDki(parts[0])));

			}
			

			// Cached under the requested alias, so later calls with the same name return this
			// bundle at the cache check at the top of the method.
			KeyBundle keyBundle = new KeyBundle(provider, cert, chain, alias, false, qpki, 
			                           false, true, creationDate, tempAlias, dkiAlias);
			groupKeyCache.put(alias, keyBundle);	
			debug.exit(strings[1], className, strings[54]);
			return keyBundle;
		}

		else {
		    // With an empty dkiCache and no group result, the lookup ends with null.
		    debug.trace(strings[1], className, strings[54], strings[51]);			
		    debug.trace(strings[1], className, strings[54], strings[41] + alias + strings[64] + groupName);	
			debug.exit(strings[1], className, strings[54]);
			return null;		    
		}

	}

	/**
	 * getKeySet(String group, char[][] passwords)
	 * @param String group
	 * @param char[][] passwords
	 * @return KeyBundle[]
	 * @exception KeyManagerException
	 *
	 * Always returns null
	 */

	public KeyBundle[] getKeySet(String group, char[][] passwords)
		throws KeyManagerException
	{
		return null;
	}
	/**
	 * getKeyElement(Element keyElement, char[] passphrase, String requestAlias)
	 * @param Element keyElement
	 * @param char[] passphrase
	 * @param String requestAlias
	 * @return KeyBundle
	 * @exception KeyManagerException
	 *
	 * Returns the key entry that matches the parameters of the 
	 * specified key element
	 */


	private KeyBundle getKeyElement(Element keyElement, char[] passphrase, String requestAlias)
		throws KeyManagerException
	{
		debug.entry(strings[1], className, strings[89]);

		Element entry = null;    
		KeyStore ksTemp = null;

		// Only the first store child element is read, for its type, location and password
		// attributes; the key element supplies the label, the encrypted key password and the key
		// label.
		NodeList keyStoreNL = keyElement.getElementsByTagName(strings[86]);
		entry = (Element)keyStoreNL.item(0);
		String ksType = entry.getAttribute(strings[96]);
		String ksFile  = entry.getAttribute(strings[92]);
		String ksPassword = entry.getAttribute(strings[95]);

		String alias = keyElement.getAttribute(strings[50]);
		String encryptedKeyPassword = keyElement.getAttribute(strings[91]);
		String keyLabel = keyElement.getAttribute(strings[87]);

		String dkiStr = "";
		boolean hw = true;
		try {
			// Computes hw the same way getKey does, with the configured store password.
			if (defKeyTab != null && defKeyTab.isCertificateEntry(alias)) {
				debug.trace(strings[1], className, strings[89], strings[66]);
				hw = false;
			}else if (defKeyTab.isKeyEntry(alias)){
				try {
					char [] cspass = ((String)DTconf.get(TAPE_KS_PASSWORD)).toCharArray();
					Key tempKey = defKeyTab.getKey(alias, cspass);
					if (tempKey.getAlgorithm() == strings[56] || 
						   tempKey.getAlgorithm() == strings[46])  
					{
					    debug.trace(strings[1], className, strings[89], strings[69]);
						hw = false;
					}
				}catch(Exception ex){
				    debug.trace(strings[1], className, strings[89], ex.getMessage());
					throw new KeyStoreException(ex.getMessage());
				}
			}
		}catch(Exception ex){
		    debug.trace(strings[1], className, strings[89], ex.getMessage());
			throw new KeyManagerException(ex.getMessage());
		}

		// The DKI string is taken from the cached store alias, found under the label as given or
		// in lower case. It is the first 24 characters of a long last part, or the conversion of a
		// 21-character last part, or otherwise the conversion of the whole cached value.
		if ((dkiCache.containsKey(alias) || dkiCache.containsKey(alias.toLowerCase()))&& hw) {
			String temp = (String) dkiCache.get(alias);
			
			if (temp == null) temp = (String) dkiCache.get(alias.toLowerCase());
			String[] parts = parseName(temp);
			if (parts.length ==5 && parts[4].length() >= 24)
				dkiStr = (parts[4].substring(0,24)).toUpperCase();
			else if (parts.length == 5 && parts[4].length() == 21)
				dkiStr = Logic.byteArrayToHexString(Logic.convertAliasToDki(parts[4].toUpperCase()));
			else 
				dkiStr = Logic.byteArrayToHexString(Logic.convertAliasToDki(temp));

			debug.trace(strings[1], className, strings[89], strings[97] + dkiStr);
		}

		char[] keyPassword = null;
		Certificate[] chain = null;   
		KeyBundle ks = null;

		if (base64dec == null) base64dec = new BASE64Decoder();
		try {
			KSPassEncByte = base64dec.decodeBuffer(ksPassword);
			KeyPassEncByte = base64dec.decodeBuffer(encryptedKeyPassword);
		}catch (Exception e) {
			throw new KeyManagerException(e);
		}


		// If the element gives no store location, type or password, the default store is used and
		// the configured store password also serves as the key password.
		if ("".equals(ksFile) || "".equals(ksType) || "".equals(ksPassword)) {    		 
			ksTemp = defKeyTab;
			keyPassword = ((String)DTconf.get(TAPE_KS_PASSWORD)).toCharArray();
		} else {

			// Stores are cached by location string. A new one is opened with its password
			// recovered from KSPassEncByte and encKey through KeyGroupCipher.crypt, and read as
			// UTF-8.
			if (keyStoreCache.containsKey(ksFile)) {
				ksTemp = (KeyStore)keyStoreCache.get(ksFile);
			} else {
				debug.trace(strings[1], className, strings[89], strings[93]);

				try {
					byte[] pass = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(KSPassEncByte, encKey, 2);					

					ksTemp  = loadKeyStore(ksFile,
							ksType, 
							(new String(pass, UTF8)).toCharArray(), 
							false);
				} catch (Exception ex) {
					ex.printStackTrace();
				    debug.trace(strings[1], className, strings[89], strings[88]);
					debug.exit(strings[1], className, strings[89]);             
					throw new KeyManagerException(ex);
				}
			}

		} 

		try {
			if (base64enc == null) base64enc = new BASE64Encoder();

			// Key password precedence: the configured password on the default-store path, then the
			// caller's passphrase, then the stored key password recovered through
			// KeyGroupCipher.crypt. On the default-store path, a passphrase given by the caller is
			// therefore not used.
			if ((passphrase == null) && (keyPassword == null)) {
				byte[] pass = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(KeyPassEncByte, encKey, 2);				
				keyPassword = (new String(pass, UTF8)).toCharArray();
			} else {
				if (keyPassword == null) keyPassword = passphrase;
			}

			// A missing store or alias gives null rather than an exception.
			if (ksTemp == null || !ksTemp.containsAlias(alias)) {
			    
			    debug.trace(strings[1], className, strings[89], strings[90] + alias);	
				debug.exit(strings[1], className, strings[89]);             
				return null;
			}
		    
			debug.trace(strings[1], className, strings[89], strings[85]);	
			Provider provider    = ksTemp.getProvider();
			Certificate cert    = ksTemp.getCertificate(alias);
			chain = ksTemp.getCertificateChain(alias);
			Key qpki = null;
			// The SKI fallbacks use requestAlias, the name passed to getKey, not the element's
			// label.
			try {
				qpki = ksTemp.getKey(alias, keyPassword);
				if (qpki == null)
					qpki =ksSKI.getPrivateKey(requestAlias, aSKIDefX509, keyPassword);
				if (qpki == null){
					qpki =ksSKI.getPrivateKey(requestAlias, aSKIDefSHA1, keyPassword);
				}       	      
			}catch(Exception ex){
				// Any failure while reading the key is replaced by one fixed message, and the
				// cause is not chained.
				throw new KeyManagerException(strings[94]);
			}			
			Date creationDate = new Date();
			try {
				creationDate         = ksTemp.getCreationDate(alias);
			}
			catch (Exception e2) {
				creationDate = null;
			}  
			// Passes keyLabel in the place where getKey passes the resolved store alias.
			ks = new KeyBundle(provider, cert, chain, alias, false, qpki, 
			              false, true, creationDate, keyLabel, dkiStr);	      

		}
		catch (Exception e1) {throw new KeyManagerException(e1); }

		debug.exit(strings[1], className, strings[89]);
		return ks;
	}    


	/**
	 * refresh(Config config, Audit audit)
	 * @param Config config
	 * @param Audit audit
	 * @exception KeyManagerException
	 *
	 * Refreshes the KeyManager key group repository
	 */

	public void refresh(Config config, Audit audit)
		throws KeyManagerException
	{
		debug.entry(strings[1], className, strings[0]);
		// Null arguments keep the previous Config and Audit here, but kgf.reload still receives
		// the arguments exactly as given. This method does not reassign keyRep or clear the
		// caches.
		if (config != null)
			DTconf  = config;
		if (audit != null)
			DTaudit = audit;
		debug = KMSDebug.getInstance();
		
		try {
			kgf.reload(config, audit, groupLastKeyAlias);
		}
		catch (Exception e) { 
		    throw new KeyManagerException(e.toString()); 
		}
		debug.exit(strings[1], className, strings[0]);
	}

	/**
	 * shutdown()
	 * @exception KeyManagerException
	 *
	 * Shuts down the key group repository and clears the caches
	 */

	public void shutdown() throws KeyManagerException {
		debug.entry(strings[1], className, strings[120]);
		try { 
			// groupLastKeyAlias goes to KeyGroupFile before clearall empties it, so the rotation
			// positions are handed over first.
			kgf.shutdown(groupLastKeyAlias);
		}
		catch (Exception e) { 
			throw new KeyManagerException(e.toString()); 
		}
		clearall();
		debug.exit(strings[1], className, strings[120]);
	}

	/**
	 * hash(String algorithm, byte[] byteBuf, int offset, int length)
	 * @param String algorithm
	 * @param byte[] byteBuf
	 * @param int offset
	 * @param int length
	 * @return byte[]
	 * @exception KeyManagerException
	 *
	 */

	public byte[] hash(String algorithm, byte[] byteBuf, int offset, int length) throws KeyManagerException {
        debug.entry(strings[1], className, strings[17]);
        
	    MessageDigest hmacSHA1 = null;
        try{
	        
	    	// The algorithm is first requested from provider strings[14]. If that fails, any
	    	// installed provider is tried; if none has it, the first failure is what gets wrapped
	    	// and thrown.
	    	hmacSHA1 = MessageDigest.getInstance(algorithm, strings[14]);
        }
        catch (Exception e) {
            try { 
                debug.trace(strings[16], className, strings[17], strings[13] + e.getMessage());                
                hmacSHA1 = MessageDigest.getInstance(algorithm);
            }
            catch (NoSuchAlgorithmException nsa) {
                debug.exit(strings[16], className, strings[17], strings[15] + nsa.getMessage());
                throw new KeyManagerException(e);
            }
        }

        // offset and length must lie inside byteBuf, or MessageDigest throws.
        hmacSHA1.update(byteBuf, offset, length);
        byte[] result = hmacSHA1.digest();
        
        
	    debug.exit(strings[1], className, strings[17]);
        return result;
    }

	private KeyStore loadKeyStore(String keyStore, String keyStoreType, char[] keyStorePassword, boolean reload) throws KeyManagerException { 
		debug.entry(strings[1], className, strings[27]);	
		
		KeyStore ks     = null;
		InputStream is = null;
		
		// A null location is rejected at once; a null type falls back to strings[19].
		if (keyStore == null) {
			throw new KeyManagerException(strings[23]);
		}

		ks = (KeyStore)keyStoreCache.get(keyStore);

		if (keyStoreType == null) {
			keyStoreType = strings[19];
		}    

		// Without reload, a cached store is returned at once, with no audit event and no reload.
		if (!reload && ks != null) {
			debug.trace(strings[1], strings[29], strings[27], strings[24] + keyStore);				
			return ks;
		} 

		try {
			debug.trace(strings[1], strings[29], strings[27], strings[20] + keyStore);
			
			// Type strings[31] goes through the provider-based loader, which ignores the
			// location's content; any other type is read from a URL.
			if (keyStoreType.equalsIgnoreCase(strings[31])) {
				ks = loadHWKeyStore(keyStore, keyStorePassword);
				populateDKICache(ks);				
			}
			else {
				ks = KeyStore.getInstance(keyStoreType);			
				URL url = null;
				
				// The location is tried as a URL first. A malformed URL is treated as a file path,
				// and an existing file is turned into a URL from its canonical path.
				try {
					url = new URL(keyStore);
				} catch (MalformedURLException e) {
					
					File locFile = new File(keyStore);
					if (fileExists(locFile)) {										
						url = new URL(strings[18] + getCanonicalPath(locFile));							
					} else {
						try {       
							// A missing file is audited here when auditing is on. The exception
							// thrown next is caught by the handler below, which records a failure
							// event as well.
							if (DTaudit.isOn(strings[21], strings[30])) {
								KeystoreEvent event = new KeystoreEvent(this, strings[26], keyStore, strings[25], false);
								String mess = e.getMessage();
								if (mess!=null)
									event.setDetail(mess);						
								DTaudit.record(event);
							}						
						} catch(KeyManagerException kme) { 
						    debug.trace(strings[1], strings[29], strings[27], kme);
						}	  

						debug.trace(strings[1], strings[29], strings[27], strings[22] + keyStore);
						
						throw new KeyManagerException(strings[22] + keyStore);
					}
				}

				is =  openStream(url);
 
				ks.load(is, keyStorePassword);
				// Every successfully loaded store adds its aliases to the shared dkiCache.
				populateDKICache(ks);

			}

		}
		catch (Exception e) {	  
			// Audit failures are only traced, so the original load error is the one reported.
			try {       
				if (DTaudit.isOn(strings[21], strings[30])) {
					KeystoreEvent event = new KeystoreEvent(this, strings[26], keyStore, strings[25], false);
					String mess = e.getMessage();
					if (mess!=null)
						event.setDetail(mess);						
					DTaudit.record(event);
				}						
			} catch(KeyManagerException kme) { 
			    debug.trace(strings[1], strings[29], strings[27], kme);
			}	  
			debug.trace(strings[1], strings[29], strings[27], e);
			// The original exception is kept as the cause.
			throw (KeyManagerException) new KeyManagerException(e.getMessage()).initCause(e);
		}

		try {
			if (DTaudit.isOn(strings[21], strings[28])) {
				KeystoreEvent event = new KeystoreEvent(this, strings[26], keyStore, strings[25], true);
				DTaudit.record(event);
			}	
		} catch(KeyManagerException kme) { 
		    debug.trace(strings[1], strings[29], strings[27], kme);
		}	  
		
		// Cached under the exact location string, so the same store named by a different string is
		// loaded again.
		keyStoreCache.put(keyStore, ks);


		return ks;
	}   

	private void populateDKICache(KeyStore ks) throws KeyStoreException {

		debug.trace(strings[1], className, strings[45],
		            strings[114]);
		// Each alias is classified like getKey's hw flag, using the configured store password.
		// DTconf must therefore be set before this runs.
		Enumeration enumAllItemsKS = ks.aliases();
		while (enumAllItemsKS.hasMoreElements()) {		
			String alias = null;

			boolean hw = true;
			alias = (String) enumAllItemsKS.nextElement();
			if (ks.isCertificateEntry(alias))
				hw = false;
			else if (ks.isKeyEntry(alias)){
				try {
					Key tempKey = ks.getKey(alias, ((String)DTconf.get(TAPE_KS_PASSWORD)).toCharArray());
					if (tempKey.getAlgorithm() == strings[56] || 
						   tempKey.getAlgorithm() == strings[46]) 
						hw = false;
				}catch(Exception ex){
				    debug.trace(strings[1], className, strings[45], ex.getMessage());
					throw new KeyStoreException(ex.getMessage());
				}
			}

			String[] parts = parseName(alias);
			String dkiAlias = null;
			String decodedAliasStr = null;
			String dkiMinus = ""; 
			// A single-part alias maps to itself, and the first store to add a name keeps it.
			if (parts.length == 1) {
				if ( !dkiCache.containsKey(alias)) {
					dkiCache.put(alias, alias);
					debug.trace(strings[1], className, strings[45], 
					            strings[112] + alias + strings[117] + alias);
				}
			} else if (parts.length == 5) {
				if (parts[2].compareToIgnoreCase("") == 0 && 
					    parts[1].equalsIgnoreCase(strings[62]) && parts[3].equalsIgnoreCase(strings[52])){
					try {
						if (parts[4].length() == 24) {
							decodedAliasStr = Logic.convertDkiToAlias(Logic.hexStringToByteArray(parts[4].toUpperCase()));
							dkiAlias = parts[0];
						}
						else if (parts[4].length() > 24) { 
							decodedAliasStr = parts[4].substring(0,24);
							dkiMinus = parts[4].substring(24, parts[4].length());
							dkiAlias = parts[0] + dkiMinus;
						}
						else 
							throw new KeyStoreException(strings[55]);
					}catch(Exception ex){
					    debug.trace(strings[1], className, strings[45], ex.getMessage());
						throw new KeyStoreException(ex.getMessage());
					}

					// An existing mapping is kept unless this alias is hw, in which case it
					// replaces the earlier one.
					if ( !dkiCache.containsKey(dkiAlias)) {
						dkiCache.put(dkiAlias, alias);

						debug.trace(strings[1], className, strings[45], 
						       strings[113] + dkiAlias + strings[117] + alias);
					}
					else if (hw && dkiCache.containsKey(dkiAlias)){
					    debug.trace(strings[1], className, strings[45], 
					                strings[118] + dkiAlias);
						dkiCache.remove(dkiAlias);							
						debug.trace(strings[1], className, strings[45], 
						              strings[113] + dkiAlias + strings[117] + alias);
						dkiCache.put(dkiAlias, alias);							
					}
					// The decoded name is added only for hw aliases and only when it is not
					// already mapped.
					if ( !dkiCache.containsKey(decodedAliasStr) && hw) {
						dkiCache.put(decodedAliasStr, alias);
						debug.trace(strings[1], className, strings[45], 
						              strings[115] + decodedAliasStr + strings[117] + alias);
					}
				} else if (parts[2].compareToIgnoreCase("") == 0 && 
						parts[1].equalsIgnoreCase(strings[62]) && parts[3].equalsIgnoreCase(strings[52])){
					try {
						if (parts[4].length() == 24) {
							decodedAliasStr = Logic.convertDkiToAlias(Logic.hexStringToByteArray(parts[4].toUpperCase()));
						}
						else if (parts[4].length() > 24) { 
							decodedAliasStr = parts[4].substring(0,24);
						}
						else 
							throw new KeyStoreException(strings[55]);
					}catch(Exception ex){
					    debug.trace(strings[1], className, strings[45], ex.getMessage());
						throw new KeyStoreException(ex.getMessage());
					}

					if ( !dkiCache.containsKey(decodedAliasStr) && hw) {
						dkiCache.put(decodedAliasStr, alias);
						debug.trace(strings[1], className, strings[45], 
						            strings[111] + decodedAliasStr + strings[117] + alias);
					}
				}

				else if (!dkiCache.containsKey(alias)) {
					dkiCache.put(alias, alias);
					debug.trace(strings[1], className, strings[45], 
					              strings[116] + alias + strings[117] + alias);
				}
			} else if ( !dkiCache.containsKey(alias)) {
				dkiCache.put(alias, alias);
			} 
		}  

	}

	private KeyStore loadHWKeyStore(String keyStore, char[] keyStorePassword) throws KeyManagerException {
		KeyStore ks = null;

		// When no installed provider matches strings[102], a provider is set up through its
		// class's user preferences node.
		if (Security.getProviders(strings[102]) == null) {
			Class implProvider = null;

			try { 
				implProvider = Class.forName(strings[99]); 
			}
			catch (Exception cce) {
				throw new KeyManagerException(cce.toString());
			}


			Preferences nodeProvider = 
				Preferences.userNodeForPackage(implProvider); 

			// The location and password are written to the preferences node only around the
			// provider's construction; the finally block removes them even if construction throws.
			nodeProvider.put(strings[101], keyStore);
			nodeProvider.put(strings[98], new String(keyStorePassword));

			IBMPKCS11Impl provider;
			try {
				provider = new IBMPKCS11Impl();
			} finally {
			try {
				nodeProvider.remove(strings[101]);
				nodeProvider.remove(strings[98]);
			} catch (Exception e) {
			    debug.trace(strings[1], strings[29], strings[100], e);
			}
			}
			// Registered globally, so later calls find it and skip this setup.
			Security.addProvider(provider);
		}

		try {
			ks = KeyStore.getInstance(strings[31]);            
			// The store is loaded with no stream and only the password.
			ks.load(null, keyStorePassword);
		}
		catch (Exception nsaException ) {
			debug.trace(strings[1], strings[29], strings[100], nsaException.getMessage());            
			throw new KeyManagerException(strings[34]);
		}

		return ks;

	}

	public boolean isAllInactive(String alias) throws KeyManagerException{


		debug.trace(strings[1], className,strings[32], 
		              strings[38] + alias);
		Enumeration allAliases = null;

		// Type and password come from Config each call. Only type strings[31] is searched; any
		// other type gives false.
		String keyStoreType = (String)DTconf.get(TAPE_KS_TYPE);
		char [] keyStorePassword = ((String)DTconf.get(TAPE_KS_PASSWORD)).toCharArray();

		if (keyStoreType != null && keyStoreType.equalsIgnoreCase(strings[31])) {
			KeyStore ks = null;
			try {
				// A fresh store instance is loaded on each call; the cached one is not used.
				ks = KeyStore.getInstance(strings[31]);            
				ks.load(null, keyStorePassword);                
			}
			catch (Exception nsaException ) {
			    debug.trace(strings[1], strings[33], strings[32], nsaException.getMessage());                
				throw new KeyManagerException(strings[34]);
			}

			try{
				allAliases = ks.aliases();
			}catch(Exception ex){
			    debug.trace(strings[1], strings[33], strings[32], ex.getMessage());
				throw new KeyManagerException(strings[35]);
			}
			String searchAlias = alias.concat("");
			while (allAliases.hasMoreElements()) {	    	
				String aliasTemp = (String) allAliases.nextElement();
				// Substring match: the result is true as soon as any store alias contains the
				// given text, so "AB" matches "XAB:1".
				if (aliasTemp.indexOf(searchAlias) != -1) {
				    
				    debug.trace(strings[1], className,strings[32], 
				                  strings[39]);
					return true;
				}
			}
		    
			debug.trace(strings[1], className, strings[32], 
			              strings[36]);
			return false; 
		}
		else {
   	        debug.trace(strings[1], className, strings[32], 
                          strings[37]);
			return false;
		}
	}

	/* Privileged wrappers for file and URL access */

	static String getCanonicalPath(File file) throws Exception {
		// Delegates to CanonicalPathAction inside doPrivileged, so permission checks stop at this
		// code's protection domain instead of the callers'.
		return (String) AccessController.doPrivileged(new CanonicalPathAction(file));
	}

	static InputStream openStream(URL url) throws Exception {
		return (InputStream) AccessController.doPrivileged(new OpenStreamAction(url));
	}

	static boolean fileExists(File file) {
		return (Boolean) AccessController.doPrivileged(new FileExistsAction(file));
	}

	/**
	 * Empties the caches that init creates, except dkiCache, which keeps its entries until the
	 * next init replaces it.
	 */
	private void clearall() {

		groupKeyCache.clear();

		skiCache.clear();
		keyStoreCache.clear();
		groupLastKeyAlias.clear();


	}  
	
	/**
	 * Breaks an alias up into a list of atomic names.  Colon characters (':') are used 
	 * to indicate the different components.  An escape character ('\\') is used to
	 * indicate a colon that should not be interpreted as a separator.
	 */
	protected static String[] parseName( String anAlias )
	{
		Vector parsedVector = new Vector();
		String tempStr = anAlias;
		int startPos = 0;
		int testPos = 0;

		// Walks the string once and keeps empty segments out, so "a::b" gives ["a","b"] and
		// leading or trailing colons add nothing. An empty alias gives an empty array, and a null
		// alias throws NullPointerException.
		while ( testPos < tempStr.length()  )
		{
			// search for special character
			if ( tempStr.charAt( testPos ) == COMPLEX_SEPARATOR_STR )
			{
				// An escaped colon loses its backslash. testPos is not advanced, but the string is
				// one shorter, so the next check lands past the colon. For example, "a\:b" becomes
				// "a:b" and yields the single part "a:b".
				if ( testPos > 0 && tempStr.charAt( testPos - 1) == '\\' )
				{
					// be sure to remove escape character
					String beforeStr = tempStr.substring( 0, testPos - 1);
					String afterStr  = tempStr.substring( testPos, tempStr.length() );
					tempStr = beforeStr + afterStr;
					continue;
				}
				else
				{
					// string segment for addition to array is from
					// startPos thru testPos-1
					if ( startPos < testPos )  // don't add zero length strings
						parsedVector.addElement( tempStr.substring( startPos, testPos ) );
					// The next segment starts just after the separator.
					startPos = testPos+1;
				}
			}
			testPos++;
		}
		// The text after the last separator is added here; for example, "k:x:y:z:w" yields five
		// parts.
		if ( testPos == tempStr.length() && startPos < testPos )
		{
			// final string segment for addition to array is from
			// startPos thru testPos-1
			parsedVector.addElement( tempStr.substring( startPos, testPos ) );
		}
		String[] ksArray  = new String[parsedVector.size()];
		parsedVector.copyInto(ksArray);

		return ksArray;
	}

}
