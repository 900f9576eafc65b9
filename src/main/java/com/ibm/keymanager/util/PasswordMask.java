/*
 * A background thread that keeps printing a fixed mask string to standard output while its mask
 * flag is on, so the console is written over while a password is typed. The prompting code starts
 * it, turns masking on and off, and then sets done to end the loop.
 */
package com.ibm.keymanager.util;

class PasswordMask extends Thread {
    /**
     * Both flags are volatile so that writes from the prompting thread are seen by the loop in run
     * without locking.
     */
    private volatile boolean done = false;
    private volatile boolean mask = false;
    final SecureAndSmudgePWs owner;
    private static final String maskText;
    static {
	char[] maskStr = "".toCharArray();
	for (int i = 0; i < maskStr.length; i++) {
	    switch (i % 5) {
		case 0:
		    maskStr[i] ^= 0x4c;
		    break;
		case 1:
		    maskStr[i] ^= 0x2c;
		    break;
		case 2:
		    maskStr[i] ^= 0x0e;
		    break;
		case 3:
		    maskStr[i] ^= 0x60;
		    break;
		default:
		    maskStr[i] ^= 0x6b;
	    }
	}
	maskText = new String(maskStr).intern();
    }

    PasswordMask(SecureAndSmudgePWs p) {
	super();
	owner = p;
    }

    /** Prints the mask text while masking is on, until done is set. */
    public void run() {
	while (!done) {
	    if (mask) {
		System.out.print(maskText);
		try {
		    Thread.currentThread().sleep(1L);
		} catch (InterruptedException ie) {};
	    }
	}
    }

    /** Shutdown */
    void setDone(boolean b) {
	done = b;
    }

    /** Masking message flag */
    void setMask(boolean b) {
	mask = b;
    }

    /** Intentionally does nothing. */
    public void destroy(){
    }
}
