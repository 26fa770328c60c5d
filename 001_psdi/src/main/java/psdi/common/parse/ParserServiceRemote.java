package psdi.common.parse;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.server.AppServiceRemote;
import psdi.util.MXException;

/**
 * The expression service (PARSER): conditions written as SQL where clauses over an object.
 */
public interface ParserServiceRemote extends AppServiceRemote
{
    /**
     * True when the record meets the expression; a blank one always holds.
     */
    public boolean getBoolean(String expression, MboRemote mbo) throws MXException, RemoteException;

    public void parse(String expression, MboRemote mbo) throws MXException, RemoteException;
}
