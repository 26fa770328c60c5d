/*
 * Rewrites the message info template and label of three multi-asset location CI relationships.
 * process runs the inherited step first. If the native table LVCMSGINFODFLT exists, it sets the
 * new defaults there and commits. Then, if LVCMSGINFO exists, it checks each organization's three
 * rows and copies the defaults over any value that still equals the known old text, then commits.
 * The order matters, because fixLVCMsgInfo reads its replacement values from the default table
 * that the first step has just updated.
 */
package psdi.script.en;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;

import java.io.PrintStream;
import java.sql.Connection;
import java.util.HashMap;
import java.util.List;

import psdi.script.AutoUpgradeTemplate;

/*
 * Fixes LVCMSGINFODFLT and LVCMSGINFO
 * 
 * Updates the templates and labels of the MALCI relationships in LVCMSGINFODFLT, and replaces
 * the old MALCI values still present in LVCMSGINFO with those defaults.
 */
public class HF7612_28 extends AutoUpgradeTemplate
{
	public HF7612_28(Connection con, HashMap params, PrintStream ps) throws Exception
	{
		super(con, params, ps);
	}

	@Override
	public void init() throws Exception
	{
		this.scriptFileName = "HF7612_28";
	}

	@Override
	protected void process() throws Exception
	{
		super.process();

		// nativeTableExists checks the table itself, so each update runs only on databases where
		// its table is present.
		boolean lvcmsginfodfltExists = util.nativeTableExists("LVCMSGINFODFLT");
		if (lvcmsginfodfltExists)
		{
			updateLVCMsgInfoDflt();
			executeSql("commit");
		}

		boolean lvcmsginfoExists = util.nativeTableExists("LVCMSGINFO");
		if (lvcmsginfoExists)
		{
			updateLVCMsgInfo();
			executeSql("commit");
		}
	}

