package com.ibm.tivoli.maximo.miniapps.scheduler.constraint;

import static org.junit.Assert.*;

import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXConstraint;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;

import ilog.views.gantt.IlvConstraintType;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

import psdi.security.UserInfo;
import psdi.server.MXServerFixture;

public class GanttModelCriticalPathMethodTest {

    static UserInfo user;

    @BeforeClass
    public static void setUp() throws Exception {
        MXServerFixture.start();
        user = MXServerFixture.admin();
    }

    static Date at(int day, int hour) {
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(2024, Calendar.MARCH, 4 + day, hour, 0);
        return c.getTime();
    }

    /** A model whose calendar works 08:00-16:00 on ten days from Monday 4 March 2024. */
    static MXGanttModel model() {
        MXGanttModel model = new MXGanttModel();
        ArrayList<Date> work = new ArrayList<Date>();
        for (int d = 0; d < 10; d++) {
            work.add(at(d, 8));
            work.add(at(d, 16));
        }
        model.setMergedWorkPeriods(work);
        model.setRootActivity(new MXActivity("ROOT", "root", at(0, 8), at(0, 16)));
        return model;
    }

    static MXActivity add(MXGanttModel model, String id, Date start, Date end) {
        MXActivity a = new MXActivity(id, id, start, end);
        a.setProperty("WONUM", id);
        model.addActivity(a, model.getRootActivity());
        return a;
    }

    static GanttModelCriticalPathMethod cpm(MXGanttModel model) {
        GanttModelCriticalPathMethod cpm = new GanttModelCriticalPathMethod(model, user);
        cpm.setProjectStart(at(0, 8));
        cpm.setProjectEnd(at(9, 16));
        return cpm;
    }

    @Test
    public void finishToStartChainIsCriticalAndTheOthersFloat() throws Exception {
        MXGanttModel model = model();
        MXActivity a = add(model, "A", at(0, 8), at(0, 16));
        MXActivity b = add(model, "B", at(0, 8), at(0, 12));
        MXActivity c = add(model, "C", at(0, 8), at(0, 10));
        MXActivity d = add(model, "D", at(0, 8), at(0, 11));
        model.addConstraint(new MXConstraint(a, b, IlvConstraintType.END_START));
        model.addConstraint(new MXConstraint(d, b, IlvConstraintType.END_START));

        assertTrue(cpm(model).computeSchedule());

        assertEquals(at(0, 8), a.getEarlyStart());
        assertEquals(at(0, 16), a.getEarlyFinish());
        // B follows A's finish: the calendar's break moves it to the next morning
        assertEquals(at(1, 8), b.getEarlyStart());
        assertEquals(at(1, 12), b.getEarlyFinish());
        assertEquals(at(1, 8), b.getStartTime());
        assertEquals(at(0, 8), c.getEarlyStart());
        assertEquals(at(0, 10), c.getEarlyFinish());

        // by hand: the project ends at B's finish (Tuesday 12:00); B must start by Tuesday 08:00,
        // so A must end by Monday 16:00 (the last working hour before) and has no float; D must
        // end then too, 5 working hours after its early finish
        assertEquals(at(0, 8), a.getLateStart());
        assertEquals(at(0, 16), a.getLateFinish());
        assertEquals(0.0, a.getFloat(), 0.0);
        assertTrue(a.isCritical());
        assertEquals(at(0, 13), d.getLateStart());
        assertEquals(at(0, 16), d.getLateFinish());
        assertEquals(5.0, d.getFloat(), 0.0);
        assertFalse(d.isCritical());
        assertEquals(at(1, 8), b.getLateStart());
        assertEquals(at(1, 12), b.getLateFinish());
        assertEquals(0.0, b.getFloat(), 0.0);
        assertTrue(b.isCritical());
        assertEquals(at(1, 12), c.getLateFinish());
        assertEquals(26.0, c.getFloat(), 0.0);
        assertFalse(c.isCritical());
    }

