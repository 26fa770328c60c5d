package psdi.iface.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.util.Base64;

import org.junit.Test;

import psdi.server.DBManager;
import psdi.server.MXServerFixture;
import psdi.webclient.UIClient;

/**
 * The structures' own inbound classes (MAXINTOBJECT.PROCESSCLASS) take the records posted over
 * /oslc, each with its own rules, and a mistake each checks is refused; an outbound class
 * (DEFCLASS) writes them.
 */
public class ProcessClassesTest
{
	/**
	 * A GET of the path, or a POST of the JSON (with the headers given).
	 */
	private static HttpResponse<String> send(String path, String json, String... headers) throws Exception
	{
		// The maxauth header carries "user:password" in Base64, so every request goes as this
		// administrator.
		HttpRequest.Builder r = HttpRequest.newBuilder(URI.create(UIClient.base() + path))
				.header("maxauth", Base64.getEncoder().encodeToString("maxadmin:maxadmin".getBytes(StandardCharsets.UTF_8)));
		// Headers come as name, value pairs, as HttpRequest.Builder.headers expects; that method
		// rejects an odd count.
		if (headers.length > 0)
			r.headers(headers);
		// The JSON is written with single quotes to spare escaping and turned to double quotes
		// here, so no value may hold an apostrophe. With no body the request stays a GET.
		if (json != null)
			r.header("Content-Type", "application/json").POST(HttpRequest.BodyPublishers.ofString(json.replace('\'', '"')));
		return HttpClient.newHttpClient().send(r.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static void sql(String... statements) throws Exception
	{
		// The class has no setup step, so the server is started before each batch of rows.
		MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		for (String s : statements)
			c.createStatement().execute(s);
		// Committed before the requests, which run on the server's own connections and would not
		// see uncommitted rows.
		c.commit();
		c.close();
	}

	private static Object value(String query) throws Exception
	{
		// First column of the first row. A query with no rows fails the test with an
		// IndexOutOfBoundsException instead of yielding null.
		return DBManager.query(query).get(0)[0];
	}

	private static void assertStatus(int status, HttpResponse<String> resp)
	{
		// The body is the message, so a wrong status shows the server's error.
		assertEquals(resp.body(), status, resp.statusCode());
	}

	/**
	 * MaxAssetProcess: a NEWLOCATION moves the asset and the assets under it, one that is no location
	 * is refused; a STATUS changes the
	 * status, of its children too with ROLLTOALLCHILDREN, and one that is none is refused.
	 */
	@Test
	public void assetIsMovedAndChangesStatus() throws Exception
	{
		// Each test puts its own prefix on its ids (PA, R4P, PI and so on), so rows left by one
		// test do not meet another's.
		sql("insert into organization (orgid, description) values ('PAORG', 'Org')",
				"insert into site (siteid, orgid, description) values ('PASITE', 'PAORG', 'Site')",
				"insert into locations (location, siteid, orgid, type, status, locationsid) values ('PAL1', 'PASITE', 'PAORG', 'OPERATING', 'OPERATING', locationsseq.nextval),"
						+ " ('PAL2', 'PASITE', 'PAORG', 'OPERATING', 'OPERATING', locationsseq.nextval)");
		HttpResponse<String> resp = send("/oslc/os/mxapiasset?lean=1", "{'assetnum':'PAA1','siteid':'PASITE','location':'PAL1'}");
		assertStatus(201, resp);
		// The new asset's own URL, taken from the Location header; the PATCHes below go to it.
		String asset = URI.create(resp.headers().firstValue("Location").get()).getRawPath() + "?lean=1";
		assertStatus(201, send("/oslc/os/mxapiasset?lean=1", "{'assetnum':'PAA2','siteid':'PASITE','location':'PAL1','parent':'PAA1'}"));
		assertStatus(201, send("/oslc/os/mxapiasset?lean=1", "{'assetnum':'PAA3','siteid':'PASITE','location':'PAL1','parent':'PAA2'}"));

		// A POST overridden to PATCH; 204 means the update was taken with no body back.
		assertStatus(204, send(asset, "{'newlocation':'PAL2'}", "x-method-override", "PATCH"));
		// Three rows: PAA1 itself, PAA2 under it and PAA3 under PAA2.
		assertEquals(3, DBManager.query("select assetnum from asset where siteid = 'PASITE' and location = 'PAL2'").size());
		resp = send(asset, "{'newlocation':'PAL9'}", "x-method-override", "PATCH");
		assertTrue(resp.body(), resp.statusCode() == 400 && resp.body().contains("BMXAA9547E"));
		// The refused move left all three at PAL2.
		assertEquals(3, DBManager.query("select assetnum from asset where siteid = 'PASITE' and location = 'PAL2'").size());
		assertStatus(204, send(asset, "{'status':'NOT READY','rolltoallchildren':1}", "x-method-override", "PATCH"));
		// PAA2 is a child of the asset patched, so it changes only through ROLLTOALLCHILDREN.
		assertEquals("NOT READY", value("select status from asset where assetnum = 'PAA2'"));
		resp = send(asset, "{'status':'BROKEN'}", "x-method-override", "PATCH");
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("BMXAA0001E"));
		// The refused status left PAA1 as it was.
		assertEquals("NOT READY", value("select status from asset where assetnum = 'PAA1'"));
	}

	/** MaxAssetProcess: a NEWPARENT puts the asset under that asset; one that is no asset is refused. */
	@Test
	public void assetIsMovedUnderANewParent() throws Exception
	{
		sql("insert into organization (orgid, description) values ('R4PORG', 'Org')",
				"insert into site (siteid, orgid, description) values ('R4PSITE', 'R4PORG', 'Site')");
		assertStatus(201, send("/oslc/os/mxapiasset?lean=1", "{'assetnum':'R4PA1','siteid':'R4PSITE'}"));
		HttpResponse<String> resp = send("/oslc/os/mxapiasset?lean=1", "{'assetnum':'R4PA2','siteid':'R4PSITE'}");
		String asset = URI.create(resp.headers().firstValue("Location").get()).getRawPath() + "?lean=1";
		assertStatus(204, send(asset, "{'newparent':'R4PA1'}", "x-method-override", "PATCH"));
		// The row with HIERARCHYLEVELS 1 is the direct parent.
		assertEquals("R4PA1", value("select ancestor from assetancestor where assetnum = 'R4PA2' and hierarchylevels = 1"));
		resp = send(asset, "{'newparent':'R4PA9'}", "x-method-override", "PATCH");
		assertTrue(resp.body(), resp.statusCode() == 400 && resp.body().contains("BMXAA2058E"));
		assertEquals("R4PA1", value("select parent from asset where assetnum = 'R4PA2'"));
	}

	/**
	 * MaxIntObjectProcess: a structure posted with its objects and column rules is kept, less the
	 * HASLD column rule of an object added with it; a USEWITH out of INTUSEWITH is refused.
	 */
	@Test
	public void structureIsDefinedByAMessage() throws Exception
	{
		assertStatus(201, send("/oslc/os/mxintobject?lean=1", "{'intobjectname':'PILOCS','description':'Locations','usewith':'INTEGRATION',"
				+ "'maxintobjdetail':[{'objectname':'LOCATIONS','hierarchypath':'LOCATIONS','objectorder':1,"
				+ "'maxintobjcols':[{'name':'HASLD','type':'EXCLUDE'},{'name':'CHANGEBY','type':'EXCLUDE'}]}]}"));
		assertEquals("LOCATIONS", value("select hierarchypath from maxintobjdetail where intobjectname = 'PILOCS'"));
		HttpResponse<String> resp = send("/oslc/os/mxintobject?lean=1&oslc.select=*&oslc.where=intobjectname=%22PILOCS%22", null);
		assertStatus(200, resp);
		// The CHANGEBY rule is read back, while the HASLD rule was dropped.
		assertTrue(resp.body(), resp.body().contains("\"name\":\"CHANGEBY\"") && !resp.body().contains("HASLD"));
		// INTEGRATON is not a value of INTUSEWITH.
		assertStatus(400, send("/oslc/os/mxintobject?lean=1", "{'intobjectname':'PILOCS2','usewith':'INTEGRATON'}"));
	}

	/**
	 * MaxISUProcess: an issue is made by the INVENTORY service and a return with ISSUEID returns
	 * it, each moving the balance; another action than Add is refused, another type skipped.
	 */
	@Test
	public void issueAndItsReturnMoveTheBalance() throws Exception
	{
		sql("insert into organization (orgid, itemsetid, basecurrency1) values ('PIORG', 'PISET', 'USD')",
				"insert into site (siteid, orgid, description) values ('PISITE', 'PIORG', 'Site')",
				"insert into item (itemnum, itemsetid, description, itemtype, status, lottype, itemid) values ('PIBOLT', 'PISET', 'Bolt', 'ITEM', 'ACTIVE', 'NOLOT', itemseq.nextval)",
				"insert into locations (location, siteid, orgid, type, status, locationsid) values ('PISTORE', 'PISITE', 'PIORG', 'STOREROOM', 'OPERATING', locationsseq.nextval)",
				"insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid) values ('PIBOLT', 'PISET', 'PISTORE', 'PISITE', 'PIORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)",
				"insert into invbalances (itemnum, itemsetid, location, siteid, orgid, binnum, curbal, invbalancesid) values ('PIBOLT', 'PISET', 'PISTORE', 'PISITE', 'PIORG', 'B1', 10, invbalancesseq.nextval)");
		// Quantity -3 takes 3 out of the balance of 10.
		String issue = "{'itemnum':'PIBOLT','storeloc':'PISTORE','siteid':'PISITE','binnum':'B1','issuetype':'ISSUE','quantity':-3}";
		assertStatus(201, send("/oslc/os/mxinvissue?lean=1", issue));
		// Only the issue exists yet, so this is its id.
		Object id = value("select matusetransid from matusetrans where itemnum = 'PIBOLT'");
		assertStatus(201, send("/oslc/os/mxinvissue?lean=1", "{'itemnum':'PIBOLT','storeloc':'PISTORE','siteid':'PISITE','issuetype':'RETURN','issueid':" + id + ",'quantity':1}"));
		// 10 - 3 + 1 = 8 after the issue and the return of 1.
		assertEquals(8.0, ((Number) value("select curbal from invbalances where itemnum = 'PIBOLT'")).doubleValue(), 0.001);
		assertEquals(id, ((Number) value("select issueid from matusetrans where itemnum = 'PIBOLT' and issuetype = 'RETURN'")).longValue());

		// The same issue, now sent as an update (_action Change).
		HttpResponse<String> resp = send("/oslc/os/mxinvissue?lean=1", issue.replace("'quantity'", "'_action':'Change','quantity'"));
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("isuaddallowed"));
		// 200 and not 201: the TRANSFER is skipped, and the next line shows it wrote no row.
		assertStatus(200, send("/oslc/os/mxinvissue?lean=1", issue.replace("'ISSUE'", "'TRANSFER'")));
		// The issue and the return; neither the refused Change nor the TRANSFER added a row.
		assertEquals(2, DBManager.query("select 1 from matusetrans where itemnum = 'PIBOLT'").size());
	}