	/**
	 * Updates LVCMSGINFODFLT with the fix for the three malci relationships.
	 * 
	 * @throws Exception
	 */
	private void updateLVCMsgInfoDflt() throws Exception
	{
		// The three template updates use plain string literals, so they are the same on every
		// database. Each new template puts the title line inside its own #{[-- ... --]} block, and
		// each row is keyed by objectname plus relationship.
		String sql1 = "update lvcmsginfodflt "
				+ "set infoattributestemplate='<div>#{[--</div><div><b>${workorder.description}</b></div><div>--]}</div><div>#{[--#{attributeTitle|recordclass}: ${recordclass}--]}</div><div>#{[--#{attributeTitle|workorder.status}: ${workorder.status}--]}</div><div>#{[--#{attributeTitle|workorder.statusdate}: ${workorder.statusdate}--]}</div><div>#{[--#{attributeTitle|STARTMEASURE}: ${startmeasure}--]}</div><div>#{[--#{attributeTitle|ENDMEASURE}: ${endmeasure}--]}</div>' "
				+ "where objectname='MULTIASSETLOCCI' "
				+ "and relationship='MULTIASSETLOCCIWO'";
		SQLUtility.doSql(con, sql1);
		String sql2 = "update lvcmsginfodflt "
				+ "set infoattributestemplate='<div>#{[--</div><div><b>#{attributeTitle|changedate}: ${changedate}</b></div><div>--]}</div><div>#{[--#{attributeTitle|changeby}: ${changeby}--]}</div><div>#{[--#{attributeTitle|STARTMEASURE}: ${startmeasure}--]}</div><div>#{[--#{attributeTitle|ENDMEASURE}: ${endmeasure}--]}</div>' "
				+ "where objectname='MULTIASSETLOCCIPR' "
				+ "and relationship='MULTIASSETLOCCIPR'";
		SQLUtility.doSql(con, sql2);
		String sql3 = "update lvcmsginfodflt "
				+ "set infoattributestemplate='<div>#{[--</div><div><b>${ticket.description}</b></div><div>--]}</div><div>#{[--#{attributeTitle|recordclass}: ${recordclass}--]}</div><div>#{[--#{attributeTitle|ticket.status}: ${ticket.status}--]}</div><div>#{[--#{attributeTitle|ticket.statusdate}: ${ticket.statusdate}--]}</div><div>#{[--#{attributeTitle|STARTMEASURE}: ${startmeasure}--]}</div><div>#{[--#{attributeTitle|ENDMEASURE}: ${endmeasure}--]}</div>' "
				+ "where objectname='MULTIASSETLOCCI' "
				+ "and relationship='MULTIASSETLOCCISR'";
		SQLUtility.doSql(con, sql3);
		// CHAR() with + concatenation here, CHR() with || concatenation otherwise
		if (dbIn == SQLSERVER)
		{
			// Each label is '#{[--', a carriage return and line feed, the expression with a
			// trailing space, another CR LF, and '--]}'. For example, the work order label becomes
			// #{[--, a line break, ${workorder.description} , a line break, --]}. The empty ''
			// literals add nothing to the result.
			String sql4 = "update lvcmsginfodflt "
					+ "set label='#{[--' + CHAR(13) + '' + CHAR(10) + '${workorder.description} ' + CHAR(13) + '' + CHAR(10) + '--]}' "
					+ "where objectname='MULTIASSETLOCCI' "
					+ "and relationship='MULTIASSETLOCCIWO'";
			SQLUtility.doSql(con, sql4);
			String sql5 = "update lvcmsginfodflt "
					+ "set label='#{[--' + CHAR(13) + '' + CHAR(10) + '${changedate} ' + CHAR(13) + '' + CHAR(10) + '--]}' "
					+ "where objectname='MULTIASSETLOCCIPR' "
					+ "and relationship='MULTIASSETLOCCIPR'";
			SQLUtility.doSql(con, sql5);
			String sql6 = "update lvcmsginfodflt "
					+ "set label='#{[--' + CHAR(13) + '' + CHAR(10) + '${ticket.description} ' + CHAR(13) + '' + CHAR(10) + '--]}' "
					+ "where objectname='MULTIASSETLOCCI' "
					+ "and relationship='MULTIASSETLOCCISR'";
			SQLUtility.doSql(con, sql6);
		}
		else
		{
			// The same three labels are built for every database that is not SQL Server.
			String sql4 = "update lvcmsginfodflt "
					+ "set label='#{[--' || CHR(13) || '' || CHR(10) || '${workorder.description} ' || CHR(13) || '' || CHR(10) || '--]}' "
					+ "where objectname='MULTIASSETLOCCI' "
					+ "and relationship='MULTIASSETLOCCIWO'";
			SQLUtility.doSql(con, sql4);
			String sql5 = "update lvcmsginfodflt "
					+ "set label='#{[--' || CHR(13) || '' || CHR(10) || '${changedate} ' || CHR(13) || '' || CHR(10) || '--]}' "
					+ "where objectname='MULTIASSETLOCCIPR' "
					+ "and relationship='MULTIASSETLOCCIPR'";
			SQLUtility.doSql(con, sql5);
			String sql6 = "update lvcmsginfodflt "
					+ "set label='#{[--' || CHR(13) || '' || CHR(10) || '${ticket.description} ' || CHR(13) || '' || CHR(10) || '--]}' "
					+ "where objectname='MULTIASSETLOCCI' "
					+ "and relationship='MULTIASSETLOCCISR'";
			SQLUtility.doSql(con, sql6);
		}
	}

	/**
	 * Obtains the orgid list, then calls the method to compare the malci relationship attributes for each org.
	 * 
	 * @throws Exception
	 */
	private void updateLVCMsgInfo() throws Exception
	{
		// The rows are fixed one organization at a time, because lvcmsginfo rows are matched by
		// orgid. With no organizations, no lvcmsginfo row changes.
		List<String> orgList = SQLUtility.listAllStrings(con, "select orgid from organization");
		for (String orgid : orgList)
		{
			fixLVCMsgInfo(orgid);
		}
	}

