package psdi.app.inspection;

import psdi.mbo.StatefulMboRemote;

/**
 * An inspection form (an INSPECTIONFORM row).
 */
public interface InspectionFormRemote extends StatefulMboRemote
{
}
