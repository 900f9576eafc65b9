package com.ibm.keymanager.config;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.logic.Logic;
import com.ibm.keymanager.util.SmudgedBytes;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The Configuration class for KeyMgr.
 * 
 */
public class ConfigImpl extends Config {

	private static final String WINCONFFILE = decode(decode(""));

	private static final String IXCONFFILE = decode(decode(""));

	// tracer for debugging.
	private static KMSDebug debug = null;

	// string representing the current class used for debugging.
	private static String className = (decode(decode("")));

	// instance of ConfigImpl allowing Singleton access.
	private static ConfigImpl configInstance = (new ConfigImpl());

	// in-memory table used when key manager is running.
	private static Hashtable configInMemory = (new Hashtable(25));

	private static Properties props = (new Properties());

	private static FileInputStream fis = (null);

	private static FileOutputStream fos = (null);

	private static String configFile = (null);

	/**
	 * Initializes the configuration file. Used by client modules when reading
	 * the configuration file.
	 * 
	 * @throws KeyManagerException
	 *             if a pre-defined error condition is encountered.
	 */
	public void init() throws KeyManagerException {
		debug = (KMSDebug.getInstance());
		debug.entry(strings[0], className, strings[10]);
		String property = System.getProperty(strings[13]);
		debug.trace(strings[0], className, strings[10], property);
		if (property.toUpperCase().indexOf(strings[9]) != -1) {
			debug.trace(strings[0], className, strings[10], strings[11]);
			load(WINCONFFILE);
		} else if (property.toUpperCase().indexOf("") != -1) {
			debug.trace(strings[0], className, strings[10], property + strings[12]);
			load(IXCONFFILE);
		} else {
			debug.trace(strings[0], className, strings[10], property + strings[12]);
			load(IXCONFFILE);
		}
		debug.exit(strings[0], className, strings[10]);
	}

	/**
	 * Initializes the configuration file. Used by client modules when reading
	 * the configuration file.
	 * 
	 * @param inFile
	 *            The name to the configuration file
	 * @throws KeyManagerException
	 *             if a pre-defined error condition is encountered.
	 */
	public void init(String inFile) throws KeyManagerException {
		debug = (KMSDebug.getInstance());
		debug.entry(strings[0], className, strings[10]);
		if (inFile != null) {
			load(inFile);
		} else {
			this.init();
		}
		debug.exit(strings[0], className, strings[10]);
	}

	/**
	 * Loads properties from the file
	 * 
	 * @throws KeyManagerException
	 *             if a pre-defined error condition is encountered.
	 */
	public static void load(String inFile) throws KeyManagerException {
		// tracer for debugging.
		debug.entry(strings[0], className, strings[1]);
		if (inFile == null) {
			String property = System.getProperty(strings[13]);
			String initFile = null;
			if (property.toUpperCase().indexOf(strings[9]) != -1) {
				initFile = WINCONFFILE;
				debug.trace(strings[0], className, strings[10],
						strings[11]);
			} else if (property.toUpperCase().indexOf("") != -1) {
				initFile = IXCONFFILE;
				debug.trace(strings[0], className, strings[10], property
						+ strings[12]);
			}
			configFile = (initFile);
		} else {
			configFile = (inFile);
		}

		try {
			debug
					.trace(strings[0], className, strings[1],
							configFile);
			// Load the properties...
			fis = (new FileInputStream(configFile));
			props.clear();
			props.load(fis);
			fis.close();
		} catch (FileNotFoundException fnfe) {
			throw (new KeyManagerException(fnfe));
		} catch (IOException e) {
			throw (new KeyManagerException(e));
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException x) { }
		}

