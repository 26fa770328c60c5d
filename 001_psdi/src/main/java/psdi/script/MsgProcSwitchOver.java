package psdi.script;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import psdi.tools.MessageUpdateControl;

/**
 * An update script that switches how the later message (.msg) files of the run are loaded: from
 * then on their response texts are combined into the message.
 */
public class MsgProcSwitchOver extends AutoUpgradeTemplate
{
	public MsgProcSwitchOver(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		super(con, params, ps);
	}

	protected void process() throws Exception
	{
		// The setting is kept statically in MessageUpdateControl, so every message file loaded
		// after this script in the same run is affected.
		MessageUpdateControl.setProcMessages(MessageUpdateControl.PROCESS_V_MESSAGES.PROCESS_V_MSG_RESPONSE_COMBINED);
		out.println("Message files are loaded with their responses combined from now on.");
	}
}
