package psdi.app.financial;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboSet;

/**
 * One value (COMPVALUE) of the GL account segment GLORDER (0 for the first) of an organization.
 */
public class GLComponents extends Mbo implements GLComponentsRemote
{
	public GLComponents(MboSet ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * The chart of accounts column of a segment: GLCOMP01 for segment 0 .. GLCOMP10 for segment 9.
	 */
	public static String generateGLCompColumn(int glOrder)
	{
		// Numbers below 10 get two digits: glOrder 0 gives glcomp01, 8 gives glcomp09 and 9 gives
		// glcomp10.
		return (glOrder < 9 ? "glcomp0" : "glcomp") + (glOrder + 1);
	}
}
