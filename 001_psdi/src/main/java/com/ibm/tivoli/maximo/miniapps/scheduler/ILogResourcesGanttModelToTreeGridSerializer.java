package com.ibm.tivoli.maximo.miniapps.scheduler;

import com.ibm.tivoli.maximo.miniapps.scheduler.compare.max.CompareMaxModelTGEmitter;
import com.ibm.tivoli.maximo.miniapps.treegrid.TGJsonWriter;
import com.ibm.tivoli.maximo.skd.model.MXActivity;
import com.ibm.tivoli.maximo.skd.model.MXGanttModel;
import com.ibm.tivoli.maximo.skd.model.MXResource;

import java.io.IOException;

/**
 * Writes the resources of a scheduler model and the activities reserved on them as TreeGrid rows:
 * a resource's row holds its properties, an activity's row (a bar of the resource's row) its
 * dates and properties and the id of its resource (_RESOURCEID).
 */
public class ILogResourcesGanttModelToTreeGridSerializer {

	private final MXSerializationHelper helper;

	/** The rows are written for the helper's user; they do not depend on the view's options. */
	public ILogResourcesGanttModelToTreeGridSerializer(MXSerializationHelper helper, UIOptions options) {
		this.helper = helper;
	}

	/** The resource's row: its id (the generator's, else its own) and its properties. */
	public void encondeResource(TGJsonWriter writer, MXGanttModel model, MXResource resource, CompareMaxModelTGEmitter.ModelNumIDGenerator idGen)
			throws IOException {
		// Without a generator the resource's own id is used; a generated id keeps the rows of two
		// compared schedules apart.
		GanttUtil.write(writer, "id", idGen != null ? idGen.generateId(resource) : GanttUtil.getID(resource.getID()), helper);
		for (String name : resource.getPropertyNames()) {
			Object value = resource.getProperty(name);
			// A value the helper cannot serialize is left out, while a null value is still
			// written.
			if (!GanttUtil.isIDField(name) && helper.isSerializable(name, value)) {
				GanttUtil.write(writer, name, value, helper);
			}
		}
	}

	/** The row of an activity reserved on the resource: its id, its resource, its dates and properties. */
	public void encodeRunActivity(TGJsonWriter writer, MXGanttModel model, MXResource resource, MXActivity activity,
			CompareMaxModelTGEmitter.ModelNumIDGenerator idGen) throws IOException {
		GanttUtil.write(writer, "id", idGen != null ? idGen.generateId(activity) : GanttUtil.getID(activity.getID()), helper);
		// The resource is named here by its own id, even when a generator gives the row ids.
		GanttUtil.write(writer, "_RESOURCEID", GanttUtil.getID(resource.getID()), helper);
		GanttUtil.write(writer, "startTime", activity.getStartTime(), helper);
		GanttUtil.write(writer, "endTime", activity.getEndTime(), helper);
		for (String name : activity.getPropertyNames()) {
			Object value = activity.getProperty(name);
			// The dates were written above from the getters, so properties of the same names are
			// skipped to write each key once.
			if (!GanttUtil.isIDField(name) && !"startTime".equals(name) && !"endTime".equals(name) && helper.isSerializable(name, value)) {
				GanttUtil.write(writer, name, value, helper);
			}
		}
	}
}
