package psdi.tools;

/**
 * How the message (.msg) update files of a run are loaded; an update script can switch it.
 */
public class MessageUpdateControl
{
	public enum PROCESS_V_MESSAGES
	{
		/** Loaded as they are. */
		PROCESS_V_MSG,
		/** Loaded with their response texts combined into the message. */
		PROCESS_V_MSG_RESPONSE_COMBINED,
		/** Not loaded: a message file in the run is an error. */
		NO_V_MSG
	}

	/**
	 * Static, so a mode set by one script holds for the rest of the JVM's run until set again.
	 */
	private static PROCESS_V_MESSAGES procMessages = PROCESS_V_MESSAGES.PROCESS_V_MSG;

	public static PROCESS_V_MESSAGES getProcMessages()
	{
		return procMessages;
	}

	public static void setProcMessages(PROCESS_V_MESSAGES mode)
	{
		procMessages = mode;
	}
}
