/*
 * Takes a snapshot of one attribute's value, type, length and flags when built from an MboValue,
 * so a client reads them without going back to the value. Only the constructor assigns the fields.
 * The typed getters convert the stored object by its runtime class and give 0, null or false when
 * the class does not match.
 */
package psdi.mbo;

import java.io.Serializable;
import java.util.Date;

import psdi.util.MXException;
import psdi.util.MaxType;

/**
 * A copy of an attribute's value and flags, as clients read them.
 */
public class MboValueData implements Serializable
{
    private String data;
    private Object object;
    private int type;
    private int length;
    private boolean nullValue;
    private boolean readOnly;
    private boolean hidden;
    private boolean required;

    MboValueData(MboValue mv, boolean hideValue) throws MXException
    {
        type = mv.getType();
        length = mv.getMboValueInfo().getLength();
        nullValue = mv.isNull();
        // Read-only when the value itself is, or when its object has NOUPDATE set, so a client
        // sees every field of a non-updatable object as read-only.
        readOnly = mv.isReadOnly() || mv.getMbo().isFlagSet(MboConstants.NOUPDATE);
        hidden = mv.isHidden();
        required = mv.isRequired();
        // With hideValue, data and object stay null, so getData gives null and the numeric getters
        // give 0, while the flags are still filled.
        if (!hideValue)
        {
            data = mv.getString();
            object = mv.getCurrentValue().asObject();
        }
    }

    public String getData()
    {
        return data;
    }

    public Object getDataAsObject()
    {
        return object;
    }

    public long getDataAsLong()
    {
        return object instanceof Number ? ((Number) object).longValue() : 0L;
    }

    public int getDataAsInt()
    {
        // The long is narrowed, so a value outside the int range wraps; 4294967297 becomes 1.
        return (int) getDataAsLong();
    }

    public double getDataAsDouble()
    {
        return object instanceof Number ? ((Number) object).doubleValue() : 0.0;
    }

    public Date getDataAsDate()
    {
        return object instanceof Date ? (Date) object : null;
    }

    public boolean getDataAsBoolean()
    {
        // A null or non-Boolean object gives false.
        return object instanceof Boolean && (Boolean) object;
    }

    public int getTypeAsInt()
    {
        return type;
    }

    public boolean isNumeric()
    {
        return MaxType.isNumeric(type);
    }

    public int getLength()
    {
        return length;
    }

    public boolean isNull()
    {
        return nullValue;
    }

    public boolean isReadOnly()
    {
        return readOnly;
    }

    public boolean isHidden()
    {
        return hidden;
    }

    public boolean isRequired()
    {
        return required;
    }
}
