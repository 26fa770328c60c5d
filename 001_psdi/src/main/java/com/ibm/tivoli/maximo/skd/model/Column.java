/*
 * A plain, changeable description of one table column. Each field starts at the default shown on
 * its line: a Data column, width 100, order 0, visible and not hidden. Hiding, sorting, filtering,
 * printing and exporting start allowed, while grouping and editing start off. The two internal
 * factories differ from a new Column only in id, label, type and data type, so every other setting
 * keeps these defaults.
 */
package com.ibm.tivoli.maximo.skd.model;

import java.io.Serializable;

/**
 * A column of a schedule's table: the property it shows, its title and data type (a MaxType),
 * and what the user may do with it. Internal columns carry data the views need and are not
 * shown. The setters return the column, so that a column can be set up where it is added.
 */
public class Column implements Serializable {

    /**
     * Fixed at 1, so a serialized column can still be read back as long as this value is left
     * unchanged.
     */
    private static final long serialVersionUID = 1L;

    public enum Type {
        Data, Internal
    }

    private String id;
    private String label;
    /**
     * Only setType or the internal factories turn a column Internal; every other new column starts
     * as Data.
     */
    private Type type = Type.Data;
    /**
     * Defaults to 0, the same value internal(id) passes explicitly.
     */
    private int dataType;
    private int width = 100;
    private short order;
    /**
     * visible and hidden are separate flags that nothing here keeps in step, so setting one leaves
     * the other as it was.
     */
    private boolean visible = true;
    private boolean hidden;
    private boolean canHide = true;
    private boolean canGroup;
    private boolean canSort = true;
    private boolean canFilter = true;
    private boolean canPrint = true;
    private boolean canExport = true;
    private boolean canEdit;

    /**
     * An internal column of the property, ALN.
     */
    public static Column internal(String id) {
        // Passes 0 as the data type, so the result equals internal(id, 0).
        return internal(id, 0);
    }

    /**
     * An internal column of the property with the data type.
     */
    public static Column internal(String id, int dataType) {
        Column c = new Column();
        c.setId(id);
        // The label is set to the id, so an internal column has a non-null title whenever its id
        // is non-null.
        c.setLabel(id);
        c.setType(Type.Internal);
        c.setDataType(dataType);
        return c;
    }

    public String getId() {
        return id;
    }

    public Column setId(String id) {
        this.id = id;
        return this;
    }

    public String getLabel() {
        return label;
    }

    public Column setLabel(String label) {
        this.label = label;
        return this;
    }

    public Type getType() {
        return type;
    }

    public Column setType(Type type) {
        this.type = type;
        return this;
    }

    public int getDataType() {
        return dataType;
    }

    public Column setDataType(int dataType) {
        this.dataType = dataType;
        return this;
    }

    public int getWidth() {
        return width;
    }

    public Column setWidth(int width) {
        this.width = width;
        return this;
    }

    public short getOrder() {
        return order;
    }

    public Column setOrder(short order) {
        this.order = order;
        return this;
    }

    public boolean isVisible() {
        return visible;
    }

    public Column setVisible(boolean visible) {
        this.visible = visible;
        return this;
    }

    public boolean isHidden() {
        return hidden;
    }

    public Column setHidden(boolean hidden) {
        this.hidden = hidden;
        return this;
    }

    public boolean canHide() {
        return canHide;
    }

    public Column setCanHide(boolean canHide) {
        this.canHide = canHide;
        return this;
    }

    public boolean canGroup() {
        return canGroup;
    }

    public Column setCanGroup(boolean canGroup) {
        this.canGroup = canGroup;
        return this;
    }

    public boolean canSort() {
        return canSort;
    }

    public Column setCanSort(boolean canSort) {
        this.canSort = canSort;
        return this;
    }

    public boolean canFilter() {
        return canFilter;
    }

    public Column setCanFilter(boolean canFilter) {
        this.canFilter = canFilter;
        return this;
    }

    public boolean canPrint() {
        return canPrint;
    }

    public Column setCanPrint(boolean canPrint) {
        this.canPrint = canPrint;
        return this;
    }

    public boolean canExport() {
        return canExport;
    }

    public Column setCanExport(boolean canExport) {
        this.canExport = canExport;
        return this;
    }

    public boolean canEdit() {
        return canEdit;
    }

    public Column setCanEdit(boolean canEdit) {
        this.canEdit = canEdit;
        return this;
    }
}
