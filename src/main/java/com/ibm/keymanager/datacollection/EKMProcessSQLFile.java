package com.ibm.keymanager.datacollection;

import com.ibm.keymanager.KMSDebug;
import com.ibm.keymanager.KeyManagerException;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.Locale;

/**
 * this class is a utility class to allow processing a file filled with
 * SQL statements
 */

public class EKMProcessSQLFile {

 private static final String sccsid = "";

 final static private EKMProcessSql process = new EKMProcessSql();
 final static private String className = "";
 private static KMSDebug dbg = KMSDebug.getInstance();
 private static String Language = null;

 private static int errorCount = 0;
 private static int goodCount = 0;
 private static BufferedReader stdin = null;

 public EKMProcessSQLFile() {
 }

 public EKMProcessSQLFile( final String language) {
  Language = language;
 }

 /**
  * processes the SQL statements contained in a file
  * @param filename - name of sql file to process
  * @param isFile - not used
  * @exception KeyManagerException on any failure
  */
 public static void processSQLFile( final String filename, final boolean isFile)throws KeyManagerException {

   String inputLine = null;
   String sqlbuffer = null;
   boolean inCreate = false;

   dbg.trace(className, strings[13],
        strings[8],
         filename.trim());

   try {

        try (FileReader fr = new FileReader(filename.trim());
             BufferedReader asbr = new BufferedReader(fr)) {

        while ((inputLine = asbr.readLine()) != null ) {
            if (inputLine.startsWith("--")) {
              continue;
            }
            String trimmed = inputLine.trim();
            if (trimmed.toUpperCase().indexOf(strings[16]) == -1 &&
                (trimmed.toUpperCase().indexOf(strings[10]) != -1 ) &&
                (trimmed.toUpperCase().indexOf(strings[21]) == -1)) {
                sqlbuffer = trimmed + "\n";
                continue;
            }
            else if (trimmed.toUpperCase().indexOf(strings[16]) != -1) {
                sqlbuffer = trimmed + "\n";
                inCreate =true;
                continue;
            }
            else if ((trimmed.trim().equals("")) && inCreate) {
                dbg.trace(className, strings[13], strings[7], strings[18]);
                process.runSQL(sqlbuffer);
                sqlbuffer = null;
            }
            else if (trimmed.toUpperCase().indexOf(strings[14]) != -1) {
                sqlbuffer=trimmed;
                process.runSQL(sqlbuffer);
                sqlbuffer = null;
            }
            else if (trimmed.toUpperCase().endsWith(";")) {
                sqlbuffer = (sqlbuffer == null) ? trimmed : sqlbuffer + trimmed ;
                process.runSQL(sqlbuffer.trim()) ;
                sqlbuffer = null ;
            }
            else if ((trimmed.toUpperCase().indexOf("DELETE FROM") != -1) &&
                     (trimmed.toUpperCase().indexOf(strings[20]) == -1) &&
                     (trimmed.toUpperCase().indexOf(strings[17]) == -1) &&
                     (trimmed.toUpperCase().indexOf(strings[11]) == -1) &&
                     (trimmed.toUpperCase().indexOf(strings[21]) == -1))
                    {
                //only single line
                sqlbuffer = (sqlbuffer == null)?trimmed:sqlbuffer + trimmed ;
                process.runSQL(sqlbuffer) ;
                sqlbuffer = null ;
            }
            else if (trimmed.toUpperCase().indexOf(strings[20]) != -1) {
                sqlbuffer = trimmed; // single line
                process.runSQL(sqlbuffer) ;
                sqlbuffer = null ;
            }
            else if (trimmed.toUpperCase().startsWith(strings[17]) &&
                     trimmed.endsWith(")")) {
                sqlbuffer = trimmed;
                process.runSQL(sqlbuffer);
                sqlbuffer = null;
            }
            else if (trimmed.toUpperCase().indexOf(strings[11]) != -1) {
                sqlbuffer = trimmed;
                process.runSQL(sqlbuffer);
                sqlbuffer = null;
            }
            else if (trimmed.toUpperCase().indexOf(strings[10]) != -1 &&
                     (trimmed.toUpperCase().indexOf(strings[21]) != -1 )) {
                sqlbuffer = trimmed;
                process.runSQL(sqlbuffer);
                sqlbuffer = null;
            }
            else if (trimmed == null || trimmed.length() ==0 ||
                     trimmed.equals(""))
            {
                continue ;
            }
            else {
                if ((trimmed.indexOf("(") == -1) &&
                    (trimmed.indexOf(")") == -1) &&
                    (trimmed.indexOf(";") == -1) &&
                    (trimmed.indexOf(" ") == -1))
                {
                    // check if we can open another file
                    try {
                       String fname = NLSFileName(trimmed.trim());
                       File thisFile = new File(filename);
                       File nestedFile =  new File(fname);
                       // build up the full path
                       String fpath = thisFile.getAbsoluteFile().getParent();
                       dbg.trace(className, strings[13],
                                 strings[12],
                                 fpath);
                       // build full path
                       StringBuffer fileBuf = new StringBuffer();
                       fileBuf.append(fpath);
                       fileBuf.append("/");
                       fileBuf.append(fname.trim());
                       String fullPathName = fileBuf.toString();
                       thisFile = new File(fullPathName);
                       if (thisFile.isFile()) {
                          dbg.trace(className, strings[13],              strings[19],
                                    thisFile.getAbsolutePath());
                          processSQLFile(thisFile.getAbsolutePath(), true);
                          thisFile = null;
                          nestedFile = null;
                          continue;
                       }
                    }
                    catch(Exception e) {
                    //a nested file that fails stops this file too
                    dbg.trace(className, strings[13],
                    strings[15],
                    strings[13]);
                    throw new KeyManagerException(e);
                    }
                    // no such file: the line is part of a statement
                }
                sqlbuffer = (sqlbuffer == null) ? trimmed + "\n" : sqlbuffer + trimmed + "\n";
            }
        }
        dbg.trace(className, strings[13],
        strings[9], process.getStats());
        asbr.close();
        }
   }
   catch (Exception e) {
    throw new KeyManagerException(e);
   }
 }