    @Test
    public void lagOfEachConstraintTypeBoundsTheLateDates() throws Exception {
        // A (8 h) then B (4 h) with 2 hours of lag: start to start, finish to finish, finish to start
        IlvConstraintType[] types = { IlvConstraintType.START_START, IlvConstraintType.END_END, IlvConstraintType.END_START };
        Date[][] bDates = { { at(0, 10), at(0, 14) }, { at(0, 14), at(0, 18) }, { at(1, 8), at(1, 12) } };
        for (int i = 0; i < types.length; i++) {
            MXGanttModel model = model();
            MXActivity a = add(model, "A", at(0, 8), at(0, 16));
            MXActivity b = add(model, "B", at(0, 8), at(0, 12));
            MXConstraint lagged = new MXConstraint(a, b, types[i]);
            lagged.setProperty("LEADLAGHOURS", 2.0);
            model.addConstraint(lagged);

            cpm(model).computeSchedule();

            assertEquals(types[i].toString(), bDates[i][0], b.getEarlyStart());
            assertEquals(types[i].toString(), bDates[i][1], b.getEarlyFinish());
            // by hand, A has no room: its late dates are its early ones
            assertEquals(types[i].toString(), at(0, 8), a.getLateStart());
            assertEquals(types[i].toString(), at(0, 16), a.getLateFinish());
            assertEquals(types[i].toString(), 0.0, a.getFloat(), 0.0);
            assertTrue(a.isCritical());
        }
    }

    @Test
    public void interruptibleActivityKeepsItsWorkingHours() throws Exception {
        // A (4 h) then B (8 h, interruptible); C (6 h) finishes with B (finish to finish); E alone
        // ends the project on Wednesday 10:00
        MXGanttModel model = model();
        MXActivity a = add(model, "A", at(0, 8), at(0, 12));
        MXActivity b = add(model, "B", at(1, 8), at(1, 16));
        b.setProperty("_INTERRUPTIBLE", true);
        MXActivity c = add(model, "C", at(0, 8), at(0, 14));
        add(model, "E", at(0, 8), at(2, 10));
        model.addConstraint(new MXConstraint(a, b, IlvConstraintType.END_START));
        model.addConstraint(new MXConstraint(b, c, IlvConstraintType.END_END));

        cpm(model).computeSchedule();

        // by hand: B works Monday 12:00-16:00 and Tuesday 08:00-12:00, its 8 working hours (the
        // hours before the calendar's first shift are no working time); A drives it
        assertEquals(at(0, 12), b.getStartTime());
        assertEquals(at(1, 12), b.getEndTime());
        assertEquals(8.0, b.getDouble("MXDURATION"), 0.0);
        assertTrue(a.isCritical());
        // C runs 6 hours without a break and finishes no earlier than B: Tuesday 08:00-14:00
        assertEquals(at(1, 8), c.getStartTime());
        assertEquals(at(1, 14), c.getEndTime());
        // B may finish with C as late as Wednesday 10:00, so start Tuesday 10:00: 6 working hours of
        // float (Monday 12:00-16:00 and Tuesday 08:00-10:00), not the 22 hours between
        assertEquals(at(1, 10), b.getLateStart());
        assertEquals(6.0, b.getFloat(), 0.0);
    }

    @Test
    public void runFromTheSelectionMovesOnlyTheSelection() throws Exception {
        MXGanttModel model = model();
        MXActivity a = add(model, "A", at(0, 8), at(0, 16));
        MXActivity b = add(model, "B", at(0, 8), at(0, 12));
        MXActivity c = add(model, "C", at(0, 8), at(0, 10));
        MXActivity d = add(model, "D", at(0, 8), at(0, 10));
        model.addConstraint(new MXConstraint(a, b, IlvConstraintType.END_START));
        model.addConstraint(new MXConstraint(c, d, IlvConstraintType.END_START));

        cpm(model).computeSchedule(new IMXActivity[] { a, b });

        assertEquals(at(1, 8), b.getStartTime());
        assertEquals(at(1, 12), b.getEndTime());
        // D follows C, but neither is selected
        assertEquals(at(0, 8), d.getStartTime());
    }

    @Test
    public void constraintCycleIsReported() throws Exception {
        MXGanttModel model = model();
        MXActivity a = add(model, "A", at(0, 8), at(0, 16));
        MXActivity b = add(model, "B", at(0, 8), at(0, 12));
        model.addConstraint(new MXConstraint(a, b, IlvConstraintType.END_START));
        model.addConstraint(new MXConstraint(b, a, IlvConstraintType.END_START));
        try {
            cpm(model).computeSchedule();
            fail("a cycle must stop the run");
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("cyclical constraint"));
        }
    }

    /** Work periods that touch (08:00-12:00, 12:00-16:00) leave a break of no length at noon, which takes no working hours. */
    @Test
    public void breakOfNoLengthTakesNoWorkingHours() throws Exception {
        MXGanttModel model = new MXGanttModel();
        model.setMergedWorkPeriods(new ArrayList<Date>(java.util.Arrays.asList(at(0, 8), at(0, 12), at(0, 12), at(0, 16))));
        assertEquals(8.0, new com.ibm.tivoli.maximo.miniapps.scheduler.util.SKDActivityDuration(user, model)
                .getWorkingHoursBetweenStartAndEndDates(at(0, 8), at(0, 16)), 0.0);
    }
}
