/*
 * Loads a properties configuration file and, for each of up to three passwords, either keeps an
 * existing smudged property or takes the clear-text property (prompting when it is missing, empty
 * or too long). It turns that value into a SmudgedBytes, stores its hex form under the smudged key
 * and removes the clear-text keys before writing the file back. Construction runs the whole
 * sequence, and getInstance keeps one shared instance. The properties, the file name and the
 * clear-text copies are static, so every caller sees the state left by the most recent init.
 */
package com.ibm.keymanager.util;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.i18n.Messages;
import com.ibm.keymanager.logic.Logic;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Properties;

/** Prompts for the configuration passwords when needed and stores them
 * smudged in the configuration file instead of in clear text.
 */
public class SecureAndSmudgePWs {

    public static final String KEYSTORE_PASSWORD_PROMPT = decode("");
    private static final String EKM_TRANSPORT_LISTENER_SSL_PASSWORD_PROMPT = decode("");
    private static final String EKM_ADMIN_SSL_PASSWORD_PROMPT = decode("");

    // Encoded strings, decoded at class load.
    private static final String[] STRINGS = {
	decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode(""),
	decode(""), decode(""), decode(""), decode("")
    };

    private Messages messages;

    private BufferedReader br = null;
    private static String prop_input = null;
    /**
     * Static and replaced on each init, so a second construction discards the properties loaded by
     * the first.
     */
    private static Properties cfg_properties = null;
    private FileInputStream cfgfile_in = null;
    private FileOutputStream cfgfile_out = null;
    public static final int CONF_KS_PW = 0;
    public static final int ADMIN_SSL_PW = 1;
    public static final int TRANSPORT_SSL_PW = 2;

    /**
     * Each is set only when smudge_cfg_passwords smudges that password during this run, and stays
     * null when the smudged property was already present.
     */
    public static String ks_clear_pw = null;
    public static String admin_ssl_pw = null;
    public static String tl_ssl_pw = null;
    public static String tl_clear_pw = null; 

    static SmudgedBytes config_pw_smudged_bytes = null;
    static SmudgedBytes config_trust_pw_smudged_bytes = null;
    static SmudgedBytes config_ssl_pw_smudged_bytes = null;
    /**
     * Lengths of 128 or more are rejected, so accepted passwords are 1 to 127 characters, which
     * also fits the signed length byte that SmudgedBytes stores.
     */
    public static final int PASSWORD_LIMIT = 128;

    private static String config_keystore_password = null;
    public static InputStream in = System.in;
    public static OutputStream out = System.out;
    private KMSDebug debug;
    private static boolean initd = false;

    private static OutputStream outs = null;

    private static InputStream ins = null;
    private static SecureAndSmudgePWs theInst = null;
    private boolean initServer = false;
    private static String cfg_file_name = null;

