/*
 * Prints the mask text to standard output over and over while masking is on, pausing a millisecond
 * after each print, until setDone(true) is called; the volatile flags let calls from another
 * thread reach the loop.
 */
package com.ibm.keymanager.datacollection;

class PasswordMask extends Thread {
	final private static String maskChar;

	static {
		// The mask text is stored XOR-scrambled.
		char[] chars = "".toCharArray();
		// Unscrambles in place, each character XORed with one of five keys picked by its index
		// modulo 5.
		for (int index = 0; index < chars.length; index++) {
			int key;
			switch (index % 5) {
				case 0: key = 85; break;
				case 1: key = 87; break;
				case 2: key = 71; break;
				case 3: key = 75; break;
				default: key = 97; break;
			}
			chars[index] = (char) (chars[index] ^ key);
		}
		maskChar = new String(chars).intern();
	}

	private volatile boolean done = false;
	private volatile boolean mask = false;

	public void run() {
		for (;;) {
			if (done)
				break;
			if (mask) {
				System.out.print(maskChar);
				try {
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
			}
		}
	}

	void setDone(boolean newDone) {
		done = newDone;
	}

	void setMask(boolean newMask) {
		mask = newMask;
	}

public void destroy() {}
	}
