/*
 * Drives the Application Designer through UIClient. One test exports the AUTOSCRIPT app's
 * definition as XML, uploads it with a label changed, opens the app to see the new caption, and
 * exports and imports again to check that the label stays. It also uploads a malformed file and an
 * empty one to reach the error message boxes. The other test downloads the designer's list table
 * as an XLSX workbook and reads the app names from it.
 */
package psdi.webclient;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.Arrays;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

/**
 * The Application Designer exports an app's definition and imports it changed
 * (PresentationLoader), and the app then opens as imported; a list table downloads as a workbook
 * of its rows (TableDownload).
 */
public class DesignerTest
{
    @Test
    public void exportChangeAndImportApp() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "designer");
        browser.event("filter", "results_showlist", null, "qbe_app=AUTOSCRIPT");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        // With requesttype=NORENDER and responsetype=text/xml, the reply is the selected app's
        // definition rather than a page; uisessionid=1 is the session UIClient uses for every
        // event.
        String xml = browser.get("/ui/?event=exportxml&targetid=designer&requesttype=NORENDER&responsetype=text/xml&uisessionid=1");
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains(" id=\"autoscript\"") && xml.contains("label=\"Scripts\""));
        browser.event("showmenu", "designer_actions", null);
        browser.event("click", "mainrec_menus", "IMPORTAPP_OPTION");
        // Only the caption label changes from "Scripts" to "All scripts", so the caption seen
        // after the import shows which definition is in use.
        String page = browser.upload("importapp", "importapp_file", "autoscript.xml", xml.replace("label=\"Scripts\"", "label=\"All scripts\""));
        assertTrue(page, page.contains("The application AUTOSCRIPT was imported."));
        page = browser.event("loadapp", null, "autoscript");
        assertTrue(page, page.contains("<caption>All scripts "));
        // exported after the import (its labels in MAXLABELS) it holds them, and imported again keeps them
        browser.event("loadapp", null, "designer");
        browser.event("filter", "results_showlist", null, "qbe_app=AUTOSCRIPT");
        browser.event("selectrecord", "results_showlist", null, "row=0");
        xml = browser.get("/ui/?event=exportxml&targetid=designer&requesttype=NORENDER&responsetype=text/xml&uisessionid=1");
        assertTrue(xml, xml.contains("label=\"All scripts\""));
        browser.event("showmenu", "designer_actions", null);
        browser.event("click", "mainrec_menus", "IMPORTAPP_OPTION");
        // The export is uploaded unchanged; the caption check below shows that a second import
        // keeps the label.
        browser.upload("importapp", "importapp_file", "autoscript.xml", xml);
        page = browser.event("loadapp", null, "autoscript");
        assertTrue(page, page.contains("<caption>All scripts "));
        browser.event("loadapp", null, "designer");
        browser.event("showmenu", "designer_actions", null);
        browser.event("click", "mainrec_menus", "IMPORTAPP_OPTION");
        // An unterminated root tag is not well-formed XML, which yields the message box instead of
        // an import.
        page = browser.upload("importapp", "importapp_file", "bad.xml", "<presentation");
        assertTrue(page, page.contains("class=\"messagebox\"") && page.contains("The file is not an application definition"));
        // the dialog sent with no file chosen
        browser.event("dialogclose", "messagebox1_ok", null);
        // An empty file name and empty content give the same message as pressing OK before
        // choosing a file.
        page = browser.upload("importapp", "importapp_file", "", "");
        assertTrue(page, page.contains("<p class=\"text\">Choose the file to import.</p>"));
    }

    @Test
    public void downloadListAsWorkbook() throws Exception
    {
        UIClient browser = new UIClient();
        browser.login("maxadmin", "maxadmin");
        browser.event("loadapp", null, "designer");
        // _tbldnld names the table whose rows are downloaded; the response body is the workbook's
        // bytes.
        HttpResponse<byte[]> r = browser.send("/ui/download?_tbldnld=results_showlist&uisessionid=1", null);
        assertTrue(r.headers().firstValue("Content-Disposition").orElse(""), r.headers().firstValue("Content-Disposition").orElse("").endsWith("download.xlsx"));
        try (Workbook book = new XSSFWorkbook(new ByteArrayInputStream(r.body())))
        {
            Sheet sheet = book.getSheetAt(0);
            // getLastRowNum is the zero-based index of the last row, and row 0 is skipped, so a
            // value of 5 gives 5 names in slots 0 to 4.
            String[] apps = new String[sheet.getLastRowNum()];
            for (int i = 1; i <= sheet.getLastRowNum(); i++)
                apps[i - 1] = sheet.getRow(i).getCell(0).getStringCellValue();
            // The sort only orders the failure message; containsAll does not depend on order.
            Arrays.sort(apps);
            assertTrue(Arrays.toString(apps), Arrays.asList(apps).containsAll(Arrays.asList("AUTOSCRIPT", "DESIGNER")));
        }
    }
}
