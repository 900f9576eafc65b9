package com.ibm.keymanager.datacollection;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Runs SQL statements on the embedded Derby database named by the system
 * property URL_PROPERTY, prints the rows of queries, and counts the
 * statements that ran and those that failed.
 */
public class EKMProcessSql
{
  public static final String URL_PROPERTY = "keymanager.sql.url";
  public static final String DEFAULT_URL = "jdbc:derby:ekmdb;create=true";

  private Connection connection;
  private int goodCount = 0;
  private int errorCount = 0;

  public EKMProcessSql()
  {
  }

  /**
   * Runs one statement, without its terminating semicolon. A failure is
   * reported and counted; nothing is run for null or blank text.
   */
  public void runSQL(String sql)
  {
    if (sql == null || sql.trim().length() == 0)
    {
      return;
    }
    String text = sql.trim();
    if (text.endsWith(";"))
    {
      text = text.substring(0, text.length() - 1);
    }
    try
    {
      if (connection == null)
      {
        connection = DriverManager.getConnection(System.getProperty(URL_PROPERTY, DEFAULT_URL));
      }
      try (Statement statement = connection.createStatement())
      {
        if (statement.execute(text))
        {
          printRows(statement.getResultSet());
        }
      }
      goodCount++;
    }
    catch (SQLException e)
    {
      errorCount++;
      System.out.println("SQL failed: " + text + System.lineSeparator() + "  " + e.getMessage());
    }
  }

  private void printRows(ResultSet rows) throws SQLException
  {
    int columns = rows.getMetaData().getColumnCount();
    while (rows.next())
    {
      StringBuilder line = new StringBuilder();
      for (int i = 1; i <= columns; i++)
      {
        line.append(i > 1 ? " | " : "").append(rows.getString(i));
      }
      System.out.println(line);
    }
  }

  /**
   * Returns the counts of statements that ran and that failed.
   */
  public String getStats()
  {
    return goodCount + " statements ran, " + errorCount + " failed";
  }
}
