/*
 * Validates the data key aliases named in the configuration and collects the usable ones in the
 * shared static vector refreshedvectorOfAliases. PrimeAndValidateDKIaliases first loads the
 * keystore through prime_ks. It then reads the alias setting from Config and compares it with the
 * key group names held by the shared KeyGroupManager in i.keyGroups. Single names, or hexadecimal
 * ranges expanded into many names, go one at a time to testAndAddVectorAlias, which fetches each
 * key from the key group manager and appends accepted aliases to the vector. An empty returned
 * string means success and a localized message means failure; failures also go to the console and
 * to the audit log through QuickAndDirtyAudit.
 */
package com.ibm.keymanager.datacollection;

import com.ibm.crypto.pkcs11impl.provider.PKCS11Key;
import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.admin.ValidatedAliases;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.audit.RuntimeEvent;
import com.ibm.keymanager.config.Config;
import com.ibm.keymanager.i;
import com.ibm.keymanager.i18n.Messages;
import com.ibm.keymanager.keygroups.KeyGroupManager;
import com.ibm.keymanager.keystore.KeyStoreLoader;
import com.ibm.keymanager.logic.Logic;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigInteger;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;

public class EKMSymmetricKeyManager {
	/**
	 * Reset from keyStore in prime_ks and loaded there by KeyStoreLoader only when it is still
	 * null.
	 */
	public KeyStore ks = null;
	private KeyStoreLoader ksLoad;
	/**
	 * Read from Config on first use by prime_ks or testAndAddVectorAlias, then cached and reused
	 * without being read again.
	 */
	private String config_keystore_password = null;
	private KMSDebug dbg = null;
	private Config config = null;
	private Audit audit;

	static final String INV_ENC_ALG;
	static final String INV_DK;
	static final String DKI_NOT_FOUND;

	/**
	 * Shared by all instances and filled at class load from ValidatedAliases.get().
	 * testAndAddVectorAlias appends accepted aliases, and its size is published to
	 * EKMKeyStoreInfoProvider.NumberofDKIaliases.
	 */
	public static Vector refreshedvectorOfAliases;
	private static EKMSymmetricKeyManager instance  ;
	private KeyStore keyStore ;

	private static Messages messages;
	private static String LINE_SEP;

	/**
	 * Message keys and audit texts are looked up by index throughout the class, so every index
	 * used must stay below the table's 74 entries.
	 */
	private static final String[] TEXT;

	static {
		// Class-load setup fills the constants, the TEXT table, the shared alias vector, the
		// message bundle and the line separator read from a system property.
		INV_DK=decode("");
		INV_ENC_ALG=decode("");
		DKI_NOT_FOUND=decode("");
		String[] table=new String[74];
		for (int index=0; index<table.length; index++) table[index]=decode("");
		TEXT=table;
		refreshedvectorOfAliases=ValidatedAliases.get();
		messages=Messages.getMessages(decode(""));
		LINE_SEP=System.getProperty(decode(""));
	}

	/**
	 * Leaves config and dbg unset; only the private constructor used by getInstance assigns them.
	 */
	public EKMSymmetricKeyManager() {
		this.ks=this.keyStore;
		audit = Audit.getInstance();
	}

	public static EKMSymmetricKeyManager getInstance(
			Config config,
			KMSDebug dbg) throws KeyManagerException {

		// Both arguments are checked before the cached instance is looked at, so a null argument
		// throws even after the singleton exists. Arguments passed after the first successful call
		// are ignored.
		if (config == null) {
			throw new KeyManagerException(TEXT[32]);
		}
		if (dbg == null) {
			throw new KeyManagerException(TEXT[33]);
		}
		if ( instance != null ) return instance;
		instance = new EKMSymmetricKeyManager(config, dbg);
		return instance;
	}

	private EKMSymmetricKeyManager(
			Config config,
			KMSDebug dbg){
		this.ks=this.keyStore;
		this.config = config;
		this.dbg = dbg;
		audit = Audit.getInstance();

	}

