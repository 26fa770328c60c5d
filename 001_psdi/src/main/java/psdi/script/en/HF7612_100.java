/*
 * Upgrade script whose constructor only passes the connection, parameters and output stream to
 * MsgProcSwitchOver.
 */
package psdi.script.en;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;

import psdi.script.MsgProcSwitchOver;

public class HF7612_100 extends MsgProcSwitchOver
{
    
    public HF7612_100(Connection con, HashMap params, PrintStream ps) throws Exception
    {
        super(con, params, ps);
    }

}