	/**
	 * Both definitions list the same seven columns. They are used to build the select list and to
	 * load each row into an AttributeStorage.
	 */
	private static final AttributeStorageDefinition asdLVCMsgInfo = new AttributeStorageDefinition(new String[] { "layername", "description", "objectname", "infoattributestemplate",
			"relationship", "app", "label" });

	private static final AttributeStorageDefinition asdLVCMsgInfoDefault = new AttributeStorageDefinition(new String[] { "layername", "description", "objectname", "infoattributestemplate",
			"relationship", "app", "label" });

	/**
	 * These old templates are compared exactly against the stored value after it is trimmed, so a
	 * single changed character means no match and no update.
	 */
	private static final String badMALCIWOInfoAttributesTemplate = "<div><b>${workorder.description}</b></div> <div>#{attributeTitle|recordclass}: ${recordclass}<div> <div>#{attributeTitle|workorder.status}: ${workorder.status}<div> <div>#{attributeTitle|workorder.statusdate}: ${workorder.statusdate}</div> <div>#{[--#{attributeTitle|STARTMEASURE}: ${startmeasure}--]}</div> <div>#{[--#{attributeTitle|ENDMEASURE}: ${endmeasure}--]}</div>";
	private static final String badMALCISRInfoAttributesTemplate = "<div><b>${ticket.description}</b></div> <div>#{attributeTitle|recordclass}: ${recordclass}</div> <div>#{attributeTitle|ticket.status}: ${ticket.status}</div> <div>#{attributeTitle|ticket.statusdate}: ${ticket.statusdate}</div> <div>#{[--#{attributeTitle|STARTMEASURE}: ${startmeasure}--]}</div> <div>#{[--#{attributeTitle|ENDMEASURE}: ${endmeasure}--]}</div>";
	private static final String badMALCIWOPRInfoAttributesTemplate = "<div><b>#{attributeTitle|changedate}: ${changedate}</b></div> <div>#{attributeTitle|changeby}: ${changeby}</div> <div>#{[--#{attributeTitle|STARTMEASURE}: ${startmeasure}--]}</div> <div>#{[--#{attributeTitle|ENDMEASURE}: ${endmeasure}--]}</div>";
	/**
	 * The old labels are the bare expression, without the #{[-- --]} wrapper the new defaults add.
	 */
	private static final String badMALCIWOLabel = "${workorder.description}";
	private static final String badMALCISRLabel = "${ticket.description}";
	private static final String badMALCIWOPRLabel = "${changedate}";

