/*
 * Schedules a tree of activities linked by typed constraints using the critical path method.
 * computeSchedule first runs a forward pass that sets each activity's early start and finish from
 * its predecessors, lead/lag hours, shift calendar and parent bounds. A backward pass then sets
 * late dates from successors and the latest early finish, and a final pass moves each activity to
 * its early dates and computes its float and critical flag. The passes must run in that order: the
 * backward pass reads the early dates, and the float pass reads both sets of per-run maps. The
 * overload taking selected activities reschedules only their subtrees, widens their ancestors to
 * fit, and skips float. Dates are computed in the server's default time zone and shifted into the
 * user's zone only at the end.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration;
import com.ibm.tivoli.maximo.skd.common.util.DateTimeUtility;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXConstraint;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;
import com.ibm.tivoli.maximo.skd.model.IMXPropertyGetterSetter;
import com.ibm.tivoli.maximo.skd.model.MXPropertyUtil;
import com.ibm.tivoli.maximo.skd.model.SKDDateUtility;
import com.ibm.tivoli.maximo.skd.util.Log;

import ilog.views.gantt.IlvConstraintType;
import ilog.views.gantt.IlvDuration;
import ilog.views.gantt.IlvTimeInterval;
import ilog.views.gantt.IlvTimeScrollUtil;
import ilog.views.gantt.IlvTimeUtil;
import ilog.views.gantt.model.IlvSimpleActivity;
import ilog.views.util.time.IlvCalendarUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentSkipListSet;

import psdi.app.common.DateUtility;
import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * Subclasses supply all navigation of the activity tree and the constraints through the abstract
 * methods at the end. The passes here reach activities only through those methods and through
 * named properties such as _DATAGROUPNAME, _PARENTID, _INTERRUPTIBLE, INTSHIFT and MXDURATION.
 * Activities whose _DATAGROUPNAME is PM, compared without regard to case, are skipped by every
 * pass.
 */
public abstract class AbstractCriticalPathMethod implements ICriticalPathMethod {

	/**
	 * Converts hour values held as doubles into IlvDuration milliseconds; for example, 1.5 hours
	 * becomes 5,400,000 ms.
	 */
	private static final int ONE_HOUR_IN_MILLISECONDS = 3600000;

	/**
	 * Explicit start set by the caller. When it is null, getProjectStart derives a start from the
	 * model, and the forward and backward passes skip their clamps to the project start.
	 */
	private Date projectStart = null;

	/**
	 * Upper bound checked at the end of every computed forward step, which throws once an early
	 * start or finish falls after it. It has to be set before scheduling, because the comparison
	 * reads it directly.
	 */
	private Date projectEnd = null;

	/**
	 * Early start per activity, filled by the forward pass. An entry in both this map and the
	 * early finish map means the activity is finished for this pass, and later calls return early
	 * instead of recomputing it.
	 */
	private HashMap<IMXActivity, Date> earlyStartActivityMap = new HashMap<IMXActivity, Date>();

	private HashMap<IMXActivity, Date> earlyFinishActivityMap = new HashMap<IMXActivity, Date>();

	/**
	 * Late dates per activity, filled by the backward pass. A pair of entries here also makes
	 * computeLateStartAndFinish return at once.
	 */
	private HashMap<IMXActivity, Date> lateStartActivityMap = new HashMap<IMXActivity, Date>();

	private HashMap<IMXActivity, Date> lateFinishActivityMap = new HashMap<IMXActivity, Date>();

	/**
	 * Activities whose computation has started in the current pass. Reaching one again before its
	 * dates are cached means the constraints form a cycle. The set is cleared between the forward
	 * and backward passes, because both passes use it.
	 */
	private HashSet<IMXActivity> activitiesVisited = new HashSet<IMXActivity>();

	/**
	 * Empty in a full run. In a selected run it holds the selected activities and their non-PM
	 * descendants by ID, and both constraint helpers then ignore any predecessor or successor not
	 * in it.
	 */
	private HashMap<String, IMXActivity> selectedActivitiesWithChildrenMap = new HashMap<String, IMXActivity>();

	/**
	 * IDs of activities whose outgoing constraints must be re-dated after the three passes. It is
	 * a concurrent sorted set because the loop in computeSchedule that iterates it can add IDs
	 * through recomputeActivityDates without a ConcurrentModificationException.
	 */
	private ConcurrentSkipListSet<String> parentActivitiesTransitivelyUpdated = new ConcurrentSkipListSet<String>();

	/**
	 * Maps a parent ID to the early start a child had before being pushed forward to its parent's
	 * bound. A later child of the same parent overwrites the entry. After the passes,
	 * computeSchedule restarts each parent with no outgoing constraints at the stored date.
	 */
	private HashMap<String, Date> parentStartTimes = new HashMap<String, Date>();

	/**
	 * Latest early finish seen in the forward pass. The backward pass uses it as the late finish
	 * of activities with no successors, and as a cap on leaf late finishes.
	 */
	private Date finishDate = null;

	/**
	 * Activity with the latest end among those passed to computeFloat, excluding the ROOT and
	 * WORKORDER IDs. On a tie the later-visited activity wins. computeSchedule reports whether it
	 * is critical.
	 */
	private IMXActivity finishActivity = null;

	private IlvDuration criticalThreshold = null;

	/**
	 * Shared zero duration. It is the default threshold and the lower bound accepted by
	 * setCriticalThreshold.
	 */
	private final static IlvDuration zeroDuration = new IlvDuration(0);

	/**
	 * Largest number of non-working hours found inside any single activity's early interval during
	 * the forward pass. The float pass subtracts it from the float of parent activities.
	 */
	private double projectNonWorkingTime = 0;

	/**
	 * True for a full run and false for a selected run. When false, computeFloat stops after
	 * moving the activity to its early dates.
	 */
	private boolean calculateFloatAndCriticalPath = true;

	private boolean criticalPathFound = false;

	/**
	 * Both values come from server properties in the constructor and fall back to true if reading
	 * them throws. The first decides whether durations are measured as calendar spans or as
	 * working hours. The second decides whether free float is computed from clock time or from
	 * working hours.
	 */
	private boolean durationIncludeNonWorkingTime;
	private boolean floatCalculationIncludeNonWorkingTime;

	/**
	 * Cache for the start derived from the model, so the preorder scan runs once per model.
	 */
	private Date projectStartFromModel = null;

	protected UserInfo userInfo;

	/**
	 * Set only when the user's zone differs from the server default. When null, no zone conversion
	 * happens at the end of a run.
	 */
	protected TimeZone userTimeZone;

	protected Object model = null;

	/**
	 * Calendar and shift arithmetic: working dates, adding and subtracting working hours, and
	 * shift boundaries. Every pass relies on it.
	 */
	protected SKDActivityDuration skdActivityDuration;

	/**
	 * Work-order labels in visit order, across both passes of a run. It is read only to build the
	 * path in a cycle message.
	 */
	private List<String> activitiesSequence = new ArrayList<String>();


	/**
	 * Constructor to initialize values
	 *
	 * @param model
	 */
	public AbstractCriticalPathMethod(Object model, UserInfo userInfo) {

		setModel(model);

		// With a zero threshold, only activities whose float is zero or negative are marked
		// critical.
		criticalThreshold = zeroDuration;

		// Zones are compared by ID. When they match, userTimeZone stays null and the results are
		// left in server time.
		if (!userInfo.getTimeZone().getID().equals(TimeZone.getDefault().getID())) {
			userTimeZone = userInfo.getTimeZone();
		}

		try {
			// The copy is switched to the server's default zone, so all calendar arithmetic below
			// runs in one zone. The caller's object keeps its own zone.
			this.userInfo = (UserInfo) userInfo.clone();
			this.userInfo.setTimeZone(TimeZone.getDefault());
		} catch (CloneNotSupportedException ex) {

		}

		// The model is cast to IMXGanttModel here, so any model passed to this class must
		// implement it.
		skdActivityDuration = new SKDActivityDuration(this.userInfo, (IMXGanttModel) model);
		try {
			String propertyValue = MXServer.getMXServer().getProperty("skd.duration.includeNonWorkingTime");
			durationIncludeNonWorkingTime = MXPropertyUtil.getBoolean(propertyValue);
			
			propertyValue = MXServer.getMXServer().getProperty("skd.cpm.floatIncludeNonWorkingTime");
			floatCalculationIncludeNonWorkingTime = MXPropertyUtil.getBoolean(propertyValue);
		} catch (Exception ex) {
			durationIncludeNonWorkingTime = true;
			floatCalculationIncludeNonWorkingTime = true;
		}
	}

	private void setModel(Object model) {
		this.model = model;
		// A new model drops the cached project start, so the next call to getProjectStart scans
		// the new tree.
		projectStartFromModel = null;
	}

	/**
	 * Set the Project Start date or time for which CPM should be calculated.
	 * @param d
	 */
	public void setProjectStart(Date d) {

		projectStart = d;
	}

	/**
	 * Set the Project End date or time for which CPM should be calculated.
	 * @param d
	 */
	public void setProjectEnd(Date d) {

		projectEnd = d;
	}

