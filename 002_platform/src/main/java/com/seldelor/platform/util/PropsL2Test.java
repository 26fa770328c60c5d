package com.seldelor.platform.util;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;

import java.io.IOException;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;
import junit.textui.TestRunner;

public class PropsL2Test extends TestCase {

    private static final Logger LOG = LogFactory.getLogger(PropsL2Test.class);

    public PropsL2Test(String testName) {
        super(testName);
    }

    public static void main(String[] args) {
        TestRunner.run(suite());
    }

    public static Test suite() {
        return new TestSuite(PropsL2Test.class);
    }

    // test get for a standard property
    public void testProps() {
        // Getters need only return non-null here; the actual values are not checked.
        assertNotNull("home", Props.getHome());
        assertTrue("build number", Props.getBuildNumber() != null);
    }



    // test setting / getting of an encrypted property
    public void testEncryption() {
        // Logs only whether a password exists, never its value.
        LOG.info("db.password set:" + (Props.getDbPassword() != null));
        String str = Props.getEncryptedProp("com.seldelor.db.password");
        // The stored value may be absent or equal to the expected default; both count as a pass.
        assertTrue(str==null || str.equals("build"));
        str = Props.getEncryptedProp("com.seldelor.db.archive.password");
        assertTrue(str==null || str.equals("carchive"));

        // now write a new value to the global props
        try {
            // This writes to the global props; it is reset below so later runs still pass.
            Props.setEncryptedProp("com.seldelor.db.password", "foobar");
        } catch (IOException ex) {
            ex.printStackTrace();
            fail("set failed: " + ex);
        }
        LOG.info("db.password set:" + (Props.getEncryptedProp("com.seldelor.db.password") != null));
        // now read it back and compare to original
        assertEquals("foobar", Props.getEncryptedProp("com.seldelor.db.password"));
        
        try {
            // Resets both passwords to the values the earlier assertions accept, so later
            // runs still pass.
            Props.setEncryptedProp("com.seldelor.db.password", "build");
            Props.setEncryptedProp("com.seldelor.db.archive.password", "carchive");
        } catch (IOException ex) {
            ex.printStackTrace();
            fail("set failed: " + ex);
        }
        LOG.info("db.password set:" + (Props.getEncryptedProp("com.seldelor.db.archive.password") != null));
        // now read it back and compare to original
        assertEquals("carchive", Props.getEncryptedProp("com.seldelor.db.archive.password"));
    }
}
