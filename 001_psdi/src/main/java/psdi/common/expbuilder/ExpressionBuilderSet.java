package psdi.common.expbuilder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXException;

/**
 * The expression builder dialog of a record. A record with an expression object (EXPOBJECT, as
 * escalations, their points and SLAs have) holds a where clause over that object: the builder
 * offers that object and writes related attributes as subselects. Any other record's expression
 * is a condition over the record itself, written with binds.
 */
public class ExpressionBuilderSet extends NonPersistentMboSet implements ExpressionBuilderSetRemote
{
    public ExpressionBuilderSet(MboServerInterface ms) throws RemoteException
    {
        super(ms);
    }

    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
    {
        return new ExpressionBuilder(ms);
    }

    private boolean ownerHasExpObject() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // EXPOBJECT is asked for only on objects that define it; an owner without that attribute
        // counts as having no expression object.
        return owner != null && owner.getMboValueInfoStatic("expobject") != null && !owner.isNull("expobject");
    }

    public String getTreeObject() throws MXException, RemoteException
    {
        if (ownerHasExpObject())
            return getOwner().getString("expobject");
        // With no owner the tree object is the empty string.
        return getOwner() == null ? "" : getOwner().getName();
    }

    public boolean isSubselectsOn() throws MXException, RemoteException
    {
        // Subselects go with an expression object, because binds would name attributes of the
        // owner rather than of that object.
        return ownerHasExpObject();
    }
}
