/*
 * Tests Props against etc/collation.properties under com.seldelor.home. A password appended in
 * plain text is read back as written, yet stored encrypted in the file with a .backup copy beside
 * it. An unknown setting name is refused without touching the file, and a DESCrypt value decrypts
 * only with the same password. All tests share the file, which is changed once before the first
 * test runs.
 */
package com.seldelor.platform.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Settings from etc/collation.properties, encrypted ones saved back to it.
 */
public class PropsTest {

    /**
     * Set once before the tests and read by them to compare the file's text.
     */
    private static File file_;

    @BeforeClass
    public static void addPlainPassword() throws Exception {
        // before Props loads the file: a password an administrator wrote in plain text
        file_ = new File(System.getProperty("com.seldelor.home"), "etc/collation.properties");
        try (FileWriter out = new FileWriter(file_, true)) {
            out.write("com.seldelor.security.auth.ldapBindPassword=plainpw\n");
        }
    }

    @Test
    public void settingsComeFromTheFileAndPlainPasswordsAreEncryptedInIt() throws Exception {
        assertEquals("1.0", Props.getVersion());
        assertEquals("cdm", Props.getDbUser());

        assertEquals("plainpw", Props.getLdapBindPassword());
        String text = new String(Files.readAllBytes(file_.toPath()));
        // By now the plain value is gone from the file, other settings remain as written, and
        // reading the password again still gives plainpw.
        assertFalse(text.contains("plainpw"));
        assertTrue(text.contains("com.seldelor.db.user=cdm"));
        assertEquals("plainpw", Props.getLdapBindPassword());
        assertTrue(new File(file_.getPath() + ".backup").exists());
    }

    @Test
    public void onlyExistingSettingsAreSaved() throws Exception {
        String before = new String(Files.readAllBytes(file_.toPath()));
        try {
            // The whole file text is compared afterwards to show the refused key left it
            // unchanged.
            Props.setAndSaveProps("com.seldelor.no.such.setting", "x");
            fail();
        } catch (IllegalArgumentException e) {
            // expected
        }
        assertEquals(before, new String(Files.readAllBytes(file_.toPath())));
    }

    @Test
    public void encryptedValuesNeedTheirPassword() throws Exception {
        String enc = new DESCrypt("one").encrypt("secret");
        assertEquals("secret", new DESCrypt("one").decrypt(enc));
        try {
            // Any exception type counts as the expected failure here.
            new DESCrypt("two").decrypt(enc);
            fail();
        } catch (Exception e) {
            // expected
        }
        // A null password makes encrypt return null rather than throw, and getEncryptedProp
        // returns null for a setting stored in plain text.
        assertNull(new DESCrypt(null).encrypt("secret"));
        // a plain value is not taken for an encrypted one
        assertNull(Props.getEncryptedProp("com.seldelor.db.user"));
    }
}
