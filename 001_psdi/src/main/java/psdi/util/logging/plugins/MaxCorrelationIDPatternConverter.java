/*
 * Log4j converter for pattern key q that writes, for each log event, the correlation ID that
 * MXCorrelator returns at format time. Log4j finds it by its annotations and builds it through
 * newInstance.
 */
package psdi.util.logging.plugins;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

import psdi.util.logging.MXCorrelator;

/**
 * Outputs the current correlation ID for the "q" pattern key
 */
@Plugin(name = "MaxCorrelationIDPatternConverter", category = "Converter")
@ConverterKeys({ "q" })
public final class MaxCorrelationIDPatternConverter extends LogEventPatternConverter
{
  private MaxCorrelationIDPatternConverter(String[] options)
  {
    // The style argument is read only once, here; format fetches the ID again for every event.
    super("q", MXCorrelator.getId());
  }

  public static MaxCorrelationIDPatternConverter newInstance(String[] options)
  {
    return new MaxCorrelationIDPatternConverter(options);
  }

  @Override
  public void format(LogEvent event, StringBuilder toAppendTo)
  {
    String mxCorrelatorID = MXCorrelator.getId();
    toAppendTo.append(mxCorrelatorID);
  }
}
