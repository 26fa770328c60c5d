/*
 * Tests applying and duplicating work center templates. setUp seeds group PLANNERS, applications
 * WCPLAN and WCSUPER with five signature options, and product template PLANNER (userdefined 0)
 * granting three WCPLAN options. It also seeds user template SUPERVISOR granting WCSUPER:READ,
 * plus a related-template row linking PLANNER to SUPERVISOR. One test applies PLANNER reached
 * through the group, checks the group's application authorizations, and expects deletion to be
 * refused. The other duplicates PLANNER under a new name and checks the copy's header flags and
 * option count.
 */
package com.ibm.tivoli.maximo.workcenter.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.sql.Connection;
import java.sql.Statement;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.server.DBManager;
import psdi.server.MXServer;
import psdi.server.MXServerFixture;
import psdi.util.MXApplicationException;

/**
 * A work center template applied to a security group grants the group the options it lists,
 * and those of its related templates; a template the product defines is not deleted.
 */
public class WorkCenterTemplateTest
{
	/**
	 * Set once in setUp and shared by both tests.
	 */
	private static MXServer mx;

	@BeforeClass
	public static void setUp() throws Exception
	{
		mx = MXServerFixture.start();
		Connection c = DBManager.server().newConnection();
		Statement s = c.createStatement();
		s.execute("insert into maxgroup (groupname, description) values ('PLANNERS', 'Planners')");
		s.execute("insert into maxapps (app, description) values ('WCPLAN', 'Planning work center')");
		s.execute("insert into maxapps (app, description) values ('WCSUPER', 'Supervision work center')");
		// Each entry is APP:OPTION; split(':') gives the application at index 0 and the option
		// name at index 1. WCPLAN:ASSIGN is created but given to no template.
		for (String option : new String[] { "WCPLAN:READ", "WCPLAN:SAVE", "WCPLAN:APPROVE", "WCPLAN:ASSIGN", "WCSUPER:READ" })
			s.execute("insert into sigoption (app, optionname, sigoptionid) values ('" + option.split(":")[0] + "', '"
					+ option.split(":")[1] + "', sigoptionseq.nextval)");
		template(s, "WCPLAN", "PLANNER", 0, "WCPLAN:READ", "WCPLAN:SAVE", "WCPLAN:APPROVE");
		template(s, "WCSUPER", "SUPERVISOR", 1, "WCSUPER:READ");
		// This link is why applying PLANNER is expected to grant SUPERVISOR's WCSUPER:READ as
		// well.
		s.execute("insert into wcrelatedtemplate (workcenter, template, relworkcenter, reltemplate, wcrelatedtemplateid)"
				+ " values ('WCPLAN', 'PLANNER', 'WCSUPER', 'SUPERVISOR', wcrelatedtemplateseq.nextval)");
		c.commit();
		c.close();
	}

	/**
	 * Inserts one template header with isdefault 1 and the given userdefined flag, then one
	 * wctemplateauth row per APP:OPTION argument; for example, PLANNER gets three rows.
	 */
	private static void template(Statement s, String workCenter, String template, int userDefined, String... options) throws Exception
	{
		s.execute("insert into workcentertemplate (workcenter, template, userdefined, isdefault, workcentertemplateid)"
				+ " values ('" + workCenter + "', '" + template + "', " + userDefined + ", 1, workcentertemplateseq.nextval)");
		for (String option : options)
			s.execute("insert into wctemplateauth (workcenter, template, app, optionname, wctemplateauthid) values ('" + workCenter
					+ "', '" + template + "', '" + option.split(":")[0] + "', '" + option.split(":")[1] + "', wctemplateauthseq.nextval)");
	}

	@Test
	public void templateGrantsItsOptionsToTheGroup() throws Exception
	{
		MboSetRemote groups = mx.getMboSet("MAXGROUP", MXServerFixture.admin());
		groups.setWhere("groupname = 'PLANNERS'");
		// The template is reached through the group's MAXAPPS relationship and then
		// WORKCENTERTEMPLATE; ordering by app puts WCPLAN at index 0.
		MboSetRemote apps = groups.getMbo(0).getMboSet("MAXAPPS");
		apps.setWhere("app in ('WCPLAN', 'WCSUPER')");
		apps.setOrderBy("app");
		MboSetRemote templates = apps.getMbo(0).getMboSet("WORKCENTERTEMPLATE");
		templates.setWhere("template = 'PLANNER'");
		// reset re-runs the query with the new where clause before getMbo(0) reads it.
		templates.reset();
		WorkCenterTemplate planner = (WorkCenterTemplate) templates.getMbo(0);
		planner.applyTemplate();

		StringBuilder granted = new StringBuilder();
		// Rows are ordered and each is appended as APP:OPTION followed by a space, so the expected
		// string ends in a trailing space.
		for (Object[] row : DBManager.query("select app, optionname from applicationauth where groupname = 'PLANNERS' order by app, optionname"))
			granted.append(row[0]).append(':').append(row[1]).append(' ');
		// Three options come from PLANNER and WCSUPER:READ from the related SUPERVISOR;
		// WCPLAN:ASSIGN belongs to no template and must be absent.
		assertEquals("WCPLAN:APPROVE WCPLAN:READ WCPLAN:SAVE WCSUPER:READ ", granted.toString());

		try
		{
			// PLANNER was seeded with userdefined 0, the case expected to be refused with
			// cannotdeletetemplate.
			planner.delete();
			fail("a template the product defines was deleted");
		}
		catch (MXApplicationException e)
		{
			assertEquals("cannotdeletetemplate", e.getErrorKey());
		}
	}

	@Test
	public void duplicateCopiesTheOptionsUnderTheNewTemplate() throws Exception
	{
		MboSetRemote apps = mx.getMboSet("MAXAPPS", MXServerFixture.admin());
		apps.setWhere("app = 'WCPLAN'");
		MboSetRemote templates = apps.getMbo(0).getMboSet("WORKCENTERTEMPLATE");
		templates.setWhere("template = 'PLANNER'");
		templates.reset();
		WorkCenterTemplate planner = (WorkCenterTemplate) templates.getMbo(0);
		// newtemplate and newdescription name the copy that duplicate creates; the set's save
		// writes it.
		planner.setValue("newtemplate", "MYPLANNER");
		planner.setValue("newdescription", "My planner");
		planner.duplicate();
		templates.save();

		// Joining the header to its wctemplateauth rows and grouping per header gives one row for
		// MYPLANNER, with its option count.
		List<Object[]> copy = DBManager.query("select t.description, t.userdefined, t.isdefault, count(a.optionname)"
				+ " from workcentertemplate t join wctemplateauth a on a.workcenter = t.workcenter and a.template = t.template"
				+ " where t.template = 'MYPLANNER' group by t.description, t.userdefined, t.isdefault");
		assertEquals("My planner", copy.get(0)[0]);
		// The copy must have userdefined 1 and isdefault 0, the reverse of PLANNER's 0 and 1, and
		// all three options.
		assertEquals("1 0 3", copy.get(0)[1] + " " + copy.get(0)[2] + " " + copy.get(0)[3]);
	}
}
