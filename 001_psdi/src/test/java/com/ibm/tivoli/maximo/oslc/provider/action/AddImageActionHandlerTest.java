package com.ibm.tivoli.maximo.oslc.provider.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.ibm.tivoli.maximo.oslc.provider.OslcActionProcessor;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXException;

/**
 * The system action addimage on a record: the image is stored for the record (IMGLIB), a second
 * one is refused, and an error is reported as one (not as success).
 */
public class AddImageActionHandlerTest
{
	private static OslcRequest request(UserInfo user, String mimeType) throws Exception
	{
		Map<String, List<String>> headers = new HashMap<String, List<String>>();
		headers.put("content-type", Arrays.asList(mimeType));
		headers.put("custom-encoding", Arrays.asList("base64"));
		headers.put("slug", Arrays.asList("face.png"));
		Map<String, String[]> params = new HashMap<String, String[]>();
		params.put("action", new String[] { "addimage" });
		return new OslcRequest(headers, params, "POST", null, null, Arrays.asList("os", "mxapiperson"), null, user);
	}

	@Test
	public void addsOneImageToARecord() throws Exception
	{
		UserInfo admin = MXServerFixture.admin();
		MboSetRemote people = MXServer.getMXServer().getMboSet("PERSON", admin);
		MboRemote p = people.add();
		p.setValue("personid", "IMGP1");
		people.save();
		byte[] png = Base64.getEncoder().encode(new byte[] { (byte) 0x89, 'P', 'N', 'G' });

		new OslcActionProcessor("MXAPIPERSON", p, null).invoke(request(admin, "image/png"), png);
		MboSetRemote images = MXServer.getMXServer().getMboSet("IMGLIB", admin);
		images.setWhere("refobject = 'PERSON' and refobjectid = " + p.getUniqueIDValue());
		assertEquals(1, images.count());
		assertEquals("image/png", images.moveFirst().getString("mimetype"));

		try
		{
			new OslcActionProcessor("MXAPIPERSON", p, null).invoke(request(admin, "image/png"), png);
			fail("a second image must be refused");
		}
		catch (MXException e)
		{
			assertEquals("imageexists", e.getErrorKey());
		}
	}
}