	/**
	 * MaxOperLocProcess and MoutOperLocProcess: a location posted without a type is operating,
	 * takes its classification (made as a record, which keeps its path) by its path and goes under its parent in the system it names; a
	 * type the process does not take is refused; read back, it carries its classification path.
	 */
	@Test
	public void operatingLocationJoinsItsSystem() throws Exception
	{
		sql("insert into organization (orgid, description) values ('POORG', 'Org')",
				"insert into site (siteid, orgid, description) values ('POSITE', 'POORG', 'Site')",
				"insert into locations (location, siteid, orgid, type, status, locationsid) values ('POROOT', 'POSITE', 'POORG', 'OPERATING', 'OPERATING', locationsseq.nextval)",
				"insert into lochierarchy (location, systemid, siteid, orgid, children, lochierarchyid) values ('POROOT', 'PRIMARY', 'POSITE', 'POORG', 0, lochierarchyseq.nextval)");
		// Made through the object set, not by SQL, so the classification gets its path, by which
		// the post below finds it.
		psdi.mbo.MboSetRemote classes = psdi.server.MXServer.getMXServer().getMboSet("CLASSSTRUCTURE", MXServerFixture.admin());
		psdi.mbo.MboRemote building = classes.add();
		building.setValue("classstructureid", "PO100");
		building.setValue("classificationid", "BUILDING");
		classes.save();
		assertStatus(201, send("/oslc/os/mxoperloc?lean=1", "{'location':'POBAY','siteid':'POSITE','systemid':'PRIMARY','parent':'POROOT','hierarchypath':'BUILDING'}"));
		// The message gave no type.
		assertEquals("OPERATING", value("select type from locations where location = 'POBAY'"));
		assertEquals("POROOT", value("select parent from lochierarchy where location = 'POBAY' and systemid = 'PRIMARY'"));
		HttpResponse<String> resp = send("/oslc/os/mxoperloc?lean=1", "{'location':'POVAN','siteid':'POSITE','type':'COURIER'}");
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("NotValidLocationType"));

