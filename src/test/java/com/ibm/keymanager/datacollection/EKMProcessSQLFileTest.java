/*
 * Runs SQL scripts through EKMProcessSQLFile against one in-memory Derby database shared by every
 * test, so each test uses its own table names. By the tests, lines starting with -- are skipped
 * and a statement ends at a semicolon or a blank line. A line naming a file runs that file from
 * the including file's folder, {LANG} in a file name becomes the default locale's language, and a
 * failing statement is counted while later ones still run.
 */
package com.ibm.keymanager.datacollection;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EKMProcessSQLFileTest
{
  /**
   * create=true makes Derby build the in-memory database on first connection; it lasts until the
   * JVM ends.
   */
  private static final String URL = "jdbc:derby:memory:sqlfiletest;create=true";

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  @BeforeClass
  public static void database()
  {
    // Set before any test runs, so EKMProcessSql uses the same database that the rows helper
    // reads.
    System.setProperty(EKMProcessSql.URL_PROPERTY, URL);
  }

  private File write(String name, String text) throws Exception
  {
    File file = new File(dir.getRoot(), name);
    Files.writeString(file.toPath(), text);
    return file;
  }

  private List<String> rows(String query) throws Exception
  {
    List<String> rows = new ArrayList<>();
    try (Connection connection = DriverManager.getConnection(URL);
         ResultSet result = connection.createStatement().executeQuery(query))
    {
      while (result.next())
      {
        rows.add(result.getString(1));
      }
    }
    return rows;
  }

  @Test
  public void aFileWithItsIncludesLeavesTheExpectedRows() throws Exception
  {
    write("nested.sql", "INSERT INTO t1 VALUES (3, 'nested');\n");
    // The comment line would add id 9 if it ran. The final UPDATE has nothing after it, so end of
    // file must also end a statement.
    File main = write("main.sql", "-- a comment: INSERT INTO t1 VALUES (9, 'comment');\n"
        + "CREATE TABLE t1 (\n  id INT,\n  name VARCHAR(20)\n)\n\n"
        + "INSERT INTO t1 VALUES (1, 'single');\n"
        + "INSERT INTO t1\n  VALUES (2, 'multi');\n"
        + "nested.sql\n"
        + "CREATE VIEW v1 AS\n  SELECT id FROM t1;\n"
        + "UPDATE t1 SET name = 'updated' WHERE id = 1\n");
    EKMProcessSQLFile.processSQLFile(main.getPath(), true);
    // Ids 1, 2 and 3 give updated, multi and nested; the view counts those 3 rows.
    assertEquals(List.of("updated", "multi", "nested"), rows("SELECT name FROM t1 ORDER BY id"));
    assertEquals(List.of("3"), rows("SELECT COUNT(*) FROM v1"));
  }

  @Test
  public void aFailingStatementIsCountedAndTheNextStillRuns() throws Exception
  {
    File file = write("fail.sql", "CREATE TABLE t2 (id INT)\n\n"
        + "INSERT INTO missing VALUES (1);\n"
        + "INSERT INTO t2 VALUES (2);\n");
    EKMProcessSQLFile.processSQLFile(file.getPath(), true);
    assertEquals(List.of("2"), rows("SELECT id FROM t2"));

    // A fresh EKMProcessSql holds its own counts: of these two calls one fails and one runs.
    EKMProcessSql process = new EKMProcessSql();
    process.runSQL("INSERT INTO missing VALUES (1);");
    process.runSQL("INSERT INTO t2 VALUES (3);");
    assertEquals("1 statements ran, 1 failed", process.getStats());
  }

  @Test
  public void languageMarkerBecomesTheCurrentLanguage() throws Exception
  {
    Locale before = Locale.getDefault();
    try
    {
      // The default locale is JVM-wide, so it is restored in finally for later tests.
      Locale.setDefault(Locale.FRENCH);
      assertEquals("items_fr.sql", EKMProcessSQLFile.NLSFileName("items_{LANG}.sql"));
      assertEquals("plain.sql", EKMProcessSQLFile.NLSFileName("plain.sql"));
      File file = write("lang.sql", "CREATE TABLE t3 (id INT)\n\nt3_{LANG}.sql\n");
      write("t3_fr.sql", "INSERT INTO t3 VALUES (7);\n");
      EKMProcessSQLFile.processSQLFile(file.getPath(), true);
      assertTrue(rows("SELECT id FROM t3").contains("7"));
    }
    finally
    {
      Locale.setDefault(before);
    }
  }

  @Test
  public void aFileNamedWithoutAFolderFindsItsIncludeBesideIt() throws Exception
  {
    // Bare names with no folder check the include lookup when the script's path has no parent; the
    // files sit in the working directory and are deleted in finally.
    File main = new File("sqlfiletest-main.sql");
    File nested = new File("sqlfiletest-nested.sql");
    try
    {
      Files.writeString(nested.toPath(), "INSERT INTO t5 VALUES (5);\n");
      Files.writeString(main.toPath(), "CREATE TABLE t5 (id INT)\n\nsqlfiletest-nested.sql\n");
      EKMProcessSQLFile.processSQLFile(main.getName(), true);
      assertEquals(List.of("5"), rows("SELECT id FROM t5"));
    }
    finally
    {
      main.delete();
      nested.delete();
    }
  }

  @Test
  public void typedStatementsAllRunAndTheEndOfInputEndsThePrompt() throws Exception
  {
    InputStream before = System.in;
    try
    {
      // Statements come one per line without semicolons; running out of input must end the -i
      // prompt, or main would not return.
      System.setIn(new ByteArrayInputStream(("CREATE TABLE t4 (id INT)\n"
          + "INSERT INTO t4 VALUES (1)\nINSERT INTO t4 VALUES (2)\n").getBytes()));
      EKMProcessSQLFile.main(new String[] {"-i"});
    }
    finally
    {
      System.setIn(before);
    }
    assertEquals(List.of("1", "2"), rows("SELECT id FROM t4 ORDER BY id"));
  }
}
