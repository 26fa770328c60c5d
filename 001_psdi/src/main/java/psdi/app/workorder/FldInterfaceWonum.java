/*
 * Keeps a work order number field in step with a referenced work order field and a task id field.
 * When the record loads with RefWO set, initValue rebuilds the shown number: if EnteredAsTask is
 * true, it looks the reference up in WORKORDER by wonum and site and shows that record's Parent
 * and TaskID; otherwise it copies RefWO unchanged. When the user sets the number, action copies it
 * into the reference field, clears the task id and sets EnteredAsTask back to false. getWoOwner
 * returns the owning record only when it is a WORemote.
 */
package psdi.app.workorder;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.MboValueInfo;
import psdi.util.MXException;

public class FldInterfaceWonum extends FldWonum {
	/**
	 * Attribute names that action writes to, fixed by the constructor.
	 */
	private String taskidField;

	private String refwoField;

	public FldInterfaceWonum(MboValue mbv, String taskidName, String refwoName, String criteriaName)
			throws MXException {
		super(mbv, criteriaName);
		taskidField = taskidName;
		refwoField = refwoName;
	}

	public FldInterfaceWonum(MboValue mbv) throws MXException {
		this(mbv, "TaskID", "RefWO", "APPROVED");
	}

	public void initValue() throws MXException, RemoteException {
		MboValue refwo = getMboValue("RefWO");
		if (!refwo.isNull()) {
			// With RefWO null, nothing is rebuilt and the field keeps its loaded value.
			initUsingEnteredAsTask();
		}
	}

	private void initUsingEnteredAsTask() throws MXException, RemoteException {
		MboValue refwo = getMboValue("RefWO");
		MboValue wonum = getMboValue();
		if (getMboValue("EnteredAsTask").getBoolean()) {
			Mbo mbo = wonum.getMbo();
			MboSetRemote referedWO = null;
			MboValueInfo toSiteMV = mbo.getThisMboSet().getMboSetInfo().getAttribute("tositeid");
			// The tositeid form is used only when the set's schema has that attribute and this
			// record holds a value for it; otherwise the lookup uses the record's own siteid.
			if (toSiteMV != null && !mbo.isNull("toSiteid"))
				referedWO = mbo.getMboSet("$EnteredAsTask", "WORKORDER", "wonum = :refwo and siteid = :tositeid");
			else
				referedWO = mbo.getMboSet("$EnteredAsTask", "WORKORDER", "wonum = :refwo and siteid = :siteid");
			MboRemote refMbo = referedWO.getMbo(0);
			// If no work order matches, the raw RefWO value is shown instead.
			if (refMbo == null)
				wonum.setValue(refwo.getString(), 11L);
			else {
				// A match is a task, so its parent number is shown along with its task id, e.g.
				// Parent 1000 and TaskID 10.
				wonum.setValue(
						refMbo.getString("Parent"),
						11L);
				getMboValue("TaskID").setValue(refMbo.getString("TaskID"),
						11L);
			}
		} else {
			wonum.setValue(refwo.getString(), 11L);
		}
	}

	public void action() throws MXException, RemoteException {
		MboValue thisValue = getMboValue();
		getMboValue(refwoField).setValue(thisValue.getString(), 2L);
		MboValue taskID = getMboValue(taskidField);
		taskID.setValueNull(11L);
		// The task id stays editable only while a work order number is present.
		taskID.setReadOnly(thisValue.isNull());
		// Cleared so that a later initValue copies RefWO directly instead of resolving it as a
		// task.
		getMboValue("EnteredAsTask").setValue(false, 2L);
	}

	public MboRemote getWoOwner() throws MXException, RemoteException {
		MboRemote owner = getMboValue().getMbo().getOwner();
		if (owner != null && owner instanceof WORemote) {
			return owner;
		}

		return null;

	}
}
