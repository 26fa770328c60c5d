/*
 * Records a logical relationship. object, targetobj, keys and targetkeys are uppercased and split,
 * and an existing LOGICALRELATIONSHIP row with the same objects and key pairs is looked up. That
 * row is updated, or a new one is inserted with its LRKEYS rows. A longdescription part then
 * replaces the relationship's long description.
 */
package psdi.dbmanage.statement;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;

import java.util.List;

import org.jdom.Element;

import psdi.dbmanage.connection.DatabaseConnection;
import psdi.mbo.MaxSequence;

/**
 * logical_relationship: records that the columns (targetkeys) of one object (targetobj) refer to
 * the key (keys) of another (object), in LOGICALRELATIONSHIP and its key pairs in LRKEYS; with a
 * longdescription part, its long description (and HASLD, which GenERD reads to show it). A
 * relationship already recorded for the same objects and keys gets the new status, number and
 * description.
 */
public class LogicalRelationshipStatement extends ChangeStatement
{
	public LogicalRelationshipStatement(Script script, Element fromElement)
	{
		super("logical_relationship", script, fromElement);
	}

	public void run() throws Exception
	{
		DatabaseConnection dc = getConnection();
		String object = getString("object").toUpperCase();
		String target = getString("targetobj").toUpperCase();
		// Splits on commas with any spaces around them, so "a, b" gives A and B, paired by
		// position with targetkeys.
		String[] keys = getString("keys").toUpperCase().split("\\s*,\\s*");
		String[] targetKeys = getString("targetkeys").toUpperCase().split("\\s*,\\s*");
		// Keys are paired by position, so both lists must hold the same count.
		if (keys.length != targetKeys.length)
			throw new Exception("logical_relationship " + object + " to " + target + ": keys and targetkeys differ in number.");
		// The number attribute wins; relnum is read only when number is not set.
		String number = isSet("number") ? getString("number") : getString("relnum");
		String status = getString("status").toUpperCase();

		Long id = null;
		// Each candidate for the same object and target is compared as a set of "parent=target"
		// pairs, so key order in the script does not matter. If several candidates match, the last
		// one listed is kept.
		for (String candidate : SQLUtility.listAllStrings(dc, "select logicalrelationshipid from logicalrelationship where objectname = ? and targetobj = ?",
				object, target))
		{
			List<String> pairs = SQLUtility.listAllStrings(dc, "select parentkey || '=' || targetkey from lrkeys where logicalrelationshipid = ? order by parentkey",
					Long.valueOf(candidate));
			java.util.TreeSet<String> mine = new java.util.TreeSet<String>();
			for (int i = 0; i < keys.length; i++)
				mine.add(keys[i] + "=" + targetKeys[i]);
			if (new java.util.TreeSet<String>(pairs).equals(mine))
				id = Long.valueOf(candidate);
		}
		if (id != null)
			SQLUtility.doSql(dc, "update logicalrelationship set status = ?, relnum = ?, description = ? where logicalrelationshipid = ?", status, number,
					getString("description"), id);
		else
		{
			// A new relationship takes its id from the LOGICALRELATIONSHIP sequence, and its
			// LRKEYS rows are numbered 1, 2, … in script order. A matched one keeps its LRKEYS
			// rows as they are.
			id = Long.valueOf(MaxSequence.generateKey(dc, "LOGICALRELATIONSHIP", "LOGICALRELATIONSHIPID"));
			SQLUtility.doSql(dc, "insert into logicalrelationship (logicalrelationshipid, objectname, targetobj, status, relnum, description) values (?, ?, ?, ?, ?, ?)",
					id, object, target, status, number, getString("description"));
			for (int i = 0; i < keys.length; i++)
				SQLUtility.doSql(dc, "insert into lrkeys (logicalrelationshipid, keynum, parentkey, targetkey) values (?, ?, ?, ?)", id, i + 1, keys[i], targetKeys[i]);
		}
		String ld = getContent("longdescription");
		if (ld != null)
		{
			// Deleting first leaves one long description per relationship when the statement runs
			// again. The new row is written in EN, and HASLD is then set to 1.
			SQLUtility.doSql(dc, "delete from longdescription where ldkey = ? and ldownertable = 'LOGICALRELATIONSHIP' and ldownercol = 'DESCRIPTION'", id);
			SQLUtility.doSql(dc, "insert into longdescription (ldkey, ldownertable, ldownercol, langcode, ldtext, longdescriptionid)"
					+ " values (?, 'LOGICALRELATIONSHIP', 'DESCRIPTION', 'EN', ?, longdescriptionseq.nextval)", id, ld);
			SQLUtility.doSql(dc, "update logicalrelationship set hasld = 1 where logicalrelationshipid = ?", id);
		}
	}
}