	// Earliest start among the non-PM activities of the model, cached once computed
	private Date getProjectStart() {

		// An explicit start takes precedence over the cached or derived one.
		if (projectStart != null) {
			return projectStart;
		}
		if (projectStartFromModel != null) {
			return projectStartFromModel;
		}
		// Scans every non-PM activity and keeps the earliest truncated start. For example, starts
		// of Monday 09:30 and Sunday 14:00 yield Sunday 14:00. If every activity is PM, the result
		// is null, and the cache stays empty, so the next call scans again.
		if (model != null && getRootActivity() != null) {
			Date date = null;
			Iterator<IMXActivity> iterator = activityPreorderIterator();
			while (iterator.hasNext()) {
				IMXActivity activity = iterator.next();
				String grpName = (String) activity.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM")) {
					continue;
				}
				if (date == null) {
					date = truncateDate(activity.getStartTime());
				} else {
					date = IlvCalendarUtil.min(date, truncateDate(activity.getStartTime()));
				}
			}
			projectStartFromModel = date;
			return date;
		}
		// With no model or root, the current time is returned and is not cached.
		return new Date();
	}

	private Date getEarlyStartDate(IMXActivity activity, Date d, IlvDuration activityDuration) throws Exception {

		boolean preserveStartDate = false;
		Date earlyStart = d;

		// When the activity preserves its start date, the given date is kept. Otherwise every such
		// activity starts at the project start, and the caller then clamps it to any parent bound.
		Object v = activity.getProperty("_PRESERVESTARTDATE");
		if (v != null) {
			preserveStartDate = ((Boolean) v).booleanValue();
		}

		if (!preserveStartDate) {
			earlyStart = getProjectStart();
		}

		// A start on non-working time moves to the first working date after it. If none is found,
		// the date is left as it is.
		if (!skdActivityDuration.isWorkingDate(earlyStart)) {
			Date workingDate = skdActivityDuration.getFirstAvailableWorkingDate(earlyStart);
			if (workingDate != null) {
				earlyStart = workingDate;
			}
		}

		return earlyStart;
	}

	/**
	 * Activities whose float is less than or equal to the threshold are considered critical.
	 *
	 * @param threshold
	 */
	protected void setCriticalThreshold(IlvDuration threshold) {
		if (threshold == null) {
			throw new IllegalArgumentException("Threshold cannot be null");
		}
		// Negative thresholds are rejected, so at least activities with float of zero or below are
		// always critical.
		if (threshold.compareTo(zeroDuration) < 0) {
			throw new IllegalArgumentException("Threshold must be >=0");
		}
		criticalThreshold = threshold;
	}

	/**
	 * Reset the early/late dates, float and critical flag of every activity.
	 */
	protected void clearCPMProperties() {

		// Resets every activity in the model, PM ones included. This clears early and late dates
		// left from an earlier run before the passes write new values.
		Iterator<IMXActivity> activityIterator = activityPreorderIterator();
		while (activityIterator.hasNext()) {
			IMXActivity activity = activityIterator.next();
			activity.setEarlyStart(null);
			activity.setEarlyFinish(null);
			activity.setLateStart(null);
			activity.setLateFinish(null);
			activity.setFloat(null);
			activity.setCritical(null);
		}
	}

	/**
	 * Resets only the given activities. Their descendants keep the CPM values they already had
	 * until the passes overwrite them.
	 */
	protected void clearCPMProperties(IMXActivity[] selectedActivities) {

		for (int i = 0; i < selectedActivities.length; i++) {
			IMXActivity activity = selectedActivities[i];
			activity.setEarlyStart(null);
			activity.setEarlyFinish(null);
			activity.setLateStart(null);
			activity.setLateFinish(null);
			activity.setFloat(null);
			activity.setCritical(null);
		}
	}

	public boolean computeSchedule() throws Exception {

		// A full run computes float and starts from a clean finish date, finish activity, critical
		// flag and non-working maximum.
		calculateFloatAndCriticalPath = true;
		finishDate = null;
		finishActivity = null;
		criticalPathFound = false;
		projectNonWorkingTime = 0;

		// Per-run state is cleared so that no entries survive into the next run on the same
		// instance.
		lateStartActivityMap.clear();
		lateFinishActivityMap.clear();
		parentActivitiesTransitivelyUpdated.clear();
		parentStartTimes.clear();
		activitiesSequence.clear();
		earlyStartActivityMap.clear();
		earlyFinishActivityMap.clear();
		selectedActivitiesWithChildrenMap.clear();
		activitiesVisited.clear();

		// Clears the early/late, float and critical properties on all activities before the first
		// pass.
		clearCPMProperties();

		try {
			// Forward pass over the whole tree in preorder. Predecessors are computed recursively
			// on demand and then cached, so visiting order does not change results except through
			// parent bounds.
			Iterator<IMXActivity> activityIterator = activityPreorderIterator();

			while (activityIterator.hasNext()) {
				IMXActivity activity = activityIterator.next();
				String grpName = (String) activity.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM")) {
					continue;
				}
				computeEarlyStartAndFinish(activity);
			}

			// The backward pass reuses the visited set for its own cycle detection, so it must
			// start empty.
			activitiesVisited.clear();

			// Backward pass. It reads the early dates written above and the finishDate gathered by
			// the forward pass.
			activityIterator = activityPreorderIterator();
			while (activityIterator.hasNext()) {
				IMXActivity activity = activityIterator.next();
				String grpName = (String) activity.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM")) {
					continue;
				}
				computeLateStartAndFinish(activity);
			}

			// Float pass. It moves every non-PM activity to its early dates and records float and
			// the critical flag.
			activityIterator = activityPreorderIterator();
			while (activityIterator.hasNext()) {
				IMXActivity activity = activityIterator.next();
				String grpName = (String) activity.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM")) {
					continue;
				}
				computeFloat(activity);
			}

			// The forward pass turned off automatic interval calculation from children on simple
			// activities; here it is turned back on. For other activity types, the subclass
			// decides whether to recalculate the parent, and a true result queues it for re-dating
			// its successors.
			activityIterator = activityPreorderIterator();
			while (activityIterator.hasNext()) {
				IMXActivity activity = activityIterator.next();
				if (activity instanceof IlvSimpleActivity) {
					IlvSimpleActivity ilvsimpleactivity = (IlvSimpleActivity) activity;
					ilvsimpleactivity.setAutoCalcTimeIntervalFromChildren(true);
				} else {
					if (recalculateParentActivity(activity)) {
						parentActivitiesTransitivelyUpdated.add(activity.getID());
					}
				}
			}

			// For each queued activity, each direct successor is recomputed from the queued
			// activity's end and late finish. The successor's children are then bounded by the
			// successor's new early start, and the successors of the successor's own parent are
			// recomputed from that parent's end.
			for (String parentActivityID : parentActivitiesTransitivelyUpdated) {

				IMXActivity parent = getActivityByID(parentActivityID);

				Iterator<IMXConstraint> constraintIterator = constraintIteratorFromActivity(parent);

				while (constraintIterator.hasNext()) {
					IMXConstraint constraint = constraintIterator.next();

					IMXActivity toActivity = constraint.getToActivityObject();

					recomputeActivityDates(toActivity, parent.getEndTime(), parent.getLateFinish());

					Iterator<IMXActivity> childrenIterator = childActivityIterator(toActivity);

					while (childrenIterator.hasNext()) {
						IMXActivity child = childrenIterator.next();
						recomputeActivityDates(child, toActivity.getEarlyStart(), toActivity.getLateFinish());
					}

					if (toActivity.getString("_PARENTID") != null) {

						IMXActivity grandParent = getActivityByID(toActivity.getString("_PARENTID"));

						Iterator<IMXConstraint> grandParentConstraintIterator = constraintIteratorFromActivity(grandParent);

						while (grandParentConstraintIterator.hasNext()) {
							IMXConstraint grandParentConstraint = grandParentConstraintIterator.next();

							IMXActivity grandParentToActivity = grandParentConstraint.getToActivityObject();

							recomputeActivityDates(grandParentToActivity, grandParent.getEndTime(), grandParent.getLateFinish());
						}
					}

				}
			}

			// Handles parents recorded when a child was pushed forward, but only parents with no
			// outgoing constraints. Those parents are restarted at the recorded child start.
			for (String parentActivityID : parentStartTimes.keySet()) {

				IMXActivity parent = getActivityByID(parentActivityID);

				Iterator<IMXConstraint> constraintIterator = constraintIteratorFromActivity(parent);

				if (!constraintIterator.hasNext()) {
					Date earlyStart = parentStartTimes.get(parentActivityID);
					double duration = getActivityDuration(parent);
					boolean isInterruptible = parent.getBoolean("_INTERRUPTIBLE");
					String intshift = parent.getString("INTSHIFT");

					// The parent's finish is the recorded start plus its duration in working
					// hours, with interruptible parents skipping breaks. Its early dates and its
					// displayed interval are set together.
					Date earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, duration, isInterruptible);

					parent.setEarlyStart(earlyStart);
					parent.setEarlyFinish(earlyFinish);
					parent.setTimeInterval(earlyStart, earlyFinish);

					// The refreshed duration is the calendar span when durations include
					// non-working time. Otherwise it is the working hours of the parent's shift,
					// or of the default calendar when INTSHIFT is empty.
					if (durationIncludeNonWorkingTime) {
						duration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
					} else {
						if (intshift != null && intshift.length() > 0) {
							duration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, earlyStart, earlyFinish);
						} else {
							duration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(earlyStart, earlyFinish);
						}
					}

					// MXDURATION is written only on activities that carry an _OBJECTNAME, in every
					// place it is set in this class.
					if (parent.getProperty("_OBJECTNAME") != null) {
						parent.setProperty("MXDURATION", duration);
					}
					computeLateStartAndFinish(parent);
					computeFloat(parent);

					Iterator<IMXActivity> childrenIterator = childActivityIterator(parent);
					while (childrenIterator.hasNext()) {
						IMXActivity child = childrenIterator.next();

						// Only the end time of the predecessor on the last incoming constraint
						// returned is kept. earlyStart then carries over from child to child, so
						// each child starts no earlier than the bounds of the children before it.
						Iterator<IMXConstraint> incomingConstraints = constraintIteratorToActivity(child);
						Date constraintEndTime = null;
						while (incomingConstraints.hasNext()) {
							IMXConstraint incomingConstraint = incomingConstraints.next();

							IMXActivity fromActivity = incomingConstraint.getFromActivityObject();
							constraintEndTime = fromActivity.getEndTime();

						}
						if (constraintEndTime != null) {
							earlyStart = IlvCalendarUtil.max(earlyStart, constraintEndTime);
						}

						// Each child is recomputed from scratch, bounded by the accumulated start
						// and the parent's late finish.
						recomputeActivityDates(child, earlyStart, parent.getLateFinish());
					}
				}
			}
		} catch (Exception ex) {
			throw ex;
		} finally {
			// Runs even when a pass throws. Automatic interval calculation is restored on all
			// activities, and every interval is converted to the user's zone when one is set.
			Iterator<IMXActivity> activityIterator = activityPreorderIterator();
			while (activityIterator.hasNext()) {
				IMXActivity activity = activityIterator.next();

				if (activity instanceof IlvSimpleActivity) {
					IlvSimpleActivity ilvsimpleactivity = (IlvSimpleActivity) activity;
					ilvsimpleactivity.setAutoCalcTimeIntervalFromChildren(true);
				}

				if (userTimeZone != null) {
					Date startTime = activity.getStartTime();
					Date endTime = activity.getEndTime();

					startTime = DateUtility.getDate(startTime, TimeZone.getDefault(), userTimeZone);
					endTime = DateUtility.getDate(endTime, TimeZone.getDefault(), userTimeZone);

					activity.setTimeInterval(startTime, endTime);
				}
			}

		}

		// The result is true once a critical finish activity has been seen in this run.
		if (finishActivity != null) {
			if (finishActivity.isCritical()) {
				criticalPathFound = true;
			}
		}

		return criticalPathFound;
	}

	// Drops the cached dates of the activity and computes its early/late dates and float again
	private void recomputeActivityDates(IMXActivity activity, Date parentEarlyStart, Date parentLateFinish) throws Exception {

		// Removing the activity from the visited set and the early caches makes the next call
		// recompute it rather than return cached dates or report a cycle. The late caches are
		// dropped the same way before the backward step.
		activitiesVisited.remove(activity);
		earlyStartActivityMap.remove(activity);
		earlyFinishActivityMap.remove(activity);

		computeEarlyStartAndFinish(activity, parentEarlyStart);

		activitiesVisited.remove(activity);
		lateStartActivityMap.remove(activity);
		lateFinishActivityMap.remove(activity);

		computeLateStartAndFinish(activity, parentLateFinish);

		// The float step also moves the activity to its new early dates.
		computeFloat(activity);
	}

	public IMXActivity[] computeSchedule(IMXActivity[] selectedActivities) throws Exception {

		// The result starts with the selected activities. Ancestors that were widened and
		// descendants of the selection are appended once each.
		List<IMXActivity> updatedActivities = new ArrayList<IMXActivity>();
		updatedActivities.addAll(Arrays.asList(selectedActivities));

		// Float is skipped, so computeFloat only moves activities to their early dates. The
		// late-date maps are not cleared here.
		calculateFloatAndCriticalPath = false;
		finishDate = null;

		earlyStartActivityMap.clear();
		earlyFinishActivityMap.clear();
		selectedActivitiesWithChildrenMap.clear();
		activitiesVisited.clear();

		clearCPMProperties(selectedActivities);

		try {
			try {
				// Fills the selection map before any pass. All constraint lookups then ignore
				// activities outside the selected subtrees.
				findChildrenOfSelectedActivities(selectedActivities);

				for (int j = 0; j < selectedActivities.length; j++) {
					IMXActivity activity = selectedActivities[j];
					String grpName = (String) activity.getProperty("_DATAGROUPNAME");
					// Equivalent to the group name being null or not PM. A PM activity that is
					// selected has its whole subtree skipped in all three passes.
					if (grpName == null || (grpName != null && !grpName.equalsIgnoreCase("PM"))) {
						Iterator<IMXActivity> activityIterator = activityPreorderIterator(activity);

						while (activityIterator.hasNext()) {
							IMXActivity act = activityIterator.next();
							grpName = (String) act.getProperty("_DATAGROUPNAME");
							if (grpName != null && grpName.equalsIgnoreCase("PM")) {
								continue;
							}
							computeEarlyStartAndFinish(act);
						}
					}
				}

				// Cleared for the same reason as in the full run: the backward pass uses the set
				// for cycle detection.
				activitiesVisited.clear();

				for (int j = 0; j < selectedActivities.length; j++) {
					IMXActivity activity = selectedActivities[j];
					String grpName = (String) activity.getProperty("_DATAGROUPNAME");
					if (grpName == null || (grpName != null && !grpName.equalsIgnoreCase("PM"))) {

						Iterator<IMXActivity> activityIterator = activityPreorderIterator(activity);
						while (activityIterator.hasNext()) {
							IMXActivity act = activityIterator.next();
							grpName = (String) act.getProperty("_DATAGROUPNAME");
							if (grpName != null && grpName.equalsIgnoreCase("PM")) {
								continue;
							}
							computeLateStartAndFinish(act);
						}
					}
				}

				for (int j = 0; j < selectedActivities.length; j++) {
					IMXActivity activity = selectedActivities[j];
					String grpName = (String) activity.getProperty("_DATAGROUPNAME");
					if (grpName == null || (grpName != null && !grpName.equalsIgnoreCase("PM"))) {
						Iterator<IMXActivity> activityIterator = activityPreorderIterator(activity);

						while (activityIterator.hasNext()) {
							IMXActivity act = activityIterator.next();
							grpName = (String) act.getProperty("_DATAGROUPNAME");
							if (grpName != null && grpName.equalsIgnoreCase("PM")) {
								continue;
							}
							computeFloat(act);
						}
					}
				}

				// Restores automatic interval calculation on the selected subtrees, which the
				// forward pass turned off.
				for (int j = 0; j < selectedActivities.length; j++) {
					IMXActivity activity = selectedActivities[j];

					Iterator<IMXActivity> activityIterator = activityPreorderIterator(activity);
					while (activityIterator.hasNext()) {
						IMXActivity act = activityIterator.next();

						if (act instanceof IlvSimpleActivity) {
							IlvSimpleActivity ilvsimpleactivity = (IlvSimpleActivity) act;
							ilvsimpleactivity.setAutoCalcTimeIntervalFromChildren(true);
						}
					}

				}
				// Sums, per parent, the non-working hours inside the intervals of selected
				// children that are not interruptible. The sum is added to the parent's duration
				// when durations exclude non-working time.
				Map<String, Double> childrenNonWorkingTime = new HashMap<String, Double>();

				for (int j = 0; j < selectedActivities.length; j++) {
					IMXActivity activity = selectedActivities[j];

					String intshift = activity.getString("INTSHIFT");
					boolean isInterruptible = activity.getBoolean("_INTERRUPTIBLE");
					String parentID = activity.getString("_PARENTID");
					if (parentID != null) {
						// The parent ID is normalized with GanttUtil.getID, the same form the
						// ancestor loop below uses to look sums up.
						parentID = GanttUtil.getID(parentID);
						Double childrenNonWorkingTimeDuration = childrenNonWorkingTime.get(parentID);
						if (childrenNonWorkingTimeDuration == null) {
							childrenNonWorkingTimeDuration = 0.0;
							childrenNonWorkingTime.put(parentID, childrenNonWorkingTimeDuration);
						}

						// Interruptible children contribute nothing, since their non-working hours
						// already lie outside their duration.
						if (!isInterruptible) {
							if (intshift != null && !intshift.equals("")) {
								childrenNonWorkingTimeDuration += skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDatesForShift(intshift, activity.getStartTime(), activity.getEndTime());
							} else {
								childrenNonWorkingTimeDuration += skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(activity.getStartTime(), activity.getEndTime());
							}
							childrenNonWorkingTime.put(parentID, childrenNonWorkingTimeDuration);
						}
					}

					String grpName = (String) activity.getProperty("_DATAGROUPNAME");
					if (grpName == null || (grpName != null && !grpName.equalsIgnoreCase("PM"))) {

						// Stretch every ancestor so that it still spans the selected activity
						Iterator<IMXActivity> activityIterator = activityAncestorsIterator(activity);
						while (activityIterator.hasNext()) {
							IMXActivity act = activityIterator.next();

							Double childrenNonWorkingTimeDuration = childrenNonWorkingTime.get(GanttUtil.getID(act.getID()));
							if (childrenNonWorkingTimeDuration == null) {
								childrenNonWorkingTimeDuration = 0.0;
								childrenNonWorkingTime.put(act.getID(), childrenNonWorkingTimeDuration);
							}

							grpName = (String) act.getProperty("_DATAGROUPNAME");
							if (grpName != null && grpName.equalsIgnoreCase("PM")) {
								continue;
							}
							// The ancestor is widened to cover the selected activity. For example,
							// a parent spanning 08:00–12:00 and a child moved to 11:00–15:00 give
							// a parent of 08:00–15:00.
							Date earlyStart = IlvCalendarUtil.min(act.getStartTime(), activity.getStartTime());
							Date earlyFinish = IlvCalendarUtil.max(act.getEndTime(), activity.getEndTime());
							intshift = act.getString("INTSHIFT");

							double parentDuration = 0.0;

							if (durationIncludeNonWorkingTime) {
								parentDuration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
							} else {
								if (intshift != null && intshift.length() > 0) {
									parentDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, earlyStart, earlyFinish);
								} else {
									parentDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(earlyStart, earlyFinish);
								}

								// Only in the working-hours mode are the children's non-working
								// hours added back. For example, 16 working hours plus 4 hours of
								// children's breaks gives 20.
								parentDuration += childrenNonWorkingTimeDuration;
							}

							if (act.getProperty("_OBJECTNAME") != null) {
								act.setProperty("MXDURATION", parentDuration);
							}

							// The interval is reset only when it actually changed. Every visited
							// non-PM ancestor is still returned.
							if (act.getStartTime().compareTo(earlyStart) != 0 || act.getEndTime().compareTo(earlyFinish) != 0) {
								act.setTimeInterval(earlyStart, earlyFinish);
							}
							
							if(!updatedActivities.contains(act)) {
								updatedActivities.add(act);
							}
						}
					}
				}

				// Descendants of the selection are returned too, since the passes may have moved
				// them.
				for (String actID : selectedActivitiesWithChildrenMap.keySet()) {
					IMXActivity act = selectedActivitiesWithChildrenMap.get(actID);
					if (!updatedActivities.contains(act)) {
						updatedActivities.add(act);
					}
				}
			} catch (Exception ex) {
				throw ex;
			}

		} finally {
			// Restores automatic interval calculation on the selected subtrees and converts only
			// the selected activities to user time. This happens even when a pass throws.
			for (int j = 0; j < selectedActivities.length; j++) {
				IMXActivity activity = selectedActivities[j];

				Iterator<IMXActivity> activityIterator = activityPreorderIterator(activity);
				while (activityIterator.hasNext()) {
					IMXActivity act = activityIterator.next();

					if (act instanceof IlvSimpleActivity) {
						IlvSimpleActivity ilvsimpleactivity = (IlvSimpleActivity) act;
						ilvsimpleactivity.setAutoCalcTimeIntervalFromChildren(true);
					}
				}

				// The selected activities are converted to user time here. The ancestors and
				// descendants returned with them are converted after this block.
				if (userTimeZone != null) {
					Date startTime = activity.getStartTime();
					Date endTime = activity.getEndTime();

					startTime = DateUtility.getDate(startTime, TimeZone.getDefault(), userTimeZone);
					endTime = DateUtility.getDate(endTime, TimeZone.getDefault(), userTimeZone);

					activity.setTimeInterval(startTime, endTime);
				}
			}

		}
		
		if (userTimeZone != null) {
			List<IMXActivity> selectedList = Arrays.asList(selectedActivities);
			for (IMXActivity act : updatedActivities) {
				// Skipping the selected activities keeps them from being shifted into the user's
				// zone a second time.
				if (!selectedList.contains(act)) {
					Date startTime = DateUtility.getDate(act.getStartTime(), TimeZone.getDefault(), userTimeZone);
					Date endTime = DateUtility.getDate(act.getEndTime(), TimeZone.getDefault(), userTimeZone);

					act.setTimeInterval(startTime, endTime);
				}
			}
		}

		return updatedActivities.toArray(new IMXActivity[0]);
	}

	protected void computeEarlyStartAndFinish(IMXActivity activity) throws Exception {

		// Entry point for the passes: no parent bound, so the activity is limited only by its
		// constraints and the project start.
		computeEarlyStartAndFinish(activity, null);
	}

	/**
	 * Forward pass: computes the early start and finish of the activity, not starting before parentEarlyStart.
	 * Throws when a constraint cycle is found or the dates pass the project end.
	 *
	 * @param activity
	 * @param parentEarlyStart
	 * @throws Exception
	 */
	protected void computeEarlyStartAndFinish(IMXActivity activity, Date parentEarlyStart) throws Exception {

		// Cached dates mean the activity was already computed in this pass, possibly through a
		// constraint. It is only revisited when a parent bound is later than its cached start or
		// when it has children.
		Date activityEarlyStart = earlyStartActivityMap.get(activity);
		Date activityEarlyFinish = earlyFinishActivityMap.get(activity);

		if (activityEarlyStart != null && activityEarlyFinish != null) {

			if ((parentEarlyStart != null && activityEarlyStart.before(parentEarlyStart)) || getChildActivityCount(activity) > 0) {

				if (parentEarlyStart != null && activityEarlyStart.before(parentEarlyStart)) {

					// The activity is pushed to the parent bound, and its finish is the bound plus
					// its working-hour duration. Then each direct successor's constraints are
					// reapplied with this new finish passed in the parent-bound position.
					activityEarlyStart = parentEarlyStart;
					earlyStartActivityMap.put(activity, activityEarlyStart);

					double durationInDouble = getActivityDuration(activity);
					boolean isInterruptible = activity.getBoolean("_INTERRUPTIBLE");
					
					activityEarlyFinish = skdActivityDuration.addWorkingHours(activityEarlyStart, durationInDouble, isInterruptible);
					earlyFinishActivityMap.put(activity, activityEarlyFinish);

					activity.setEarlyStart(activityEarlyStart);
					activity.setEarlyFinish(activityEarlyFinish);

					Iterator<IMXConstraint> constraintIterator = constraintIteratorFromActivity(activity);

					while (constraintIterator.hasNext()) {
						IMXConstraint constraint = constraintIterator.next();

						IMXActivity toActivity = constraint.getToActivityObject();

						IlvDuration activityDuration = getTimeInterval(toActivity, false).getDuration();
						Date[] earlyDates = applyPredecessorConstraints(toActivity, activityEarlyFinish, activityDuration);

						Date currentEarlyStart = earlyStartActivityMap.get(toActivity);

						// A successor's cache is updated only if it already had a cached start and
						// that start changed. Its parent is then queued so computeSchedule
						// re-dates that parent's successors after the passes.
						if (currentEarlyStart != null && currentEarlyStart.compareTo(earlyDates[0]) != 0) {
							earlyStartActivityMap.put(toActivity, earlyDates[0]);
							earlyFinishActivityMap.put(toActivity, earlyDates[1]);

							toActivity.setEarlyStart(earlyDates[0]);
							toActivity.setEarlyFinish(earlyDates[1]);

							if (toActivity.getString("_PARENTID") != null) {
								parentActivitiesTransitivelyUpdated.add(toActivity.getString("_PARENTID"));
							}
						}
					}
				}

				// For a parent, each child is recomputed with the parent's start as its bound, and
				// the latest child finish is tracked.
				if (getChildActivityCount(activity) > 0) {
					Iterator<IMXActivity> activityIterator = childActivityIterator(activity);
					Date childrenEarlyFinish = null;
					while (activityIterator.hasNext()) {
						IMXActivity childActivity = activityIterator.next();
						computeEarlyStartAndFinish(childActivity, activityEarlyStart);

						if (childrenEarlyFinish == null) {
							childrenEarlyFinish = earlyFinishActivityMap.get(childActivity);

						} else if (childrenEarlyFinish.before(earlyFinishActivityMap.get(childActivity))) {
							childrenEarlyFinish = earlyFinishActivityMap.get(childActivity);
						}

					}

					// If the children now finish before the parent's finish, the parent's finish
					// shrinks to theirs and its MXDURATION is recomputed. Only the activity's
					// early finish property is set here, not the cached map entry.
					if (activityEarlyFinish.after(childrenEarlyFinish)) {

						activityEarlyFinish = childrenEarlyFinish;
						activity.setEarlyFinish(activityEarlyFinish);

						double newactivityDuration = 0d;

						if (durationIncludeNonWorkingTime) {
							newactivityDuration = skdActivityDuration.durationBetweenTwoDates(activityEarlyStart, activityEarlyFinish);
						} else {

							String intshift = (String) activity.getProperty("INTSHIFT");

							if (intshift != null && intshift.length() > 0) {
								newactivityDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, activityEarlyStart, activityEarlyFinish);
							} else {
								newactivityDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(activityEarlyStart, activityEarlyFinish);
							}
						}
						if (activity.getProperty("_OBJECTNAME") != null) {
							activity.setProperty("MXDURATION", newactivityDuration);
						}
					}
				}
			}
			// The cached path never reaches the cycle check, the project-end check or the
			// finish-date update below.
			return;
		}

		// Label used in cycle messages: the WONUM, followed by T and the TASKID when one is
		// present. For example, 1001 with task 10 becomes 1001T10.
		String workOrderNumber = activity.getString("WONUM");
		if (activity.getString("TASKID") != null) {
			workOrderNumber = workOrderNumber + "T" + activity.getString("TASKID");
		}

		// Reaching an activity that is still in progress means the constraints loop back to it.
		// The path in the message runs from this label back through the visited labels to its last
		// earlier occurrence. For example, a sequence A, B, C and a revisit of A gives A->C->B->A.
		// A <br/> is inserted after each ninth label in the walk, for display in HTML.
		if (activitiesVisited.contains(activity)) {
			StringBuilder cyclePath = new StringBuilder();
			cyclePath.append(workOrderNumber);
			cyclePath.append("->");
			int index = activitiesSequence.lastIndexOf(workOrderNumber);

			int count = 1;
			for (int i = activitiesSequence.size() - 1; i >= index; i--) {
				cyclePath.append(activitiesSequence.get(i));
				count++;
				if (i > index) {
					cyclePath.append("->");
				}

				if (count % 10 == 0) {
					cyclePath.append("<br/>");
				}
			}
			String msg = "Critical path method detects a cyclical constraint.";
			msg = msg + " Check all activities in the following path for a constraint cycle: <br/>";
			msg = msg + cyclePath.toString();
			throw new Exception(msg);
		}

		// Only non-null labels are recorded, so activities without a WONUM do not appear in cycle
		// paths.
		activitiesVisited.add(activity);
		if (workOrderNumber != null) {
			activitiesSequence.add(workOrderNumber);
		}

		if (activity instanceof IlvSimpleActivity) {

			IlvSimpleActivity ilvsimpleactivity = (IlvSimpleActivity) activity;
			// Stops the library from recomputing this activity's interval from its children while
			// this pass sets child dates. computeSchedule turns it back on when the passes finish.
			ilvsimpleactivity.setAutoCalcTimeIntervalFromChildren(false);
		}

		Date earlyStart = null;
		Date earlyFinish = null;
		boolean isreadonly = false;

		// Read-only activities keep their current truncated start and end as early dates, and none
		// of the constraint logic below applies to them.
		Object readV = activity.getProperty("_READONLY");
		if (readV != null) {

			isreadonly = ((Boolean) readV).booleanValue();
		}
		double durationInDouble = 0.0;
		boolean isAcrivityInterruptible = false;
		String intshift = (String) activity.getProperty("INTSHIFT");
		boolean negativeLeadLagTime = false;
		int noOfChildren = 0;
		double childrenNonWorkingTime = 0d;
		if (!isreadonly) {

			// The duration starts as the current interval less all non-working hours inside it,
			// whether or not the activity is interruptible. For example, a 10-hour interval with 2
			// hours of breaks gives 8.
			IlvDuration activityDuration = getTimeInterval(activity, false).getDuration();

			noOfChildren = getChildActivityCount(activity);

			durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);

			double nwTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(truncateDate(activity.getStartTime()), truncateDate(activity.getEndTime()));
			durationInDouble -= nwTime;

			Object v = activity.getProperty("_INTERRUPTIBLE");
			if (v != null) {
				isAcrivityInterruptible = ((Boolean) v).booleanValue();
			}

			// Leaf: its dates come straight from its incoming constraints, or from its own start
			// when it has none.
			if (noOfChildren == 0) {
				Date[] earlyDates = applyPredecessorConstraints(activity, parentEarlyStart, activityDuration);
				earlyStart = earlyDates[0];
				earlyFinish = earlyDates[1];

				// A leaf computed before the explicit project start moves to it. The duration
				// reused is the calendar span of the early dates whenever the net duration is
				// below the gross. The finish is then found with SKDDateUtility.findEndDate in the
				// server zone.
				if (projectStart != null && earlyStart.before(projectStart)) {
					double taskDuration = durationInDouble;

					if (durationInDouble < GanttUtil.IlvDurationToDouble(activityDuration, userInfo)) {
						taskDuration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
					}
					boolean preserveStartDate = activity.getBoolean("_PRESERVESTARTDATE");

					if (preserveStartDate) {
						earlyStart = DateTimeUtility.addTime(projectStart, earlyStart);
					} else {
						earlyStart = projectStart;
					}

					earlyFinish = SKDDateUtility.findEndDate(userInfo.getLocale(), userInfo.getTimeZone(), earlyStart, taskDuration);
				}

				// A zero net duration is replaced by the calendar span of the early dates. A
				// negative one is rebuilt from that span and the break hours. For example, a net
				// of −2 with a span of 6 and 3 break hours skips the first branch and becomes 6 −
				// (−2) = 8.
				if (durationInDouble == 0) {
					durationInDouble = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
				} else if (durationInDouble < 0) {
					double earlyTimesDuration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);

					if (nwTime > earlyTimesDuration) {
						durationInDouble = nwTime - earlyTimesDuration;
					}

					if (earlyTimesDuration > durationInDouble) {
						durationInDouble = earlyTimesDuration - durationInDouble;
					}

					if (activity.getProperty("_OBJECTNAME") != null) {
						activity.setProperty("MXDURATION", durationInDouble);
					}
				}

				// These properties are written by applyPredecessorConstraints. A negative lead or
				// a start-to-finish constraint lets this activity stay before its parent's start:
				// the clamp near the end of this method is skipped.
				negativeLeadLagTime = activity.getDouble("_EARLYSTARTLAG") < 0 || activity.getDouble("_EARLYFINISHLAG") < 0 || activity.getBoolean("_EARLYSTART_BEFORE_PARENT");

				// An interruptible leaf that would end on non-working time has its finish rebuilt
				// from working hours and then aligned to the calendar.
				if (!skdActivityDuration.isWorkingDate(earlyFinish) && isAcrivityInterruptible) {
					earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isAcrivityInterruptible);
					IlvTimeInterval newStartEnd = skdActivityDuration.getActivityStartAndEndDates(earlyStart, earlyFinish, durationInDouble, isAcrivityInterruptible, intshift);
					earlyStart = newStartEnd.getStart();
					earlyFinish = newStartEnd.getEnd();
				}
			} else {
				// Parent: its own incoming constraints give a provisional start, which becomes the
				// bound handed to its children.
				Date[] earlyDates = applyPredecessorConstraints(activity, parentEarlyStart, activityDuration);
				earlyStart = earlyDates[0];
				earlyFinish = earlyDates[1];

				Date currentParentEarlyStart = earlyStart;

				Iterator<IMXConstraint> constraintIterator = constraintIteratorToActivity(activity);

				// A parent pushed forward by its own bound queues each of its predecessors, so
				// their successors, this parent among them, are re-dated after the passes.
				if (parentEarlyStart != null && earlyStart.before(parentEarlyStart)) {
					earlyStart = parentEarlyStart;
					earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isAcrivityInterruptible);
					IlvTimeInterval newStartEnd = skdActivityDuration.getActivityStartAndEndDates(earlyStart, earlyFinish, durationInDouble, isAcrivityInterruptible, intshift);
					earlyStart = newStartEnd.getStart();
					earlyFinish = newStartEnd.getEnd();

					currentParentEarlyStart = parentEarlyStart;

					while (constraintIterator.hasNext()) {
						IMXConstraint constraint = constraintIterator.next();

						IMXActivity fromActivity = constraint.getFromActivityObject();

						parentActivitiesTransitivelyUpdated.add(fromActivity.getID());
					}
				}

				// Each non-PM child is computed with the parent's start as its bound. The parent's
				// early start and finish then become the earliest child start and the latest child
				// finish, with the first child initializing both.
				int i = 0;
				Date parentEarlyFinish = earlyFinish;
				Iterator<IMXActivity> activityIterator = childActivityIterator(activity);
				List<IMXActivity> childrenActivities = new ArrayList<IMXActivity>();
				while (activityIterator.hasNext()) {
					IMXActivity childActivity = activityIterator.next();

					boolean isInterruptible = childActivity.getBoolean("_INTERRUPTIBLE");
					String childIntshift = childActivity.getString("INTSHIFT");

					String grpName = (String) childActivity.getProperty("_DATAGROUPNAME");
					if (grpName != null && grpName.equalsIgnoreCase("PM")) {
						continue;
					}

					computeEarlyStartAndFinish(childActivity, currentParentEarlyStart);

					if (i == 0) {
						earlyStart = earlyStartActivityMap.get(childActivity);
						earlyFinish = earlyFinishActivityMap.get(childActivity);
					} else {
						Date earlyStart2 = earlyStartActivityMap.get(childActivity);
						earlyStart = IlvCalendarUtil.min(earlyStart, earlyStart2);

						Date earlyFinish2 = earlyFinishActivityMap.get(childActivity);
						earlyFinish = IlvCalendarUtil.max(earlyFinish, earlyFinish2);
					}

					i++;
					childrenActivities.add(childActivity);

					// When the parent has incoming constraints, its span also keeps its own
					// constraint-derived start and finish. A child with successors but no
					// predecessors that preserves its start date, and that starts before the
					// current span start, is moved to that start and extends the parent's finish.
					if (constraintIteratorToActivity(activity).hasNext()) {
						earlyStart = IlvCalendarUtil.min(earlyStart, currentParentEarlyStart);
						earlyFinish = IlvCalendarUtil.max(earlyFinish, parentEarlyFinish);

						Iterator<IMXConstraint> toChildConstraintIterator = constraintIteratorToActivity(childActivity);
						Iterator<IMXConstraint> fromChildConstraintIterator = constraintIteratorFromActivity(childActivity);

						if (!toChildConstraintIterator.hasNext() && fromChildConstraintIterator.hasNext()) {

							boolean preserveStartDate = childActivity.getBoolean("_PRESERVESTARTDATE");

							if (preserveStartDate && childActivity.getStartTime().before(earlyStart)) {

								earlyStartActivityMap.put(childActivity, earlyStart);
								double childActivityDuration = getActivityDuration(childActivity);
								Date childEarlyFinish = skdActivityDuration.addWorkingHours(earlyStart, childActivityDuration, isInterruptible);
								earlyFinishActivityMap.put(childActivity, childEarlyFinish);

								childActivity.setEarlyStart(earlyStart);
								childActivity.setEarlyFinish(childEarlyFinish);

								earlyFinish = IlvCalendarUtil.max(earlyFinish, childEarlyFinish);
							}
						}
					}

					// Children that are not interruptible add the non-working hours inside their
					// early interval. The sum is added to the parent's duration below when
					// durations are counted in working hours.
					if (!isInterruptible) {
						if (childIntshift != null && !childIntshift.equals("")) {
							childrenNonWorkingTime += skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDatesForShift(childIntshift, childActivity.getEarlyStart(), childActivity.getEarlyFinish());
						} else {
							childrenNonWorkingTime += skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(childActivity.getEarlyStart(), childActivity.getEarlyFinish());
						}
					}
				}

				// Children start before the parent: shift them all by the difference in working hours
				if (earlyStart.before(currentParentEarlyStart)) {
					// For example, children starting at 08:00 under a parent bound of 10:00, with
					// no breaks between, give a 2-hour offset: a child at 09:00 moves to 11:00. A
					// child landing exactly on a shift end jumps to the next shift, and each
					// finish is the new start plus the child's working-hour duration.
					double offsetDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(earlyStart, currentParentEarlyStart);
					earlyStart = currentParentEarlyStart;
					for (IMXActivity child : childrenActivities) {
						double childDuration = getActivityDuration(child);
						Date childEarlyStart = earlyStartActivityMap.remove(child);
						Date childEarlyFinish = earlyFinishActivityMap.remove(child);

						boolean isInterruptible = child.getBoolean("_INTERRUPTIBLE");
						childEarlyStart = skdActivityDuration.addWorkingHours(childEarlyStart, offsetDuration, isInterruptible);

						Date shiftEnd = skdActivityDuration.getShiftEnd(childEarlyStart);
						if (shiftEnd != null && shiftEnd.compareTo(childEarlyStart) == 0) {
							Date nextShift = skdActivityDuration.getNextShift(childEarlyStart);
							childEarlyStart = nextShift != null ? nextShift : childEarlyStart;
						}

						childEarlyFinish = skdActivityDuration.addWorkingHours(childEarlyStart, childDuration, isInterruptible);
						earlyStartActivityMap.put(child, childEarlyStart);
						earlyFinishActivityMap.put(child, childEarlyFinish);
						child.setEarlyStart(childEarlyStart);
						child.setEarlyFinish(childEarlyFinish);
					}
				}
				
				// Same rebuilding of a negative duration as for leaves, using the parent's span
				// over its children.
				if (durationInDouble < 0) {
					double earlyTimesDuration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);

					if (nwTime > earlyTimesDuration) {
						durationInDouble = nwTime - earlyTimesDuration;
					}

					if (earlyTimesDuration > durationInDouble) {
						durationInDouble = earlyTimesDuration - durationInDouble;
					}

					if (activity.getProperty("_OBJECTNAME") != null) {
						activity.setProperty("MXDURATION", durationInDouble);
					}
				}
			}
		} else {
			earlyStart = truncateDate(activity.getStartTime());
			earlyFinish = truncateDate(activity.getEndTime());
		}
		// Any non-read-only activity still before its parent's bound, and without a negative lead,
		// is pushed to the bound. Its original start is recorded under its parent's ID, so a
		// parent without successors can be restarted there after the passes.
		if (parentEarlyStart != null && earlyStart.before(parentEarlyStart) && !isreadonly && !negativeLeadLagTime) {
			// A duration of zero or less is replaced by the calendar span of the early dates
			// before being reused as working hours.
			if (durationInDouble <= 0) {
				durationInDouble = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
			}

			if (activity.getString("_PARENTID") != null) {

				parentStartTimes.put(activity.getString("_PARENTID"), earlyStart);
			}
			earlyStart = parentEarlyStart;
			earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isAcrivityInterruptible);
			IlvTimeInterval newStartEnd = skdActivityDuration.getActivityStartAndEndDates(earlyStart, earlyFinish, durationInDouble, isAcrivityInterruptible, intshift);
			earlyStart = newStartEnd.getStart();
			earlyFinish = newStartEnd.getEnd();
		}
		
		activity.setEarlyStart(earlyStart);
		activity.setEarlyFinish(earlyFinish);
		// A parent's MXDURATION is the calendar span when durations include non-working time.
		// Otherwise it is the working hours of its span plus the children's non-working hours
		// gathered above.
		if (noOfChildren > 0) {
			double parentDuration = 0d;

			if (durationIncludeNonWorkingTime) {
				parentDuration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
			} else {
				if (intshift != null && intshift.length() > 0) {
					parentDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, earlyStart, earlyFinish);
				} else {
					parentDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(earlyStart, earlyFinish);
				}

				parentDuration += childrenNonWorkingTime;
			}

			if (activity.getProperty("_OBJECTNAME") != null) {
				activity.setProperty("MXDURATION", parentDuration);
			}
		}

		Log.debug("Activity ID: " + activity.getID());
		Log.debug("Early Start: " + earlyStart);
		Log.debug("Early Finish: " + earlyFinish);
		
		double actualDuration = 0d;
		// The calendar span is used for non-interruptible leaves in every case, and for all other
		// activities only when durations include non-working time. Interruptible leaves always use
		// working hours. Because && binds tighter than ||, the flag decides only the first
		// alternative.
		if (durationIncludeNonWorkingTime && (!isAcrivityInterruptible || (isAcrivityInterruptible && noOfChildren > 0)) || (!isAcrivityInterruptible && noOfChildren == 0)) {
			actualDuration = skdActivityDuration.durationBetweenTwoDates(earlyStart, earlyFinish);
		} else {
			if (intshift != null && intshift.length() > 0) {
				actualDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, earlyStart, earlyFinish);
			} else {
				actualDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(earlyStart, earlyFinish);
			}
		}

		// This value replaces any MXDURATION written above whenever the two differ, unless the
		// activity is marked _DUMMY.
		if (actualDuration != activity.getDouble("MXDURATION") && !activity.getBoolean("_DUMMY")) {
			activity.setProperty("MXDURATION", actualDuration);
		}

		Log.debug("Duration: " + activity.getDouble("MXDURATION"));

		// Only the largest break total of any single activity is kept, not a sum over activities.
		double activityNonWorkingTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(earlyStart, earlyFinish);

		projectNonWorkingTime = Math.max(projectNonWorkingTime, activityNonWorkingTime);

		// Caching here marks the activity as done, so later visits take the early return at the
		// top of this method.
		earlyStartActivityMap.put(activity, earlyStart);
		earlyFinishActivityMap.put(activity, earlyFinish);

		// Both ends are checked. The first activity that overruns the project end aborts the pass,
		// and the message asks for a wider date range.
		if ((earlyStart.after(projectEnd) || earlyFinish.after(projectEnd))) {
			throw new Exception("CPM cannot move past Schedule End Date. Please expand your Schedule date range.");
		}

		// finishDate becomes the latest early finish over all activities computed from scratch in
		// this pass.
		if (finishDate == null) {
			finishDate = earlyFinish;
		} else {

			finishDate = IlvCalendarUtil.max(finishDate, earlyFinish);

		}
	}

	/**
	 * Applies the incoming constraints and their lead/lag hours to the activity.
	 *
	 * @return the early start and early finish
	 */
	protected Date[] applyPredecessorConstraints(IMXActivity activity, Date parentEarlyStart, IlvDuration activityDuration) throws Exception {
		Date earlyStart = null;
		Date earlyFinish = null;
		boolean interruptExecution = false;
		// Returns a two-element array holding the early start and the early finish. Lead/lag hours
		// are applied in two later loops: first on start-based constraints, then on finish-based
		// ones.
		Iterator<IMXConstraint> constraintIterator = constraintIteratorToActivity(activity);
		// Net duration in hours from getActivityDuration: only interruptible activities have their
		// breaks removed.
		double durationInDouble = getActivityDuration(activity);
		boolean isActivityInterruptible = activity.getBoolean("_INTERRUPTIBLE");

		// Without incoming constraints, the start comes from getEarlyStartDate. That means the
		// project start, unless the activity preserves its own date.
		if (!constraintIterator.hasNext()) {
			if (parentEarlyStart == null) {
				earlyStart = getEarlyStartDate(activity, truncateDate(activity.getStartTime()), activityDuration);
			} else {
				// Under a parent, the candidate start is the parent bound when the parent itself
				// has predecessors and this activity lies outside the parent's range. Otherwise it
				// is this activity's own start, kept only when it preserves its date and starts
				// after the bound.
				Date initialEarlyStart = truncateDate(activity.getStartTime());

				if (activity.getString("_PARENTID") != null) {
					IMXActivity parent = getActivityByID(activity.getString("_PARENTID"));

					if (parent != null) {
						Iterator<IMXConstraint> parentConstraintIterator = constraintIteratorToActivity(parent);

						if (parentConstraintIterator.hasNext() && (activity.getStartTime().before(parentEarlyStart) || activity.getStartTime().after(parent.getEndTime()))) {
							initialEarlyStart = parentEarlyStart;
						} else {
							boolean preserveStartDate = activity.getBoolean("_PRESERVESTARTDATE");
							if (preserveStartDate && activity.getStartTime().after(parentEarlyStart)) {
								initialEarlyStart = activity.getStartTime();
							} else {
								initialEarlyStart = parentEarlyStart;
							}
						}
					}
				}
				earlyStart = getEarlyStartDate(activity, initialEarlyStart, activityDuration);
				// The chosen start never precedes the parent bound.
				if (earlyStart.before(parentEarlyStart)) {
					earlyStart = parentEarlyStart;
				}
			}

			// Here the finish adds the gross interval length as plain clock time, not working
			// hours.
			earlyFinish = addDurationToDate(earlyStart, activityDuration);
		} else {

			// Starting from the minimum unbounded time lets the first counted predecessor set the
			// value through max.
			earlyStart = IlvTimeScrollUtil.getMinUnboundedTime();
			earlyFinish = earlyStart;
			boolean constraintVisited = false;

			while (constraintIterator.hasNext()) {
				IMXConstraint constraint = constraintIterator.next();

				IMXActivity fromActivity = constraint.getFromActivityObject();

				if (fromActivity == null) { // source activity missing: skip this constraint

					Log.debug("Source Activity is NULL");
					Log.debug("Source Activity ID: " + constraint.getProperty("FROMACTIVITYID"));
					Log.debug("Target Activity ID: " + constraint.getProperty("TOACTIVITYID"));

					continue;
				}

				boolean isInterruptible = activity.getBoolean("_INTERRUPTIBLE");

				String grpName = (String) fromActivity.getProperty("_DATAGROUPNAME");
				// Predecessors in the PM group, or outside the selection during a selected run, do
				// not constrain this activity.
				if (grpName != null && grpName.equalsIgnoreCase("PM") || (!selectedActivitiesWithChildrenMap.isEmpty() && !selectedActivitiesWithChildrenMap.containsKey(fromActivity.getID()))) {
					continue;
				}

				constraintVisited = true;
				IlvConstraintType constraintType = constraint.getType();

				// The predecessor is computed first, recursively; this is where a cycle in the
				// constraints is detected.
				computeEarlyStartAndFinish(fromActivity);
				Date fromActivityEarlyStart = earlyStartActivityMap.get(fromActivity);
				Date fromActivityEarlyFinish = earlyFinishActivityMap.get(fromActivity);

				Date shiftEnd = skdActivityDuration.getShiftEnd(fromActivityEarlyStart);

				// A predecessor finish on non-working time, other than at the end of the shift its
				// start falls in, is snapped. It moves to the end of the next working shift when
				// that end does not lie after the finish, and otherwise to the first working date
				// itself.
				if (!skdActivityDuration.isWorkingDate(fromActivityEarlyFinish) && shiftEnd.compareTo(fromActivityEarlyFinish) != 0) {

					Date firstAvailableWorkingDate = skdActivityDuration.getFirstAvailableWorkingDate(fromActivityEarlyFinish);
					shiftEnd = skdActivityDuration.getShiftEnd(firstAvailableWorkingDate);
					if (shiftEnd.before(fromActivityEarlyFinish) || shiftEnd.compareTo(fromActivityEarlyFinish) == 0) {
						fromActivityEarlyFinish = shiftEnd;
					} else {
						fromActivityEarlyFinish = firstAvailableWorkingDate;
					}
				}

				// Start-to-start and end-to-start raise the start to the predecessor's start or
				// finish and add the working-hour duration. Finish-based types raise the finish
				// and derive the start. With several constraints of different types, the last one
				// decides the derived date.
				if (constraintType == IlvConstraintType.START_START) {
					earlyStart = IlvCalendarUtil.max(earlyStart, fromActivityEarlyStart);
					earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isInterruptible);
				} else if (constraintType == IlvConstraintType.START_END) {

					earlyFinish = IlvCalendarUtil.max(earlyFinish, fromActivityEarlyStart);
					// subtractWorkingHours receives the duration negated, as in every call to it
					// in this class.
					earlyStart = skdActivityDuration.subtractWorkingHours(earlyFinish, -durationInDouble, isInterruptible);
				} else if (constraintType == IlvConstraintType.END_START) {
					earlyStart = IlvCalendarUtil.max(earlyStart, fromActivityEarlyFinish);
					earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isInterruptible);
				} else if (constraintType == IlvConstraintType.END_END) {
					earlyFinish = IlvCalendarUtil.max(earlyFinish, fromActivityEarlyFinish);
					earlyStart = skdActivityDuration.subtractWorkingHours(earlyFinish, -durationInDouble, isInterruptible);
				}
			}

			// If every incoming constraint was skipped, the activity is scheduled as if it had
			// none, but its finish is computed in working hours.
			if (!constraintVisited) {
				if (parentEarlyStart == null) {
					earlyStart = getEarlyStartDate(activity, truncateDate(activity.getStartTime()), activityDuration);
				} else {
					earlyStart = getEarlyStartDate(activity, truncateDate(activity.getStartTime()), activityDuration);
					if (earlyStart.before(parentEarlyStart)) {
						earlyStart = parentEarlyStart;
					}
				}
				earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isActivityInterruptible);
			}
		}

		// Lead/lag hours on start-based constraints
		constraintIterator = constraintIteratorToActivity(activity);

		if (constraintIterator.hasNext()) {

			Date earlyStartLead = earlyStart;
			Date earlyStartLag = earlyStart;
			boolean hasLeadTime = false;
			double activityStartLagTime = 0d;

			while (constraintIterator.hasNext()) {

				IMXConstraint constraint = constraintIterator.next();

				IMXActivity fromActivity = constraint.getFromActivityObject();

				if (fromActivity == null) {
					continue;
				}

				String grpName = (String) fromActivity.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM") || (!selectedActivitiesWithChildrenMap.isEmpty() && !selectedActivitiesWithChildrenMap.containsKey(fromActivity.getID()))) {
					continue;
				}

				IlvConstraintType constraintType = constraint.getType();

				Date fromActivityEarlyStart = earlyStartActivityMap.get(fromActivity);
				Date fromActivityEarlyFinish = earlyFinishActivityMap.get(fromActivity);

				Date earlyStartX = earlyStart;

				Double leadLagHours = null;

				if (constraint instanceof IMXConstraint) {
					leadLagHours = (Double) constraint.getProperty("LEADLAGHOURS");

					// Like the first loop, this loop and the one after it skip a null
					// fromActivity.
					if (leadLagHours == null) {
						leadLagHours = 0d;
					}

					if (leadLagHours > 0) {
						if (constraintType == IlvConstraintType.START_START) {
							earlyStartX = DateUtility.addHours(fromActivityEarlyStart, leadLagHours);
						} else if (constraintType == IlvConstraintType.END_START) {
							earlyStartX = DateUtility.addHours(fromActivityEarlyFinish, leadLagHours);
						}

						earlyStartLag = IlvCalendarUtil.max(earlyStartLag, earlyStartX);

						// The largest positive lag is kept. When lags of both signs occur, the
						// stored value depends on constraint order: +3 then −2 leaves −2, while −2
						// then +3 leaves 3.
						activityStartLagTime = Math.max(activityStartLagTime, leadLagHours);

						// The lag is also stored on the predecessor, so computeFloat can reduce
						// that predecessor's positive float by it.
						fromActivity.setProperty("_FLOATLAG", leadLagHours);

					} else if (leadLagHours < 0) {

						if (constraintType == IlvConstraintType.START_START) {
							earlyStartX = DateUtility.addHours(fromActivityEarlyStart, leadLagHours);
							// A negative lead on a start-based constraint stops the finish-based
							// loop below from running.
							interruptExecution = true;
						} else if (constraintType == IlvConstraintType.END_START) {
							earlyStartX = DateUtility.addHours(fromActivityEarlyFinish, leadLagHours);
							interruptExecution = true;
						}

						earlyStartLead = IlvCalendarUtil.min(earlyStartLead, earlyStartX);

						activityStartLagTime = Math.min(activityStartLagTime, leadLagHours);

						hasLeadTime = true;
					}

				}
			}

			// Any lead wins over every lag: the earliest candidate becomes the start. A
			// non-interruptible activity that starts on non-working time is moved back, from the
			// end of that shift to the previous working date, less its duration.
			if (hasLeadTime) {

				earlyStart = IlvCalendarUtil.min(earlyStartLead, earlyStartLag);

				if (!isActivityInterruptible && !skdActivityDuration.isWorkingDate(earlyStart)) {

					earlyStart = skdActivityDuration.getShiftEnd(earlyStart);

					earlyStart = skdActivityDuration.getPreviousAvailableWorkingDate(earlyStart);

					earlyStart = DateTimeUtility.addHours(earlyStart, -durationInDouble);
				}
			} else {
				earlyStart = IlvCalendarUtil.max(earlyStartLead, earlyStartLag);
			}

			if (activityStartLagTime != 0) {
				activity.setProperty("_EARLYSTARTLAG", activityStartLagTime);
			}

			// A start exactly at a shift end moves to the start of the next shift. A start on
			// non-working time moves to the next shift after the previous working date.
			Date shiftEnd = skdActivityDuration.getShiftEnd(earlyStart);
			if (shiftEnd != null && shiftEnd.compareTo(earlyStart) == 0) {
				Date nextShift = skdActivityDuration.getNextShift(earlyStart);
				earlyStart = nextShift != null ? nextShift : earlyStart;
			}

			if (!skdActivityDuration.isWorkingDate(earlyStart)) {
				shiftEnd = skdActivityDuration.getPreviousAvailableWorkingDate(earlyStart);
				earlyStart = skdActivityDuration.getNextShift(shiftEnd);
			}

			// A duration of zero or less is measured again from the current interval, either as a
			// span or in working hours according to the duration setting.
			if (durationInDouble <= 0) {
				if (durationIncludeNonWorkingTime) {
					durationInDouble = skdActivityDuration.durationBetweenTwoDates(activity.getStartTime(), activity.getEndTime());
				} else {
					String intshift = activity.getString("INTSHIFT");

					if (intshift != null && intshift.length() > 0) {
						durationInDouble = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, activity.getStartTime(), activity.getEndTime());
					} else {
						durationInDouble = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(activity.getStartTime(), activity.getEndTime());
					}
				}
				if (activity.getProperty("_OBJECTNAME") != null) {
					activity.setProperty("MXDURATION", durationInDouble);
				}
			}
			earlyFinish = skdActivityDuration.addWorkingHours(earlyStart, durationInDouble, isActivityInterruptible);
		}

		// Lead/lag hours on finish-based constraints
		constraintIterator = constraintIteratorToActivity(activity);
		// Second lead/lag loop, for end-to-end and start-to-finish constraints. It moves the
		// finish the same way the first loop moves the start.
		if (constraintIterator.hasNext() && !interruptExecution) {

			Date earlyFinishLead = earlyFinish;
			Date earlyFinishLag = earlyFinish;
			boolean hasLeadTime = false;
			double activityFinishLagTime = 0d;

			while (constraintIterator.hasNext()) {

				IMXConstraint constraint = constraintIterator.next();

				IMXActivity fromActivity = constraint.getFromActivityObject();

				if (fromActivity == null) {
					continue;
				}

				String grpName = (String) fromActivity.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM") || (!selectedActivitiesWithChildrenMap.isEmpty() && !selectedActivitiesWithChildrenMap.containsKey(fromActivity.getID()))) {
					continue;
				}

				IlvConstraintType constraintType = constraint.getType();

				Date fromActivityEarlyStart = earlyStartActivityMap.get(fromActivity);
				Date fromActivityEarlyFinish = earlyFinishActivityMap.get(fromActivity);

				Date earlyFinishX = earlyFinish;

				Double leadLagHours = null;
				if (constraint instanceof IMXConstraint) {
					leadLagHours = (Double) constraint.getProperty("LEADLAGHOURS");

					if (leadLagHours == null) {
						leadLagHours = 0d;
					}
					// Any start-to-finish constraint marks the activity so that the forward pass
					// does not clamp it to its parent's start.
					if (constraintType == IlvConstraintType.START_END) {
						activity.setProperty("_EARLYSTART_BEFORE_PARENT", true);
					}

					if (leadLagHours > 0) {

						if (constraintType == IlvConstraintType.END_END) {
							earlyFinishX = DateUtility.addHours(fromActivityEarlyFinish, leadLagHours);
						} else if (constraintType == IlvConstraintType.START_END) {
							earlyFinishX = DateUtility.addHours(fromActivityEarlyStart, leadLagHours);
						}

						earlyFinishLag = IlvCalendarUtil.max(earlyFinishLag, earlyFinishX);
						activityFinishLagTime = Math.max(activityFinishLagTime, leadLagHours);
					} else if (leadLagHours < 0) {

						if (constraintType == IlvConstraintType.END_END) {
							earlyFinishX = DateUtility.addHours(fromActivityEarlyFinish, leadLagHours);
						} else if (constraintType == IlvConstraintType.START_END) {
							earlyFinishX = DateUtility.addHours(fromActivityEarlyStart, leadLagHours);
						}

						earlyFinishLead = IlvCalendarUtil.min(earlyFinishLead, earlyFinishX);
						activityFinishLagTime = Math.min(activityFinishLagTime, leadLagHours);
						hasLeadTime = true;
					}
				}
			}

			// As with starts, a lead wins over every lag; otherwise the latest lagged finish
			// applies.
			if (hasLeadTime) {
				earlyFinish = IlvCalendarUtil.min(earlyFinishLead, earlyFinishLag);
			} else {
				earlyFinish = IlvCalendarUtil.max(earlyFinishLead, earlyFinishLag);
			}

			if (activityFinishLagTime != 0) {
				activity.setProperty("_EARLYFINISHLAG", activityFinishLagTime);
			}

			// The start is derived back from the new finish, but it is kept only if it falls on
			// working time.
			if (durationInDouble != 0.d) {
				Date newEarlyStart = skdActivityDuration.subtractWorkingHours(earlyFinish, -durationInDouble, isActivityInterruptible);

				if (skdActivityDuration.isWorkingDate(newEarlyStart)) {
					earlyStart = newEarlyStart;
				}
			}
		}
		Date[] earlyDates = new Date[2];
		earlyDates[0] = earlyStart;
		earlyDates[1] = earlyFinish;

		return earlyDates;
	}

	protected void computeLateStartAndFinish(IMXActivity activity) throws Exception {
		// Entry point for the backward pass without a parent bound.
		computeLateStartAndFinish(activity, null);
	}

	/**
	 * Backward pass: computes the late start and finish of the activity, not finishing after parentLatestFinish.
	 *
	 * @param activity
	 * @param parentLatestFinish
	 * @throws Exception
	 */
	protected void computeLateStartAndFinish(IMXActivity activity, Date parentLatestFinish) throws Exception {
		Date activityLateStart = lateStartActivityMap.get(activity);
		Date activityLateFinish = lateFinishActivityMap.get(activity);

		// Already computed in this pass; unlike the forward pass, cached activities are never
		// revisited.
		if (activityLateStart != null && activityLateFinish != null) {
			return;
		}

		String workOrderNumber = activity.getString("WONUM");
		if (activity.getString("TASKID") != null) {
			workOrderNumber = workOrderNumber + "T" + activity.getString("TASKID");
		}

		// Same cycle message as in the forward pass. The label sequence still holds the forward
		// pass's entries, so the path can include them.
		if (activitiesVisited.contains(activity)) {
			StringBuilder cyclePath = new StringBuilder();
			cyclePath.append(workOrderNumber);
			cyclePath.append("->");
			int index = activitiesSequence.lastIndexOf(workOrderNumber);

			int count = 1;
			for (int i = activitiesSequence.size() - 1; i >= index; i--) {
				cyclePath.append(activitiesSequence.get(i));
				count++;
				if (i > index) {
					cyclePath.append("->");
				}

				if (count % 10 == 0) {
					cyclePath.append("<br/>");
				}
			}
			String msg = "Critical path method detects a cyclical constraint.";
			msg = msg + " Check all activities in the following path for a constraint cycle: <br/>";
			msg = msg + cyclePath.toString();
			throw new Exception(msg);
		}

		activitiesVisited.add(activity);
		if (workOrderNumber != null) {
			activitiesSequence.add(workOrderNumber);
		}

		Date lateStart = null;
		Date lateFinish = null;
		boolean isreadonly = false;

		Object readV = activity.getProperty("_READONLY");
		if (readV != null) {

			isreadonly = ((Boolean) readV).booleanValue();
		}

		double durationInDouble = 0.0;

		IlvDuration activityDuration = getTimeInterval(activity, true).getDuration();
		durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);
		Date earlyStart = activity.getEarlyStart();
		Date earlyFinish = activity.getEarlyFinish();
		// Uses the early dates from the forward pass, so the late pass must run after it. As in
		// getActivityDuration, only interruptible activities lose the non-working hours of their
		// early interval, and the absolute value is taken so a negative result still gives a
		// positive length.
		if (activity.getBoolean("_INTERRUPTIBLE")) {
			durationInDouble -= skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(earlyStart, earlyFinish);
		}
		// The working-hour duration becomes milliseconds. For example, 7.5 hours becomes
		// 27,000,000 ms.
		activityDuration = new IlvDuration(Math.abs((long) (durationInDouble * (double) ONE_HOUR_IN_MILLISECONDS)));
		if (!isreadonly) {

			boolean isAcrivityInterruptible = false;
			Object v = activity.getProperty("_INTERRUPTIBLE");
			if (v != null) {
				isAcrivityInterruptible = ((Boolean) v).booleanValue();
			}
			String intshift = (String) activity.getProperty("INTSHIFT");

			int noOfChildren = getChildActivityCount(activity);

			if (noOfChildren == 0) {
				// Leaf: late dates come from its outgoing constraints, then are aligned to the
				// calendar and shifts.
				Date[] lateDates = applySuccessorConstraints(activity, parentLatestFinish, activityDuration);

				lateStart = lateDates[0];
				lateFinish = lateDates[1];

				IlvTimeInterval newStartEnd = skdActivityDuration.getActivityLatestStartAndFinishDates(lateStart, lateFinish, durationInDouble, isAcrivityInterruptible, intshift);

				lateStart = newStartEnd.getStart();
				lateFinish = newStartEnd.getEnd();

				// No leaf finishes after the project's latest early finish; the start is then
				// pulled back by the gross duration.
				if (lateFinish.after(finishDate)) {

					lateFinish = finishDate;
					lateStart = subtractDurationFromDate(lateFinish, activityDuration);
				}

				// A late start before the explicit project start moves to the first working date
				// at or after it. The finish is then found from the working-hour duration.
				if (projectStart != null && lateStart.before(projectStart)) {
					lateStart = projectStart;
					lateStart = skdActivityDuration.getFirstAvailableWorkingDate(lateStart);
					lateFinish = SKDDateUtility.findEndDate(userInfo.getLocale(), userInfo.getTimeZone(), lateStart, durationInDouble);
				}
			} else {
				// Parent: its own outgoing constraints give the late finish that bounds its
				// children.
				Date[] lateDates = applySuccessorConstraints(activity, parentLatestFinish, activityDuration);

				lateStart = lateDates[0];
				lateFinish = lateDates[1];

				Date parentLateFinish = lateFinish;

				int i = 0;

				Iterator<IMXActivity> activityIterator = childActivityIterator(activity);
				while (activityIterator.hasNext()) {
					IMXActivity childActivity = activityIterator.next();

					String grpName = (String) childActivity.getProperty("_DATAGROUPNAME");
					if (grpName != null && grpName.equalsIgnoreCase("PM")) {
						continue;
					}

					// The parent's late dates become the earliest child late start and the latest
					// child late finish. The parent keeps its constraint-derived dates only when
					// every child is PM.
					computeLateStartAndFinish(childActivity, parentLateFinish);

					if (i == 0) {
						lateStart = lateStartActivityMap.get(childActivity);
						lateFinish = lateFinishActivityMap.get(childActivity);
					} else {
						Date lateStart2 = lateStartActivityMap.get(childActivity);
						lateStart = IlvCalendarUtil.min(lateStart, lateStart2);

						Date lateFinish2 = lateFinishActivityMap.get(childActivity);
						lateFinish = IlvCalendarUtil.max(lateFinish, lateFinish2);
					}

					i++;
				}

			}
		} else {
			// Read-only activities keep their current truncated interval as their late dates.
			lateStart = truncateDate(activity.getStartTime());
			lateFinish = truncateDate(activity.getEndTime());
		}

		// Caching here marks the activity as done for the rest of the backward pass.
		lateStartActivityMap.put(activity, lateStart);
		lateFinishActivityMap.put(activity, lateFinish);
		activity.setLateStart(lateStart);
		activity.setLateFinish(lateFinish);
		Log.debug("Activity ID: " + activity.getID());
		Log.debug("Late Start: " + lateStart);
		Log.debug("Late Finish: " + lateFinish);

	}

	/**
	 * Applies the outgoing constraints and their lead/lag hours to the activity.
	 *
	 * @return the late start and late finish
	 */
	protected Date[] applySuccessorConstraints(IMXActivity activity, Date parentLatestFinish, IlvDuration activityDuration) throws Exception {
		// Returns a two-element array holding the late start and the late finish.
		Date lateStart = null;
		Date lateFinish = null;
		Iterator<IMXConstraint> constraintIterator = constraintIteratorFromActivity(activity);

		double durationInDouble = getActivityDuration(activity);
		boolean isActivityInterruptible = activity.getBoolean("_INTERRUPTIBLE");

		// Without successors, the late finish is the project's latest early finish, capped by the
		// parent bound, and the start is pulled back by the gross duration.
		if (!constraintIterator.hasNext()) {
			if (parentLatestFinish == null) {
				lateFinish = finishDate;
			} else {
				lateFinish = finishDate;
				if (lateFinish.after(parentLatestFinish)) {
					lateFinish = parentLatestFinish;
				}

			}
			lateStart = subtractDurationFromDate(lateFinish, activityDuration);
		} else {

			// Starting from the maximum unbounded time lets the first counted successor set the
			// value through min.
			lateStart = IlvTimeScrollUtil.getMaxUnboundedTime();
			lateFinish = lateStart;
			boolean constraintVisited = false;

			while (constraintIterator.hasNext()) {
				IMXConstraint constraint = constraintIterator.next();

				IMXActivity toActivity = constraint.getToActivityObject();

				if (toActivity == null) { // target activity missing: skip this constraint

					Log.debug("Target Activity is NULL");
					Log.debug("Source Activity ID: " + constraint.getProperty("FROMACTIVITYID"));
					Log.debug("Target Activity ID: " + constraint.getProperty("TOACTIVITYID"));
					continue;
				}

				boolean isInterruptible = activity.getBoolean("_INTERRUPTIBLE");

				String grpName = (String) toActivity.getProperty("_DATAGROUPNAME");
				// Successors in the PM group, or outside the selection during a selected run, do
				// not bound this activity.
				if (grpName != null && grpName.equalsIgnoreCase("PM") || (!selectedActivitiesWithChildrenMap.isEmpty() && !selectedActivitiesWithChildrenMap.containsKey(toActivity.getID()))) {
					continue;
				}

				constraintVisited = true;
				IlvConstraintType constraintType = constraint.getType();

				// The successor is computed first, recursively, so its late dates are in the map
				// below.
				computeLateStartAndFinish(toActivity);
				// The successor's late dates less the constraint's lead/lag hours bound this
				// activity's, as the forward pass added them to this activity's early dates.
				Double leadLagHours = constraint instanceof IMXPropertyGetterSetter ? (Double) ((IMXPropertyGetterSetter) constraint).getProperty("LEADLAGHOURS") : null;
				double lag = leadLagHours == null ? 0d : leadLagHours.doubleValue();
				Date toActivityLateStart = DateUtility.addHours(lateStartActivityMap.get(toActivity), -lag);
				Date toActivityLateFinish = DateUtility.addHours(lateFinishActivityMap.get(toActivity), -lag);

				// Start-based types take the successor's lagged late start or late finish as this
				// activity's latest start and add the duration. End-based types take it as the
				// latest finish and subtract. For example, an end-to-start successor with a late
				// start of 14:00 and a lag of 2 gives a late finish of 12:00, and a late start of
				// 08:00 for 4 working hours with no breaks.
				if (constraintType == IlvConstraintType.START_START) {
					lateStart = IlvCalendarUtil.min(lateStart, toActivityLateStart);
					lateFinish = skdActivityDuration.addWorkingHours(lateStart, durationInDouble, isInterruptible);
				} else if (constraintType == IlvConstraintType.START_END) {
					lateStart = IlvCalendarUtil.min(lateStart, toActivityLateFinish);
					lateFinish = skdActivityDuration.addWorkingHours(lateStart, durationInDouble, isInterruptible);
				} else if (constraintType == IlvConstraintType.END_START) {
					lateFinish = IlvCalendarUtil.min(lateFinish, toActivityLateStart);
					lateStart = skdActivityDuration.subtractWorkingHours(lateFinish, -durationInDouble, isInterruptible);
				} else if (constraintType == IlvConstraintType.END_END) {
					lateFinish = IlvCalendarUtil.min(lateFinish, toActivityLateFinish);
					lateStart = skdActivityDuration.subtractWorkingHours(lateFinish, -durationInDouble, isInterruptible);
				}
			}

			// A late start on non-working time moves either to the first working date after the
			// late finish or to the previous working date less the duration. The second choice is
			// never placed before the activity's early start. The first applies when the start
			// sits on a shift end that is also its previous working date.
			if (!skdActivityDuration.isWorkingDate(lateStart)) {

				Date shiftEnd = skdActivityDuration.getShiftEnd(lateStart);
				if (shiftEnd.compareTo(lateStart) == 0 && skdActivityDuration.getPreviousAvailableWorkingDate(lateStart).compareTo(lateStart) == 0) {
					lateStart = skdActivityDuration.getFirstAvailableWorkingDate(lateFinish);
				} else {
					Date workingDay = skdActivityDuration.getPreviousAvailableWorkingDate(lateStart);

					workingDay = skdActivityDuration.subtractWorkingHours(workingDay, -durationInDouble, isActivityInterruptible);
					if (workingDay.before(activity.getEarlyStart())) {
						lateStart = activity.getEarlyStart();
					} else {
						lateStart = workingDay;
					}
				}

				lateFinish = skdActivityDuration.addWorkingHours(lateStart, durationInDouble, isActivityInterruptible);
			}

			// If every outgoing constraint was skipped, the activity is treated as having no
			// successors, except that the start is derived in working hours.
			if (!constraintVisited) {
				if (parentLatestFinish == null) {
					lateFinish = finishDate;
				} else {
					lateFinish = finishDate;
					if (lateFinish.after(parentLatestFinish)) {
						lateFinish = parentLatestFinish;
					}
				}
				lateStart = skdActivityDuration.subtractWorkingHours(lateFinish, -durationInDouble, isActivityInterruptible);
			}
		}

		Date[] lateDates = new Date[2];
		lateDates[0] = lateStart;
		lateDates[1] = lateFinish;

		return lateDates;
	}

	/**
	 * Moves the activity to its early dates and, when enabled, computes its float and critical flag.
	 *
	 * @param activity
	 * @throws Exception
	 */
	protected void computeFloat(IMXActivity activity) throws Exception {
		Date activityEarlyStart = earlyStartActivityMap.get(activity);
		Date activityEarlyFinish = earlyFinishActivityMap.get(activity);
		int noOfChildren = getChildActivityCount(activity);

		// Early dates equal to the current truncated interval leave the activity in place.
		// Otherwise it moves to its early dates, is marked _UNCOMMITTED and gets MXDURATION
		// recomputed by the same rule as the forward pass.
		if (activityEarlyStart.getTime() == truncateDate(activity.getStartTime()).getTime() && activityEarlyFinish.getTime() == truncateDate(activity.getEndTime()).getTime()) {
			activity.setTimeInterval(truncateDate(activity.getStartTime()), truncateDate(activity.getEndTime()));
		} else {
			activity.setTimeInterval(truncateDate(new Date(activityEarlyStart.getTime())), truncateDate(new Date(activityEarlyFinish.getTime())));
			activity.setProperty("_UNCOMMITTED", true);
			Log.debug("Activity ID: " + activity.getID());
			Date startTime = truncateDate(new Date(activityEarlyStart.getTime()));
			Date endTime = truncateDate(new Date(activityEarlyFinish.getTime()));
			double actualDuration = 0d;
			String intshift = activity.getString("INTSHIFT");
			boolean isAcrivityInterruptible = activity.getBoolean("_INTERRUPTIBLE");

			if (durationIncludeNonWorkingTime && (!isAcrivityInterruptible || (isAcrivityInterruptible && noOfChildren > 0)) || (!isAcrivityInterruptible && noOfChildren == 0)) {
				actualDuration = skdActivityDuration.durationBetweenTwoDates(startTime, endTime);
			} else {
				if (intshift != null && intshift.length() > 0) {
					actualDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDatesForShift(intshift, startTime, endTime);
				} else {
					actualDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(startTime, endTime);
				}
			}
			if (actualDuration != activity.getDouble("MXDURATION") && !activity.getBoolean("_DUMMY")) {
				activity.setProperty("MXDURATION", actualDuration);
			}
			Log.debug("Duration: " + activity.getDouble("MXDURATION"));
		}

		// ROOT and WORKORDER are excluded when tracking the finish activity. An equal end still
		// replaces the current one.
		if (!activity.getID().equals("ROOT") && !activity.getID().equals("WORKORDER")) {
			if (finishActivity == null || truncateDate(activity.getEndTime()).after(truncateDate(finishActivity.getEndTime())) || truncateDate(activity.getEndTime()).compareTo(truncateDate(finishActivity.getEndTime())) == 0) {
				finishActivity = activity;
			}
		}

		// A selected run ends here. Modified activities are still handed to the subclass.
		if (!calculateFloatAndCriticalPath) {
			if (activity.isModified()) {
				handleModifiedActivity(activity);
			}
			return;
		}

		Date activityLateStart = lateStartActivityMap.get(activity);
		Date activityLateFinish = lateFinishActivityMap.get(activity);

		boolean isAcrivityInterruptible = false;
		Object v = activity.getProperty("_INTERRUPTIBLE");
		if (v != null) {
			isAcrivityInterruptible = ((Boolean) v).booleanValue();
		}

		// Successor with the earliest early start
		Iterator<IMXConstraint> iterator = constraintIteratorFromActivity(activity);
		IMXActivity nextActivity = null;
		IlvConstraintType nextType = null;
		while (iterator.hasNext()) {
			IMXConstraint constraint = iterator.next();

			// Among the successors, the one with the earliest early start is kept for the
			// free-float path. Constraints with a missing target, or a target without an early
			// start, are ignored.
			if (constraint.getToActivityObject() != null && constraint.getToActivityObject().getEarlyStart() != null && (nextActivity == null || constraint.getToActivityObject().getEarlyStart().before(nextActivity.getEarlyStart()))) {
				nextActivity = constraint.getToActivityObject();
				nextType = constraint.getType();
			}
		}

		IlvDuration floatDuration = null;
		if (!isAcrivityInterruptible) {

			// Free float measured in working hours, used only when the flag excludes non-working
			// time and there is a successor. Only a positive gap loses its non-working hours. For
			// example, an end-to-start gap from 10:00 to 10:00 the next day spans 24 hours; with
			// 16 of them non-working, the free float is 8 hours.
			if (!floatCalculationIncludeNonWorkingTime && nextActivity != null) {
				// Free float in working hours: the gap that the constraint to the earliest successor
				// leaves (finish to start, start to start, finish to finish or start to finish) less
				// its non-working hours.
				Date from = nextType == IlvConstraintType.START_START || nextType == IlvConstraintType.START_END ? activity.getEarlyStart() : activity.getEarlyFinish();
				Date to = nextType == IlvConstraintType.END_END || nextType == IlvConstraintType.START_END ? nextActivity.getEarlyFinish() : nextActivity.getEarlyStart();
				double selectNonWorkingHours = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(from, to);

				double freeFloat = skdActivityDuration.durationBetweenTwoDates(from, to);
				if (freeFloat > 0) {
					freeFloat = freeFloat - selectNonWorkingHours;
				}

				floatDuration = new IlvDuration((long) (freeFloat * ONE_HOUR_IN_MILLISECONDS));
			} else {
				// Total float: the smaller of the late-minus-early gaps at start and at finish, in
				// clock time.
				IlvDuration startDiffDuration = IlvTimeUtil.subtract(activityLateStart, activityEarlyStart);
				IlvDuration finishDiffDuration = IlvTimeUtil.subtract(activityLateFinish, activityEarlyFinish);
				floatDuration = IlvTimeUtil.min(startDiffDuration, finishDiffDuration);
				double totalHours = projectNonWorkingTime + skdActivityDuration.getNonInterruptableActivitiesCalendarBreaksDuration();
				long projectNonWorkingTimeInMillis = (long) (totalHours * ONE_HOUR_IN_MILLISECONDS);

				// Parents whose float is at least the project's non-working hours plus the
				// calendar breaks of non-interruptible activities are moved toward zero by that
				// amount. For example, with 14 such hours, 30 becomes 16 and −20 becomes −6.
				if ((Math.abs(floatDuration.getMillis()) >= projectNonWorkingTimeInMillis) && noOfChildren > 0) {

					if (floatDuration.getMillis() < 0) {
						floatDuration = floatDuration.add(new IlvDuration(projectNonWorkingTimeInMillis));
					} else if (floatDuration.getMillis() > 0) {
						floatDuration = floatDuration.subtract(new IlvDuration(projectNonWorkingTimeInMillis));
					}
				}
			}
		} else {
			double startDiffDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(activityEarlyStart, activityLateStart);
			double finishDiffDuration = skdActivityDuration.getWorkingHoursBetweenStartAndEndDates(activityEarlyFinish, activityLateFinish);
			// For interruptible activities, float counts only working hours and takes the smaller
			// absolute gap.
			floatDuration = new IlvDuration((long) (Math.min(Math.abs(startDiffDuration), Math.abs(finishDiffDuration)) * ONE_HOUR_IN_MILLISECONDS));
		}

		// Positive float is reduced by the lag stored on this activity as a successor's
		// predecessor. For example, 5 hours of float with a lag of 2 leaves 3.
		if (floatDuration.getMillis() > 0 && activity.getDouble("_FLOATLAG") > 0.d) {
			floatDuration = floatDuration.subtract(new IlvDuration(activity.getLong("_FLOATLAG") * ONE_HOUR_IN_MILLISECONDS));
		}

		if (!activity.getID().equals("ROOT") && !activity.getID().equals("WORKORDER")) {
			// Critical when the float is at or below the threshold, so zero or negative float is
			// critical by default. The float is stored converted by GanttUtil.
			boolean critical = (floatDuration.compareTo(criticalThreshold) <= 0);
			activity.setFloat(GanttUtil.IlvDurationToDouble(floatDuration, userInfo));
			activity.setCritical(critical);

			if (activity.isModified()) {
				handleModifiedActivity(activity);
			}

			Log.debug("Activity ID: " + activity.getID());
			Log.debug("Float: " + floatDuration);
			Log.debug("Critical: " + critical);
		}
	}

	protected Date addDurationToDate(Date date, IlvDuration duration) {

		// Plain clock-time arithmetic, unlike the working-hour methods of skdActivityDuration.
		return duration.add(date);
	}

	protected Date subtractDurationFromDate(Date date, IlvDuration duration) {

		return IlvTimeUtil.subtract(date, duration);
	}

	// Absolute lead/lag duration; null counts as zero hours
	protected IlvDuration getLeadLagDuration(Double leadLagHours) {

		// For example, −1.5 hours becomes a duration of 5,400,000 ms.
		if (leadLagHours == null) {
			leadLagHours = 0d;
		}

		return new IlvDuration(Math.abs((long) (leadLagHours * (double) ONE_HOUR_IN_MILLISECONDS)));

	}

	// Collects the selected activities and all their non-PM descendants by ID
	private void findChildrenOfSelectedActivities(IMXActivity[] selectedActivities) {

		for (int i = 0; i < selectedActivities.length; i++) {
			IMXActivity activity = selectedActivities[i];

			Iterator<IMXActivity> activityIterator = activityPreorderIterator(activity);
			while (activityIterator.hasNext()) {
				IMXActivity act = activityIterator.next();

				String grpName = (String) act.getProperty("_DATAGROUPNAME");
				if (grpName != null && grpName.equalsIgnoreCase("PM")) {
					continue;
				}

				// Keyed by activity ID; an activity reached from two selected roots is stored
				// once.
				selectedActivitiesWithChildrenMap.put(act.getID(), act);
			}
		}
	}

	protected Date truncateDate(Date date) {
		// Both the early dates and the current intervals pass through this before they are
		// compared, so the two sides are normalized the same way.
		return DateTimeUtility.trimToHourMinute(date);
	}

	/**
	 * Duration of the activity in hours, less its non-working hours when it is interruptible.
	 *
	 * @param activity
	 * @return
	 * @throws Exception
	 */
	protected double getActivityDuration(IMXActivity activity) throws Exception {
		// For example, a 10-hour interval with 2 hours of breaks gives 8 hours when interruptible
		// and 10 otherwise.
		double durationInDouble = 0.0;

		IlvDuration activityDuration = getTimeInterval(activity, false).getDuration();
		durationInDouble = GanttUtil.IlvDurationToDouble(activityDuration, userInfo);

		double nwTime = 0d;

		if (activity.getBoolean("_INTERRUPTIBLE")) {
			nwTime = skdActivityDuration.getNonWorkingHoursBetweenStartAndEndDates(truncateDate(activity.getStartTime()), truncateDate(activity.getEndTime()));
		}
		durationInDouble -= nwTime;

		return durationInDouble;
	}

	// Interval of the early dates or of the scheduled start and end
	protected IlvTimeInterval getTimeInterval(IMXActivity activity, boolean useEarlyDates) {
		IlvTimeInterval timeInterval;

		// The backward pass passes true, so it needs the early dates from the forward pass to be
		// set.
		if (useEarlyDates) {
			timeInterval = new IlvTimeInterval(activity.getEarlyStart(), activity.getEarlyFinish());
		} else {
			timeInterval = new IlvTimeInterval(activity.getStartTime(), activity.getEndTime());
		}

		return timeInterval;
	}

	/**
	 * Checked only for being non-null when the project start is derived from the model.
	 */
	protected abstract IMXActivity getRootActivity();

	/**
	 * Used in the selected run to widen every ancestor of a selected activity.
	 */
	protected abstract Iterator<IMXActivity> activityAncestorsIterator(IMXActivity activity);

	/**
	 * Every pass over the full model walks this order, and so does the final restore of intervals
	 * and time zones.
	 */
	protected abstract Iterator<IMXActivity> activityPreorderIterator();

	/**
	 * Walks one selected activity and its descendants in a selected run.
	 */
	protected abstract Iterator<IMXActivity> activityPreorderIterator(IMXActivity activity);

	/**
	 * Both passes recurse through these children to compute parent spans.
	 */
	protected abstract Iterator<IMXActivity> childActivityIterator(IMXActivity activity);

	/**
	 * Successors of an activity. They feed the backward pass, the successor search in computeFloat
	 * and the re-dating of queued activities.
	 */
	protected abstract Iterator<IMXConstraint> constraintIteratorFromActivity(IMXActivity activity);

	/**
	 * Predecessors of an activity. Their presence decides whether the constraint logic or the
	 * activity's own start applies.
	 */
	protected abstract Iterator<IMXConstraint> constraintIteratorToActivity(IMXActivity activity);

	/**
	 * A count above zero makes an activity a parent in every pass.
	 */
	protected abstract int getChildActivityCount(IMXActivity activity);

	/**
	 * Called after an activity's float or position is set, whenever the activity reports itself
	 * modified.
	 */
	protected abstract void handleModifiedActivity(IMXActivity activity);

	/**
	 * Resolves _PARENTID values and queued IDs to activities during the passes and the re-dating
	 * loops.
	 */
	protected abstract IMXActivity getActivityByID(String activityId);

	/**
	 * A true result queues the activity so its successors are re-dated after the float pass.
	 */
	protected abstract boolean recalculateParentActivity(IMXActivity activity);
}
