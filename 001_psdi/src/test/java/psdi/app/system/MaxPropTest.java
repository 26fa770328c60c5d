/*
 * Tests MAXPROP system properties through business objects, with SQL checks on MAXPROPVALUE. Each
 * test starts the server fixture itself, which returns the MXServer. The first creates a property,
 * rereads it, tries to rename it and changes its value. The second checks how an encrypted
 * property's first value is stored. The third saves an encrypted and a plain property together,
 * saves the plain one twice more and the encrypted one's description, then compares the stored
 * encrypted bytes with the first ones and decrypts them with the server's cipher.
 */
package psdi.app.system;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * A system property made as a MAXPROP record is user defined and keeps its value as its
 * COMMON row of MAXPROPVALUE, which a changed value updates; an existing property keeps its name.
 */
public class MaxPropTest
{
    @Test
    public void propertyKeepsItsValueRow() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        UserInfo ui = MXServerFixture.admin();
        MboSetRemote props = mx.getMboSet("MAXPROP", ui);
        MboRemote prop = props.add();
        prop.setValue("propname", "mxe.test.greeting");
        prop.setValue("disppropvalue", "Hello");
        props.save();
        // Server name and value are joined in SQL, so one string shows the row is the COMMON one
        // and holds the entered value.
        assertEquals("COMMON Hello", DBManager.query("select servername || ' ' || propvalue from maxpropvalue"
            + " where propname = 'mxe.test.greeting'").get(0)[0]);

        // A fresh set reads the property back as saved rather than from the set that made it.
        props = mx.getMboSet("MAXPROP", ui);
        props.setWhere("propname = 'mxe.test.greeting'");
        prop = props.getMbo(0);
        assertEquals("Hello", prop.getString("disppropvalue"));
        assertEquals(true, prop.getBoolean("userdefined"));
        try
        {
            // Once saved the name is read only, refused with error key readonly.
            prop.setValue("propname", "mxe.test.other");
            fail("an existing property was renamed");
        }
        catch (MXException e)
        {
            assertEquals("readonly", e.getErrorKey());
        }
        prop.setValue("disppropvalue", "Good day");
        props.save();
        assertEquals("Good day", DBManager.query("select propvalue from maxpropvalue where propname = 'mxe.test.greeting'").get(0)[0]);
    }

    /** A property made encrypted keeps its first value encrypted only. */
    @Test
    public void newEncryptedPropertyKeepsItsValueEncrypted() throws Exception
    {
        MboSetRemote props = MXServerFixture.start().getMboSet("MAXPROP", MXServerFixture.admin());
        MboRemote prop = props.add();
        prop.setValue("propname", "mxe.x5.secret");
        prop.setValue("disppropvalue", "hush");
        prop.setValue("encrypted", true);
        props.save();
        // The plain column is empty and the encrypted column filled, so the entered text is not
        // kept readable.
        Object[] row = DBManager.query("select propvalue, encryptedvalue from maxpropvalue where propname = 'mxe.x5.secret'").get(0);
        assertEquals(null, row[0]);
        assertTrue(row[1] != null);
    }

    /** Saving another property twice, or the encrypted one's description, leaves its value as entered. */
    @Test
    public void encryptedValueStaysAsEnteredUntilChanged() throws Exception
    {
        MXServer mx = MXServerFixture.start();
        MboSetRemote props = mx.getMboSet("MAXPROP", MXServerFixture.admin());
        MboRemote prop = props.add();
        prop.setValue("propname", "mxe.x6.secret");
        prop.setValue("disppropvalue", "hush");
        prop.setValue("encrypted", true);
        // Unique ids are taken before the save so each record can be fetched again from later,
        // fresh sets.
        long secret = prop.getUniqueIDValue();
        prop = props.add();
        prop.setValue("propname", "mxe.x6.plain");
        long plain = prop.getUniqueIDValue();
        props.save();
        MboSetRemote values = mx.getMboSet("MAXPROPVALUE", MXServerFixture.admin());
        values.setWhere("propname = 'mxe.x6.secret'");
        // The first stored ciphertext is the baseline for the comparison at the end.
        byte[] stored = values.getMbo(0).getBytes("encryptedvalue");
        for (String value : new String[] { "one", "two" })
        {
            // Each pass opens a new set, so the plain property is saved twice as separate saves.
            props = mx.getMboSet("MAXPROP", MXServerFixture.admin());
            props.getMboForUniqueId(plain).setValue("disppropvalue", value);
            props.save();
        }
        // props is the set from the last pass; only the encrypted record's description changes
        // here.
        props.getMboForUniqueId(secret).setValue("description", "Kept secret");
        props.save();
        // reset rereads the value row from the database instead of the cached record.
        values.reset();
        byte[] now = values.getMbo(0).getBytes("encryptedvalue");
        assertArrayEquals(stored, now);
        assertEquals("hush", mx.getMXCipher().decData(now));
    }
}
