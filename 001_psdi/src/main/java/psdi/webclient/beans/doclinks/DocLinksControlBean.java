/*
 * Attachment table control bean that checks the print-through flag before storing it. Setting
 * printthrulink to "true" outside the filter row is allowed in two cases: the URL name ends in a
 * listed printable extension, or the document's URLTYPE is not FILE and the
 * mxe.doclink.printURLAttachments property is true. Otherwise the field is stored as "false" and a
 * doclink/printdocerror error is raised carrying the extension and the allowed list.
 */
package psdi.webclient.beans.doclinks;

import java.rmi.RemoteException;
import java.util.Vector;

import psdi.app.doclink.DocinfoRemote;
import psdi.app.doclink.DocinfoSetRemote;
import psdi.app.doclink.Doclinks;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.webclient.system.controller.BoundComponentInstance;
import psdi.webclient.system.controller.WebClientEvent;

public class DocLinksControlBean extends DocLinksBean
{
	protected void initialize() throws MXException, RemoteException
	{
		// hasTableData is true only while initializeControl runs and false afterwards; this path
		// also skips DocLinksBean's row-0 default.
		hasTableData = true;			
		super.initializeControl();
		hasTableData = false;			
	}
	public void setValueFromComponent(BoundComponentInstance changedComponent, WebClientEvent event, String newValue) throws MXException 
	{
		if((!changedComponent.getControl().isOnTableFilterRow()) && (changedComponent.getProperty("dataattribute").equalsIgnoreCase("printthrulink")) && newValue.equals("true"))
		{
			boolean printURLAttachments = false;
			try{
				// A missing, empty or unreadable property leaves URL printing off.
				String printURLAttachmentsStr = MXServer.getMXServer().getProperty("mxe.doclink.printURLAttachments");
				if(printURLAttachmentsStr!=null && !printURLAttachmentsStr.equals(""))
					printURLAttachments = MXFormat.stringToBoolean(printURLAttachmentsStr); 
				}
			catch(Exception e){
				printURLAttachments = false;
			}
					
			DocinfoRemote docinfo = null;
			String doctype = null;
			try {
	            Doclinks doclinks = (Doclinks)this.getMbo();
	            DocinfoSetRemote docinfoMboSet = (DocinfoSetRemote)doclinks.getMboSet("DOCINFO");
	            docinfo = (DocinfoRemote)docinfoMboSet.getMbo(0);
	            doctype = docinfo.getString("URLTYPE");

			} catch(RemoteException e) {
				e.printStackTrace();
			}
			String urlName = currentRecordData.getMboValueData("URLNAME").getData();
			// The extension is the lowercased text after the last dot; for example, "Report.PDF"
			// gives "pdf", and a name with no dot yields the whole name.
			String fileExtension = urlName.substring(urlName.lastIndexOf(".")+1).toLowerCase();
			Vector<String> printableList = new Vector<String>();
			printableList.add("pdf");
			printableList.add("csv");
			printableList.add("txt");
			printableList.add("doc");
			printableList.add("gif");
			printableList.add("jpg");
			printableList.add("xls");
			printableList.add("ppt");
			printableList.add("pptx");
			printableList.add("docx");
			printableList.add("xlsx");
			printableList.add("png");
			Boolean isAllowedtype = false;
			if(printableList.contains(fileExtension))
				isAllowedtype = true;
				
			// Example: a "zip" file of URLTYPE FILE is refused even with the property on, while a
			// non-FILE "zip" link passes only when the property is true.
			if(isAllowedtype || (!doctype.equalsIgnoreCase("FILE") && printURLAttachments))
			{
				super.setValueFromComponent(changedComponent, event, newValue);
			}else{
				// The field is stored as "false" before the throw, so the record does not keep the
				// requested true value.
				super.setValueFromComponent(changedComponent, event, "false");
				Object[] param = {fileExtension, printableList.toString()};
				throw new MXApplicationException("doclink", "printdocerror", param);
			}

		}
		else {
			super.setValueFromComponent(changedComponent, event, newValue);
		}
	}
}
