package com.seldelor.platform.util;

import static org.junit.Assert.assertTrue;

import junit.textui.TestRunner;

import org.junit.Test;

/**
 * PropsL2Test as its main runs it, twice on the same settings file.
 */
public class PropsL2RunTest {

    @Test
    public void passesAgainOnTheFileItWrote() {
        assertTrue(TestRunner.run(PropsL2Test.suite()).wasSuccessful());
        // The second run reads the settings file the first run wrote.
        assertTrue(TestRunner.run(PropsL2Test.suite()).wasSuccessful());
    }
}
