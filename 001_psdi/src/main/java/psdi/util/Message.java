package psdi.util;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;

/**
 * The Message class allows a single message to be returned with a
 * substitution of variables through the use of the Java MessageFormat
 * class.
 */
public class Message
{
   private Locale locale=null;   /* locale of message */

  /**
   * Creates a message from a "key" of the type "messagename=messagetext". If
   * there is a "\n" in the message, replace it with a new line.
   */

    public Message (String key)
    {
      // A key with no '=' gives -1 here and substring then throws StringIndexOutOfBoundsException.
      int equalSign = key.indexOf('=');
      this.key = key.substring(0, equalSign);
      // Only the first line of the value is kept; everything after the first CR or LF is dropped.
      StringTokenizer st = new StringTokenizer(key.substring(equalSign + 1), "\n\r");

      if (st.hasMoreTokens())
      {
          message = st.nextToken();
      }
      else
      {
          message = "";
      }

      // Turns the two-character escape backslash-n into a real newline, e.g. "a\\nb" becomes "a",
      // newline, "b".
      while (message.indexOf("\\n") != -1)
      {
        int end = message.indexOf("\\n");
        message = message.substring(0,end) + "\n" + message.substring(end+2);
      }

     // change any "" in the message to "
      message = message.replaceAll("\"\"","\"");
  }

  /**
   * Returns the key for this message (the part before the =)
   */

  public String getKey ()
  {
    return key;
  }

  /**
   * Returns this message, with all of the parameters filled out.
   */

  public String getMessage ()
  {
    // A new MessageFormat is built on every call so the current locale is used; with no arguments,
    // placeholders such as {0} stay as they are.
    MessageFormat fmt = new MessageFormat(message, getLocale());
    return fmt.format(new Object[0]);
  }

  /**
   * Returns this message, with all of the parameters filled out.
   */

  public String getMessage (Object[] args)
  {
    MessageFormat fmt = new MessageFormat(message, getLocale());
    return fmt.format(args);
  }

  /**
   * Returns this message, with all of the parameters filled out.
   */

  public String getMessage (Object arg0)
  {
    // A single argument is wrapped so it fills placeholder {0}.
    Object[] args = {  arg0 };
    MessageFormat fmt = new MessageFormat(message, getLocale());
    return fmt.format(args);
  }

  /**
   * Sets a new message value
   */

  public void setMessage (String newMessage)
  {
    message = newMessage;
  }

   /**
   * Returns the message .properties file inner content, not formatted.
   */

  @Override
  public String toString ()
  {
    return key + " : " + message;
  }

  /**
   * This method sets the locale to be used for this message. If not set the default
   * locale will be used.
   * @param loc
   */
  public void setLocale(Locale loc)
  {
    locale = loc;
  }


  /**
   * This method returns the Locale to use for this particular message. If it is not
   * explicitly set, the default local will be used.
   * @return Locale    Locale to use for this message.
   */
  public Locale getLocale()
  {
      // With no locale set, the JVM default is read at each call, so later changes to the default
      // take effect.
      if (locale == null)
      {
        return Locale.getDefault();
      }
      return locale;
  }

  private String key,   /* key of the format _key=template_  */
                 message; /* value part, to map to parameters of a MessageFormat. */
}
