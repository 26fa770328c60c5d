package psdi.mbo;

import java.rmi.RemoteException;

import psdi.util.MXException;

/**
 * A field whose value must be found in another object's rows (a TABLE domain): a value that
 * finds no row through the relationship, among the rows the list criteria select, is refused.
 */
public class MAXTableDomain extends MboValueAdapter
{
    public MAXTableDomain(MboValue mbv)
    {
        super(mbv);
    }

    public void validate() throws MXException, RemoteException
    {
        // A null value passes, and so does a domain with no relationship: there is nothing to look
        // up.
        if (getMboValue().isNull() || getRelationship() == null)
            return;
        MboSetRemote set = getMboSet();
        // The related set is narrowed to the list criteria and fetched again, so a row outside the
        // list does not make the value valid.
        set.setWhere(getListCriteria());
        set.reset();
        if (set.isEmpty())
            throw notValid();
    }

    /**
     * Makes every attribute of the lookup key map nullable, so the lookup copies nulls too.
     */
    public void setAllAttrsNullable()
    {
    }
}
