package com.ibm.keymanager.logic;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;
import com.ibm.keymanager.audit.Audit;
import com.ibm.keymanager.drivetable.DriveTableEntry;
import com.ibm.keymanager.transport.MessageHeader;
import com.ibm.keymanager.transport.Transport;
import com.ibm.keymanager.transport.TransportMessage;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.net.SocketTimeoutException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedList;

//
// Logic  - Main logic
//
public class Logic extends Thread
{
	Audit audit = null;
	Transport trans;
	com.ibm.keymanager.i params;
	Hashtable table = new Hashtable(10);
	volatile boolean run = true;
	KeyProtection crypto = null;
	private KMSDebug debug = KMSDebug.getInstance();
	private static String className;
	
	private static final String HEX;
	private static final int HIGHORDERMASK = 0xf0;
	private static final int LOWORDERMASK = 0x0f;
	private static final int BASE = 0x10;
	
	private static final String strings[] = new String[49];
	
	private static boolean do_oem_audit_msg_once = false;
	
	private static com.ibm.keymanager.i18n.Messages messages;
	
	// The string table is stored masked and unmasked at class load.
	static
	{
		HEX = um("");
		strings[ 0] = um("");
		strings[ 1] = um("");
		strings[ 2] = um("");
		strings[ 3] = um("");
		strings[ 4] = um("");
		strings[ 5] = um("");
		strings[ 6] = um("");
		strings[ 7] = um("");
		strings[ 8] = um("");
		strings[ 9] = um("");
		strings[10] = um("");
		strings[11] = um("");
		strings[12] = um("");
		strings[13] = um("");
		strings[14] = um("");
		strings[15] = um("");
		strings[16] = um("");
		strings[17] = um("");
		strings[18] = um("");
		strings[19] = um("");
		strings[20] = um("");
		strings[21] = um("");
		strings[22] = um("");
		strings[23] = um("");
		strings[24] = um("");
		strings[25] = um("");
		strings[26] = um("");
		strings[27] = um("");
		strings[28] = um("");
		strings[29] = um("");
		strings[30] = um("");
		strings[31] = um("");
		strings[32] = um("");
		strings[33] = um("");
		strings[34] = um("");
		strings[35] = um("");
		strings[36] = um("");
		strings[37] = um("");
		strings[38] = um("");
		strings[39] = um("");
		strings[40] = um("");
		strings[41] = um("");
		strings[42] = um("");
		strings[43] = um("");
		strings[44] = um("");
		strings[45] = um("");
		strings[46] = um("");
		strings[47] = um("");
		strings[48] = um("");
		className = um("");
		messages = com.ibm.keymanager.i18n.Messages.getMessages(um(""));
	}

	/**
	* Constructor
	* @param trans Transport
	* @param params i
	*/
	public Logic(Transport trans, com.ibm.keymanager.i params)
	{
	    //Get the instance of the audit.
	    audit = Audit.getInstance();
	    debug.entry(Logic.strings[1], Logic.className, Logic.strings[46]);
		this.trans = trans;
		this.params = params;
		debug.trace(Logic.strings[1], 
					Logic.className, 
					Logic.strings[48], 
					Logic.strings[45] + this.trans.getInetAddress());
		debug.trace(Logic.strings[1], 
					Logic.className, 
					Logic.strings[48], 
					Logic.strings[47] + this.trans.getPort());
		try
        {
        	crypto = new KeyProtection(params);
        }
        catch (Exception e)
        {
            debug.trace(Logic.strings[1], Logic.className, Logic.strings[46], e);
        	crypto = null;
        }
        debug.exit(Logic.strings[1], Logic.className, Logic.strings[46]);
	}

	/**
	 * Log run of thread.
	 */
	public void run()
	{
	    debug.entry(Logic.strings[1], Logic.className, Logic.strings[44] + getName());
	    LogicProcessMsg();
	    debug.exit(Logic.strings[1], Logic.className, Logic.strings[44] + getName());
	}


