/*
 * Keeps a per-instance set of enabled trace categories and prints messages or hex dumps to
 * standard output only for enabled categories. A static initializer reads one property value under
 * AccessController.doPrivileged into propertyValue, which each instance built without an explicit
 * BitSet parses into its bits. Message text, category prefixes and option tokens come from static
 * string tables built at class load by toChars followed by decode. OPTS_ALL acts as a master
 * switch in on(int), and set, unset and parseProperty treat OPTS_OFF as a request to clear rather
 * than setting its bit.
 */
package com.ibm.security.jgss;

import com.ibm.misc.HexDumpEncoder;
import com.ibm.security.jgss.i18n.PropertyResource;

import java.security.AccessController;
import java.util.BitSet;
import java.util.StringTokenizer;

public
class Debug {

/**
 * Category constants double as bit positions in bits and as indices into categoryPrefixes, whose
 * twelve entries cover indices 0 through 11.
 */
public static final int OPTS_ALL = 1;
public static final int OPTS_OFF = 2;
public static final int OPTS_CAT_APPLICATION = 3;
public static final int OPTS_CAT_CONTEXT = 4;
public static final int OPTS_CAT_CREDENTIAL = 5;
public static final int OPTS_CAT_MARSHAL = 6;
public static final int OPTS_CAT_MIC = 7;
public static final int OPTS_CAT_PROVIDER = 8;
public static final int OPTS_CAT_WRAP = 9;
public static final int OPTS_CAT_UNMARSHAL = 10;
public static final int OPTS_CAT_QOP = 11;
/**
 * Size hint for every fresh BitSet; a BitSet grows if a larger index is set.
 */
private final int bitSetSize = 12;

/**
 * On reset this is replaced by a new BitSet rather than cleared, so a BitSet handed to the
 * constructor stops being referenced after a reset.
 */
private BitSet bits = new BitSet(bitSetSize);

private HexDumpEncoder encoder = new HexDumpEncoder();

/**
 * Shared by all instances and read once per class load; stays null when the privileged read
 * throws.
 */
private static String propertyValue = null;
private static String sink = null;

private static final String categoryPrefixes[];

/**
 * Looked up only by fixed index: parseProperty uses entries 0 through 22 (19 as the tokenizer
 * delimiters, the rest as option tokens), and the remaining entries are message fragments, so
 * reordering breaks every lookup.
 */
private static final String[] strings =
{
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars("")),
  decode(toChars(""))
};

static
{
  // Indexed directly by category in both out methods, so its order must match the OPTS_ constants.
  categoryPrefixes = new String[]
  {
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars("")),
    decode(toChars(""))
  };
  try
  {
    // Any exception is caught so class loading still succeeds; with propertyValue left null,
    // instances fall back to application tracing.
    propertyValue = (String) AccessController.doPrivileged(new a());
  }
  catch (Exception e)
  {
    System.err.println
    (decode(toChars(""))+
     e.toString());
    propertyValue = null;
  }
  sink = decode(toChars(""));
  // On a case-insensitive match with the property value, a version line built by implVersion is
  // printed once, at class load.
  if (decode(toChars("")).equalsIgnoreCase(propertyValue))
    System.out.println
            (
                    decode(toChars("")) +
                    implVersion(decode(toChars(""))));
}

public
Debug()
{
  try
  {
    parseProperty();
  }
  catch (Exception e)
  {
    // If parsing fails partway, any bits it already set are discarded, leaving all tracing off.
    System.out.println(strings[24] + e.toString());
    bits = new BitSet(bitSetSize);
  }
}

/**
 * A non-null b is stored as given, so set and unset on this instance change the caller's BitSet
 * until a reset replaces it.
 */
public
Debug(BitSet b)
{
  try
  {
    if (b == null)
      parseProperty();
    else
      bits = b;
  }
  catch (Exception e)
  {
    System.out.println(strings[23] + e.toString());
    new BitSet(bitSetSize);
  }
}

/**
 * Delegates to the byte-array form of out, so output is a hex dump under the category prefix.
 */
void 
dump(int category, byte[] data, String text)
{
  out(category, data);
}

