/*
 * Holds ClassSpec rows and checks them in memory for duplicate attribute and sequence values
 * before they are saved. It also queues raw SQL, either strings or SQLServerInsertSelect objects
 * for inserts and plain strings for deletes, and runs that SQL on the user's database connection
 * after the normal set save. Callers use storeSpecInsertStatement and storeSpecDeleteStatement to
 * fill the queues, and saveTransaction runs inserts and then deletes. Several public counters and
 * reserved-number fields are stored here for callers to set and read, but the set itself never
 * uses them.
 */
package psdi.app.assetcatalog;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.Vector;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.mbo.MboValue;
import psdi.txn.MXTransaction;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;

public class ClassSpecSet extends MboSet implements ClassSpecSetRemote {
	/**
	 * Only handed out through getSequenceHastable; the set itself never reads or fills this table.
	 */
	private Hashtable sequenceHash = new Hashtable();
	/**
	 * Stays null until the first storeSpecInsertStatement call, and saveTransaction treats null as
	 * nothing queued.
	 */
	private Vector insertSpecVector = null;

	public ClassSpecSet(MboServerInterface ms) throws MXException,
			java.rmi.RemoteException {
		super(ms);
	}

	/**
	 * Every row created in this set is a ClassSpec.
	 */
	protected Mbo getMboInstance(MboSet ms) throws MXException,
			java.rmi.RemoteException {
		return new ClassSpec(ms);
	}

	// check for duplicates
	protected void checkDuplicates(MboRemote currentClassSpec)
			throws MXException, RemoteException {
		// Walks rows by index until getMbo returns null. A row clashes when classstructureid
		// matches exactly and assetattrid, section, orgid and siteid match ignoring case, so
		// "Color" and "COLOR" in the same class, section, org and site are rejected.
		int index = 0;
		Mbo classSpec = null;
		while ((classSpec = (Mbo) getMbo(index)) != null) {
			// The comparison is by object identity, so the row being checked is never reported
			// against itself; the index still advances.
			if (classSpec == currentClassSpec) { // check for the same object
				index++;
				continue;
			} else if (classSpec.getString("classstructureid").equals(
					currentClassSpec.getString("classstructureid"))
					&& classSpec.getString("assetattrid").toUpperCase().equals(
							currentClassSpec.getString("assetattrid")
									.toUpperCase())
					&& classSpec.getString("section").toUpperCase().equals(
							currentClassSpec.getString("section")
									.toUpperCase())
					&& classSpec.getString("orgid").toUpperCase().equals(
							currentClassSpec.getString("orgid").toUpperCase())
					&& classSpec.getString("siteid").toUpperCase().equals(
							currentClassSpec.getString("siteid").toUpperCase())) {
				MboValue attributeMbv = classSpec.getMboValue("assetattrid");
				MboValue sectionMbv = classSpec.getMboValue("section");
				// The message parameters are the attribute column title and value, followed by the
				// section column title and value.
				Object param[] = new Object[4];
				param[0] = attributeMbv.getColumnTitle();
				param[1] = attributeMbv.getString();
				param[2] = sectionMbv.getColumnTitle();
				param[3] = sectionMbv.getString();
				throw new MXApplicationException("assetcatalog",
						"duplicateKey", param);
			} else {
				index++;
			}
		}
	}

	/**
	 * Uses the same scan as checkDuplicates, but compares only the column that sequenceMbv names,
	 * with an exact string match. For example, two rows both holding "10" raise duplicateSequence.
	 */
	protected void checkSequence(MboRemote theClassSpec, MboValue sequenceMbv)
			throws MXException, RemoteException {
		int index = 0;
		Mbo classSpec = null;
		while ((classSpec = (Mbo) getMbo(index)) != null) {
			if (classSpec == theClassSpec) { // check for the same object
				index++;
				continue;
			} else if (classSpec.getString(sequenceMbv.getAttributeName())
					.equals(theClassSpec.getString(sequenceMbv
							.getAttributeName()))) {
				Object param[] = new Object[2];
				param[0] = sequenceMbv.getColumnTitle();
				param[1] = sequenceMbv.getString();
				throw new MXApplicationException("assetcatalog",
						"duplicateSequence", param);
			} else {
				index++;
			}
		}
	}

	public Hashtable getSequenceHastable() throws MXException, RemoteException {
		return sequenceHash;
	}

	public void saveTransaction(MXTransaction txn) throws MXException,
			RemoteException {
		// This is read before the superclass save, so the queued SQL runs only when the set had
		// pending changes when this save started.
		boolean toBeSaved = toBeSaved();
		super.saveTransaction(txn);
		if (toBeSaved) {
			// Inserts run before deletes, and each queue runs only if something was stored in it.
			if (insertSpecVector != null)
				insertLargeQuantitySpecs();
			if (deleteSpecVector != null)
				deleteLargeQuantitySpecs();
		}
	}