	/**
	 * Returns false, after printing the cause, if KeyStoreLoader cannot be obtained or
	 * loadKeyStore throws KeyManagerException. Otherwise it returns true, with the password cached
	 * for later use.
	 */
	private boolean prime_ks() {
		try {
			ksLoad=KeyStoreLoader.getInstance(config, dbg);
		} catch (Exception e) { e.printStackTrace(); return false;}
		ks=this.keyStore;

		try {

			if (config_keystore_password == null) {
				config_keystore_password = (String) config.get(TEXT[34]);

			}
			if (ks == null)
				ks = ksLoad.loadKeyStore(TEXT[35], config_keystore_password.toCharArray(), false);
			return true;
		}
		catch (KeyManagerException e) {
			System.out.println(messages.getString(TEXT[36]) );
			System.out.println(e.getLocalizedMessage()) ;
			return false;
		}

	}

	/**
	 * Returns "" when the alias is accepted and appended to the vector, TEXT[22] for an accepted
	 * key whose encoded form is null but that is not a PKCS#11 key, and a localized error message
	 * in every rejecting branch.
	 */
	private String testAndAddVectorAlias(String Alias) {
		KeyGroupManager kgm;
		String returnStr="";
		
		
		com.ibm.keymanager.keygroups.KeyBundle groupKey=null;
		String keyalgorithm=null;

		// A new manager is stored in i.keyGroups only if init succeeds. If init fails, the shared
		// field is left as it was and this uninitialized local manager is still used for the
		// lookup.
		if (i.keyGroups != null) kgm=i.keyGroups;
		else {

			kgm=new KeyGroupManager();

			try {
				kgm.init(config, audit);
				i.keyGroups =kgm;
			} catch (Exception e) { }
				
		}

		Key key;
		byte[] tempbytes1=null;

		// If the password cannot be read, it stays null and getKey is called with a null password.
		if (config_keystore_password == null) {
			try {
				config_keystore_password = (String) config.get(TEXT[34]);
			} catch (KeyManagerException e) { System.out.println(messages.getString(TEXT[53]) + e.toString());	}
		}

		try {
			if (config_keystore_password != null) groupKey=kgm.getKey(Alias, config_keystore_password.toCharArray());
			else groupKey=kgm.getKey(Alias,null);
			// A missing key gets a different message and audit text depending on whether the alias
			// has only inactive keys or is simply not found.
			if (groupKey ==null) {

				if (kgm.isAllInactive(Alias)) {
					System.out.println(messages.getString(TEXT[43])+Alias);
					QuickAndDirtyAudit(TEXT[66]+Alias+TEXT[58],TEXT[48],DKI_NOT_FOUND);
					returnStr=messages.getString(TEXT[43])+" "+Alias;
				} 
				else {
					System.out.println(messages.getString(TEXT[16])+Alias);
					QuickAndDirtyAudit(TEXT[42]+Alias+TEXT[64],TEXT[56],DKI_NOT_FOUND);
					returnStr=messages.getString(TEXT[16])+" "+Alias;
				}
				return returnStr;

			}

		} catch (Exception e1) {
			if (e1.getLocalizedMessage()!=null)
			System.out.println(messages.getString(TEXT[46])+" "+ e1.getLocalizedMessage());
			else System.out.println(messages.getString(TEXT[46]));
			System.out.println(messages.getString(TEXT[16])+Alias);
			returnStr=messages.getString(TEXT[16])+" "+Alias;
			e1.printStackTrace();
			return returnStr;
		}

		try {
			// An inactive key is rejected even though the lookup succeeded.
			if (!groupKey.isActive())
			{
				System.out.println(messages.getString(TEXT[16])+Alias);

				QuickAndDirtyAudit(Alias+TEXT[37],TEXT[60],DKI_NOT_FOUND);
				returnStr=messages.getString(TEXT[16])+" "+Alias;
				return returnStr;
			}
		} catch (Exception e1) {
			if (e1.getLocalizedMessage()!=null)
			System.out.println(messages.getString(TEXT[46])+" "+ e1.getLocalizedMessage());
			else System.out.println(messages.getString(TEXT[46]));
			System.out.println(messages.getString(TEXT[16])+Alias);
			returnStr=messages.getString(TEXT[16])+" "+Alias;
			return returnStr;
		}
		try {
			key=groupKey.getKey();
		} catch (Exception e) {
			if (e.getLocalizedMessage()!=null)
			System.out.println(messages.getString(TEXT[46])+" "+ e.getLocalizedMessage());
			else System.out.println(messages.getString(TEXT[46]));
			System.out.println(messages.getString(TEXT[16])+Alias);
			returnStr=messages.getString(TEXT[16])+" "+Alias;
			
			return returnStr;
		}
		// Only secret keys pass; a key of any other type is rejected and audited.
		if (!(key instanceof SecretKey)) {
			System.out.println(messages.getString(TEXT[16])+Alias);
			QuickAndDirtyAudit(Alias+TEXT[51],TEXT[41],DKI_NOT_FOUND);
			returnStr=messages.getString(TEXT[16])+" "+Alias;
			
			return returnStr;
		}

		try {
			keyalgorithm=key.getAlgorithm();
		} catch (Exception e) {
			if (e.getLocalizedMessage()!=null)
			System.out.println(messages.getString(TEXT[46])+" "+ e.getLocalizedMessage());
			else System.out.println(messages.getString(TEXT[46]));
			returnStr=messages.getString(TEXT[16])+" "+Alias;
			
			return returnStr;
		}


		// The key format setting falls back to TEXT[55] when Config throws or has no value.
		String keyFormatType=null;
		try {
			keyFormatType=(String)config.get(TEXT[63]);
		} catch (KeyManagerException e3) {
			e3.printStackTrace();
		}
		if (keyFormatType==null) keyFormatType=TEXT[55];

		
		// When the format matches TEXT[45], only algorithm TEXT[68] is accepted, with no length
		// check. Any other algorithm under that format, or any algorithm other than TEXT[59] under
		// another format, reaches the unsupported-algorithm report at the end.
		if (keyFormatType.equalsIgnoreCase(TEXT[45]))

		{
			if (keyalgorithm.equals(TEXT[68])) {
				refreshedvectorOfAliases.addElement(Alias);
				returnStr="";
				return(returnStr);
			}
		}
		else if (keyalgorithm.equals(TEXT[59])) {
			
			try {
				tempbytes1= key.getEncoded();
			} catch (Exception e) {
				if (e.getLocalizedMessage()!=null)
				System.out.println(messages.getString(TEXT[46])+" "+ e.getLocalizedMessage());
				else System.out.println(messages.getString(TEXT[46]));
				returnStr=messages.getString(TEXT[50])+" "+ e.getLocalizedMessage();
				e.printStackTrace();
				
				return returnStr;
			}
			
			// A key with no encoded bytes is still added. A PKCS#11 key returns "", and any other
			// key returns TEXT[22], which callers treat differently.
			if (tempbytes1==null) { 
				
				if (key instanceof PKCS11Key) {
					refreshedvectorOfAliases.addElement(Alias);
					returnStr="";
					QuickAndDirtyAudit(TEXT[40],TEXT[62],TEXT[54]);
					return returnStr;
				}
				else {
						refreshedvectorOfAliases.addElement(Alias);
						QuickAndDirtyAudit(TEXT[44],TEXT[62],TEXT[67]);
						returnStr=TEXT[22];
						return returnStr;
				}
			}
			// Exactly 32 encoded bytes are accepted. Any other length is reported and audited, yet
			// "" is returned without adding the alias, so callers see it as success.
			if (tempbytes1.length == 32) {
				refreshedvectorOfAliases.addElement(Alias);
				returnStr="";
			}
			else {
				returnStr="";
				System.out.println(messages.getString(TEXT[49]));
				QuickAndDirtyAudit(TEXT[39]+tempbytes1.length+TEXT[61],TEXT[52],INV_ENC_ALG);
			}
			return returnStr;

		}
		// The unsupported-algorithm case writes two audit records, one naming the algorithm and
		// one naming the alias.
		System.out.println(messages.getString(TEXT[65]));
		returnStr=messages.getString(TEXT[65]);
		QuickAndDirtyAudit(TEXT[57],keyalgorithm,TEXT[47]);
		QuickAndDirtyAudit(TEXT[42],Alias,TEXT[38]);
		return returnStr;
	}

