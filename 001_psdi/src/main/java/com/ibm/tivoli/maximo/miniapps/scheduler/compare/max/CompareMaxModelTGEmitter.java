package com.ibm.tivoli.maximo.miniapps.scheduler.compare.max;

import com.ibm.tivoli.maximo.miniapps.scheduler.GanttUtil;
import com.ibm.tivoli.maximo.skd.model.IMXActivity;
import com.ibm.tivoli.maximo.skd.model.IMXResource;

/**
 * Writes scheduler models side by side for the scenario comparison views.
 */
public class CompareMaxModelTGEmitter {

    /**
     * The grid ids of the rows of one of the compared models: the model's number before the
     * row's id, so that the same activity or resource of two models gets two rows.
     */
    public static class ModelNumIDGenerator {
        private final int modelNum;

        public ModelNumIDGenerator(int modelNum) {
            this.modelNum = modelNum;
        }

        public String generateId(IMXActivity activity) {
            return modelNum + "_" + GanttUtil.getID(activity);
        }

        public String generateId(IMXResource resource) {
            return modelNum + "_" + GanttUtil.getID(resource.getID());
        }
    }
}