public void
out(int category, String msg)
{
  try
  {
    // OPTS_ALL and OPTS_OFF are switches, not message categories, so they never print, even when
    // enabled.
    if ((category == OPTS_ALL) || (category == OPTS_OFF))
      return;
    if (on(category))
    {
      System.out.println(categoryPrefixes[category] + msg);
      System.out.flush();
    }
  }
  catch (Exception e)
  {
    System.out.println(strings[38] + e.toString());
    // Any failure turns tracing off; for example out(12, msg) with OPTS_ALL set passes on(12) but
    // overruns categoryPrefixes, and a negative category makes bits.get throw.
    bits = new BitSet(bitSetSize);
  }
}

public void
out(int category, byte[] data)
{
  try
  {
    if ((category == OPTS_ALL) || (category == OPTS_OFF))
       return;
    if (on(category))
    {
      if (data != null)
      {
        // HexDumpEncoder.encodeBuffer renders the bytes as a multi-line hex dump; null data prints
        // a fixed fragment instead.
        String s = encoder.encodeBuffer(data);
        System.out.println(categoryPrefixes[category] + s);
        System.out.flush();
      }
      else
      {
        System.out.println(categoryPrefixes[category] +
                        strings[37]);
        System.out.flush();
      }
    }
  }
  catch (Throwable e)
  {
    // Unlike the String form, this catches Throwable and prints nothing before turning tracing
    // off.
    bits = new BitSet(bitSetSize);
  }
}

public boolean
on()
{
  // True when OPTS_ALL or any message category bit is set; bit 0 and the OPTS_OFF bit are not
  // checked.
  return bits.get(OPTS_ALL) || bits.get(OPTS_CAT_APPLICATION) ||
          bits.get(OPTS_CAT_CONTEXT) || bits.get(OPTS_CAT_CREDENTIAL) ||
          bits.get(OPTS_CAT_MARSHAL) || bits.get(OPTS_CAT_MIC) ||
          bits.get(OPTS_CAT_PROVIDER) || bits.get(OPTS_CAT_WRAP) ||
          bits.get(OPTS_CAT_UNMARSHAL) || bits.get(OPTS_CAT_QOP);
}

public boolean
on(int category)
{
  // OPTS_ALL enables every category, so on(OPTS_CAT_MIC) is true when only bit 1 is set.
  return bits.get(category) || bits.get(OPTS_ALL);
}

public void
set(int category)
{
  // OPTS_OFF clears all categories by replacing the set; any other index, OPTS_ALL included, is
  // simply set.
  if (category == OPTS_OFF)
  {
    bits = new BitSet(bitSetSize);
    return;
  }
  bits.set(category);
}

public void
unset(int category)
{
  // unset(OPTS_OFF) does nothing, while unset(OPTS_ALL) clears every category, not only bit 1.
  if (category == OPTS_OFF)
    return;
  else if (category == OPTS_ALL)
    bits = new BitSet(bitSetSize);
  else
    bits.clear(category);
}

public String
toString()
{
  // OPTS_ALL and the all-off case each return the class name plus one localized message; otherwise
  // one fragment per enabled category is appended in a fixed order.
  String msg = this.getClass().getName() + "";
  if (bits.get(OPTS_ALL))
  {
    return (msg +
        PropertyResource.getGeneralInstance().getString
                (strings[30])) + "";
  }

  if (!on())
    return (msg +
        PropertyResource.getGeneralInstance().getString(strings[34])) +
            "";

  if (bits.get(OPTS_CAT_APPLICATION))
    msg += strings[32];

  if (bits.get(OPTS_CAT_CONTEXT))
    msg += strings[29];

  if (bits.get(OPTS_CAT_CREDENTIAL))
    msg += strings[27];

  if (bits.get(OPTS_CAT_MARSHAL))
    msg += strings[36];

  if (bits.get(OPTS_CAT_MIC))
    msg += strings[35];

  if (bits.get(OPTS_CAT_PROVIDER))
    msg += strings[33];

  if (bits.get(OPTS_CAT_WRAP))
      msg += strings[31];

  if (bits.get(OPTS_CAT_UNMARSHAL))
      msg += strings[28];

  if (bits.get(OPTS_CAT_QOP))
      msg += strings[26];

  return (msg + "");
}

