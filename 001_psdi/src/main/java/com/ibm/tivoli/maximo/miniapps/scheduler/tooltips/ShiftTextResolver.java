/*
 * Fills a tooltip resolver with start and end pairs for a shift, its break and an activity that
 * modifies availability. Each pair is added only when its source is given.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import psdi.security.UserInfo;

/**
 * The values of a shift at a date: shift_start/shift_end, break_start/break_end and, where the
 * resource's availability is modified, modavail_start/modavail_end.
 */
public class ShiftTextResolver extends GanttTextResolver {

	public ShiftTextResolver(AbstractTreeGridMiniAppBean.ShiftInfo shift, AbstractTreeGridMiniAppBean.ShiftInfo shiftBreak,
			IMXActivity modAvail, IMXGanttModel model, UserInfo userInfo) {
		super(model, userInfo);
		// A missing pair leaves its tokens to added resolvers, or else to empty text. Dates show
		// in the user's zone because formatDateAsUTC is not overridden here.
		if (shift != null) {
			put("shift_start", shift.start);
			put("shift_end", shift.end);
		}
		if (shiftBreak != null) {
			put("break_start", shiftBreak.start);
			put("break_end", shiftBreak.end);
		}
		if (modAvail != null) {
			put("modavail_start", modAvail.getStartTime());
			put("modavail_end", modAvail.getEndTime());
		}
	}
}
