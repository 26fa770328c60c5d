/*
 * Log4j converter for pattern key s that writes the MXServer instance's name into each log line.
 * Log4j finds it by its annotations and builds it through newInstance, which ignores its options.
 */
package psdi.util.logging.plugins;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

import psdi.server.MXServer;

/**
 * Outputs the name of the MXServer instance, or nothing if it is unavailable
 */
@Plugin(name = "MaxServerNamePatternConverter", category = "Converter")
@ConverterKeys({ "s" })
public final class MaxServerNamePatternConverter extends LogEventPatternConverter
{
  private MaxServerNamePatternConverter(String[] options)
  {
    super("s", "");
  }

  public static MaxServerNamePatternConverter newInstance(String[] options)
  {
    return new MaxServerNamePatternConverter(options);
  }

  @Override
  public void format(LogEvent event, StringBuilder toAppendTo)
  {
    try
    {
      // Any Throwable from fetching the server or its name falls to the catch, which appends an
      // empty string instead.
      String mxServerName = MXServer.getMXServer().getName();
      toAppendTo.append(mxServerName);
    }
    catch (Throwable t)
    {
      String mxServerName = "";
      toAppendTo.append(mxServerName);
    }
  }
}
