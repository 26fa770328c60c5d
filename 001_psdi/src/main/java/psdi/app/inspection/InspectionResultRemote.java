package psdi.app.inspection;

import psdi.mbo.StatefulMboRemote;

/**
 * An inspection result (an INSPECTIONRESULT row).
 */
public interface InspectionResultRemote extends StatefulMboRemote
{
}