	/**
	 * Checks the malci relationship and if they have the bad attributes fixes them from the lvcmsginfodflt.
	 * 
	 * @param orgid
	 * @throws Exception
	 */
	private void fixLVCMsgInfo(String orgid) throws Exception
	{
		String objName = "";
		String relName = "";
		String badInfo = "";
		String badLabel = "";

		// Each entry holds, in order, the objectname, the relationship, the old template and the
		// old label; the loop reads them back by index 0 to 3.
		String[][] objRelPairs = new String[][] {
				{
						"MULTIASSETLOCCI",
						"MULTIASSETLOCCIWO",
						badMALCIWOInfoAttributesTemplate,
						badMALCIWOLabel
				},
				{
						"MULTIASSETLOCCI",
						"MULTIASSETLOCCISR",
						badMALCISRInfoAttributesTemplate,
						badMALCISRLabel
				},
				{
						"MULTIASSETLOCCIPR",
						"MULTIASSETLOCCIPR",
						badMALCIWOPRInfoAttributesTemplate,
						badMALCIWOPRLabel
				}
		};

		for (int xx = 0; xx < objRelPairs.length; xx++)
		{
			String[] temp = objRelPairs[xx];
			objName = temp[0];
			relName = temp[1];
			badInfo = temp[2];
			badLabel = temp[3];

			// Only rows with app ASSET are considered. The object, relationship and orgid values
			// are joined straight into the SQL text.
			String linearMsgInfoQuery = "select " + asdLVCMsgInfo.getSelectColumns() + " from lvcmsginfo where app='ASSET' and " + "objectname='" + objName + "' and relationship='" + relName
					+ "'" + " and orgid='" + orgid + "'";
			List<AttributeStorage> msgInfoData = SQLUtility.selectAll(con, linearMsgInfoQuery, asdLVCMsgInfo);
			if (!msgInfoData.isEmpty())
			{
				// If several rows match, only the first is checked, but the update below uses the
				// same where clause and so changes all of them.
				AttributeStorage msgInfoAS = msgInfoData.get(0);
				// Trimming lets a stored value with leading or trailing blanks still match the old
				// text.
				String msgInfoinfattributestemp = msgInfoAS.getString("infoattributestemplate").trim();
				String msgLabel = msgInfoAS.getString("label").trim();

				String updateLVCMsgInfo = "update lvcmsginfo set ";
				String attrsToUpdate = "";
				String updateSQLWhere = " where app='ASSET' and " + "objectname='" + objName + "' and relationship='" + relName + "'" + " and orgid='" + orgid + "'";
				// do nothing if conditions are correct
				boolean doUpdate = false;
				String linearMsgInfoDefaultQuery = null;
				List<AttributeStorage> defaultMsgInfoData = null;
				AttributeStorage defaultMsgInfoAS = null;
				String defaultMsgLabel = null;
				// top down, check attrs
				if (msgInfoinfattributestemp.equals(badInfo))
				{
					// The template is old, so the default template is taken from lvcmsginfodflt,
					// whose query has no orgid filter; get(0) needs that default row to exist. The
					// label is added only if it is old too.
					doUpdate = true;
					linearMsgInfoDefaultQuery = "select " + asdLVCMsgInfoDefault.getSelectColumns() + " from lvcmsginfodflt where app='ASSET' and " + "objectname='" + objName
							+ "' and relationship='" + relName + "'";
					defaultMsgInfoData = SQLUtility.selectAll(con, linearMsgInfoDefaultQuery, asdLVCMsgInfoDefault);
					defaultMsgInfoAS = defaultMsgInfoData.get(0);
					String defaultMsgInfoinfattributestemp = defaultMsgInfoAS.getString("infoattributestemplate");
					defaultMsgLabel = defaultMsgInfoAS.getString("label");
					// define update terms
					attrsToUpdate = " infoattributestemplate = '" + defaultMsgInfoinfattributestemp + "'";
					if (msgLabel.equals(badLabel))
					{
						// The label term is appended after a comma, giving set
						// infoattributestemplate = '...', label = '...'.
						attrsToUpdate += ", label = '" + defaultMsgLabel + "'";
					}
				}
				else if (msgLabel.equals(badLabel))
				{
					// Only the label is old, so only the default label is fetched and set. For
					// example, a new template with the old label ${changedate} gets just its label
					// replaced; if both are new, doUpdate stays false and nothing runs.
					doUpdate = true;
					linearMsgInfoDefaultQuery = "select " + asdLVCMsgInfoDefault.getSelectColumns() + " from lvcmsginfodflt where app='ASSET' and " + "objectname='" + objName
							+ "' and relationship='" + relName + "'";
					defaultMsgInfoData = SQLUtility.selectAll(con, linearMsgInfoDefaultQuery, asdLVCMsgInfoDefault);
					defaultMsgInfoAS = defaultMsgInfoData.get(0);
					defaultMsgLabel = defaultMsgInfoAS.getString("label");
					// define update terms
					attrsToUpdate = " label = '" + defaultMsgLabel + "'";

				}
				if (doUpdate)
				{
					String updateSQL = updateLVCMsgInfo + attrsToUpdate + updateSQLWhere;
					// Each update statement is printed to the script output before it runs.
					out.println(updateSQL);
					SQLUtility.doSql(con, updateSQL);
				}
			}
		}
	}

}