	/**
	 * Throws RuntimeException when the keystore cannot be primed. Returns "" when the vector ends
	 * up non-empty and a message otherwise. The vector is not cleared here, so aliases from class
	 * load or from earlier calls count toward the final size check.
	 */
	public String PrimeAndValidateDKIaliases() {
		String returnStr="";
		String rawDKIName=null;
		String DebugString=null;
		String dataSourceKeyBasename=null;
		boolean useAlias=true;
		
			if (!prime_ks()) {
				System.out.println(messages.getString(TEXT[25]));	
				messages.getString(TEXT[25]);
				throw new  RuntimeException(TEXT[14]);
			}

			try {
				rawDKIName=(String) config.get(TEXT[4]);
			} catch (KeyManagerException e) {
				e.printStackTrace();
			}
			// A missing alias setting ends validation with a failure message and an audit record.
			if (rawDKIName==null) {
				System.out.println(messages.getString(TEXT[28]));
				returnStr=messages.getString(TEXT[28]);
				QuickAndDirtyAudit(TEXT[19],TEXT[8],INV_DK);
				return(returnStr);
			}
			String[] aliasSplit=rawDKIName.split("");
			
			// With more than one entry, any entry that names a key group rejects the whole
			// setting; group names are accepted only as a single entry.
			if (aliasSplit.length>1){
				KeyGroupManager kgm= i.keyGroups;
				Enumeration enumVar=null;
				try {
					enumVar=kgm.groups();
				}
				catch (Exception e) {
					e.printStackTrace();
					System.out.println(messages.getString(TEXT[12]));
					returnStr=messages.getString(TEXT[12]);
					QuickAndDirtyAudit(TEXT[3],TEXT[27],INV_DK);
					return(returnStr);
				}
				
				// The map acts as a set of group names, built from the manager's enumeration.
				HashMap<String, String> hm=new HashMap<String,String>();
				if (enumVar!=null)
				{
					while (enumVar.hasMoreElements())
					{
						rawDKIName=(String) enumVar.nextElement();
						hm.put(rawDKIName,rawDKIName);
					}
				}
				
				for (int i=0; i<aliasSplit.length; i++)
					if (hm.containsKey(aliasSplit[i])) {
					System.out.println(TEXT[18]);
					returnStr=messages.getString(TEXT[12]);
					QuickAndDirtyAudit(TEXT[18],TEXT[8],INV_DK);
					return(returnStr);
				}
			}
			else {
				Enumeration enumVar=null;
				
				// For a single entry, the shared manager is reused, or created and stored after a
				// successful init, before its group names are listed.
				if (i.keyGroups!=null) {
					KeyGroupManager kgm = i.keyGroups;
					try {
						enumVar = kgm.groups();
						} 
					catch (Exception e) { 
						e.printStackTrace();
						System.out.println(messages.getString(TEXT[12]));
						returnStr=messages.getString(TEXT[12]);
						QuickAndDirtyAudit(TEXT[3],TEXT[27],INV_DK);
						return(returnStr);
					}				
				}
				else {
				
					KeyGroupManager glm =new KeyGroupManager();
				
					try {
						glm.init(config, audit);
						i.keyGroups =glm;
				
						
						enumVar=glm.groups();
						} 
					catch (Exception e) { 
						e.printStackTrace();
						System.out.println(messages.getString(TEXT[12]));
						returnStr=messages.getString(TEXT[12]);
						QuickAndDirtyAudit(TEXT[3],TEXT[27],INV_DK);
						return(returnStr);
					}				
				}		

				HashMap<String, String> hm=new HashMap<String,String>();
				if (enumVar!=null)
				{
					while (enumVar.hasMoreElements())
					{
						rawDKIName=(String) enumVar.nextElement();
						hm.put(rawDKIName,rawDKIName);	
					}				
				}
				
				// A single entry that equals a group name is checked as a group. On success the
				// vector size is copied to EKMKeyStoreInfoProvider while holding the vector's
				// lock, and a size of zero is still reported as failure. An entry that is not a
				// group name falls through to the loop below.
				if (hm.containsKey(aliasSplit[0])) {
					returnStr=testAndAddVectorAlias(aliasSplit[0]);
					if (!(returnStr.equals("") )) {
						System.out.println(messages.getString(TEXT[7]));
						String returnStr1=messages.getString(TEXT[12]);
						QuickAndDirtyAudit(TEXT[31] ,TEXT[23],INV_DK);
						return(returnStr1);
					}
					else {
						
						synchronized (refreshedvectorOfAliases) {
							EKMKeyStoreInfoProvider.NumberofDKIaliases=refreshedvectorOfAliases.size();
						}
						
						if (EKMKeyStoreInfoProvider.NumberofDKIaliases == 0)
						{
							System.out.println(messages.getString(TEXT[28]));
							String returnStr1=messages.getString(TEXT[12]);
							QuickAndDirtyAudit(TEXT[11],TEXT[2],INV_DK);
							return(returnStr1);							
						}
						return(returnStr);
					}
				}
				
			}
			// Each entry is trimmed. The length of its first split part is rejected when it is
			// above 12, unless it is exactly 21.
			for (int i=0;i<aliasSplit.length;i++){
				aliasSplit[i]=aliasSplit[i].trim();
				String Keyparts[]=aliasSplit[i].split("");
				int numberofDKeys=Keyparts[0].length();
				if ((numberofDKeys>12 )&&(numberofDKeys!=21))
					{
					System.out.println(messages.getString(TEXT[5]));
					System.out.println(messages.getString(TEXT[1]));
					returnStr=messages.getString(TEXT[5] )+" "+messages.getString(TEXT[1]);
					QuickAndDirtyAudit(TEXT[29],TEXT[20],INV_DK);
					QuickAndDirtyAudit(TEXT[9],TEXT[0],INV_DK);
					return(returnStr);
				}

				try {
					// The first three characters form the base name and the text after index 3
					// becomes DebugString; a part length of 4 or less leaves DebugString empty. A
					// failure here is reported and audited, but the loop goes on.
					if (numberofDKeys<=3) {
						dataSourceKeyBasename=aliasSplit[i].substring(0,numberofDKeys);
						DebugString="";
					}
					else {
						dataSourceKeyBasename=aliasSplit[i].substring(0,3);
						if (numberofDKeys>4) DebugString=aliasSplit[i].substring(3, aliasSplit[i].length());
						else DebugString="";
					}
				} catch (Exception e) {
						System.out.println(messages.getString(TEXT[16])+" "+TEXT[17]);
						returnStr=messages.getString(TEXT[16])+" "+TEXT[17];
						QuickAndDirtyAudit(TEXT[6],TEXT[30],INV_DK);
						e.printStackTrace();
				}
			  // A DebugString that matches pattern TEXT[21] is treated as a range of numbered
			  // aliases; any other entry is checked as a single alias.
			  Pattern p = Pattern.compile(TEXT[21]);
			  Matcher m = p.matcher(DebugString);
				  
			  if (m.matches()) {
				String nextBSGs=null;
				byte tempbytes[] = null;
				Keyparts=DebugString.split("");
				// Both bounds are parsed as hexadecimal, so bounds "0A" and "0C" give stawon 10
				// and finwon 12, and the three values 10, 11 and 12 are tried.
				long finwon=new BigInteger(Keyparts[1],16).longValue();
				long stawon=new BigInteger(Keyparts[0],16).longValue();
				
				// The upper bound must be strictly greater than the lower one, so equal bounds are
				// rejected.
				if (finwon <= stawon) {
					System.out.println(messages.getString(TEXT[12]));
					returnStr=messages.getString(TEXT[12]);
					QuickAndDirtyAudit(TEXT[3],TEXT[27],INV_DK);
					return(returnStr);	
				}
				String tempBSGs=dataSourceKeyBasename+Keyparts[0];
					
				while (stawon<=(finwon )) 
			   {
						
					try {
						// Each number becomes a 9-byte array, and its hex form is appended to the
						// base name to make the candidate alias.
						tempbytes=EKMKeyStoreInfoProvider.LongToByteArray(stawon,9);
					} catch (Exception e) {e.printStackTrace();}
					
					nextBSGs=dataSourceKeyBasename+Logic.byteArrayToHexString(tempbytes);	
					
					useAlias=true;
					// When DebugString is 18 characters long and does not start with TEXT[10], the
					// candidate is skipped, but the counter still advances.
					if ((DebugString.length()==18)&&!(DebugString.substring(0,2).equals(TEXT[10]))) useAlias=false;
					
					if (useAlias) {
						returnStr=testAndAddVectorAlias(nextBSGs);
						// Inside a range, the TEXT[22] result counts as success, so a non-PKCS#11
						// key with no encoded form does not stop the loop.
						if (returnStr.equals(TEXT[22])) returnStr="";
						if (!(returnStr.equals("")) ) {
							System.out.println(messages.getString(TEXT[1]));
							returnStr=returnStr+LINE_SEP+messages.getString(TEXT[1] );
							QuickAndDirtyAudit(TEXT[26],TEXT[23],INV_DK);
							return(returnStr);
						}
					}
					stawon=stawon+1;
				}
			  }
			  else {
				  // Outside a range, any non-empty result, TEXT[22] included, ends validation with
				  // a failure.
				  returnStr=testAndAddVectorAlias(aliasSplit[i]);
				  
				  if (!(returnStr.equals("") )) {
					  System.out.println(messages.getString(TEXT[1]));
					  returnStr=returnStr+LINE_SEP+messages.getString(TEXT[1]);
					  QuickAndDirtyAudit(TEXT[15],TEXT[23],INV_DK);

					  return(returnStr);
				  }
			  }
			
			}
			// After all entries pass, an empty vector is still a failure; otherwise the last
			// step's result, normally "", is returned.
			if (refreshedvectorOfAliases.size()==0) {
				System.out.println(messages.getString(TEXT[28]));
				returnStr=messages.getString(TEXT[28]);
				QuickAndDirtyAudit(TEXT[24],TEXT[13],INV_DK);
				return(returnStr);
			}
			else return(returnStr);
	}

