package com.ibm.tivoli.maximo.miniapps.scheduler.gworkassign;

import com.ibm.tivoli.maximo.miniapps.scheduler.resourceviews.ResourceHoursViewModelHelper;

/**
 * The model helper of the work assignment hours views: a resource row carries all the resource's
 * properties (its week data included), as in the resource hours view.
 */
public class GWAResourceHoursViewModelHelper extends ResourceHoursViewModelHelper {
}
