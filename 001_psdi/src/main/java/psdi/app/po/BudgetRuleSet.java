/*
 * Set of budget rules that creates BudgetRule records and, on init, limits itself to rows whose
 * orgid equals the default organization of the user's profile.
 */
package psdi.app.po;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXException;

public class BudgetRuleSet extends MboSet implements BudgetRuleSetRemote {

    public BudgetRuleSet(MboServerInterface ms) throws RemoteException {
        super(ms);
    }

    @Override
    protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException {
        return new BudgetRule(ms);
    }

    @Override
    public void init() throws MXException, RemoteException {
        this.setUserWhere("orgid = \'" + this.getProfile().getDefaultOrg() + "\'");
    }
}