        private String prompt_for_ks_Password() {
		// The PasswordMask thread masks console echo while one line is read from standard input.
		// It is then told to stop, and this method spins until the thread has ended. A read error
		// leaves the result null.
		PasswordMask pwdf = new PasswordMask();
		pwdf.start();
		pwdf.setMask(true);
		System.out.print(TEXT[69]);
		String inString = null;
		BufferedReader br = null;
		if (br == null) br = new BufferedReader(new InputStreamReader(System.in));
		try {
			inString = br.readLine();
		} catch (IOException e1) {
			e1.printStackTrace(); }
		pwdf.setMask(false);
		pwdf.setDone(true);
		while (pwdf.isAlive()) {};
		return inString;
	}
	
	// Records an informational audit event for a failed check.
	public void QuickAndDirtyAudit(String aLine, String aReason, String anOperation){
		// Records nothing unless auditing is on for the TEXT[71] and TEXT[73] settings. The detail
		// is aLine, then TEXT[72], then anOperation. Any exception is printed and swallowed, so
		// auditing never interrupts validation.
		try {
		if (audit.isOn(TEXT[71],TEXT[73])){
			RuntimeEvent oAuditEvent = null;
			
			oAuditEvent = new RuntimeEvent(this,TEXT[70],aReason, false);
			oAuditEvent.setDetail(aLine+TEXT[72]+ anOperation);  
			
			audit.record(oAuditEvent);
		} 
		
		} catch (Exception e){
		e.printStackTrace();
		}
		return;
	}

	// Strings are stored XOR-scrambled and unscrambled once at class load.
	private static String decode(String scrambled) {
		// A one-character input is XORed with 0x32 first. Each character is then XORed with a key
		// picked by index modulo 5; index 7 gives 7 % 5 = 2, so key 125. The result is interned.
		char[] chars=scrambled.toCharArray();
		if (chars.length==1) chars[0]^=0x32;
		for (int index=0; index<chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0: key=98; break;
				case 1: key=42; break;
				case 2: key=125; break;
				case 3: key=103; break;
				default: key=50; break;
			}
			chars[index]=(char) (chars[index]^key);
		}
		return new String(chars).intern();
	}
}
