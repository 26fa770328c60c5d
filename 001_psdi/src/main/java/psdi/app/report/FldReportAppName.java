/*
 * When a report's app value changes, looks up the MAXAPPS row whose APP equals the new value and
 * copies that app's MAINTBNAME into the report's objectname.
 */
package psdi.app.report;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueAdapter;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The app of an ad hoc report: the report is over the app's main object (MAXAPPS.MAINTBNAME).
 */
public class FldReportAppName extends MboValueAdapter
{
	public FldReportAppName()
	{
	}

	public FldReportAppName(MboValue mbv)
	{
		super(mbv);
	}

	public void action() throws MXException, RemoteException
	{
		super.action();
		MboRemote report = getMboValue().getMbo();
		SqlFormat sqf = new SqlFormat(report, "app = :1");
		sqf.setObject(1, "MAXAPPS", "APP", getMboValue().getString());
		// The value is bound through SqlFormat rather than concatenated, so quotes in it are
		// handled.
		MboSetRemote apps = report.getMboSet("$REPORTAPP", "MAXAPPS", sqf.format());
		MboRemote app = apps.getMbo(0);
		// If no app matches, objectname keeps its previous value.
		if (app != null)
			report.setValue("objectname", app.getString("maintbname"), NOACCESSCHECK);
	}
}
