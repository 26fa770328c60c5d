/*
 * Extends the tooltip resolver with three values of one availability bucket, all taken from the
 * bucket's date range, so that tokens such as bucket_start can show them.
 */
package com.ibm.tivoli.maximo.miniapps.scheduler.tooltips;

import com.ibm.tivoli.maximo.miniapps.scheduler.AbstractTreeGridMiniAppBean;
import com.ibm.tivoli.maximo.skd.model.IMXGanttModel;

import psdi.security.UserInfo;

/**
 * The period of availability a date falls in: bucket_start, bucket_end and bucket_value (hours).
 */
public class BucketTextResolver extends GanttTextResolver {

	public BucketTextResolver(AbstractTreeGridMiniAppBean.BucketInfo bucket, IMXGanttModel model, UserInfo userInfo) {
		super(model, userInfo);
		// A null bucket, or one without a date range, adds nothing, so those tokens fall through
		// to added resolvers or format as an empty string.
		if (bucket != null && bucket.dateRange != null) {
			put("bucket_start", bucket.dateRange.getStart());
			put("bucket_end", bucket.dateRange.getEnd());
			put("bucket_value", bucket.dateRange.getValue());
		}
	}
}
