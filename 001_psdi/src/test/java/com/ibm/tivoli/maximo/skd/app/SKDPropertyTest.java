package com.ibm.tivoli.maximo.skd.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * A scheduler property (SKDPROPERTY) is saved only with an attribute mapping and goes after
 * the others; a property is mapped once on an object, a scheduler column holds one property of an
 * object, and an internal property cannot be deleted.
 */
public class SKDPropertyTest {

    private static UserInfo ui;

    /**
     * Starts the server once for the class; every test reads and saves as the admin user.
     */
    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
        ui = MXServerFixture.admin();
    }

    /**
     * Adds a property of SKDACTIVITY to the set without saving it, so the caller decides when the
     * save runs.
     */
    private static MboRemote newProperty(MboSetRemote set, String name) throws Exception {
        MboRemote p = set.add();
        p.setValue("SKDOBJECTNAME", "SKDACTIVITY");
        p.setValue("PROPERTYNAME", name);
        return p;
    }

    /** Maps the property on the object's attribute (none: the property is the SKDACTIVITY column alone), kept in skdAttribute. */
    private static void map(MboRemote property, String object, String attribute, String skdAttribute) throws Exception {
        // Added through the property's SKDACTPROPERTYMAP relation, so the mapping is saved
        // together with the property.
        MboRemote m = property.getMboSet("SKDACTPROPERTYMAP").add();
        m.setValue("SKDOBJECTNAME", "SKDACTIVITY");
        m.setValue("PROPERTYNAME", property.getString("PROPERTYNAME"));
        m.setValue("SKDATTRIBUTENAME", skdAttribute);
        m.setValue("ATTRIBUTENAME", attribute);
        m.setValue("OBJECTNAME", object);
    }

    /**
     * A new property is ordered after all others and needs a mapping before it can be saved.
     */
    @Test
    public void aMappedPropertyIsSavedAfterTheOthers() throws Exception {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SKDPROPERTY", ui);
        set.setWhere("skdobjectname = 'SKDACTIVITY'");
        // The highest order among SKDACTIVITY's properties; a new one takes the next, e.g. a
        // maximum of 7 gives 8.
        int last = (int) set.max("PROPERTYORDER");
        MboRemote p = newProperty(set, "WOPRIORITY");
        assertEquals(last + 1, p.getInt("PROPERTYORDER"));
        // The property has no mapping yet, so this save must fail.
        try {
            set.save();
            fail("saved without a mapping");
        } catch (MXException e) {
            assertEquals("NoObjectAttrib_Mapping", e.getErrorKey());
        }
        // WOPRIORITY is a column of SKDACTIVITY, filled from the work order when the project is updated
        map(p, "WORKORDER", null, "WOPRIORITY");
        set.save();
        MboSetRemote maps = MXServer.getMXServer().getMboSet("SKDPROPERTYMAP", ui);
        maps.setWhere("propertyname = 'WOPRIORITY'");
        assertEquals("WORKORDER", maps.getMbo(0).getString("OBJECTNAME"));
        assertTrue(p.getBoolean("USERMANAGED"));
    }

    /**
     * Relies on a property 'name' that is already mapped on WORKORDER and held in
     * SKDACTIVITY.NAME, and on 'id' being internal.
     */
    @Test
    public void mappingsAreUniqueAndInternalPropertiesStay() throws Exception {
        MboSetRemote set = MXServer.getMXServer().getMboSet("SKDPROPERTY", ui);
        set.setWhere("propertyname = 'name'");
        MboRemote name = set.getMbo(0);
        try {
            map(name, "WORKORDER", "DESCRIPTION", "DESCRIPTION");
            fail("mapped twice on WORKORDER");
        } catch (MXException e) {
            assertEquals("propobjskdobjdupe", e.getErrorKey());
        }
        try {
            // ALTNAME asks for SKDACTIVITY.NAME, which 'name' already holds.
            map(newProperty(set, "ALTNAME"), "WORKORDER", "NAME", "NAME");
            fail("a second property kept in SKDACTIVITY.NAME");
        } catch (MXException e) {
            assertEquals("skdattrdupe", e.getErrorKey());
        }
        set.setWhere("propertyname = 'id'");
        // The set was read under the first where clause; reset makes the new one take effect.
        set.reset();
        try {
            set.getMbo(0).delete();
            fail("deleted an internal property");
        } catch (MXException e) {
            assertEquals("internalprop_nodelete", e.getErrorKey());
        }
    }
}
