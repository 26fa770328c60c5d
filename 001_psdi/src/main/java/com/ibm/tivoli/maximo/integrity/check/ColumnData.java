/*
 * Holds, for one table column, the Maximo metadata side (type, length, scale, required, ordering)
 * beside the database side (type, length, scale, ordering, definition), so the two can be
 * compared. Each side stays null until a loader sets it. hasMaximoDef and hasDatabaseDef report
 * whether a side was filled, based only on its type field.
 */
package com.ibm.tivoli.maximo.integrity.check;

import psdi.util.DoubleUcaseKey;

/**
 * Class acts as container for cross tab comparison between maximo
 * representation of a table column and the database representation of same.
 */
public class ColumnData {
	/**
	 * Table and column names are upper-cased in the constructor. A null name throws
	 * NullPointerException there.
	 */
	private String tableName;
	private String columnName;
	/**
	 * Null means "not known from this side." That is what lets a column found only in Maximo or
	 * only in the database be detected.
	 */
	private String maxType=null;
	private Integer maxLength=null;
	private Integer maxScale=null;
	private Boolean required=null;
	private Integer maxOrdering=null;
	private Integer dbOrdering=null;
	private String dbType=null;
	private Integer dbLength=null;
	private Integer dbScale=null;
	private String dbDefinition=null;
	private DoubleUcaseKey key = null;
	
	public ColumnData(String tableName, String colName) {
		this.tableName = tableName.toUpperCase();
		this.columnName = colName.toUpperCase();
		// The key is built from the arguments exactly as passed, not from the upper-cased copies.
		this.key = new DoubleUcaseKey(tableName,colName);
	}

	public boolean hasDatabaseDef() {
		return dbType != null;
	}

	public boolean hasMaximoDef() {
		return maxType != null;
	}

	public Boolean getRequired() { return required; }
	/**
	 * setRequired and setMaxRequired write the same field.
	 */
	public void setRequired(Boolean required) { this.required = required; }
	public String getColumnName() { return columnName; }
	public String getMaxType() { return maxType; }
	public Integer getMaxLength() { return maxLength; }
	public Integer getMaxScale() { return maxScale; }
	public Integer getMaxOrdering() { return maxOrdering; }
	public void setMaxType(String maxType) {
		// The Maximo type is upper-cased while the database type is kept as given. Passing null
		// here throws, so hasMaximoDef cannot be reset through this setter.
		this.maxType = maxType.toUpperCase();
	}

	public void setMaxLength(Integer length) {
		this.maxLength = length;
	}

	public void setMaxScale(Integer scale) {
		this.maxScale = scale;
	}

	public void setMaxRequired(Boolean required) {
		this.required = required;
	}

	public void setMaxOrdering(Integer attrNum) {
		this.maxOrdering = attrNum;
	}

	public void setDbOrdering(Integer dbOrdering) {
		this.dbOrdering = dbOrdering;
	}

	public Integer getDbOrdering() {
		return dbOrdering;
	}

	public String getDbType() { return dbType; }
	public String getTableName() { return tableName; }

	public void setDbType(String typeName) {
		this.dbType = typeName;
	}

	public void setDbLength(Integer length) {
		this.dbLength = length;
	}

	public void setDbScale(Integer scale) { this.dbScale = scale; }
	public Integer getDbScale() { return dbScale; }

	public Integer getDbLength() {
		return dbLength;
	}

	public String getDbDefinition() {
		// The definition is built on first request and then cached, so later db setters do not
		// change it. VARCHAR2 with length 50 and no scale gives "VARCHAR2(50)". DECIMAL with 10
		// and 2 gives "DECIMAL(10.2)", separated by a dot. With no db type and nothing set, null
		// is returned.
		if( dbDefinition == null && dbType != null ) {
			if( dbLength != null ) {
				if( dbScale != null ) {
					dbDefinition = dbType+"("+dbLength+"."+dbScale+")";
				} else {
					dbDefinition = dbType+"("+dbLength+")";
				}
			} else {
				dbDefinition = dbType;
			}
		}
		
		return dbDefinition;
	}

	/**
	 * An explicit definition takes precedence over the one getDbDefinition would otherwise build.
	 */
	public void setDbDefinition(String dbDefinition) {
		this.dbDefinition = dbDefinition;
	}

	public DoubleUcaseKey getKey() { return key; }
}
