package psdi.app.report.virtual;

import psdi.mbo.NonPersistentMboSetRemote;

/**
 * The quick-print toolbar entries of an application's reports.
 */
public interface QuickPrintSetRemote extends NonPersistentMboSetRemote
{
}