	/**
	 * Disposes of this Logic instance
	 */
	public void dispose()
	{
	    debug.entry(Logic.strings[1], Logic.className, Logic.strings[5]);
		for (Enumeration e = table.elements() ; e.hasMoreElements() ;) 
		{
			((DriveThread)e.nextElement()).shutdown();
		}
		run = false;
		debug.exit(Logic.strings[1], Logic.className, Logic.strings[5]);
	}

	
	/**
	 * Method LogicProcessMsg
	 *
	 * Main Run Loop 
	 * 
	 */
	void LogicProcessMsg()
	{
	    com.ibm.keymanager.audit.RuntimeEvent aobj = null;	//Audit object.
        try 
		{	
			//Audit the Start of the Logic module.
			if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
			    aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
			                                             Logic.strings[22],
					                                     new String(Logic.strings[13]),
					                                     true);
			    //Store the Audit object.
				audit.record(aobj);
			} //End.
			
			// Receive the Message
            TransportMessage response = trans.receive();
			
			// Get a Unwrapped byte array buffer for easy disection
            byte[] buffer = response.getMessageBody();
			
			if (debug.isOn(Logic.strings[1])) 
			{
				debug.trace(Logic.strings[1],
							Logic.className,
							Logic.strings[19],
							buffer);
			}
				
			// Get a request message wrapper
            Request msgwrapper = new Request(buffer);
			
