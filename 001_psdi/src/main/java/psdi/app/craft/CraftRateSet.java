package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The rates of crafts (CRAFTRATE): a craft of an organization, at a skill level, from a vendor
 * under a contract.
 */
public class CraftRateSet extends MboSet
{
    public CraftRateSet(MboServerInterface ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * The set narrowed to the rates of the line's craft and organization, and of its skill
     * level, vendor and contract where it has them.
     */
    public MboSetRemote matchLabor(MboRemote line) throws MXException, RemoteException
    {
        // craft and orgid always bind. The other three bind only when the line has them, so a
        // blank one matches any rate. For example, a line with only a vendor gives "craft = :craft
        // and orgid = :orgid and vendor = :vendor".
        StringBuilder where = new StringBuilder("craft = :craft and orgid = :orgid");
        String[] attrs = { "skilllevel", "vendor", "contractnum" };
        for (String a : attrs)
            if (!line.isNull(a))
                where.append(" and ").append(a).append(" = :").append(a);
        setWhere(new SqlFormat(line, where.toString()).format());
        // Reset so the next read runs the new where; the method returns this set itself.
        reset();
        return this;
    }
}
