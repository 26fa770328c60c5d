package psdi.app.system;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * The value of a property for all servers (COMMON) or one (a MAXPROPVALUE row). DISPPROPVALUE
 * holds the value as entered; an encrypted property keeps it only in ENCRYPTEDVALUE.
 */
public class MaxPropValue extends Mbo
{
    private boolean encrypted = false;

    public MaxPropValue(MboSet ms) throws RemoteException
    {
        super(ms);
    }

    /**
     * A new value is encrypted as its property is.
     */
    public void add() throws MXException, RemoteException
    {
        super.add();
        // Only a MaxProp owner sets the flag. Otherwise it stays false unless setEncrypted is
        // called.
        if (getOwner() instanceof MaxProp)
            encrypted = getOwner().getBoolean("encrypted");
    }

    public void setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
    }

    /**
     * Stores the entered value: in clear in PROPVALUE, or encrypted in ENCRYPTEDVALUE. An
     * encrypted value handed back in the form its property shows it (MaxProp.setInitialValues)
     * is no value entered: the stored one stays.
     */
    public void handleEncryption() throws MXException, RemoteException
    {
        String clear = getString("disppropvalue");
        // When the displayed value equals the stored cipher text, it was shown back unchanged.
        // Returning here keeps it from being encrypted a second time.
        if (encrypted && !isNull("encryptedvalue") && clear.equals(getString("encryptedvalue")))
            return;
        // After this step exactly one of PROPVALUE and ENCRYPTEDVALUE holds a value, and the other
        // is null.
        if (encrypted)
        {
            setValue("encryptedvalue", MXServer.getMXServer().getMXCipher().encData(clear), 11L);
            setValueNull("propvalue", 11L);
        }
        else
        {
            setValue("propvalue", clear, 11L);
            setValueNull("encryptedvalue", 11L);
        }
    }
}