			// Sanity check if we're doing security at all
            if (crypto == null)
            {
                //Audit the Unavailable Security message.
                if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
                    aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                                             Logic.strings[26],
		                                                     new String(Logic.strings[17]),
		                                                     false);
                    aobj.setDetail(Logic.strings[8]);
			        //Store the Audit object.
				    audit.record(aobj);
			    } //End.
            	statusMessage(buffer, (byte)-18, (byte)15);
            	return;
            }

			// Get a Request Message from the Message Wrapper
            Device req = msgwrapper.getDevice();

            byte devname[] = req.getName();
			byte devaddr[] = req.getSerial();
			String driveLabel =  
			    (new String(devname, Logic.strings[30]) + 
				new String(devaddr, Logic.strings[30]));

			String name = null;
			try 
			{
				name = new String(devaddr, Logic.strings[0]);
			} catch (Exception e) {
				name = new String(devaddr);
			}

			// Sanity check the device type
            if (!com.ibm.keymanager.i.Policy.servesType(req.getType(), null))
			{
				//Audit the Wrong access
			    //message.
			    if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
					aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
					                                         Logic.strings[26],
				                                             new String(Logic.strings[12]),
				                                             false);
                    aobj.setDetail(Logic.strings[35] + req.getType() + 
					    Logic.strings[25]);
					//Store the Audit object.
					audit.record(aobj);
				} //End.
				statusMessage(buffer, (byte)-18, (byte)2);
                return;
			}

			// Check to see if table has this drive, if not we should
			// at least consider adding it via the Property File
            DriveTableEntry currentDrive = 
                params.getDriveTable().fetchDriveEntry(devaddr, null);
            if (currentDrive != null && currentDrive.isDeleted())
			{
				currentDrive = null;
			}

			// Drive doesn't exist in the table, go and see
			// what to do with it if we have to
			if (currentDrive == null)
			{
				String policy = (String)params.getConfig().get(Logic.strings[16]);

				if (policy != null)
					debug.trace(Logic.strings[1],
								Logic.className,
								Logic.strings[19],
								Logic.strings[39] + policy);
				
				if ((policy != null) && 
					(policy.compareToIgnoreCase(Logic.strings[29]) == 0))
				{						
					try 
					{
						// Create an Entry for IT
						currentDrive = 
						    params.getDriveTable().createDriveEntry(
		                        devname, devaddr, null);
						params.getDriveTable().saveDriveEntry(currentDrive);
						//Audit the new drive creation.
						if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
						    aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                                    Logic.strings[26],
		                                            new String(Logic.strings[21] + 
		                                            	new String(name) + 
		                                            	" " + 
		                                            	byteArrayToHexString(devname) +
		                                            	Logic.strings[34]),
		                                            true);
						    //Store the Audit object.
							audit.record(aobj);
						}
					} 
					catch (KeyManagerException e)
					{
						debug.trace(Logic.strings[1],
									Logic.className,
									Logic.strings[19],
									Logic.strings[24]);
					}
				}
			}

			if (currentDrive == null)
			{
				debug.trace(Logic.strings[1],
							Logic.className,
							Logic.strings[19],
							Logic.strings[15]);

                //Audit the unauthorized access attempt.
                if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
                	aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                                             Logic.strings[26],
		                                                     new String(Logic.strings[38] +
		                                                     	new String(name) + 
		                                    				    " " + 
		                                    				    byteArrayToHexString(devname) +
		                                    				    Logic.strings[28]),
		                                                     false);
                	aobj.setDetail(Logic.strings[20]);
				    //Store the Audit object.
					audit.record(aobj);
				} //End.

                // Return message to client, the drive is not authorized
				statusMessage(buffer, (byte)-17, (byte)1);
				
				// The transport is closed in this case
				try 
				{
					this.trans.close();
				} catch (IOException e) {
					debug.trace(Logic.strings[1],
		                        Logic.className,
				        		Logic.strings[19],
								Logic.strings[11] + 
								e.getMessage());
			    }
				
			}
			else
			{
				// Update WW Name if uninitialized
				if (currentDrive.getWWName() == null)
					   currentDrive.setWWName(devname);						

				// Get the associated Drive Thread with this
				// drive from the Transport table
				DriveThread current = (DriveThread)table.get(driveLabel);

				if (current == null)
				{
					// Create the drive thread, register it in the
					// table and start it
					current = new DriveThread(trans, params, this);
					table.put(driveLabel, current);
						
					current.start();
					
                }

				// Inject the buffer, if we have a lock on
				// the LinkedList queue.
				LinkedList list = current.getQueue();
				synchronized (list) 
				{
					list.addLast(buffer);
				}
				
				//Audit the incoming from the
				//Server.
				if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
					aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                                             Logic.strings[26],
		                                                     new String(Logic.strings[13]),
		                                                     true);
				    //Store the Audit object.
					audit.record(aobj);
				} //End.

				//Processes further messages received on the Transport
				while (run)
				{
					byte[] nextBuffer;
					try
					{
						nextBuffer = trans.receive().getMessageBody();
					}
					catch (KeyManagerException e)
					{
						Enumeration en = table.elements();

						while (en.hasMoreElements()) 
						{
							((DriveThread)en.nextElement()).shutdown();
						}

						try 
						{
							this.trans.close();
						} catch (IOException e2) 
						{
							debug.exit(Logic.strings[1],
					                   Logic.className,
				                       Logic.strings[19],
				                       Logic.strings[11] + 
				                       e2.getMessage());
						}

						debug.exit(Logic.strings[1],
						           Logic.className,
								   Logic.strings[19],
								   Logic.strings[33] + e.getMessage());
						return;
					}

					Device nextReq = new Request(nextBuffer).getDevice();

					byte nextDevname[] = nextReq.getName();
					byte nextDevaddr[] = nextReq.getSerial();
					String nextLabel =
					    (new String(nextDevname, Logic.strings[30]) +
						new String(nextDevaddr, Logic.strings[30]));

					String nextName = null;
					try
					{
						nextName = new String(nextDevaddr, Logic.strings[0]);
					} catch (Exception e) {
						nextName = new String(nextDevaddr);
					}

					// The OEM audit messages are recorded only once
					if (!do_oem_audit_msg_once)
					{
						if (com.ibm.keymanager.i.Policy.isPlainBuild())
						{
							try {
								if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
									aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
									                                         Logic.strings[26],
									                                         new String(messages.getString(Logic.strings[23]) +
									                                         	Logic.strings[14]),
									                                         true);
									audit.record(aobj);
								}
							}
							catch (KeyManagerException ktf)
							{
							}
						}
						else if (com.ibm.keymanager.i.Policy.isOemBuild())
						{
							try {
								if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
									aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
									                                         Logic.strings[26],
									                                         new String(messages.getString(Logic.strings[23]) +
									                                         	Logic.strings[37] + Oem.name),
									                                         true);
									audit.record(aobj);
								}
							}
							catch (KeyManagerException ktf)
							{
							}
						}
						try {
							if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
								aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
								                                         Logic.strings[26],
								                                         new String(messages.getString(Logic.strings[27])),
								                                         true);
								audit.record(aobj);
							}
						}
						catch (KeyManagerException ktf)
						{
						}
						do_oem_audit_msg_once = true;
					}

					// Sanity check the device type
					if (!com.ibm.keymanager.i.Policy.servesType(nextReq.getType(), null))
					{
						if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
							aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
							                                         Logic.strings[26],
							                                         new String(Logic.strings[12]),
							                                         false);
							aobj.setDetail(Logic.strings[35] + nextReq.getType() +
							    Logic.strings[25]);
							audit.record(aobj);
						}
						statusMessage(nextBuffer, (byte)-18, (byte)2);
						dispose();
						try
						{
							this.trans.close();
						} catch (IOException e2)
						{
							debug.trace(Logic.strings[1], Logic.className, Logic.strings[19],
							            Logic.strings[11] + e2.getMessage());
						}
						return;
					}

					DriveTableEntry nextDrive =
					    params.getDriveTable().fetchDriveEntry(nextDevaddr, null);
					if (nextDrive != null && nextDrive.isDeleted())
					{
						nextDrive = null;
					}

					if (nextDrive == null)
					{
						String nextPolicy = (String)params.getConfig().get(Logic.strings[16]);

						if (nextPolicy != null)
							debug.trace(Logic.strings[1],
										Logic.className,
										Logic.strings[19],
										Logic.strings[39] + nextPolicy);

						if ((nextPolicy != null) &&
							(nextPolicy.compareToIgnoreCase(Logic.strings[29]) == 0))
						{
							try
							{
								nextDrive =
								    params.getDriveTable().createDriveEntry(
								        nextDevname, nextDevaddr, null);
								params.getDriveTable().saveDriveEntry(nextDrive);
								if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
								    aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
								                            Logic.strings[26],
								                            new String(Logic.strings[21] +
								                            	new String(nextName) +
								                            	" " +
								                            	byteArrayToHexString(nextDevname) +
								                            	Logic.strings[34]),
								                            true);
									audit.record(aobj);
								}
							}
							catch (KeyManagerException e)
							{
								debug.trace(Logic.strings[1],
											Logic.className,
											Logic.strings[19],
											Logic.strings[24]);
							}
						}
					}

					if (nextDrive == null)
					{
						debug.trace(Logic.strings[1],
									Logic.className,
									Logic.strings[19],
									Logic.strings[15]);

						try {
							if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
								aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
								                                         Logic.strings[26],
								                                         new String(Logic.strings[38] +
								                                         	new String(nextName) +
								                                         	" " +
								                                         	byteArrayToHexString(nextDevname) +
								                                         	Logic.strings[28]),
								                                         false);
								audit.record(aobj);
							}
						}
						catch (KeyManagerException ktf)
						{
						}

						statusMessage(nextBuffer, (byte)-17, (byte)1);
						continue;
					}

					if (nextDrive.getWWName() == null)
						   nextDrive.setWWName(nextDevname);

					DriveThread nextThread = (DriveThread)table.get(nextLabel);

					if (nextThread == null)
					{
						nextThread = new DriveThread(trans, params, this);
						table.put(nextLabel, nextThread);

						nextThread.start();
					}

					LinkedList nextList = nextThread.getQueue();
					synchronized (nextList)
					{
						nextList.addLast(nextBuffer);
					}

					if (audit.isOn(Logic.strings[10], Logic.strings[32])) {
						aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
						                                         Logic.strings[26],
						                                         new String(Logic.strings[13]),
						                                         true);
						audit.record(aobj);
					}
				}
			}				
				
		} 
		catch (KeyManagerException e)
		{
			// Log the message and drop the connection
			Enumeration en = table.elements();			

			while (en.hasMoreElements()) 
			{
				((DriveThread)en.nextElement()).shutdown();
			}

			//Audit the failure message.
			try {
			    if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
				    aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                                             Logic.strings[26],
    		                                                 new String(Logic.strings[18]),
    		                                                 false);
                	//Store the Audit object.
    				audit.record(aobj);
			    } //End.
		    }
		    catch (KeyManagerException ktf)
		    {
		        //Can't necessarily audit an 
				//operation error.
		    }
			
			// The transport is closed in this case
			try 
			{
				this.trans.close();
			} catch (IOException e2) 
			{
				debug.exit(Logic.strings[1],
		                   Logic.className,
	                       Logic.strings[19],
	                       Logic.strings[11] + 
	                       e2.getMessage());
			}

			debug.exit(Logic.strings[1],
			           Logic.className,
					   Logic.strings[19],
					   Logic.strings[33] + e.getMessage());
			return;
		}
		catch (java.io.IOException e)
		{
            // Shut down the drive threads
            Enumeration en = table.elements();

            while (en.hasMoreElements()) {
                ((DriveThread)en.nextElement()).shutdown();
            }
            //Audit the failure message.
            try {
                if (e instanceof SocketTimeoutException) {
    			    if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
    					aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                    Logic.strings[22],
    			                    new String(Logic.strings[9]),
					                true);
   					    //Store the Audit object.
    					audit.record(aobj);
    			    } //End.
    		    } else {
                    if (audit.isOn(Logic.strings[10], Logic.strings[36])) {
				        aobj = new com.ibm.keymanager.audit.RuntimeEvent(this,
                                                             Logic.strings[22],
                                                             new String(Logic.strings[18]),
                                                             true);
                	    //Store the Audit object.
    				    audit.record(aobj);
			        } //End.
                }    
		    }
		    catch (KeyManagerException ktf)
		    {
		        //Can't necessarily audit an 
				//operation error.
		    }
            // The transport is closed in this case.
            try
            {
                this.trans.close();
            }
            catch (IOException e2)
            {
				debug.trace(Logic.strings[1],
    				        Logic.className,
    						Logic.strings[19],
    						Logic.strings[11] + 
    						e2.getMessage());
            }
		    debug.exit(Logic.strings[1], 
		               Logic.className, 
		               Logic.strings[19], 
		               Logic.strings[31] +
					   e.getMessage());
            return;
		}

		debug.exit(Logic.strings[1], Logic.className, Logic.strings[19]);
	}


	/**
	 *
	 * Sends a status response for a failed Request to the client.
	 * 
	 * @param request The original Request byte array.
	 * @param statusMsg The status of this failed message.
	 * @param statusByte the status byte.
	 */
	void statusMessage(byte[] request,
	                   byte statusMsg,
	                   byte statusByte)
	{
	    debug.entry(Logic.strings[1], Logic.className, Logic.strings[4]);
	    Request msgwrapper = null;
	    Device one = null;
	    Answer three = null;
	    Block two = null;
	    RequestRest four = null;

		try 
		{
			msgwrapper = new Request(request);
			one = msgwrapper.getDevice();

			// See what has to be skipped
		    int pos = msgwrapper.afterDevice();

			// Read in the entries and if its one of these skip over it 
		    if ((request[pos]   == (byte)0x21) &
			    (request[pos+1] == (byte)0x00))
			    pos += 12;

            if ((request[pos]   == (byte)0x21) &
			    (request[pos+1] == (byte)0xfe))
			    pos += 4;

            if ((request[pos]   == (byte)0x20) &
			    (request[pos+1] == (byte)0x20))
			    pos += 32;
                
            pos += 12;
		    two = new Block(request, pos);
            
            pos += two.length();
            four = new RequestRest(request, pos);
        }
		catch (Exception e) 
		{
	    	debug.trace(Logic.strings[1],
	    		        Logic.className,
			     	    Logic.strings[4],
				        Logic.strings[2] + e.getMessage());
	    	debug.exit(Logic.strings[1], Logic.className, Logic.strings[4], Logic.strings[3]);
	    	return;
		}		

		try
		{
			three =
				new Answer(one,
						two,
						four,
						(byte)-2,
						(byte)112,
						(byte)5,
						statusMsg,
						statusByte,
						crypto);
		}
		catch (KeyManagerException e)
		{
	    	debug.trace(Logic.strings[1],
	    		        Logic.className,
			     	    Logic.strings[4],
				        Logic.strings[2] + e.getMessage());
	    	debug.exit(Logic.strings[1], Logic.className, Logic.strings[4], Logic.strings[3]);
	    	return;
		}

		// Message Constructed Send Response Message
		sendMsg(three.getBytes());

		debug.exit(Logic.strings[1], Logic.className, Logic.strings[4]);
	}

	
	void sendMsg(byte[] message)
	{
	    debug.entry(Logic.strings[1], Logic.className, Logic.strings[7]);

		MessageHeader hdr = new MessageHeader(  (byte)OPERATION_CONST,
		                                        (short)WRAPPER_LEVEL,
		                                        (short)0);

		//Create the TransportMessage and send to Server.
		TransportMessage tm = new TransportMessage(hdr, message);

		synchronized(trans) 
		{
			try {
				trans.send(tm);
			} catch (IOException e) {
				debug.exit(Logic.strings[1], 
				           Logic.className, 
				           Logic.strings[7], 
				           e.getMessage());
				return;
			}
		}

		debug.exit(Logic.strings[1], Logic.className, Logic.strings[7]);
	}
	
	/**
	 * Returns given byte array as a hex string.
	 * 
	 * The value of each byte is used to derive a hexidecimal
	 * representation of its value.
	 *
	 * @param data the byte array containing the data to be processed.
	 * @return     the hex string.
	 */
	public static String byteArrayToHexString(byte data[])
	{
		
		if (data == null)
		{
			return null;
		
		}
		StringBuffer sb = new StringBuffer();
		int a,l;
		l = data.length;
		for (int i = 0; i < l; i++) 
		{
			a = data[i]&0xff;
			char u = HEX.charAt(a/BASE);
			char v = HEX.charAt(a%BASE);
			sb.append(u);
			sb.append(v);
		}
		return sb.toString();
	}	
	
	/**
	 * IntToByteArray converts a integer object to a Byte Array BigEndian 
	 * style 
	 * 
	 * @param origInt int [in]
	 * @param desiredlen Number of bytes to return
	 * 
	 */
    public static byte[] IntToByteArray(
        int origInt,
        int desiredlen)
        throws KeyManagerException
    {
        byte[] returnSln = new byte[desiredlen];
        String tmpsln = Integer.toHexString(origInt);
        String hexstring = ""; 
        if (tmpsln.length() % 2 == 1)
        {
            hexstring = "0" + tmpsln;
        }
        else
        {
            hexstring = tmpsln;
        }
        
        if (hexstring.length() / 2 > desiredlen)
        {
            throw new KeyManagerException(2, 99, Logic.strings[6]);
        }
        
        // Right-align the value in the returned bytes.
        int hexsz = desiredlen - hexstring.length() / 2;
        for (int i = 0; i < hexstring.length(); i+=2)
        {
            returnSln[hexsz + (i / 2)] =
                (byte)((Character.digit(hexstring.charAt(i  ), BASE) << 4) |
                        Character.digit(hexstring.charAt(i+1), BASE));
        }
        
        return returnSln;
    }
	
	/**
	 * Returns byte array for string of hex values.
	 * 
	 * Each pair of hex characters is converted to one byte.
	 *
	 * @param hex the hex string to be processed.
	 * @return    the bytes, empty if hex is null.
	 */
	public static byte[] hexStringToByteArray(String hex)
	{		
		byte[] buf = null;        
		if (hex != null)
		{            
			if(hex.length()%2 != 0)
			{                
				throw new IllegalArgumentException();            
			}            
			buf = new byte[hex.length()/2];            
			int j = 0;            
			for (int i = 0; i < hex.length(); i++)            
			{                
				int v = Logic.HEX.indexOf(hex.charAt(i))<<4;                
				i++;                
				v = v|Logic.HEX.indexOf(hex.charAt(i));                
				buf[j] = (byte) v;                
				j++;            
			}        
		}        
		else        
		{            
			buf = new byte[0];        
		}        
		return buf;	
	}	

	
	/**
	 * convertAliasToDki converts a drive alias to a 12 byte drive key identifier.
	 * Aliases of up to 12 characters are padded, longer ones are made of the
	 * first three characters followed by the hex counter of the rest.
	 * 
	 * @param in_data An alias for drive 
	 * @return bytes The DKI bytes
	 */
	public static byte[] convertAliasToDki(String in_data)
	    throws KeyManagerException
	{
	    if (in_data.length() <= 12)
	    	return formatShortDKI(in_data);
	    else
	    	{
	    	    ByteArrayOutputStream baos = new ByteArrayOutputStream();

		    	byte[] ba = new byte[12];
			    
			    byte[] prefix = new byte[3];
			    String strpref = in_data.substring(0, 3);
			    try
			    {
				    prefix = strpref.getBytes(Logic.strings[0]);
			    }
			    catch (Exception ex) {ex.printStackTrace();}
			    System.arraycopy( prefix,  0,  ba,  0, prefix.length );

			    long counter;
			    try
			    {
				    counter = getDKIhighWaterMark(in_data).longValue();
			    }
			    catch (Exception ex) 
			    {
			        ex.printStackTrace();
			        throw new KeyManagerException(ex);
			    }
			    
			    byte[] counterb = null;
			    try
			    {
				    long next = counter + 1L;
				    counterb = LongToByteArray(counter, 9);
			    }
			    catch (Exception ex) 
			    {
			        ex.printStackTrace();
			        throw new KeyManagerException(ex);
			    }
			    
			    System.arraycopy(counterb, 0, ba, 3, counterb.length);
			    
			    baos.write(ba, 0, ba.length);
			    
			    return baos.toByteArray();
			}
    }
	
	/**
	 * formatShortDKI - format a short drive key identifier 
	 * 
	 * @param in_data A short DKI drive key identifier.
	 * @return The byte array representing the short DKI.
	 */
	public static byte[] formatShortDKI(String in_data)
	    throws KeyManagerException
	{
        byte[] formattedDKI = {};

	    if (in_data == null)
	        throw new KeyManagerException(Logic.strings[40]);
	    
	    if (in_data.length() < 12)
	    {
	        StringBuffer br = new StringBuffer();
	    	for (int i = 0; i < 12 - in_data.length(); i++) 
	    	{
	    		br.append(' ');
	    	}
	    	br.append(in_data);
	    	
            try
            {
            	formattedDKI = br.toString().getBytes(Logic.strings[0]);
            }
            catch (Exception ex)
            {
            	formattedDKI = br.toString().getBytes();
            }
	    }
	    else if (in_data.length() == 12)
	    {
            try
            {
            	formattedDKI = in_data.getBytes(Logic.strings[0]);
            }
            catch (Exception ex)
            {
            	formattedDKI = in_data.getBytes();
            }
	    }
	    
	    return formattedDKI;
	}
	
	/**
	 * getDKIhighWaterMark get the counter value from an existing dki alias
	 * 
	 * @param in_data The alias containing the dki to parse
	 * @return counter The hex counter following the three character prefix
	 */
	public static java.math.BigInteger getDKIhighWaterMark(String in_data)
	throws KeyManagerException
	{
		String str = null;
		try
		{
			str = in_data.substring(3, in_data.length());

			java.math.BigInteger counter = new java.math.BigInteger(str, BASE);

			return counter;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			throw new KeyManagerException(ex);
		}
	}

    /**
     * LongToByteArray converts a long value to a ByteArray BigEndian style 
     * 
     * @param origInt long [in]
     * @param desiredlen Number of bytes to return
     */
    public static byte[] LongToByteArray(
        long origInt,
        int desiredlen)
        throws Exception
    {
        byte[] returnSln = new byte[desiredlen];
        String tmpsln = Long.toHexString(origInt);
        String hexstring = ""; 
        if (tmpsln.length() % 2 == 1)
        {
            hexstring = "0" + tmpsln;
        }
        else
        {
            hexstring = tmpsln;
        }
        
        if (hexstring.length() / 2 > desiredlen)
        {
            throw new Exception(Logic.strings[41]);
        }
        
        // Right-align the value in the returned bytes.
        int hexsz = desiredlen - hexstring.length() / 2;
        for (int i = 0; i < hexstring.length(); i+=2)
        {
            returnSln[hexsz + (i / 2)] =
                (byte)((Character.digit(hexstring.charAt(i  ), BASE) << 4) |
                        Character.digit(hexstring.charAt(i+1), BASE));
        }
        
        return returnSln;
    }    
	

	/**
	 * convertDkiToAlias converts 12 drive key identifier bytes to an alias.
	 * A printable identifier is trimmed; otherwise the alias is the first
	 * three characters followed by the remaining bytes in hex.
	 * 
	 * @param data The bytes of a drive to use for an alias.
	 * @return name The name of a driver alias.
	 */
	public static String convertDkiToAlias(byte[] data)
	throws KeyManagerException
	{
		if (data.length != 12)
			throw new KeyManagerException(Logic.strings[43] + data.length);
		
		String dname = null;
		try
		{
			dname = new String(data, Logic.strings[0]);
		}
		catch (Exception ex)
		{
			dname = new String(data);
		}

		boolean legacy = false;
		for (int i = 0; i < dname.length(); i++)
		{
			char c = dname.charAt(i);
			if ((c < (char)0x20) || (c > (char)0x7e))
			{
				legacy = true;
				break;
			}
		}

		String name = null;
		if (!legacy)
			name = dname.trim();
		else
		{
			String prefix = dname.substring(0, 3);
			byte[] counter = new byte[data.length - 3];

			for (int i = 0; i < counter.length; i++)
			{
				counter[i] = data[i + 3];
			}

			String str = byteArrayToHexString(counter);
			name = prefix + str;
		}

		return name;
	}

	/**
	 * validateDKiAlias checks a drive key identifier alias. Only an alias
	 * with an 18 character counter after its three character prefix is
	 * checked for the expected leading characters; all others are valid.
	 * 
	 * @param in_data The alias to check.
	 * @return false if the alias is rejected.
	 */
	public static boolean validateDKiAlias(String in_data)
	{		
		String prefix = "";
		String alias = "";
			
		if ((in_data.length() > 12) && (in_data.length() != 21))
			return true;

		try
		{
			if (in_data.length() <= 3)
			{
				prefix = in_data.substring(0, in_data.length());
				alias = "";
			}
			else
			{
				prefix = in_data.substring(0, 3);
				if (in_data.length() > 4)
					alias = in_data.substring(3, in_data.length());
				else
					alias = "";
			}
			
			if (alias.length() == 18)
			{
				if (alias.substring(0,2).equals(Logic.strings[42]))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
			else
			{
				return true;
			}
		} catch (Exception e)
		{
			return true;
		}
	}


	private static String unmaskString(char[] ca)
	{
	    for (int p = 0; p < ca.length; p++)
	    {
	        char k = ca[p];
	        switch (p % 5)
	        {
	            case 0: k ^= 0x08; break;
	            case 1: k ^= 0x02; break;
	            case 2: k ^= 0x2e; break;
	            case 3: k ^= 0x7e; break;
	            default: k ^= 0x36; break;
	        }
	        ca[p] = k;
	    }
	    return new String(ca).intern();
	}
        

	private static char[] unmaskChars(String s)
	{
	    char[] ca = s.toCharArray();
	    // A single character carries an extra mask
	    if (ca.length == 1)
	    {
	        ca[0] ^= 0x36;
	    }
	    return ca;
	}
	
	private static String um(String s)
	{
		return unmaskString(unmaskChars(s));
	}

    //CHECKSTYLE:OFF
    private static final int WRAPPER_LEVEL = 1;
    private static final int OPERATION_CONST = 1;
    //CHECKSTYLE:ON
}