private void
parseProperty()
{
  // Without a property value an instance starts with only application tracing.
  if (propertyValue == null)
  {
    bits.set(OPTS_CAT_APPLICATION);
    return;
  }

  StringTokenizer stringtokenizer = null;

  // Tokens split on the characters of strings[19] and compare ignoring case. The strings[6] token
  // clears everything and the strings[17] token sets OPTS_ALL; both stop parsing, so later tokens
  // are ignored, and the first discards earlier categories while the second keeps them.
  stringtokenizer = new StringTokenizer(propertyValue, strings[19]);
  while (stringtokenizer.hasMoreTokens())
  {
    String s = stringtokenizer.nextToken();

    if (s.equalsIgnoreCase(strings[6]))
    {
      bits = new BitSet(bitSetSize);
      return;
    }
    else if (s.equalsIgnoreCase(strings[17]))
    {
      bits.set(OPTS_ALL);
      return;
    }
    else if (s.equalsIgnoreCase(strings[14]) ||
             s.equalsIgnoreCase(strings[18]))
    {
      bits.set(OPTS_CAT_APPLICATION);
    }
    else if (s.equalsIgnoreCase(strings[15]) ||
             s.equalsIgnoreCase(strings[12]))
    {
      bits.set(OPTS_CAT_CONTEXT);
    }
    else if (s.equalsIgnoreCase(strings[10]))
    {
      bits.set(OPTS_CAT_WRAP);
    }
    else if (s.equalsIgnoreCase(strings[8]))
    {
      bits.set(OPTS_CAT_MIC);
    }
    else if (s.equalsIgnoreCase(strings[7]) ||
             s.equalsIgnoreCase(strings[4]))
    {
      bits.set(OPTS_CAT_MARSHAL);
    }
    else if (s.equalsIgnoreCase(strings[2]) ||
             s.equalsIgnoreCase(strings[0]))
    {
      bits.set(OPTS_CAT_UNMARSHAL);
    }
    else if (s.equalsIgnoreCase(strings[21]) ||
             s.equalsIgnoreCase(strings[5]) ||
             s.equalsIgnoreCase(strings[3]) ||
             s.equalsIgnoreCase(strings[1]))
    {
      bits.set(OPTS_CAT_PROVIDER);
    }
    else if (s.equalsIgnoreCase(strings[22]) ||
             s.equalsIgnoreCase(strings[20]) ||
             s.equalsIgnoreCase(strings[16]) ||
             s.equalsIgnoreCase(strings[13]))
    {
      bits.set(OPTS_CAT_CREDENTIAL);
    }
    else if (s.equalsIgnoreCase(strings[11]))
    {
      bits.set(OPTS_CAT_QOP);
    }
    else if (s.equalsIgnoreCase(strings[9]))
    {
      // This token prints sink and ends the whole JVM with status 1.
      System.out.println(sink);
      System.out.flush();
      System.exit(1);
    }
  } // while

  // No recognized category: default to application tracing
  if (bits.isEmpty())
    bits.set(OPTS_CAT_APPLICATION);
}

private static String
implVersion(String className)
{
   // Falls back to strings[25] if the class cannot be loaded, has no package or implementation
   // version, or anything else throws; otherwise returns a suffix of the implementation version.
   String version = strings[25];
   try
   {
      Class cval = Class.forName(className);
      Package pval = cval.getPackage();
      String versionString = pval.getImplementationVersion();
      version = versionString.substring
              (versionString.indexOf("") + 1);
   }
   catch (Exception e)
   {}
   return (version);
}

// First step of the string table decoding: single characters get a fixed XOR
private static char[]
toChars(String s)
{
  // Arrays of two or more characters are returned unchanged, leaving the work to decode.
  char[] cs = s.toCharArray();
  int len;
  do
  {
    len = cs.length;
    if (len >= 2)
      return (cs);
  } while (len == 0);
  cs[0] ^= 86;
  return (cs);
}

// Second step: XOR every character with a five-value rotating key
private static String
decode(char[] as)
{
  // The key repeats every five characters, so index 7 uses 7 % 5 = 2 and XORs with 45; a
  // one-character string is XORed with 86 in toChars and then with 63 here, and interning makes
  // equal entries share one instance.
  int i = 0;
  do
  {
    char c = as[i];
    int x = 0;
    switch (i % 5)
    {
      case 0:
        x = 63;
        break;
      case 1:
        x = 117;
        break;
      case 2:
        x = 45;
        break;
      case 3:
        x = 100;
        break;
      default:
        x = 86;
        break;
    }
    as[i] = ((char) (c ^ x));
    i++;
  } while (i < as.length);
  return (new String(as).intern());
}

} // class Debug
