/*
 * Creates a watched person and a subscriber, adds two events on the person object structure and
 * subscribes the subscriber to both for that person's id. The event with no topic must leave one
 * stored notification as soon as notifyUser runs. The event with a topic is sent to a local HTTP
 * server, found through the mxe.messagehub.url system property, and must arrive only once the
 * person's set is saved.
 */
package com.ibm.tivoli.maximo.notification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;

/**
 * A person subscribed to an event of a record is told of it: the notification is kept for the
 * person, or, for an event with a message hub topic, sent to the hub once the record's
 * transaction commits.
 */
public class NotificationChannelTest
{
	@Test
	public void subscriberIsNotified() throws Exception
	{
		MXServerFixture.start();
		MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin());
		MboRemote watched = people.add();
		watched.setValue("personid", "NOTIFW");
		watched.setValue("displayname", "Watched person");
		MboRemote watcher = people.add();
		watcher.setValue("personid", "NOTIFS");
		watcher.setValue("language", "EN");
		people.save();
		// The watched person's unique id is the objectid that both subscriptions and the stored
		// notification are keyed by.
		long id = watched.getUniqueIDValue();
		DBManager.server().update("insert into osevent (intobjectname, eventname, description, msgtopic) values ('MXAPIPERSON', 'CHANGED', 'Person changed', null)");
		DBManager.server().update("insert into osevent (intobjectname, eventname, description, msgtopic) values ('MXAPIPERSON', 'HUBCHANGED', 'Person changed', 'people')");
		DBManager.server().update("insert into osusersubscription (intobjectname, objectid, eventname, eventforuser, osusersubscriptionid) values ('MXAPIPERSON', ?, 'CHANGED', 'NOTIFS', 1)", id);
		DBManager.server().update("insert into osusersubscription (intobjectname, objectid, eventname, eventforuser, osusersubscriptionid) values ('MXAPIPERSON', ?, 'HUBCHANGED', 'NOTIFS', 2)", id);

		// A new set reads the saved person back from the database, not the record still held by
		// the set that created it.
		people = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin());
		people.setWhere("personid = 'NOTIFW'");
		new NotificationChannel().notifyUser("MXAPIPERSON", people.moveFirst(), "CHANGED");
		// Only the CHANGED event has been raised so far, so exactly one row for the subscriber is
		// expected.
		List<Object[]> rows = DBManager.query("select eventforuser, eventname from osusernotification where intobjectname = 'MXAPIPERSON' and objectid = ?", id);
		assertEquals(1, rows.size());
		assertEquals("NOTIFS", rows.get(0)[0]);

		// Port 0 lets the system choose a free port; the real port is read back when the hub URL
		// is built.
		HttpServer hub = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		StringBuilder got = new StringBuilder();
		hub.createContext("/", ex -> {
			// The key header, path and body of each request are joined with spaces in one string,
			// so one assertion can check all three.
			got.append(ex.getRequestHeaders().getFirst("key")).append(' ').append(ex.getRequestURI().getPath()).append(' ').append(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			// A length of -1 sends the 200 with no response body.
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		hub.start();
		// The property is cleared in finally, so later code does not post to this server after it
		// stops.
		System.setProperty("mxe.messagehub.url", "http://127.0.0.1:" + hub.getAddress().getPort() + "/");
		try
		{
			people = MXServer.getMXServer().getMboSet("PERSON", MXServerFixture.admin());
			people.setWhere("personid = 'NOTIFW'");
			MboRemote p = people.moveFirst();
			p.setValue("displayname", "Watched again");
			new NotificationChannel().notifyUser("MXAPIPERSON", p, "HUBCHANGED");
			// Between notifyUser and the save, nothing may have reached the server.
			assertEquals("sent only at the commit", 0, got.length());
			people.save();
			// After the save the server got the event name as key, the event's topic under
			// /topics/, and a JSON body carrying the person's _id.
			assertTrue(got.toString(), got.toString().startsWith("HUBCHANGED /topics/people ") && got.toString().contains("\"_id\":" + id));
		}
		finally
		{
			System.clearProperty("mxe.messagehub.url");
			hub.stop(0);
		}
	}
}
