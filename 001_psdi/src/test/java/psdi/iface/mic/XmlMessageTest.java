/*
 * Checks that an object structure message handed to the MIC service becomes database rows, and
 * that StructureObject writes a value into the JDOM element it wraps. Both tests start the server
 * fixture first. The first seeds PERSON rows, parses a Sync message with SAXBuilder and passes the
 * document to processObjectStructureService, then reads PERSONGROUP and PERSONGROUPTEAM back with
 * DBManager.query.
 */
package psdi.iface.mic;

import static org.junit.Assert.assertEquals;

import java.io.StringReader;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.input.SAXBuilder;
import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * An XML message of an object structure with child records, written by the MIC service: the record
 * and each of its children become rows.
 */
public class XmlMessageTest
{
	@Test
	public void recordWithChildRecordsIsWritten() throws Exception
	{
		MXServerFixture.start();
		// Seeds the two persons that the message's team entries name as RESPPARTY and
		// RESPPARTYGROUP.
		DBManager.server().newConnection().createStatement().execute(
				"insert into person (personid, displayname, status, personuid) values ('XMP1', 'First', 'ACTIVE', personseq.nextval), ('XMP2', 'Second', 'ACTIVE', personseq.nextval)");
		String xml = "<SyncDMPERSONGROUP><DMPERSONGROUPSet><PERSONGROUP><PERSONGROUP>XMG1</PERSONGROUP><DESCRIPTION>From XML</DESCRIPTION>"
				+ "<PERSONGROUPTEAM><RESPPARTY>XMP1</RESPPARTY><RESPPARTYGROUP>XMP1</RESPPARTYGROUP><RESPPARTYSEQ>1</RESPPARTYSEQ><RESPPARTYGROUPSEQ>1</RESPPARTYGROUPSEQ></PERSONGROUPTEAM>"
				+ "<PERSONGROUPTEAM><RESPPARTY>XMP2</RESPPARTY><RESPPARTYGROUP>XMP2</RESPPARTYGROUP><RESPPARTYSEQ>2</RESPPARTYSEQ><RESPPARTYGROUPSEQ>2</RESPPARTYGROUPSEQ></PERSONGROUPTEAM>"
				+ "</PERSONGROUP></DMPERSONGROUPSet></SyncDMPERSONGROUP>";
		// processObjectStructureService takes the parsed JDOM document, not the string, together
		// with the structure DMPERSONGROUP and the operation Sync.
		Document doc = new SAXBuilder().build(new StringReader(xml));
		((MicService) MXServer.getMXServer().lookup("MIC")).processObjectStructureService(doc, "DMPERSONGROUP", "Sync", MXServerFixture.admin(), null);

		assertEquals("From XML", DBManager.query("select description from persongroup where persongroup = 'XMG1'").get(0)[0]);
		// One group with two PERSONGROUPTEAM children in the message must give two team rows.
		assertEquals(2, DBManager.query("select respparty from persongroupteam where persongroup = 'XMG1'").size());
	}

	@Test
	public void xPathDataIsSetOnTheMatchedElement() throws Exception
	{
		MXServerFixture.start();
		Element record = new SAXBuilder().build(new StringReader("<PERSON><PERSONID>XMP3</PERSONID><DISPLAYNAME>Old</DISPLAYNAME></PERSON>")).getRootElement();
		new StructureObject(record).setXPathData("DISPLAYNAME", "New");
		// The assertion reads the same element that was wrapped, so setXPathData changes it in
		// place.
		assertEquals("New", record.getChildText("DISPLAYNAME"));
	}
}
