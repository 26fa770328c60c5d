package psdi.app.workorder.util;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.TimeZone;

import psdi.app.common.DateUtility;
import psdi.app.workorder.WOStatusHandler;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.StatefulMbo;
import psdi.server.MXServer;
import psdi.util.MXException;

/**
 * Utility class used by the Appointment book class.
 *
 */
public class WOAppointmentUtil {
    private static final String SCHEDULE = "SCHEDULE";
    private static final String TARGET = "TARGET";

	/**
	 * Sets the schedule or target dates of the work order and the dates of its assignments
	 *
	 * @param workOrder
	 * @param woDates wo dates to be updated
	 * @param startTime
	 * @param targetCompDate
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static void setWorkOrderDates(MboRemote workOrder, String woDates, Date startTime, Date targetCompDate) throws RemoteException, MXException {
	    // Any woDates other than SCHEDULE or TARGET leaves the work order dates unchanged, but the
	    // assignment dates below are still updated.
	    if (woDates.equals(SCHEDULE)) {
            workOrder.setValue("schedstart", startTime, 11L);
            workOrder.setValue("schedfinish", targetCompDate, 11L);
        } else if (woDates.equals(TARGET)) {
            workOrder.setValue("targstartdate", startTime, 11L);
            workOrder.setValue("targcompdate", targetCompDate, 11L);
        }

		// Assignment dates are only overwritten where a date is already set, so null scheduledate
		// or finishdate values stay null whichever woDates was given.
		MboSetRemote assignments = workOrder.getMboSet("SHOWASSIGNMENT");
		for (int i = 0; i < assignments.count(); i++) {
			MboRemote assignment = assignments.getMbo(i);
			if (assignment != null) {
				if (!assignment.isNull("scheduledate")) {
					assignment.setValue("scheduledate", startTime, 11L);
				}
				if (!assignment.isNull("finishdate")) {
					assignment.setValue("finishdate", targetCompDate, 11L);
				}
			}
		}
	}

	/**
	 * Called when changing wo status
	 *
	 * @param workOrder
	 * @param newStatus
	 * @param isNew
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static void setWorkOrderStatus(MboRemote workOrder, String newStatus, boolean isNew) throws RemoteException, MXException {
		// A single timestamp is read so that the status change and the actual start use the same
		// moment.
		Date now = MXServer.getMXServer().getDate();
		if (isNew) {
			workOrder.setValue("status", newStatus, 11L);
			// A new work order gets its status set directly, without the status handler, and only
			// INPRG records an actual start.
			if (newStatus.equals("INPRG")) {
				setActualStart(now, workOrder);
			}
		} else {
			WOStatusHandler statusHandler = new WOStatusHandler((StatefulMbo)workOrder);
			String currentStatus = workOrder.getString("STATUS");
			// If the status handler rejects the transition, the method returns quietly and the
			// status is left as it was, with no error to the caller.
			try {
				statusHandler.canChangeStatus(currentStatus, newStatus, 0L);
			} catch (MXException e) {
				return;
			}
			statusHandler.changeStatus(currentStatus, newStatus, now, "");
		}
	}

	/**
	 * Update datetimes to new timezone
	 *
	 * @param workOrder the work order for which dates and times will be updated
	 * @param serverTimeZone timezone of server
	 * @param apptBookTimeZone  timezone of appointment book
	 * @throws RemoteException
	 * @throws MXException
	 */
	public static void updateWorkOrderDateTimes(MboRemote workOrder, TimeZone serverTimeZone, TimeZone apptBookTimeZone) throws RemoteException, MXException {
		Date startNoEarlierThan = workOrder.getDate("sneconstraint");
		Date finishNoLaterThan = workOrder.getDate("fnlconstraint");

		// Each date is shifted with DateUtility.moveDate from the server zone to the appointment
		// book zone, and the same move is applied to every date below.
		workOrder.setValue("sneconstraint", DateUtility.moveDate(startNoEarlierThan, serverTimeZone, apptBookTimeZone), 11L);
		workOrder.setValue("fnlconstraint", DateUtility.moveDate(finishNoLaterThan, serverTimeZone, apptBookTimeZone), 11L);

		if (!workOrder.isNull("schedstart")) {
			Date schedStart = workOrder.getDate("schedstart");
			workOrder.setValue("schedstart", DateUtility.moveDate(schedStart, serverTimeZone, apptBookTimeZone), 11L);
		}
		if (!workOrder.isNull("schedfinish")) {
			Date schedFinish = workOrder.getDate("schedfinish");
			workOrder.setValue("schedfinish", DateUtility.moveDate(schedFinish, serverTimeZone, apptBookTimeZone), 11L);
		}
        if (!workOrder.isNull("targstartdate")) {
            Date targetStart = workOrder.getDate("targstartdate");
            workOrder.setValue("targstartdate", DateUtility.moveDate(targetStart, serverTimeZone, apptBookTimeZone), 11L);
        }
        if (!workOrder.isNull("targcompdate")) {
            Date targetComp = workOrder.getDate("targcompdate");
            workOrder.setValue("targcompdate", DateUtility.moveDate(targetComp, serverTimeZone, apptBookTimeZone), 11L);
        }

		MboSetRemote assignments = workOrder.getMboSet("SHOWASSIGNMENT");
		for (int i = 0; i < assignments.count(); i++) {
			MboRemote assignment = assignments.getMbo(i);
			if (assignment != null) {
				if (!assignment.isNull("scheduledate")) {
					Date scheduleStart = assignment.getDate("scheduledate");
					assignment.setValue("scheduledate", DateUtility.moveDate(scheduleStart, serverTimeZone, apptBookTimeZone), 11L);
				}
				if (!assignment.isNull("finishdate")) {
					Date finishDate = assignment.getDate("finishdate");
					assignment.setValue("finishdate", DateUtility.moveDate(finishDate, serverTimeZone, apptBookTimeZone), 11L);
				}
			}
		}

		// Only the schedstart of direct children is moved; their other dates and any grandchildren
		// are not changed.
		MboSetRemote childrenWorkOrder = workOrder.getMboSet("CHILDREN");
		for (int i = 0; i < childrenWorkOrder.count(); i++) {
			MboRemote child = childrenWorkOrder.getMbo(i);
			if (child != null && !child.isNull("schedstart")) {
				Date schedStart = child.getDate("schedstart");
				if (schedStart != null) {
					child.setValue("schedstart", DateUtility.moveDate(schedStart, serverTimeZone, apptBookTimeZone), 11L);
				}
			}
		}
	}

	/**
	 * Sets the actual start of the work order to the date specified.  If the
	 * date specified is in the future, then the actual start is set to the
	 * current server date instead.  If the specified actual start is later than
	 * the actfinish date, then actfinish is set to null.
	 *
	 * @param toDate The date to set actual start to
	 * @throws RemoteException
	 * @throws MXException
	 */
	private static void setActualStart(Date toDate, MboRemote workOrder) throws MXException, RemoteException
	{

		Date currentDateTime = MXServer.getMXServer().getDate();

		// A future date is clamped to the current server time, so the actual start is never later
		// than now.
		if (toDate.after(currentDateTime)) {
			toDate = currentDateTime;
		}

		// When the new start falls after an existing actual finish, the finish is cleared so that
		// start never follows finish.
		if (!workOrder.isNull("ActFinish")) {
			if (toDate.after(workOrder.getDate("ActFinish"))) {
				workOrder.setValueNull("ActFinish", MboConstants.NOACCESSCHECK);
			}
		}

		workOrder.setValue("ActStart", toDate, MboConstants.NOACCESSCHECK);
	}
}
