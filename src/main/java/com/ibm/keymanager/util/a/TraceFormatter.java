/*
 * Turns each log record into one line: the timestamp to the millisecond, the source class, the
 * source method and the formatted message, plus the thrown exception's toString when there is one,
 * ending with the platform line separator.
 */
package com.ibm.keymanager.util.a;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Formats each trace record on one line: time, class, method, message.
 */
public class TraceFormatter extends Formatter
{
  public String format(LogRecord record)
  {
    StringBuilder line = new StringBuilder();
    line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(record.getMillis())));
    line.append(' ').append(record.getSourceClassName());
    line.append(' ').append(record.getSourceMethodName());
    line.append(' ').append(formatMessage(record));
    if (record.getThrown() != null)
    {
      line.append(' ').append(record.getThrown());
    }
    return line.append(System.lineSeparator()).toString();
  }
}