    /** Reverses the XOR encoding of the embedded strings. */
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	// Each character is XORed with one of five keys chosen by its position mod 5; for example,
	// index 7 uses 7 % 5 = 2, so 0x31. Applying the same keys again restores the input.
	for (int i = 0; i < chars.length; i++) {
	    switch (i % 5) {
		case 0:
		    chars[i] ^= 0x4d;
		    break;
		case 1:
		    chars[i] ^= 0x20;
		    break;
		case 2:
		    chars[i] ^= 0x31;
		    break;
		case 3:
		    chars[i] ^= 0x2a;
		    break;
		default:
		    chars[i] ^= 0x6a;
	    }
	}
	return new String(chars).intern();
    }

    /** Loads the configuration file and smudges its passwords. */
    public SecureAndSmudgePWs(String cfgFileName, boolean initServer)
	throws KeyManagerException {
	// Messages must be loaded before init, because smudge_cfg_passwords uses them for prompts and
	// warnings.
	messages = Messages.getMessages(STRINGS[19]);
	init(cfgFileName, initServer);
	// Set only after init returns; if init throws, theInst keeps whatever value it had before.
	theInst = this;
    }

    /** 
      * Singleton access to configuration passwords
      */
    public synchronized static SecureAndSmudgePWs getInstance(String cfgFileName, boolean initServer)
	throws KeyManagerException {
	// Only the first call's arguments take effect; later calls return the existing instance and
	// ignore their file name and flag.
	if (theInst == null) {
	    theInst = new SecureAndSmudgePWs(cfgFileName, initServer);
	}
	return theInst;
    }

    /** 
      * Singleton access to configuration passwords
      */
    public static SecureAndSmudgePWs getInstance()
	throws KeyManagerException {
	// Not synchronized, and returns null until an instance has been constructed.
	return theInst;
    }

    private void init(String cfg_file_name, boolean initServer) throws KeyManagerException {
	this.initServer = initServer;
	try {
	    cfgfile_in = new FileInputStream(cfg_file_name);
	    // This assigns the static field, which the parameter shadows. It must be set before
	    // smudging because the rewrite opens this name for output.
	    this.cfg_file_name = cfg_file_name;
	    cfg_properties = new Properties();
	    cfg_properties.load(cfgfile_in);
	    // The input stream is closed before smudge_cfg_passwords reopens the same file for
	    // writing.
	    cfgfile_in.close();
	    
	    this.smudge_cfg_passwords();
	} catch (Exception e) {
	    // Any failure, such as a missing file, a read error or an error while smudging, becomes a
	    // KeyManagerException carrying only the message, and initd stays false.
	    throw new KeyManagerException (e.getMessage());
	}
	initd = true;
    }

    /** Converts bytes to a hex string. */
    private String byteToString(byte[] bytes) {
	// Each byte becomes hex without zero padding, so {0x0A, 0xFF} gives "aff". An empty array
	// throws at bytes[0].
	StringBuffer buffer = new StringBuffer();
	buffer.append(Integer.toHexString(bytes[0] & 0xFF));
	for (int i = 1; i < bytes.length; i++) {
	    buffer.append(new String("" + Integer.toHexString(bytes[i] & 0xFF)));
	}
	return buffer.toString();
    }
    /** Prompts for a password while a mask thread hides the echo. */
    private String promptPassword(String prompt) {
	PasswordMask mask = new PasswordMask(this);
	// The thread is started before masking is switched on, so it may spin briefly until
	// setMask(true) is seen.
	mask.start();
	mask.setMask(true);
	if (prompt == null) {
	    System.out.print(STRINGS[18]);
	} else {
	    System.out.print(prompt);
	}
	String line = null;
	// Created once and reused, so input already buffered by one prompt is still there for the
	// next.
	if (br == null) br = new BufferedReader(new InputStreamReader(System.in));
	try {
	    // Returns null at end of stream, and also when an IOException is swallowed below.
	    line = br.readLine();
	} catch (IOException ioe) {
	}
	// Masking is turned off before done is set, and the busy wait holds the caller until the
	// thread has exited, so no mask text is printed after the password is returned.
	mask.setMask(false);
	mask.setDone(true);
	while (mask.isAlive()) {

	}
	return line;
    }

    /** Prints and returns the invalid input message. */
    private String invalidInput() {
	System.out.println(messages.getString(STRINGS[17]));
	return messages.getString(STRINGS[17]);
    }

    /** Smudges the configured passwords, prompting for missing or too long
	ones, and rewrites the configuration file without the clear text values.
	*/
    public void smudge_cfg_passwords() {
	String cpw = null; 
	String ttpw = null;
	String sslpw = null;

	// The keystore and admin SSL passwords are handled only for server initialization, while the
	// block further down runs on every call.
	if (initServer) {
	    // If the smudged property already exists, nothing is read or prompted for this password.
	    if (cfg_properties.getProperty(STRINGS[5]) == null) {
		cpw = cfg_properties.getProperty(STRINGS[1]);
		if (cpw != null && cpw.length() >= PASSWORD_LIMIT) {
		    System.out.println(STRINGS[12]+messages.getString(STRINGS[9]));
		} 
		// Prompts until the length is between 1 and 127; for example, a 128-character entry prints
		// the limit message and prompts again.
		if (cpw == null || cpw.length() == 0 || cpw.length() >= PASSWORD_LIMIT) {
		    do {
			cpw = promptPassword(STRINGS[3]+messages.getString(STRINGS[15])+
					STRINGS[6]);
			if (cpw.length() >= PASSWORD_LIMIT) {
			    System.out.println(messages.getString(STRINGS[0]));
			}
		    } while (cpw.length() >= PASSWORD_LIMIT || cpw.length() <= 0);
		}
		// getBytes uses the platform default charset, so non-ASCII input can yield more bytes than
		// characters.
		byte[] master_configuration_password = cpw.getBytes();
		config_pw_smudged_bytes = new SmudgedBytes(master_configuration_password);
		// The hex string covers all of contents, including the leading fudge and length bytes.
		String smudged_config_pw_string = Logic.byteArrayToHexString(config_pw_smudged_bytes.contents);
		cfg_properties.setProperty(STRINGS[5], smudged_config_pw_string);
		ks_clear_pw = cpw;
	    }

	    if (cfg_properties.getProperty(STRINGS[13]) == null) {
		sslpw = cfg_properties.getProperty(STRINGS[8]);
		if (sslpw != null && sslpw.length() >= PASSWORD_LIMIT) {
		    System.out.println(STRINGS[2]+messages.getString(STRINGS[9]));
		}
		if (sslpw == null || sslpw.length() == 0 || sslpw.length() >= PASSWORD_LIMIT) {
		    do {
			sslpw = promptPassword(STRINGS[14]+messages.getString(STRINGS[15])+
					STRINGS[10]);
			if (sslpw.length() >= PASSWORD_LIMIT) {
			    System.out.println(messages.getString(STRINGS[0]));
			}
		    } while (sslpw.length() >= PASSWORD_LIMIT || sslpw.length() <= 0);
		}
		if (sslpw != null && sslpw.length() != 0) {
		    byte[] cl_ssl_password = sslpw.getBytes();
		    config_ssl_pw_smudged_bytes = new SmudgedBytes(cl_ssl_password);
		    String smudged_ssl_pw_string = Logic.byteArrayToHexString(config_ssl_pw_smudged_bytes.contents);
		    cfg_properties.setProperty(STRINGS[13], smudged_ssl_pw_string);
		    admin_ssl_pw = sslpw;
		}
	    }
	}

	// Runs whether or not initServer is set.
	if (cfg_properties.getProperty(STRINGS[4]) == null) {
	    ttpw = cfg_properties.getProperty(STRINGS[16]);
	    if (ttpw != null && ttpw.length() >= PASSWORD_LIMIT) {
		System.out.println(STRINGS[11]+messages.getString(STRINGS[9]));
	    }
	    if (ttpw == null || ttpw.length() == 0 || ttpw.length() >= PASSWORD_LIMIT) {
		do {
		    ttpw = promptPassword(STRINGS[7]+messages.getString(STRINGS[15])+
					STRINGS[10]);
		    if (ttpw.length() >= PASSWORD_LIMIT) {
			System.out.println(messages.getString(STRINGS[0]));
		    }
		} while (ttpw.length() >= PASSWORD_LIMIT || ttpw.length() <= 0);
	    }
	    byte[] _tpw = ttpw.getBytes();
	    config_trust_pw_smudged_bytes = new SmudgedBytes(_tpw);
	    String smudged_trust_pw_string = Logic.byteArrayToHexString(config_trust_pw_smudged_bytes.contents);
	    cfg_properties.setProperty(STRINGS[4], smudged_trust_pw_string);

	    tl_ssl_pw = ttpw;
	}
	try {
	    // The clear-text keys are removed on every call, even when nothing new was smudged.
	    // Properties.store then writes a timestamp comment and does not keep the file's original
	    // comments or key order.
	    cfg_properties.remove(STRINGS[1]);
	    cfg_properties.remove(STRINGS[8]);
	    cfg_properties.remove(STRINGS[16]);
	    cfgfile_out = new FileOutputStream(cfg_file_name);
	    cfg_properties.store(cfgfile_out, null);
	    cfgfile_out.flush();
	    cfgfile_out.close();
	} catch (Exception e) {
	    // Write failures are only printed; the in-memory properties and static fields keep their
	    // new values.
	    e.printStackTrace();
	}
    }
}
