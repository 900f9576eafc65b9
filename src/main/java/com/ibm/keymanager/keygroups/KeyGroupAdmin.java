package com.ibm.keymanager.keygroups;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.keygroups.b.KeyGroupFile;
import com.ibm.keymanager.logic.Logic;
import com.ibm.misc.BASE64Decoder;
import com.ibm.misc.BASE64Encoder;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class KeyGroupAdmin
{

	private Document docIn = null;
	// Key group XML document
	private Element keyRep = null;
	public String urlString;
	private Config DTconf;
	// The KeyManager configuration object
	private Audit DTaudit;
	// The KeyManager audit object
	private String className = strings[0];
	private static final String UTF8 = decode("");
	// Charset name used for converting Strings to byte arrays
	private KMSDebug debug;
	// The KeyManager debug object
	private byte[] encKey;
	public KeyGroupFile kgf;
	// The key group data store object
	private byte[] kgEncKey;
	// Cached key group data store encryption key
	private BASE64Encoder base64enc;
	// Used to encode byte arrays to strings
	private BASE64Decoder base64dec;
	// Used to decode strings to byte arrays

	private static final String strings[];
	static
	{
		// Encoded constant table, decoded once at class load time
		String encoded[] = {
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", "", "", "", "", "", "", "",
			"", "", "", ""
		};
		String strings_[] = new String[encoded.length];
		for (int i = 0; i < encoded.length; i++)
		{
			strings_[i] = decode(encoded[i]);
		}
		strings = strings_;
	}

	/*
	 * Reverses the XOR encoding of a constant string.
	 */
	private static String decode(String string)
	{
		char chars[] = string.toCharArray();
		for (int i = 0; i < chars.length; i++)
		{
			int mask;
			switch (i % 5)
			{
			case 0:
				mask = 45;
				break;

			case 1:
				mask = 99;
				break;

			case 2:
				mask = 54;
				break;

			case 3:
				mask = 75;
				break;

			default:
				mask = 78;
				break;
			}
			chars[i] = (char)(chars[i] ^ mask);
		}
		return new String(chars).intern();
	}

	public void init(Config DTconf, Audit DTaudit) throws KeyManagerException
	{
		if (DTconf == null || DTaudit == null)
			throw new KeyManagerException(strings[48]);
		this.DTconf = DTconf;
		this.DTaudit = DTaudit;
		// Initialise debugging
		debug = KMSDebug.getInstance();
		debug.entry(strings[4], className, strings[47]);
		// Obtain the key group data store object
		kgf = KeyGroupFile.getInstance(this.DTconf, this.DTaudit);
		// Test if the KeyGroup data store could not be accessed
		try
		{
			if (kgf == null)
			{
				throw new KeyManagerException(strings[45]);
			}
			// Get the XML document from the key group data store
			docIn = kgf.getDocument();
			if (docIn == null)
			{
				throw new KeyManagerException(strings[46]);
			}
		}
		catch (Exception e)
		{
			throw new KeyManagerException(e);
		}
		debug.exit(strings[4], className, strings[47]);
	}

	// ********** Key Group Method Implementations **********

	/*
	 * Create the root element of the key group data store and store the
	 * PIN, encrypted with the configured key.
	 */

	public void createKeyGroup(char[] PIN) throws KeyManagerException
	{
		byte[] encByteA = null;
		debug.entry(strings[4], className, strings[36]);
		if (PIN == null)
			throw new KeyManagerException(strings[34]);
		if (docIn.getElementsByTagName(strings[6]).getLength() == 0)
		{
			// The data store does not contain a root element yet.
			try
			{
				String keyString = null;
				String encryptedPin = null;
				if (base64enc == null)
					base64enc = new BASE64Encoder();
				// Now encrypt the clear PIN using the configured key
				// and generate an encrypted PIN.
				keyString = ((String)DTconf.get(strings[38]));
				encByteA = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(new String(PIN).getBytes(UTF8), keyString.getBytes(UTF8), 1);
				// Now encode the encrypted PIN using BASE64
				encryptedPin = base64enc.encode(encByteA);
				Element e = docIn.createElement(strings[6]);
				e.setAttribute(strings[32], encryptedPin);
				e.setAttribute(strings[30], strings[21]);
				e.setAttribute(strings[33], "");
				e.setAttribute(strings[37], strings[35]);
				docIn.appendChild(e);
			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[36]);
		} else
		{
			throw new KeyManagerException(strings[31]);
		}
	}

	/*
	 * Hand the key group document to the data store object for saving.
	 */
	public void saveKeyGroupDataStore() throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[39]);
		if (docIn != null)
			kgf.save(docIn);
		debug.exit(strings[4], className, strings[39]);
	}

	public void setActive(Boolean active, String PIN, String name) throws KeyManagerException
	{
	}

	public void deleteEntry(String alias, String kri) throws KeyManagerException
	{
	}

	public void doGenSecretKey(String secretKeyType, char[] tokenPIN, char[] alias, String longName, int shortName, String active, String keyStore)
	{
	}

	public void doGenSecretKeySet(String secretKeySetType, String[] numberOfKeys, char[][] tokenPIN, char[] alias, String longName, int shortName, String active, String keyStore)
	{
	}

	public void genKeyPair(String longName, String shortName, String entryType, int defaultEntry, String active, String charsToExportEvery, String charsToExport)
	{
	}

	public void genKeyPairSets(String longName, String[] names, String shortName, String entryType, int defaultEntry, String active, String charsToExportEvery, String charsToExport)
	{
	}

	public void changeKeyPasswd(String alias, char[] PIN)
	{
	}

	public void saveKeyStore() throws KeyManagerException
	{
	}

	/*
	 * Create an alias entry in the named key group, unless an entry with the
	 * same alias already exists there.
	 */
	public void addAlias(String KRI, String Keyentry, char[] PIN, boolean active, String version, String longName, String shortName, String kri, char[] alias) throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[15]);
		if (KRI == null || Keyentry == null)
			throw new KeyManagerException(strings[26]);
		if (docIn.getElementsByTagName(strings[6]).getLength() > 0)
		{
			try
			{
				NodeList kgaList = docIn.getElementsByTagName(strings[5]);
				// Search the Groups for a group by this name
				for (int i = 0; i < kgaList.getLength(); i++)
				{
					if (((Element)kgaList.item(i)).getAttribute(strings[7]).compareTo(KRI) != 0)
						continue;
					boolean exists = false;
					// Need to check that the new alias does not exist.
					NodeList kgkeberon = ((Element)kgaList.item(i)).getElementsByTagName(strings[22]);
					for (int j = 0; j < kgkeberon.getLength(); j++)
					{
						if (((Element)kgkeberon.item(j)).getAttribute(strings[17]).equalsIgnoreCase(Keyentry))
							exists = true;
					}

					if (!exists)
					{
						// It is a group to add the alias to.
						Element target = (Element)kgaList.item(i);
						Element entryElement = docIn.createElement(strings[22]);
						Element secKeyElement = docIn.createElement(strings[12]);
						if (base64enc == null)
							base64enc = new BASE64Encoder();
						if (alias != null)
						{
							byte[] encByteAlias = new String(alias).getBytes(UTF8);
							// Get the key group data store encryption key
							byte[] encKey = getKeyGroupEncryptionKey();
							// Now encrypt the clear alias using the key group
							// encryption key
							byte[] secAlias = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(encByteAlias, encKey, 1);
							// Now encode the encrypted alias using BASE64
							String encodedSecAlias = base64enc.encode(secAlias);
							secKeyElement.setAttribute(strings[24], encodedSecAlias);
							StringBuffer P = new StringBuffer();
							P.append(PIN);
							// Now encrypt the clear PIN using the key group
							// encryption key
							// and generate an encrypted PIN.
							byte[] secPIN = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(P.toString().getBytes(UTF8), encKey, 1);
							// Now encode the encrypted PIN using BASE64
							String encodedSecPIN = base64enc.encode(secPIN);
							entryElement.setAttribute(strings[19], encodedSecPIN);
						} else
						{
							secKeyElement.setAttribute(strings[24], "");
							entryElement.setAttribute(strings[19], "");
						}
						if (shortName != null)
							secKeyElement.setAttribute(strings[14], shortName);
						else
							secKeyElement.setAttribute(strings[14], "");
						if (kri != null)
							secKeyElement.setAttribute(strings[25], kri);
						else
							secKeyElement.setAttribute(strings[25], "");
						secKeyElement.setAttribute(strings[20], strings[21]);
						if (Keyentry != null)
							entryElement.setAttribute(strings[17], Keyentry);
						else
							entryElement.setAttribute(strings[17], "");
						entryElement.setAttribute(strings[16], strings[21]);
						if (active)
							entryElement.setAttribute(strings[11], strings[23]);
						else
							entryElement.setAttribute(strings[11], strings[18]);
						if (version != null)
							entryElement.setAttribute(strings[13], version);
						else
							entryElement.setAttribute(strings[13], "");
						entryElement.appendChild(secKeyElement);
						target.appendChild(entryElement);
					}
				}
			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[15]);
		} else
		{
			throw new KeyManagerException(strings[1]);
		}
	}

	/**
	 * Copies the encoded bytes of the DKI into a 12 byte buffer and returns
	 * the buffer as a hex string.
	 */

	private String formatShortDKI(String aDKI)
	{
		debug.entry(strings[41], className, strings[43]);
		byte SDKI[] = null;
		long l = 0L;
		try
		{
			SDKI = aDKI.getBytes(strings[40]);
		}
		catch (Exception ex)
		{
			debug.trace(strings[41], className, strings[43], strings[42]);
			debug.trace(strings[41], className, strings[43], ex.toString());
			ex.printStackTrace();
		}
		byte process[] = new byte[12];
		System.arraycopy(SDKI, 0, process, 0, SDKI.length);
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		os.write(process, 0, process.length);
		String HCDKI = Logic.byteArrayToHexString(os.toByteArray());
		debug.trace(strings[41], className, strings[43], (new StringBuilder()).append(strings[44]).append(HCDKI).toString());
		return HCDKI;
	}

	public BigInteger getDKIhighWaterMark(String DKIPrefix)
		throws KeyManagerException
	{
		debug.entry(strings[41], className, strings[52]);
		BigInteger latestDKICounter = null;
		try
		{
			String DKICounter = DKIPrefix.substring(3, DKIPrefix.length());
			latestDKICounter = new BigInteger(DKICounter, 16);
		}
		catch (Exception ex)
		{
			debug.trace(strings[41], className, strings[52], strings[53]);
			debug.trace(strings[41], className, strings[52], ex.toString());
			ex.printStackTrace();
			throw new KeyManagerException(ex);
		}
		debug.exit(strings[41], className, strings[52]);
		return latestDKICounter;
	}

	public static byte[] LongToByteArray(long L, int length)
		throws Exception
	{
		byte A[] = new byte[length];
		String seq = Long.toHexString(L);
		if (seq.length() % 2 == 1)
		{
			seq = (new StringBuilder()).append("0").append(seq).toString();
		}
		if (seq.length() / 2 > length)
		{
			throw new Exception(strings[50]);
		}
		int idx = length - seq.length() / 2;
		for (int i = 0; i < seq.length(); i += 2)
		{
			A[i / 2 + idx] = (byte)(Character.digit(seq.charAt(i), 16) << 4 | Character.digit(seq.charAt(i + 1), 16));
		}

		return A;
	}

	/*
	 * Create a group element in the key group data store.
	 */

	public void addGroup(String name) throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[10]);
		if (name == null)
			throw new KeyManagerException(strings[3]);
		if (docIn.getElementsByTagName(strings[6]).getLength() > 0)
		{
			try
			{
				NodeList kgaList = docIn.getElementsByTagName(strings[5]);
				// Search the Groups for a group by this name
				for (int i = 0; i < kgaList.getLength(); i++)
				{
					if (((Element)kgaList.item(i)).getAttribute(strings[7]).compareTo(name) == 0)
					{
						// Ensure there are not two or more entries with the
						// same name
						throw new KeyManagerException(strings[8]);
					}
				}

				Element target = ((Element)docIn.getElementsByTagName(strings[6]).item(0));
				Element entryElement = docIn.createElement(strings[5]);
				entryElement.setAttribute(strings[7], name);
				entryElement.setAttribute(strings[9], "");
				target.appendChild(entryElement);
			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[10]);
		} else
		{
			throw new KeyManagerException(strings[1]);
		}
	}

	/*
	 * Delete the entire Key group.
	 */

	public void deleteGroup(String name) throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[2]);
		if (name == null)
			throw new KeyManagerException(strings[3]);
		if (docIn.getElementsByTagName(strings[6]).getLength() > 0)
		{
			try
			{
				Element tar = ((Element)docIn.getElementsByTagName(strings[6]).item(0));
				NodeList kgaLst = docIn.getElementsByTagName(strings[5]);
				// Search the Groups for a group by this name and remove it
				// if found.
				for (int j = 0; j < kgaLst.getLength(); j++)
				{
					if (((Element)kgaLst.item(j)).getAttribute(strings[7]).compareTo(name) == 0)
					{
						tar.removeChild(((Element)kgaLst.item(j)));
					}
				}

			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[2]);
		} else
		{
			throw new KeyManagerException(strings[1]);
		}
	}

	/*
	 * Remove an alias entry from the named key group.
	 */

	public void removeAliasFromGroup(String alias, String KRI) throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[51]);
		if (KRI == null || alias == null)
			throw new KeyManagerException(strings[26]);
		if (docIn.getElementsByTagName(strings[6]).getLength() > 0)
		{
			try
			{
				NodeList kgaList = docIn.getElementsByTagName(strings[5]);
				// Search the Groups for a group by this name
				for (int i = 0; i < kgaList.getLength(); i++)
				{
					if (((Element)kgaList.item(i)).getAttribute(strings[7]).compareTo(KRI) != 0)
						continue;
					// It is a group to remove the alias from.
					Element target = (Element)kgaList.item(i);
					NodeList kgkeberon = target.getElementsByTagName(strings[22]);
					for (int j = kgkeberon.getLength() - 1; j >= 0; j--)
					{
						if (((Element)kgkeberon.item(j)).getAttribute(strings[17]).compareTo(alias) == 0)
						{
							target.removeChild((Element)kgkeberon.item(j));
						}
					}

				}

			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[51]);
		} else
		{
			throw new KeyManagerException(strings[1]);
		}
	}

	/*
	 * Copy the alias entry found in the source group into the target group.
	 */
	public void addAliasToGroup(String alias, String group, String sourceGroup) throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[27]);
		if (group == null || alias == null || sourceGroup == null)
			throw new KeyManagerException(strings[26]);
		if (docIn.getElementsByTagName(strings[6]).getLength() > 0)
		{
			try
			{
				Element source = null;
				Element target = null;
				NodeList kgaList = docIn.getElementsByTagName(strings[5]);
				// Search the Groups for the source and target groups
				for (int i = 0; i < kgaList.getLength(); i++)
				{
					String compString = ((Element)kgaList.item(i)).getAttribute(strings[7]);
					if (compString.compareTo(sourceGroup) == 0)
					{
						NodeList kgkeberon = ((Element)kgaList.item(i)).getElementsByTagName(strings[22]);
						for (int j = 0; j < kgkeberon.getLength(); j++)
						{
							if (((Element)kgkeberon.item(j)).getAttribute(strings[17]).compareTo(alias) == 0)
								source = (Element)kgkeberon.item(j);
						}

					} else
					if (compString.compareTo(group) == 0)
						target = (Element)kgaList.item(i);
				}

				if (target == null)
					throw new KeyManagerException(strings[28]);
				if (source == null)
					throw new KeyManagerException(strings[29]);
				target.appendChild(source.cloneNode(true));
			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[27]);
		} else
		{
			throw new KeyManagerException(strings[1]);
		}
	}

	private byte[] getKeyGroupEncryptionKey() throws KeyManagerException
	{
		debug.entry(strings[4], className, strings[49]);
		if (kgEncKey == null)
		{
			byte encByteA[] = null;
			try
			{
				String encPINHashStr = null;
				Element temp = (Element)docIn.getElementsByTagName(strings[6]).item(0);
				encPINHashStr = temp.getAttribute(strings[32]);
				if (base64dec == null)
					base64dec = new BASE64Decoder();
				// decode the BASE64
				encByteA = base64dec.decodeBuffer(encPINHashStr);
				// Decrypt the stored value with the configured key
				kgEncKey = com.ibm.keymanager.keygroups.a.KeyGroupCipher.crypt(encByteA, ((String)DTconf.get(strings[38])).getBytes(UTF8), 2);
			}
			catch (Exception e)
			{
				throw new KeyManagerException(e);
			}
			debug.exit(strings[4], className, strings[49]);
			return kgEncKey;
		} else
		{
			debug.exit(strings[4], className, strings[49]);
			return kgEncKey;
		}
	}

}
