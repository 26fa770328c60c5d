package com.ibm.tivoli.maximo.miniapps.scheduler.compare.max;

import com.ibm.tivoli.maximo.miniapps.scheduler.max.ResourceMaxHoursView;

/**
 * The resource hours view of a large schedule shown in a comparison of schedules: the same rows,
 * with load and overload drawn alike (ResourceHoursViewUIHelper tells it by its class).
 */
public class CompareMaxResourceHoursBean extends ResourceMaxHoursView {
}