	/**
	 * Runs queued items in order. A String that equals, ignoring case, ASSETSPEC, ITEMSPEC,
	 * LOCATIONSPEC or ASSETSPECHIST is replaced by an update that resyncs maxsequence. For
	 * example, "assetspec" becomes "update maxsequence set maxreserved=(select max(assetspecid)
	 * from assetspec) where tbname='ASSETSPEC' and name='ASSETSPECID'". Any other String runs
	 * unchanged.
	 */
	public void insertLargeQuantitySpecs() throws MXException, RemoteException {
		Connection con = null;
		PreparedStatement pstmt = null;

		try {
			con = this.getMboServer().getDBConnection(getUserInfo().getConnectionKey());

			int size = insertSpecVector.size();
			
			for (int i = 0; i < size; i++) {
				if (insertSpecVector.elementAt(i) instanceof String) {
					String insertStatement = (String) insertSpecVector
							.elementAt(i);
					if (insertStatement.equalsIgnoreCase("ASSETSPEC")
							|| insertStatement.equalsIgnoreCase("ITEMSPEC")
							|| insertStatement.equalsIgnoreCase("LOCATIONSPEC")
							|| insertStatement
									.equalsIgnoreCase("ASSETSPECHIST")) {
						String tablenameLower = insertStatement.toLowerCase();
						String attributenameLower = tablenameLower + "id";
						String tablenameUpper = insertStatement.toUpperCase();
						String attributenameUpper = tablenameUpper + "ID";
						insertStatement = "update maxsequence set maxreserved=(select max("
								+ attributenameLower
								+ ") from "
								+ tablenameLower
								+ ") where tbname='"
								+ tablenameUpper
								+ "' and name='" + attributenameUpper + "'";

					}

					pstmt = con.prepareStatement(insertStatement);
					pstmt.executeUpdate();
					pstmt.close();

				} else {
					// Every queued element that is not a String is cast here, so any other type
					// fails with ClassCastException.
					SQLServerInsertSelect ssis = (SQLServerInsertSelect) insertSpecVector
							.elementAt(i);
					ssis.execute(con);

				}

			}

		}
    catch (SQLException e) {
		// On an SQL error the set is rolled back and the error logged, then rethrown as an
		// MXSystemException that carries the vendor error code as a string.
		rollback();
		Object params[] = { new Integer(e.getErrorCode()).toString() };
		getMboLogger().error(e);
		throw new MXSystemException("system", "sql", params);
	}
    catch (RemoteException re) {
		rollback();
		throw re;
    }
    finally {
		if (con != null) { 
            // The connection is released by the user's connection key rather than by the
            // Connection object, and only if one was obtained.
            getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
		}
    }
	}

	/**
	 * Accepts a String or an SQLServerInsertSelect, as insertLargeQuantitySpecs requires.
	 */
	public void storeSpecInsertStatement(Object preparedInsert)
			throws MXException, RemoteException {
		if (insertSpecVector == null) {
			insertSpecVector = new Vector();
		}
		insertSpecVector.addElement(preparedInsert);
	}

	Vector deleteSpecVector = null;

	public void storeSpecDeleteStatement(String preparedInsert)
			throws MXException, RemoteException {
		if (deleteSpecVector == null) {
			deleteSpecVector = new Vector();
		}
		// Each stored string is executed unchanged by deleteLargeQuantitySpecs, despite the
		// parameter name.
		deleteSpecVector.addElement(preparedInsert);
	}

	/**
	 * Executes queued delete strings in insertion order. Unlike the insert path, an SQL error is
	 * not logged here; it is wrapped with its cause after rollback.
	 */
	public void deleteLargeQuantitySpecs() throws MXException, RemoteException {
		Connection con = null;
		PreparedStatement pstmt = null;

		try {
			con = this.getMboServer().getDBConnection(getUserInfo().getConnectionKey());
			int size = deleteSpecVector.size();
		
			for (int i = 0; i < size; i++) {
				String deleteStatement = (String) deleteSpecVector.elementAt(i);
				pstmt = con.prepareStatement(deleteStatement);
				pstmt.executeUpdate();
				pstmt.close();
			}
		}
    catch (SQLException e) {
		rollback();
		Object params[] = { new Integer(e.getErrorCode()).toString() };
		throw new MXSystemException("system", "sql", params, e);
	}
    catch (RemoteException re) {
		rollback();
		throw re;
    }
    finally {
		if (con != null) { 
             getMboServer().freeDBConnection(getUserInfo().getConnectionKey());
        }
    }
	}

	/**
	 * Starts at 0 for each set instance and changes only through incrCounterForAttributeAdded.
	 */
	public int counterAddSqlServer = 0;

	public int getCounterForAttributeAdded() throws MXException,
			RemoteException {
		return counterAddSqlServer;
	}

	public void incrCounterForAttributeAdded() throws MXException,
			RemoteException {
		counterAddSqlServer++;
	}

	/**
	 * A holder set and read by callers only.
	 */
	public long newAssetSpecReserved = 0;

	public long getNewAssetSpecReserved() throws MXException, RemoteException {
		return newAssetSpecReserved;
	}

	public void setNewAssetSpecReserved(long nextMXReserved)
			throws MXException, RemoteException {
		newAssetSpecReserved = nextMXReserved;
	}

	public long newAssetSpecHistReserved = 0;

	public long getNewAssetSpecHistReserved() throws MXException,
			RemoteException {
		return newAssetSpecHistReserved;
	}

	public void setNewAssetSpecHistReserved(long nextMXReserved)
			throws MXException, RemoteException {
		newAssetSpecHistReserved = nextMXReserved;
	}

}
