/*
 * Log4j converter for pattern key z that writes the tenant context from MXServer into each log
 * line. Log4j finds it by its annotations and builds it through newInstance, which ignores its
 * options. Any failure while reading the context yields an empty field.
 */
package psdi.util.logging.plugins;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

import psdi.server.MXServer;

/**
 * Gets the tenantID from the context
 */
@Plugin(name = "MaxTenantIDPatternConverter", category = "Converter")
@ConverterKeys({ "z" })
public final class MaxTenantIDPatternConverter extends LogEventPatternConverter
{
  private MaxTenantIDPatternConverter(String[] options)
  {
    super("z", "");
  }

  public static MaxTenantIDPatternConverter newInstance(String[] options)
  {
    return new MaxTenantIDPatternConverter(options);
  }

  @Override
  public void format(LogEvent event, StringBuilder toAppendTo)
  {
    try
    {
      // String.valueOf turns the context value, whatever its type, into text before it is
      // appended.
      String mxTenantID = String.valueOf(MXServer.getTenantContext(false));
      toAppendTo.append(mxTenantID);
    }
    catch (Throwable t)
    {
      String mxTenantID = "";
      toAppendTo.append(mxTenantID);
    }
  }
}
