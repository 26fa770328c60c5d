/*
 * Seeds one asset with two file attachments through JDBC, then drives the asset app with UIClient
 * events to tick print-with-record on each attachment in turn. Both links start with PRINTTHRULINK
 * 0, so any Y shown afterwards comes from the setvalue event alone. The rows are located by where
 * each document name appears in the rendered page, not by a fixed index.
 */
package psdi.webclient.beans.doclinks;

import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.Statement;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * Attachments of an asset (app ASSETMTR, db/73-beans.sql, DocLinksControlBean): "print with the
 * record" is refused for a file whose type cannot be printed, and kept for a PDF.
 */
public class DocLinksControlTest
{
    @Test
    public void onlyPrintableFilesPrintWithRecord() throws Exception
    {
        MXServerFixture.start();
        try (Connection c = DBManager.server().newConnection(); Statement s = c.createStatement())
        {
            s.execute("insert into organization (orgid, itemsetid, basecurrency1) values ('DLORG', 'DLSET', 'USD')");
            s.execute("insert into site (siteid, orgid) values ('DLSITE', 'DLORG')");
            s.execute("insert into asset (assetnum, siteid, orgid, description, status, assetid) values ('DLPUMP', 'DLSITE', 'DLORG', 'Pump', 'OPERATING', 7311)");
            // The asset's assetid 7311 is the ownerid both links use, and each link's docinfoid
            // names its own DOCINFO row, so setup.exe and manual.pdf both attach to DLPUMP.
            s.execute("insert into docinfo (docinfoid, document, urltype, urlname) values (7311, 'SETUP', 'FILE', 'setup.exe'), (7312, 'MANUAL', 'FILE', 'manual.pdf')");
            s.execute("insert into doclinks (doclinksid, document, ownertable, ownerid, docinfoid, printthrulink) values"
                + " (7311, 'SETUP', 'ASSET', 7311, 7311, 0), (7312, 'MANUAL', 'ASSET', 7311, 7312, 0)");
            // The commit is needed because the app reads through its own sessions, not this
            // connection.
            c.commit();
        }
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "assetmtr");
        browser.event("filter", "results_showlist", null, "qbe_assetnum=DLPUMP");
        String page = browser.event("selectrecord", "results_showlist", null, "row=0");
        // The attachments table's row order is not fixed here, so exe is derived from which name
        // comes first: if ">SETUP<" precedes ">MANUAL<", exe is 0 and the PDF is row 1; otherwise
        // exe is 1 and 1 - exe picks row 0.
        int exe = page.indexOf(">SETUP<") < page.indexOf(">MANUAL<") ? 0 : 1;
        browser.event("selectrecord", "main_docs", null, "row=" + exe);
        page = browser.event("setvalue", "main_docs_print-tb", "true");
        assertTrue(page, page.contains("Documents of type exe cannot be printed"));
        // Closes the refusal message before the other row is selected.
        browser.event("dialogclose", "messagebox1_ok", null);
        browser.event("selectrecord", "main_docs", null, "row=" + (1 - exe));
        page = browser.event("setvalue", "main_docs_print-tb", "true");
        // The PDF row must raise no refusal and render PRINTTHRULINK as Y.
        assertTrue(page, !page.contains("cannot be printed") && page.contains("PRINTTHRULINK <input name=\"value\" value=\"Y\">"));
    }
}
