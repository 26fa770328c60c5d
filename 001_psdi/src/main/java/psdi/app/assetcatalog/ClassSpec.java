package psdi.app.assetcatalog;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;

public class ClassSpec extends Mbo implements ClassSpecRemote
{
    /**
     * Read once and then cached; later changes behind the ASSETATTRIBUTE relationship are not seen
     * by this spec.
     */
    private MboRemote assetAttributeMbo = null;

    public ClassSpec(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A class structure has one spec of an attribute in a section, site and organization.
     */
    public void appValidate() throws MXException, RemoteException
    {
        // The duplicate check runs after the inherited validation. The cast requires this spec's
        // set to be a ClassSpecSet.
        super.appValidate();
        ((ClassSpecSet) getThisMboSet()).checkDuplicates(this);
    }

    public MboRemote getAssetAttributeMbo() throws MXException, RemoteException
    {
        if (assetAttributeMbo == null)
            assetAttributeMbo = getMboSet("ASSETATTRIBUTE").getMbo(0);
        return assetAttributeMbo;
    }

    /**
     * This spec was applied down the hierarchy from the given class spec: it is used with the same
     * objects, so the source's use-with records are copied onto it.
     */
    public void setClassSpecForApplyDownHier(MboRemote sourceClassSpec) throws MXException, RemoteException
    {
        MboSetRemote sourceUseWith = sourceClassSpec.getMboSet("CLASSSPECUSEWITH");
        MboSetRemote thisUseWith = getMboSet("CLASSSPECUSEWITH");
        MboRemote source;
        for (int i = 0; (source = sourceUseWith.getMbo(i)) != null; i++)
        {
            // One use-with row is added per source row, next to any rows this spec already has.
            MboRemote useWith = thisUseWith.add(11L);
            // The spec id and class come from this spec, so the copies belong to it and not to the
            // source.
            useWith.setValue("classspecid", getLong("classspecid"), 11L);
            useWith.setValue("classstructureid", getString("classstructureid"), 11L);
            useWith.setValue("objectname", source.getString("objectname"), 11L);
            useWith.setValue("sequence", source.getString("sequence"), 11L);
            useWith.setValue("mandatory", source.getBoolean("mandatory"), 11L);
            useWith.setValue("useinspec", source.getBoolean("useinspec"), 11L);
        }
    }
}
