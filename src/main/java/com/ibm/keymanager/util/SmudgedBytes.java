/*
 * Holds a password's bytes in a lightly disguised form. A random non-zero fudge byte is stored
 * first and the clear length second, followed by each clear byte plus the fudge. SmudgedBytes's
 * own static string table and debug tracer are decoded at class load. getClearText and the static
 * getClearTextPWstring subtract the first byte from every byte after index 1. finalize zeroes the
 * buffer when the object is collected.
 */
package com.ibm.keymanager.util;

import com.ibm.misc.Debug;

import java.util.Arrays;
import java.util.Date;
import java.util.Random;

public class SmudgedBytes {
    private static Debug debug;
    public byte fudgeFactor;
    /**
     * Layout is fudge, length, then the shifted bytes: clear {0x41, 0x42} with fudge 3 gives {3,
     * 2, 0x44, 0x45}. Sums wrap in byte arithmetic, and subtraction wraps them back.
     */
    public byte[] contents;
    public int combined_str_size = 0;

    private static Random generator;
    private String provider = null;
    private static final String[] strings;
    static {
	strings = new String[] { decode(""), decode(""), decode(""), decode("") };
	debug = Debug.getInstance(decode(""));
    }
    private static final String className;

    static {
	className = decode("");
	// Seeded with the current time in milliseconds and shared by all instances.
	generator = new Random(new Date().getTime());
    }

    /** Reverses the XOR encoding of the embedded strings. */
    private static String decode(String encoded) {
	char[] chars = encoded.toCharArray();
	// A one-character string gets an extra XOR with 0x75 before the loop also applies 71 to index
	// 0.
	if (chars.length == 1) {
	    chars[0] ^= 0x75;
	}
	for (int i = 0; i < chars.length; i++) {
	    switch (i % 5) {
		case 0:
		    chars[i] ^= 71;
		    break;
		case 1:
		    chars[i] ^= 20;
		    break;
		case 2:
		    chars[i] ^= 43;
		    break;
		case 3:
		    chars[i] ^= 115;
		    break;
		default:
		    chars[i] ^= 117;
	    }
	}
	return new String(chars).intern();
    }

    /** Create a smudged byte buffer for the clear text of a passcode.  */
    public SmudgedBytes(byte[] _clear) {
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.entry(16384L, className, strings[1], _clear);

	byte[] ff = new byte[1];
	// Draw random bytes until the fudge factor is non-zero
	while (true) {
	    generator.nextBytes(ff);
	    fudgeFactor = ff[0];
	    // A fudge of zero would leave the bytes unchanged, so draws repeat until a non-zero byte
	    // appears.
	    if (fudgeFactor != 0) break;
	}
	combined_str_size = _clear.length+2;

	contents = new byte[combined_str_size];
	contents[0] = fudgeFactor;
	// The cast wraps for lengths over 127; the decode methods take the length from the array size,
	// not from this byte.
	contents[1] = (byte) _clear.length;
	for (int i = 0, j = 2; j < combined_str_size; i++, j++) {
	    contents[j] = (byte)((_clear[i]) + fudgeFactor);
	} 
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.exit(16384L, className, strings[1]);
    }

    public SmudgedBytes(byte[] _clear, String provider) { 
	byte[] ff = new byte[1];
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.entry(16384L, className, strings[1], _clear, provider);
	if (provider != null) {
	    // Kept as a copy; it is null when no provider is given.
	    this.provider = new String(provider);
	}
	// Draw random bytes until the fudge factor is non-zero
	while (true) {
	    generator.nextBytes(ff);
	    fudgeFactor = ff[0];
	    if (fudgeFactor != 0) break;
	}
	combined_str_size = _clear.length+2;
	contents = new byte[combined_str_size];
	contents[0] = fudgeFactor;
	contents[1] = (byte) _clear.length;
	for (int i = 0, j = 2; j < combined_str_size; i++, j++) {
	    contents[j] = (byte)((_clear[i]) + fudgeFactor);
	} 
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.exit(16384L, className, strings[1]);
    }

    public byte[] getClearText() {
	// Needs at least two bytes in contents; after finalize has run, contents is null.
	byte[] clear_text = new byte[contents.length - 2];
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.entry(16384L, className, strings[2]);;
	for (int i = 0, j = 2; i < clear_text.length; i++, j++) {
	    clear_text[i] = (byte) (contents[j] - contents[0]);
	}
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.exit(16384L, className, strings[2], clear_text);
	return clear_text;
    }

    /**
     * Takes a raw array in the same layout, such as one rebuilt from the stored hex, and builds
     * the String with the default charset.
     */
    public static String getClearTextPWstring(byte[] pwsmudged_bytes) {
	byte[] clear_text = new byte[pwsmudged_bytes.length - 2];
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.entry(16384L, className, strings[3]);
	for (int i = 0, j = 2; i < clear_text.length; i++, j++) {
	    clear_text[i] = (byte) (pwsmudged_bytes[j] - pwsmudged_bytes[0]);
	}
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.exit(16384L, className, strings[3], clear_text);
	return new String(clear_text);
	}

    protected void finalize() {
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.entry(16384L, className, strings[0]);
	if (contents != null) {
	    // Zeroing happens only when the collector finalizes the object, so the buffer stays in
	    // memory until then.
	    Arrays.fill(contents, (byte)0);
	    contents = null;
	}
	if (SmudgedBytes.debug != null) SmudgedBytes.debug.exit(16384L, className, strings[0]);
    }

}
