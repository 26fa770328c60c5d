package psdi.plusc.app.pluscds;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * A number entered on a calibration data sheet instrument is kept with at least the
 * instrument's input precision, in the user's locale; what is no number is refused.
 */
public class PlusCFldDSInternationalizationTest
{
    private static MXServer mx;

    @BeforeClass
    public static void setUp() throws Exception
    {
        mx = MXServerFixture.start();
    }

    @Test
    public void calibrationRangeTakesInputPrecisionAndRefusesText() throws Exception
    {
        MboSetRemote instrs = mx.getMboSet("PLUSCDSINSTR", MXServerFixture.admin());
        MboRemote instr = instrs.add();
        instr.setValue("dsplannum", "DS100");
        assertEquals("ANALOG", instr.getString("plantype"));
        instr.setValue("inputprecision", 2);
        // set as a request sets it, with no read before
        instr.setValue("instrcalrangefrom_np", "12.5");
        // Kept with two decimals because inputprecision is 2.
        assertEquals("12.50", instr.getString("instrcalrangefrom"));
        try
        {
            instr.setValue("instrcalrangeto_np", "twelve");
            fail("text was taken as a calibration range");
        }
        catch (MXApplicationException e)
        {
            // "twelve" does not parse as a number in any locale.
            assertEquals("invalidnumber", e.getErrorKey());
        }
    }
}
