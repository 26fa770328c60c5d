/*
 * The getter and setter pairs carry per-mail processing state held in plain fields of InboundComm,
 * not in its columns. A record read again from the database therefore starts from the field
 * defaults.
 */
package psdi.common.emailstner;

import java.rmi.RemoteException;
import java.util.Hashtable;

import psdi.mbo.MboRemote;
import psdi.util.MXException;

/**
 * An inbound communication: one mail received (an INBOUNDCOMM row), with what its processing
 * found out about it (format, action, values, application).
 */
public interface InboundCommRemote extends MboRemote
{
    public int getFormatMode() throws RemoteException;

    public void setFormatMode(int formatMode) throws RemoteException;

    /**
     * Worked out on each call, not stored: 1 if the session user's person id matches the row's
     * PERSONID ignoring case, else 0.
     */
    public int getSenderSecurityType() throws MXException, RemoteException;

    public String getFreeFormAction() throws RemoteException;

    public void setFreeFormAction(String action) throws RemoteException;

    public String getQueryWhereClause() throws RemoteException;

    public void setQueryWhereClause(String where) throws RemoteException;

    public String getResultColumn() throws RemoteException;

    public void setResultColumn(String columns) throws RemoteException;

    public Hashtable getAttrHash() throws RemoteException;

    public void setAttrHash(Hashtable attrs) throws RemoteException;

    public String getAppName() throws RemoteException;

    public void setAppName(String app) throws RemoteException;
}
