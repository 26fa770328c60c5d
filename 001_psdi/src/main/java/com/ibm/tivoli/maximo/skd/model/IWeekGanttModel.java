package com.ibm.tivoli.maximo.skd.model;

import com.ibm.tivoli.maximo.skd.gworkassign.model.WeekUtility;

import java.util.Date;

/**
 * A scheduler model that its views show a week at a time: the first day of the week shown and
 * the numbering of its weeks and days.
 */
public interface IWeekGanttModel extends IMXGanttModel {

    /**
     * The first day of the week the views show; WeekUtility numbers its weeks and days.
     */
    Date getSelectedFirstDayWeek();

    WeekUtility getWeekUtility();
}