 /**
  * this method allows for formation of the file name where the
  * language marker is replaced with the language of the current locale
  */
 public static String NLSFileName(String inStr )throws KeyManagerException{
  try {
    dbg.trace(className, strings[2],
     strings[4], inStr);

    if (inStr.indexOf(strings[6]) ==-1) {
        return inStr;
    }
    // replace the marker with the current language
   String NLSName = null;
    Locale defaultLocale = Locale.getDefault();
    int indx = inStr.indexOf(strings[6]);
    String currentLanguage =  defaultLocale.getLanguage();

    String leftPart = inStr.substring(0,indx);
    int skiplen = leftPart.length()+6;
    String rightPart = inStr.substring(skiplen);
    NLSName = leftPart + currentLanguage + rightPart;
    dbg.trace(strings[3], className,
    strings[5], NLSName);
    return NLSName;
  }
  catch (Exception e) {
   throw new KeyManagerException (e);
  }
 }

 /**
  * This method processes the SQL string passed as paramater, if any,
  * and then one line entered by the user on standard input stream
  * @param    sqlStr -- sql statement to process, may be null
  * @exception keymanager exception
  */
 public static void processSQLFromStdin(String sqlStr) throws KeyManagerException {

  final String METHOD =  strings[22];

  dbg.trace(strings[3], className, METHOD,strings[23]);

  try {
  if (sqlStr != null)   {
    // process single sql statement
    process.runSQL(sqlStr) ;
  }
  //read from system.in
  if (stdin == null) stdin = new BufferedReader(new InputStreamReader(System.in));
  BufferedReader metabr = stdin;
  String line = metabr.readLine();
  line = (line == null) ? "" : line.trim();
  if (line.length() == 0) {
    return;
  }
  else {
     process.runSQL(line);
   }
  }
  catch(Exception ex) {
   throw new KeyManagerException(ex);
  }
 }

 public static void main(String[] args) throws Exception {
  if(args.length == 0) {
   throw new IllegalArgumentException(strings[1]);
  }

  // lets set the language and create instance of this class
  // and use this handle to call processSQL...


  EKMProcessSQLFile processSQLFile = null;
  if (args.length >= 1) { // we have at least one argument
    if(!args[0].equalsIgnoreCase("")) {
      processSQLFile = new EKMProcessSQLFile(args[0]);
   }
    else {
        processSQLFile = new EKMProcessSQLFile();
    }
  }
  else {
    processSQLFile = new EKMProcessSQLFile();
  }
  for(int i=0; i < args.length ; i++) {
   //#######################   interactive mode
   if(args[i].equals("-i")) { // interactive on command line mode requested

    final String prompt = strings[0];

    //read from system.in
    stdin = new BufferedReader(new InputStreamReader(System.in));
    BufferedReader interactivebr = stdin;

    // NEVER LEAVE UNLESS 'interactively' told to do so
    while (true) {
     System.out.print(prompt);
     System.out.flush();
     processSQLFromStdin(null);

     System.out.print(prompt);
     System.out.flush();
     String line = interactivebr.readLine();
     line = (line == null) ? "" : line.trim();
      if (line.equalsIgnoreCase("")) {
          interactivebr.close();
          break ;
      }
     else if (line.equalsIgnoreCase(""))  {
      System.out.flush();
      continue ;
     }
     else {
      System.out.flush();
      processSQLFromStdin(line);
     }

    }
   }
   //#######################   not  interactive mode
   else {
    processSQLFile.processSQLFile(args[i], true);
   }
  }
 }

 /**
  * strings used for messages and tracing
  */
 private final static String[] strings = new String[] {
        ""
        , ""
        , ""
        , ""
        , ""
        , ""
        , "{LANG}"
        , ""
        , ""
        , ""
        , "INSERT"
        , "ALTER"
        , ""
        , ""
        , "DROP"
        , ""
        , "CREATE TABLE"
        , "CALL"
        , ""
        , ""
        , "UPDATE"
        , "VALUES"
        , ""
        , ""
           };

}