		// Merge, in case of re-read...
		buildConfig(props);
		debug.exit(strings[0], className, strings[1]);
		return;
	}

	/**
	 * Add the specified keyword and property.
	 * 
	 * @param keyword
	 *            The keyword lookup value.
	 * @param value
	 *            The value.
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */
	public void add(String keyword, Object value) throws KeyManagerException {
		debug.entry(strings[0], className, strings[15]);

		try {
			if (keyword.toLowerCase().indexOf(strings[6]) == 0) {
				debug.trace(strings[0], className, strings[15],
						keyword + strings[14] + value);
			}
			configInMemory.put(keyword, value);
		} catch (NullPointerException npe) {
			throw new KeyManagerException(npe);
		}
		debug.exit(strings[0], className, strings[15]);
		return;
	}

	/**
	 * deletes the specified keyword and property.
	 * 
	 * @param keyword
	 *            The keyword lookup value.
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */
	public void delete(String keyword) throws KeyManagerException {
		debug.entry(strings[0], className, strings[21]);

		try {
			if (keyword.toLowerCase().indexOf(strings[6]) == 0) {
				debug.trace(strings[0], className, strings[21],
						keyword);
			}
			configInMemory.remove(keyword);
		} catch (NullPointerException npe) {
			throw new KeyManagerException(npe);
		}
		debug.exit(strings[0], className, strings[21]);
		return;
	}

	/**
	 * Replaces the specified property with the new value.
	 * 
	 * @param keyword
	 *            The keyword lookup value.
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */
	public void replace(String keyword, Object value) throws KeyManagerException {
		debug.entry(strings[0], className, strings[24]);

		try {
			if (keyword.toLowerCase().indexOf(strings[6]) == 0) {
				debug.trace(strings[0], className, strings[24],
						keyword + strings[14] + value);
				debug
						.trace(strings[0], className, strings[24],
								keyword + strings[25]
										+ configInMemory.get(keyword));
			}
			configInMemory.remove(keyword);
			configInMemory.put(keyword, value);
		} catch (NullPointerException npe) {
			throw new KeyManagerException(npe);
		}
		debug.exit(strings[0], className, strings[24]);
		return;
	}

	/**
	 * Reads the configuration information from the configuration file.
	 * 
	 * @throws KeyManagerException
	 *             if a pre-defined error condition is encountered.
	 */
	public void reload() throws KeyManagerException {
		debug.entry(strings[0], className, strings[33]);

		try {
			debug.trace(strings[0], className, strings[33],
					configFile);
			// Load the properties...
			fis = (new FileInputStream(configFile));
			props.clear();
			props.load(fis);
			fis.close();
		} catch (FileNotFoundException fnfe) {
			throw (new KeyManagerException(fnfe));
		} catch (IOException e) {
			throw (new KeyManagerException(e));
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException x) { }
		}

		// Overwrite everything...
		configInMemory.clear();
		buildConfig(props);
		debug.exit(strings[0], className, strings[33]);
		return;
	}

	/**
	 * Returns a hastable containing the config values
	 * 
	 * @return A Hashtable
	 */
	public Hashtable get() {
		debug.entry(strings[0], className, strings[3]);
		// Allocate the return Hashtable...
		Hashtable ret = (new Hashtable(configInMemory.size()));
		// Set up an iterator over the keys in configInMemory...
		Enumeration keys = configInMemory.keys();
		// Iterate the Enumeration and build the Hashtable to be returned...
		Object key = (null);
		while (keys.hasMoreElements()) {
			key = keys.nextElement();
			ret.put(key, configInMemory.get(key));
		}
		debug.exit(strings[0], className, strings[3]);
		return ret;
	}

	/**
	 * Returns the property for the specified keyword.
	 * 
	 * @param keyword
	 *            The keyword lookup value.
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 * @return The Object corresponding to the keyword lookup value.
	 */
	public Object get(String keyword) throws KeyManagerException {
		debug.entry(strings[0], className, strings[3]);
		if (keyword == null) {
			return (null);
		}

		Object retval = (null);
		try {
			if (keyword.equals(strings[27])) {
				String enc = (String) configInMemory.get(strings[31]);
				if (enc == null) {
					return (null);
				}
				retval = SmudgedBytes.getClearTextPWstring(
						Logic.hexStringToByteArray(enc));
				return (retval);
			}

			if (keyword.equals(strings[29])) {
				String enc = (String) configInMemory.get(strings[28]);
				if (enc == null) {
					return (null);
				}
				retval = SmudgedBytes.getClearTextPWstring(
						Logic.hexStringToByteArray(enc));
				return (retval);
			}

			if (keyword.equals(strings[26])) {
				String enc = (String) configInMemory.get(strings[30]);
				if (enc == null) {
					return (null);
				}
				retval = SmudgedBytes.getClearTextPWstring(
						Logic.hexStringToByteArray(enc));
				return (retval);
			}

			retval = configInMemory.get(keyword);
			if (keyword.toLowerCase().indexOf(strings[6]) == -1) {
				debug.trace(strings[0], className, strings[3],
						keyword + strings[14] + retval);
			}
		} catch (NullPointerException npe) {
			throw (new KeyManagerException(npe));
		}
		debug.exit(strings[0], className, strings[3]);
		// Return string literals as Strings (vs. Objects)...
		if (retval instanceof String)
			return ((String) retval).trim();
		else
			return (retval);
	}

	/**
	 * Close/shutdown with sync
	 * 
	 */
	public void shutdown() throws KeyManagerException {
		debug.entry(strings[0], className, strings[2]);
		sync();
		debug.exit(strings[0], className, strings[2]);
		return;
	}

	/**
	 * Update the configuration file to contain the current properties.
	 * 
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */
	public void sync() throws KeyManagerException {
		debug = (KMSDebug.getInstance());
		debug.entry(strings[0], className, strings[23]);

		try {
			write();
		} catch (Exception e) {
			throw new KeyManagerException(e);
		}
		debug.exit(strings[0], className, strings[23]);
		return;
	}

	/**
	 * Update the configuration file to contain the provided properties.
	 * 
	 * @param table
	 *            The Hashtable containing the properties
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */
	public void sync(Hashtable table) throws KeyManagerException {
		debug.entry(strings[0], className, strings[23]);
		configInMemory.clear();
		Enumeration enu = table.keys();
		Object obj;

		while (enu.hasMoreElements()) {
			obj = enu.nextElement();
			configInMemory.put(obj, table.get(obj));
		}

		try {
			write();
		} catch (Exception e) {
			throw new KeyManagerException(e.getMessage());
		}
		debug.exit(strings[0], className, strings[23]);
		return;
	}

	/**
	 * Helper method for loading the configuration file.
	 * 
	 * @param props
	 *            The java.util.Properties to process.
	 */
	private static void buildConfig(Properties props) {
		debug.entry(strings[0], className, strings[4]);

		// Set up our Enumeration...
		Enumeration enu = props.propertyNames();
		// Iterate the Enumeration...
		String property = null;
		String key = null;
		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();
			property = null;
			// Now take a look at what we retrieved...
			property = props.getProperty(key);
			if (property.toString().length() >= 1) {
				// It's got a value, so stash it...
				if (key.toLowerCase().indexOf(strings[6]) == 0) {
					debug.trace(strings[0], className, strings[4],
							strings[7] + key + strings[8]
									+ property);
				}
				configInMemory.put(key, property);
			} else {
				if (configInMemory.get(key) != null) {
					// Do not overwrite a non-blank or non-null value...
					continue;
				}
				if (key.toLowerCase().indexOf(strings[6]) == 0) {
					debug.trace(strings[0], className, strings[4],
							strings[5] + key);
				}
				// value is either blank or null, so just stash it...
				configInMemory.put(key, props.getProperty(key));
			}
		}
		debug.exit(strings[0], className, strings[4]);
		return;
	}

	/**
	 * Will merge the specified configuration with the existing configuration
	 * data.
	 * 
	 * @param props
	 *            The java.util.Properties to merge with.
	 */
	private static void mergeConfig(Properties props) {
		debug.entry(strings[0], className, strings[22]);

		// Set up our Enumeration...
		Enumeration enu = props.propertyNames();
		// Iterate the Enumeration...
		String property = null;
		String key = null;
		while (enu.hasMoreElements()) {
			key = (String) enu.nextElement();
			property = null;
			// Now take a look at what we retrieved...
			property = props.getProperty(key);
			if (property.toString().length() >= 1) {
				// It's got a value, so stash it...
				configInMemory.put(key, property);
				if (key.toLowerCase().indexOf(strings[6]) == 0) {
					debug.trace(strings[0], className, strings[22],
							strings[7] + key + strings[8]
									+ property);
				}
			} else {
				if (configInMemory.get(key) != null) {
					// Do not overwrite a non-blank or non-null value...
					continue;
				}
				debug.trace(strings[0], className, strings[22],
						strings[5] + key);
				// value is either blank or null, so just stash it...
				configInMemory.put(key, props.getProperty(key));
			}
		}
		debug.exit(strings[0], className, strings[22]);
		return;
	}

	/**
	 * Writes the current keyword/value pairs to the configuration file.
	 * 
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */
	private static synchronized void write() throws Exception {
		debug.entry(strings[0], className, strings[20]);
		// Make sure no one else is writing to the file...
		synchronized (configFile) {
			debug.trace(strings[0], className, strings[20],
					configFile);
			File f = (new File(configFile));
			File tempF = (new File(configFile + strings[18]));
			if (!tempF.exists()) {
				try {
					tempF.createNewFile();
				} catch (IOException e1) {
					File folder = tempF.getAbsoluteFile().getParentFile();
					if (folder.exists()) {
						throw (KeyManagerException) new KeyManagerException()
								.initCause(e1);
					}
					if (!folder.mkdirs()) {
						throw (new KeyManagerException(strings[19]
								+ configFile + strings[17]));
					}
					try {
						tempF.createNewFile();
					} catch (IOException x) {
						throw (KeyManagerException) new KeyManagerException()
								.initCause(x);
					}
				}
			}
			fos = (new FileOutputStream(tempF));
			// Set up our Enumeration...
			Enumeration keys = configInMemory.keys();
			// enumerate through the in-memory table and write it.
			Object key = (null);
			String element = (null);
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				element = key + strings[14]
						+ String.valueOf(configInMemory.get(key)).replace("\\", "\\\\") + "\n";
				if (element.toLowerCase().indexOf(strings[6]) == 0) {
					debug.trace(strings[0], className, strings[20], ""
							+ element);
				}
				if (configInMemory.get(key) != null) {
					try {
						fos.write(element.getBytes());
						fos.flush();
					} catch (IOException e) {
						fos.close();
						throw e;
					}
				}
			}
			fos.close();
			Files.move(tempF.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
		} // exit the critical section
		debug.exit(strings[0], className, strings[20]);
		return;
	}

	/**
	 * Write the current keyword/value pairs to the configuration file.
	 * 
	 * @param target
	 *            a String for the target file.
	 * @throws KeyManagerException
	 *             If a pre-defined error condition is encountered.
	 */

	public void write(String target) throws KeyManagerException {
		debug.entry(strings[0], className, strings[20]);
		String saveConfigFile = configFile;
		try {
			configFile = target;
			write();
			configFile = saveConfigFile;
		} catch (Exception e) {
			configFile = saveConfigFile;
			throw new KeyManagerException(e);
		}
		debug.exit(strings[0], className, strings[20]);
		return;
	}

	/**
	 * merges the specified File with the existing configuration.
	 * 
	 * @param inFile
	 *            The file to be merged.
	 * @throws KeyManagerException
	 *             if a pre-defined error condition is encountered.
	 */
	public void merge(File inFile) throws KeyManagerException {
		Hashtable hash = (new Hashtable(25));
		debug.entry(strings[0], className, strings[16]);
		if (inFile == null) {
			return;
		}

		try {
			props = new Properties();
			fis = new FileInputStream(inFile);
			props.load(fis);
			// Merge, in case of re-read...
			mergeConfig(props);
			fis.close();
		} catch (IOException e) {
			throw new KeyManagerException(e);
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException x) { }
		}
		debug.exit(strings[0], className, strings[16]);
		return;
	}

	/**
	 * loads the specified File.
	 * 
	 * @param inFile
	 *            The file to be loaded.
	 * @throws KeyManagerException
	 *             if a pre-defined error condition is encountered.
	 */
	public void load(File inFile) throws KeyManagerException {
		debug.entry(strings[0], className, strings[1]);
		if (inFile == null) {
			return;
		}

		try {
			debug.trace(strings[0], className, strings[1],
					inFile.getName());
			props = new Properties();
			fis = new FileInputStream(inFile);
			props.load(fis);
			// Merge, in case of re-read...
			buildConfig(props);
			fis.close();
		} catch (IOException e) {
			throw new KeyManagerException(e);
		} finally {
			try { if (fis != null) fis.close(); } catch (IOException x) { }
		}
		debug.exit(strings[0], className, strings[1]);
		return;
	}

	/**
	 * returns an Enumeration of the keys in the current configuration.
	 * 
	 */
	public Enumeration list() {
		debug.entry(strings[0], className, strings[32]);
		debug.exit(strings[0], className, strings[32]);
		return configInMemory.keys();
	}

	private static final String[] strings;
	static {
		String[] tmp = new String[34];
		tmp[0] = decode(decode(""));
		tmp[1] = decode(decode(""));
		tmp[2] = decode(decode(""));
		tmp[3] = decode(decode(""));
		tmp[4] = decode(decode(""));
		tmp[5] = decode(decode(""));
		tmp[6] = decode(decode(""));
		tmp[7] = decode(decode(""));
		tmp[8] = decode(decode(""));
		tmp[9] = decode(decode(""));
		tmp[10] = decode(decode(""));
		tmp[11] = decode(decode(""));
		tmp[12] = decode(decode(""));
		tmp[13] = decode(decode(""));
		tmp[14] = decode(decode(""));
		tmp[15] = decode(decode(""));
		tmp[16] = decode(decode(""));
		tmp[17] = decode(decode(""));
		tmp[18] = decode(decode(""));
		tmp[19] = decode(decode(""));
		tmp[20] = decode(decode(""));
		tmp[21] = decode(decode(""));
		tmp[22] = decode(decode(""));
		tmp[23] = decode(decode(""));
		tmp[24] = decode(decode(""));
		tmp[25] = decode(decode(""));
		tmp[26] = decode(decode(""));
		tmp[27] = decode(decode(""));
		tmp[28] = decode(decode(""));
		tmp[29] = decode(decode(""));
		tmp[30] = decode(decode(""));
		tmp[31] = decode(decode(""));
		tmp[32] = decode(decode(""));
		tmp[33] = decode(decode(""));
		strings = tmp;
	}

	// Single-character strings get an extra mask on their first character.
	private static char[] decode(String s) {
		char[] chars = s.toCharArray();
		if (chars.length == 0)
			return chars;
		int length;
		do {
			length = chars.length;
			if (length >= 2) {
				return chars;
			}
		} while (length == 0);
		chars[0] ^= 0x45;
		return chars;
	}

	// XORs each character with a repeating five-value key.
	private static String decode(char[] chars) {
		int length = chars.length;
		if (length == 0)
			return "";
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 0x38;
				break;

			case 1:
				key = 0x4c;
				break;

			case 2:
				key = 0x65;
				break;

			case 3:
				key = 0x48;
				break;

			default:
				key = 0x45;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < length);
		return (new String(chars)).intern();
	}
}
