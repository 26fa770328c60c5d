/*
 * Model interface for an Oracle database instance, exposing only its name and display name for
 * reading.
 */
package com.seldelor.platform.model.topology.app.db.oracle;

import com.seldelor.platform.model.AttributeNotSetException;
import com.seldelor.platform.model.ModelObject;

/**
 * An Oracle database instance.
 */
public interface OracleInstance extends ModelObject {

    public String getName() throws AttributeNotSetException;

    public String getDisplayName() throws AttributeNotSetException;
}