		// Read back through the outbound side.
		resp = send("/oslc/os/mxoperloc?lean=1&oslc.select=location,hierarchypath&oslc.where=location=%22POBAY%22", null);
		assertStatus(200, resp);
		assertTrue(resp.body(), resp.body().contains("\"hierarchypath\":\"BUILDING\""));
	}

	/**
	 * MaxOperLocProcess: a location message naming its system again with another parent moves the
	 * location's hierarchy row under that parent.
	 */
	@Test
	public void operatingLocationMovesUnderAnotherParent() throws Exception
	{
		sql("insert into organization (orgid, description) values ('OLMORG', 'Org')",
				"insert into site (siteid, orgid, description) values ('OLMSITE', 'OLMORG', 'Site')",
				"insert into locations (location, siteid, orgid, type, status, locationsid) values ('OLMROOT', 'OLMSITE', 'OLMORG', 'OPERATING', 'OPERATING', locationsseq.nextval), ('OLMWING', 'OLMSITE', 'OLMORG', 'OPERATING', 'OPERATING', locationsseq.nextval)",
				"insert into lochierarchy (location, systemid, siteid, orgid, children, lochierarchyid) values ('OLMROOT', 'PRIMARY', 'OLMSITE', 'OLMORG', 0, lochierarchyseq.nextval)",
				"insert into lochierarchy (location, systemid, parent, siteid, orgid, children, lochierarchyid) values ('OLMWING', 'PRIMARY', 'OLMROOT', 'OLMSITE', 'OLMORG', 0, lochierarchyseq.nextval)");
		String bay = "{'location':'OLMBAY','siteid':'OLMSITE','systemid':'PRIMARY','parent':'OLMROOT'}";
		assertStatus(201, send("/oslc/os/mxoperloc?lean=1", bay));
		// SYNC with patchtype MERGE on a location that exists: the same message, naming another
		// parent.
		assertStatus(204, send("/oslc/os/mxoperloc?lean=1", bay.replace("'OLMROOT'", "'OLMWING'"), "x-method-override", "SYNC", "patchtype", "MERGE"));
		assertEquals("OLMWING", value("select parent from lochierarchy where location = 'OLMBAY' and systemid = 'PRIMARY'"));
	}

	private static void purchasedItem(String p, int rotating, int inspection) throws Exception
	{
		sql("insert into organization (orgid, itemsetid, basecurrency1) values ('" + p + "ORG', '" + p + "SET', 'USD')",
				"insert into site (siteid, orgid, description) values ('" + p + "SITE', '" + p + "ORG', 'Site'), ('" + p + "EAST', '" + p + "ORG', 'East')",
				"insert into item (itemnum, itemsetid, description, itemtype, status, lottype, rotating, itemid) values ('" + p + "ITEM', '" + p + "SET', 'Valve', 'ITEM', 'ACTIVE', 'NOLOT', " + rotating + ", itemseq.nextval)",
				"insert into inventory (itemnum, itemsetid, location, siteid, orgid, status, costtype, inventoryid) values ('" + p + "ITEM', '" + p + "SET', '" + p + "STORE', '" + p + "SITE', '" + p + "ORG', 'ACTIVE', 'AVERAGE', inventoryseq.nextval)",
				"insert into invbalances (itemnum, itemsetid, location, siteid, orgid, curbal, invbalancesid) values ('" + p + "ITEM', '" + p + "SET', '" + p + "STORE', '" + p + "SITE', '" + p + "ORG', 2, invbalancesseq.nextval)",
				"insert into po (ponum, revisionnum, siteid, orgid, status, poid) values ('" + p + "1', 0, '" + p + "SITE', '" + p + "ORG', 'APPR', poseq.nextval)",
				"insert into poline (ponum, polinenum, revisionnum, siteid, orgid, linetype, itemnum, itemsetid, storeloc, orderqty, conversion, unitcost, linecost, inspectionrequired, polineid)"
						+ " values ('" + p + "1', 1, 0, '" + p + "SITE', '" + p + "ORG', 'ITEM', '" + p + "ITEM', '" + p + "SET', '" + p + "STORE', 5, 1, 10, 50, " + inspection + ", polineseq.nextval)");
	}

	/**
	 * Reads the first balance row of the item; each prefix has just one.
	 */
	private static double balance(String p) throws Exception
	{
		return ((Number) value("select curbal from invbalances where itemnum = '" + p + "ITEM'")).doubleValue();
	}

	/**
	 * MaxRCVProcess: a receipt on a line of an approved PO (its RECEIPTQUANTITY in order units)
	 * and one on a shipment line (of a usage) add to the storeroom's balance, a return takes out; a
	 * receipt without its external reference is refused, one on a line the shipment lacks, and one
	 * beyond what the line has left.
	 */
	@Test
	public void receiptsOfAPOLineAndAShipmentLine() throws Exception
	{
		purchasedItem("PR", 0, 0);
		sql("insert into shipmentline (shipmentnum, shipmentlinenum, fromsiteid, siteid, orgid, itemnum, itemsetid, fromstoreloc, tostoreloc, quantity, unitcost, shipmentlineid)"
				+ " values ('PRS1', 1, 'PREAST', 'PRSITE', 'PRORG', 'PRITEM', 'PRSET', 'ESTORE', 'PRSTORE', 4, 10, shipmentlineseq.nextval)",
				"insert into invuseline (invusenum, invuselinenum, siteid, orgid, itemnum, itemsetid, quantity, invuselineid) values ('PRS1', 1, 'PREAST', 'PRORG', 'PRITEM', 'PRSET', 4, invuselineseq.nextval)");
		// No EXTERNALREFID yet; the next post adds it.
		String receipt = "{'ponum':'PR1','polinenum':1,'positeid':'PRSITE','siteid':'PRSITE','receiptquantity':3,'sourcesysid':'EXT'}";
		HttpResponse<String> resp = send("/oslc/os/mxreceipt?lean=1", receipt);
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("EXTERNALREFID is required"));
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", receipt.replace("'sourcesysid'", "'externalrefid':'R1','sourcesysid'")));
		assertEquals(3.0, ((Number) value("select receivedqty from poline where ponum = 'PR1'")).doubleValue(), 0.001);
		// 2 + 3 received = 5.
		assertEquals(5.0, balance("PR"), 0.001);

		String shipped = "{'issuetype':'SHIPRECEIPT','shipmentnum':'PRS1','shipmentlinenum':1,'fromsiteid':'PREAST','receiptquantity':4}";
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", shipped));
		resp = send("/oslc/os/mxreceipt?lean=1", shipped.replace("'shipmentlinenum':1", "'shipmentlinenum':2"));
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("Shipment PRS1 has no line 2"));
		resp = send("/oslc/os/mxreceipt?lean=1", shipped);
		assertStatus(400, resp);
		// All 4 of the line were taken by the first shipment receipt.
		assertTrue(resp.body(), resp.body().contains("has 0.0 left to receive"));
		// 5 + 4 = 9; the two refused receipts changed nothing.
		assertEquals(9.0, balance("PR"), 0.001);

		// The PO receipt made above; the return names it as RECEIPTREF.
		Object id = value("select matrectransid from matrectrans where ponum = 'PR1'");
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", receipt.replace("'receiptquantity':3", "'issuetype':'RETURN','receiptref':" + id + ",'receiptquantity':1")));
		assertEquals(-1.0, ((Number) value("select quantity from matrectrans where issuetype = 'RETURN' and ponum = 'PR1'")).doubleValue(), 0.001);
		// 9 - 1 returned = 8, and the return row holds -1.
		assertEquals(8.0, balance("PR"), 0.001);
	}

	/**
	 * MaxRcvRotItmMProcess: a second message of a receipt of a rotating item still waiting for
	 * inspection adds to it (its cost, its line and the balance follow), where MaxRCVProcess makes
	 * another; a type that is no receipt is refused.
	 */
	@Test
	public void rotatingItemReceiptIsAddedToTheOneWaiting() throws Exception
	{
		purchasedItem("PT", 1, 1);
		String receipt = "{'ponum':'PT1','polinenum':1,'positeid':'PTSITE','siteid':'PTSITE','receiptquantity':2,'externalrefid':'R7','sourcesysid':'EXT'}";
		assertStatus(201, send("/oslc/os/mxrcvrotitm?lean=1", receipt));
		// The second message, sent as SYNC, is folded into the waiting receipt instead of making a
		// new row.
		assertStatus(204, send("/oslc/os/mxrcvrotitm?lean=1", receipt.replace("'receiptquantity':2", "'receiptquantity':1"), "x-method-override", "SYNC"));
		// 2 + 1 = 3 on the one receipt, with its line cost 3 × 10 = 30.
		assertEquals(3.0, ((Number) value("select quantity from matrectrans where ponum = 'PT1' and status = 'WINSP'")).doubleValue(), 0.001);
		assertEquals(30.0, ((Number) value("select linecost from matrectrans where ponum = 'PT1'")).doubleValue(), 0.001);
		assertEquals(3.0, ((Number) value("select receivedqty from poline where ponum = 'PT1'")).doubleValue(), 0.001);
		// 2 + 3 = 5.
		assertEquals(5.0, balance("PT"), 0.001);
		// The same message sent to MaxRCVProcess makes a second receipt, hence two rows.
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", receipt.replace("'receiptquantity':2", "'receiptquantity':1")));
		assertEquals(2, DBManager.query("select 1 from matrectrans where ponum = 'PT1'").size());

		HttpResponse<String> resp = send("/oslc/os/mxrcvrotitm?lean=1", receipt.replace("'ponum'", "'issuetype':'TRANSFER','ponum'"));
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("unsupportedrcpttype"));
	}

	/**
	 * MaxRCVProcess: an inspected message completes the receipt of its PO line waiting for
	 * inspection, with what it accepts and rejects, and no other; more than the receipt holds is
	 * refused.
	 */
	@Test
	public void inspectedMessageCompletesTheReceiptWaiting() throws Exception
	{
		purchasedItem("X645", 0, 1);
		String receipt = "{'ponum':'X6451','polinenum':1,'positeid':'X645SITE','siteid':'X645SITE','receiptquantity':2,'externalrefid':'R1','sourcesysid':'EXT'}";
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", receipt));
		// Two receipts of 2 are now waiting, told apart by EXTERNALREFID.
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", receipt.replace("'R1'", "'R2'")));
		String inspected = receipt.replace("'sourcesysid'", "'inspected':1,'acceptedqty':2,'rejectqty':1,'sourcesysid'");
		// A receipt quantity of 3 is more than the 2 that receipt R1 holds.
		HttpResponse<String> resp = send("/oslc/os/mxreceipt?lean=1", inspected.replace("'receiptquantity':2", "'receiptquantity':3"), "x-method-override", "SYNC");
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("BMXAA9705E"));
		// Accepts 2 and rejects 0, the 2 that R1 holds.
		assertStatus(204, send("/oslc/os/mxreceipt?lean=1", inspected.replace("'rejectqty':1", "'rejectqty':0"), "x-method-override", "SYNC"));
		assertEquals("COMP", value("select status from matrectrans where externalrefid = 'R1' and ponum = 'X6451'"));
		assertEquals(2.0, ((Number) value("select acceptedqty from matrectrans where externalrefid = 'R1' and ponum = 'X6451'")).doubleValue(), 0.001);
		// Only the receipt matching the message's reference is completed.
		assertEquals("WINSP", value("select status from matrectrans where externalrefid = 'R2' and ponum = 'X6451'"));
		assertEquals(6.0, balance("X645"), 0.001);
	}

	/**
	 * MaxRCVProcess: an inspected message completes the shipment receipt waiting for inspection (its
	 * usage line asks for it), found among the receipts of its shipment (not its shipment transfer)
	 * by the shipment and the site it was sent from; accepted and rejected must add up.
	 */
	@Test
	public void inspectedMessageCompletesTheShipmentReceiptWaiting() throws Exception
	{
		purchasedItem("X66A", 0, 0);
		// The SHIPTRANSFER row of the same shipment line must not be taken for the receipt to
		// inspect.
		sql("insert into shipment (shipmentnum, siteid, fromsiteid, orgid, invusenum, shipmentid) values ('X66AS', 'X66AEAST', 'X66AEAST', 'X66AORG', 'X66AS', shipmentseq.nextval)",
				"insert into shipmentline (shipmentnum, shipmentlinenum, fromsiteid, siteid, orgid, itemnum, itemsetid, fromstoreloc, tostoreloc, quantity, unitcost, shipmentlineid)"
				+ " values ('X66AS', 1, 'X66AEAST', 'X66ASITE', 'X66AORG', 'X66AITEM', 'X66ASET', 'ESTORE', 'X66ASTORE', 4, 10, shipmentlineseq.nextval)",
				"insert into invuseline (invusenum, invuselinenum, siteid, orgid, itemnum, itemsetid, quantity, inspectionrequired, invuselineid) values ('X66AS', 1, 'X66AEAST', 'X66AORG', 'X66AITEM', 'X66ASET', 4, 1, invuselineseq.nextval)",
				"insert into matrectrans (shipmentnum, shipmentlinenum, fromsiteid, siteid, orgid, issuetype, itemnum, itemsetid, quantity, matrectransid)"
				+ " values ('X66AS', 1, 'X66AEAST', 'X66ASITE', 'X66AORG', 'SHIPTRANSFER', 'X66AITEM', 'X66ASET', 4, matrectransseq.nextval)");
		// Left without its closing brace so the inspected fields can be appended.
		String shipped = "{'issuetype':'SHIPRECEIPT','shipmentnum':'X66AS','shipmentlinenum':1,'fromsiteid':'X66AEAST','receiptquantity':4";
		assertStatus(201, send("/oslc/os/mxreceipt?lean=1", shipped + "}"));
		String inspected = shipped + ",'inspected':1,'acceptedqty':3,'rejectqty':1}";
		// 3 accepted and 0 rejected do not add up to the 4 received.
		HttpResponse<String> resp = send("/oslc/os/mxreceipt?lean=1", inspected.replace("'rejectqty':1", "'rejectqty':0"), "x-method-override", "SYNC");
		assertStatus(400, resp);
		assertTrue(resp.body(), resp.body().contains("BMXAA9695E"));
		assertStatus(204, send("/oslc/os/mxreceipt?lean=1", inspected, "x-method-override", "SYNC"));
		// Accepted 3 of 4, with the rejected 1 making up the rest.
		assertEquals("COMP 3 4", value("select status || ' ' || cast(acceptedqty as int) || ' ' || cast(quantity as int) from matrectrans where shipmentnum = 'X66AS' and issuetype = 'SHIPRECEIPT'"));
		assertEquals(6.0, balance("X66A"), 0.001);
	}
}
