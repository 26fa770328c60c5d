/*
 * Set of budget lines that can defer numeric writes and flush them with plain SQL. While
 * runningLargeUpdate is on, each line's writes go into its own snapshot map, which is queued here
 * through storeForLargeUpdate. executeLargeUpdate then builds one UPDATE covering every numeric
 * column and runs it once per queued id.
 */
package psdi.app.po;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetInfo;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;
import psdi.util.MaxType;

public class BudgetLineSet extends MboSet implements BudgetLineSetRemote {

	/**
	 * Queued triples of budget number, code and org, kept in call order; repeats are kept.
	 */
	private ArrayList<String[]> idList = new ArrayList<String[]>();
	/**
	 * Latest snapshot per budget code alone; a later store for the same code replaces the earlier
	 * map.
	 */
	private HashMap<String, HashMap<String, Double>> amountList = new HashMap<String, HashMap<String, Double>>();
	private boolean runningLargeUpdate = false;

	public BudgetLineSet(MboServerInterface ms) throws RemoteException {
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException,
			RemoteException {
		return new BudgetLine(ms);
	}

	/**
	 * Copies the code and description from source, using the caller's attribute names.
	 */
	public void createLineFromMbo(MboRemote source,
			String budgetCodeAttributeName, String descriptionAttributeName)
			throws RemoteException, MXException {
		BudgetLineRemote line = (BudgetLineRemote)add();
		line.setValue("BUDGETCODE", source
				.getString(budgetCodeAttributeName));
		line.setValue("DESCRIPTION", source
				.getString(descriptionAttributeName));
	}

	public void storeForLargeUpdate(String budgetNum, String budgetCode, String orgId, HashMap<String, Double> amounts) {
		idList.add(new String[] { budgetNum, budgetCode, orgId });
		if (amountList.containsKey(budgetCode)) {
			amountList.replace(budgetCode, amounts);
		} else {
			amountList.put(budgetCode, amounts);
		}
	}

	public void setRunningLargeUpdate(boolean newVal) {
		runningLargeUpdate = newVal;
	}

	public boolean isRunningLargeUpdate() {
		return runningLargeUpdate;
	}

	public void executeLargeUpdate() throws MXException, RemoteException {
		// With nothing queued, no statement or connection is opened.
		if (idList.size() == 0) {
			return;
		}

		ArrayList<String> attrList = new ArrayList<String>();
		ArrayList<String> setList = new ArrayList<String>();
		
		MboSetInfo mboSetInfo = getMboSetInfo();
		
		Iterator keyItr = mboSetInfo.getAttributes();
		while (keyItr.hasNext()) {
			String attributeName = ((MboValueInfo) keyItr.next()).getAttributeName();
			MboValueInfo mvi = mboSetInfo.getMboValueInfo(attributeName);
				
			// only numeric attribute types are updated
			int typeAsInt = mvi.getTypeAsInt();
			if (typeAsInt == MaxType.AMOUNT || typeAsInt == MaxType.DECIMAL || typeAsInt == MaxType.DURATION) {
				attrList.add(attributeName);
				setList.add(attributeName.toLowerCase() + "=?");
			}
		}
		
		// Example: with numeric columns A and B, the statement is UPDATE budgetline SET a=?,b=?
		// WHERE budgetnum=? AND budgetcode=? AND orgid=?, so values take parameters 1 and 2 and
		// the key takes 3 to 5.
		String statementToPrep = "UPDATE budgetline SET " + String.join(",", setList) + " WHERE budgetnum=? AND budgetcode=? AND orgid=?";
		
		Connection con = getMboServer().getDBConnection(getUserInfo().getConnectionKey());
		PreparedStatement ps = null;
		
		try {
			ps = con.prepareStatement(statementToPrep);
			for (Iterator<String[]> idItr = idList.iterator(); idItr.hasNext();) {
				String[] ids = idItr.next();
				
				String budgetNum = ids[0];
				String budgetCode = ids[1];
				String orgId = ids[2];

				// Values are bound in attrList order, the order the SET clause was built in.
				HashMap<String, Double> amounts = amountList.get(budgetCode);

				int paramIndex = 0;
				for (Iterator<String> amtItr = attrList.iterator(); amtItr.hasNext();) {
					paramIndex++;
					ps.setDouble(paramIndex, amounts.get(amtItr.next()).doubleValue());
				}
				
				ps.setString(++paramIndex, budgetNum);
				ps.setString(++paramIndex, budgetCode);
				ps.setString(++paramIndex, orgId);

				ps.executeUpdate();
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new RemoteException("Large update of budget lines failed", e);
		} finally {
			if (ps != null) {
				try {
					ps.close();
				} catch (SQLException e) {
					e.printStackTrace();
				}
			}
		}
	}
}
