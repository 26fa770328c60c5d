/*
 * Holds one attribute's value for an Mbo as three MaxType snapshots (current, previous and
 * initial), with its own flags and an ordered list of listeners. construct must run first, because
 * every later step reads the owner and the definition. Reads run initValue once and then convert
 * currentValue. Each setValue goes through set(), which runs initValue, checks access, skips the
 * change under NOSETVALUE, and sets currentFieldAccess to the modifier while a typed _setValue
 * stores the value through store() only if it differs. validate then reads that modifier to decide
 * what runs. loadFromDB and commit reset the snapshots and the modified mark, and validateDelayed
 * runs any validation that DELAYVALIDATION put off.
 */
package psdi.mbo;

import java.io.Reader;
import java.math.BigDecimal;
import java.rmi.RemoteException;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Timestamp;
import java.util.Date;
import java.util.Vector;

import psdi.util.BitFlag;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

/**
 * The value of one attribute of an Mbo, with its flags and its listeners: the field class named
 * in MAXATTRIBUTE.CLASSNAME and the rules of the attribute's domain. Setting a value checks the
 * access (unless NOACCESSCHECK), then calls the listeners' validate (unless NOVALIDATION; a
 * failure puts the previous value back) and action (unless NOACTION).
 */
public class MboValue implements MboConstants
{
    /**
     * The owning object supplies the user info, the object-level NOUPDATE flag, the modified mark,
     * beforeChange and key-change notices.
     */
    protected Mbo mbo;
    protected MboValueInfo mbovalueinfo;
    /**
     * current is what readers see; previous is the value just before the last stored change, which
     * a failed validation puts back; initial is the value as loaded from the database or last
     * committed.
     */
    protected MaxType currentValue;
    protected MaxType previousValue;
    protected MaxType initialValue;
    /**
     * Set when validation is deferred by DELAYVALIDATION, cleared once validate gets past the
     * listeners' validation, and checked by validateDelayed.
     */
    protected boolean toBeValidated = false;

    /**
     * Flag bits of this value alone, such as REQUIRED, READONLY, HIDDEN and NOSETVALUE;
     * checkAccess also looks at the owner's separate flags.
     */
    private BitFlag flags = new BitFlag();
    private boolean modified = false;
    /**
     * Passes the result of the last unchanged() check from store to validateIfChanged, which
     * resets it to false.
     */
    private boolean sameValue = false;
    /**
     * Makes the listeners' initValue run once per value, however many getters or setters are
     * called.
     */
    private boolean valueInitialized = false;
    /**
     * Holds the modifier of the set in progress. set() saves it and puts it back around each call,
     * so a nested set gets its own modifier and the outer one is restored afterwards.
     */
    private long currentFieldAccess = 0L;
    /**
     * The domain listener is added first and the field class second; listeners added later through
     * addMboValueListener come after them. This order decides which getList and getMatchingAttr
     * answer is used.
     */
    private Vector<MboValueListener> listeners = new Vector<MboValueListener>();

    public MboValue()
    {
    }

    /**
     * Binds the value to its object and definition, empty.
     */
    public void construct(Mbo owner, MboValueInfo mvi) throws MXException
    {
        this.mbo = owner;
        this.mbovalueinfo = mvi;
        // newMaxType reads mbo and mbovalueinfo, so both assignments above must come first. The
        // previous and initial snapshots start as empty clones of the same type, length and scale.
        currentValue = newMaxType();
        previousValue = (MaxType) currentValue.clone();
        initialValue = (MaxType) currentValue.clone();
        // REQUIRED is taken from the definition here; setRequired can later change it for this
        // value only.
        if (mvi.isRequired())
            flags.setFlag(REQUIRED, true);
    }

    private MaxType newMaxType()
    {
        psdi.security.UserInfo ui = null;
        // If getting the user info fails, the failure is swallowed so construction still succeeds;
        // the MaxType then gets a null locale and a null time zone.
        try
        {
            ui = mbo.getUserInfo();
        }
        catch (Exception e)
        {
            ui = null;
        }
        return MaxType.createMaxType(ui == null ? null : ui.getLocale(), ui == null ? null : ui.getTimeZone(), getType(),
            mbovalueinfo.getLength(), mbovalueinfo.getScale());
    }

    /**
     * Adds the listeners: the domain's rules, then the field class.
     */
    void addListeners() throws MXException
    {
        // The domain's rule object is added before the field class, so its validate and action run
        // first.
        DomainInfo di = mbovalueinfo.getDomainInfo();
        if (di != null)
        {
            MboValueListener l = di.getDomainObject(this);
            if (l != null)
                listeners.add(l);
        }
        String cls = mbovalueinfo.getClassName();
        // A null, empty or whitespace-only class name means the attribute has no field class.
        if (cls != null && cls.trim().length() > 0)
        {
            try
            {
                // The field class needs a constructor that takes a MboValue; it is built by
                // reflection and given this value.
                listeners.add((MboValueListener) Class.forName(cls.trim()).getConstructor(MboValue.class).newInstance(this));
            }
            catch (java.lang.reflect.InvocationTargetException e)
            {
                // An MXException thrown inside the field class's constructor reaches the caller
                // unchanged; any other cause is wrapped with the class name.
                if (e.getCause() instanceof MXException)
                    throw (MXException) e.getCause();
                throw new MXSystemException("system", "fieldclass", new Object[] { cls }, e.getCause());
            }
            catch (Exception e)
            {
                // Other reflection failures are wrapped the same way, such as a missing class, a
                // missing constructor, or a class that is not a MboValueListener
                // (ClassCastException).
                throw new MXSystemException("system", "fieldclass", new Object[] { cls }, e);
            }
        }
    }

    public void addMboValueListener(MboValueListener l)
    {
        listeners.add(l);
    }

    public Vector<MboValueListener> getListeners()
    {
        // Returns the live Vector, not a copy, so callers such as MboUtils see the listeners in
        // their call order.
        return listeners;
    }

    /**
     * Calls each listener's init (when the object is initialized).
     */
    public void init() throws MXException, RemoteException
    {
        // Iterates over a copy, so a listener that adds listeners during init cannot break the
        // Vector iterator with a ConcurrentModificationException.
        for (MboValueListener l : new Vector<MboValueListener>(listeners))
            l.init();
    }

    /**
     * Calls the listeners' initValue once, on the first use of the value.
     */
    protected void initValue() throws MXException
    {
        if (valueInitialized)
            return;
        // The flag is set before the listeners run, so a listener that reads this value does not
        // re-enter. If a listener throws, the value still counts as initialized and initValue is
        // not retried.
        valueInitialized = true;
        try
        {
            for (MboValueListener l : new Vector<MboValueListener>(listeners))
                l.initValue();
        }
        catch (RemoteException e)
        {
            // A RemoteException from a listener becomes an MXSystemException, so callers only deal
            // with MXException.
            throw new MXSystemException("system", "remoteexception", e);
        }
    }

    // ---- definition

    public Mbo getMbo()
    {
        return mbo;
    }

    public MboServerInterface getMboServer()
    {
        return mbo.getMboServer();
    }

    public String getName()
    {
        return mbovalueinfo.getAttributeName();
    }

    public String getAttributeName()
    {
        return mbovalueinfo.getAttributeName();
    }

    public MboValueInfo getMboValueInfo()
    {
        return mbovalueinfo;
    }

    public int getType()
    {
        // The type code drives the conversions in toJava, toTyped and _setValue, and the string
        // length check.
        return mbovalueinfo.getTypeAsInt();
    }

    public int getScale()
    {
        return mbovalueinfo.getScale();
    }

    public String getColumnTitle()
    {
        return mbovalueinfo.getTitle();
    }

    // ---- flags

    public void setFlag(long flag, boolean state)
    {
        flags.setFlag(flag, state);
    }

    public boolean isFlagSet(long flag)
    {
        return flags.isFlagSet(flag);
    }

    public long getFlags()
    {
        return flags.getFlags();
    }

    public void setReadOnly(boolean state)
    {
        flags.setFlag(READONLY, state);
    }

    public boolean isReadOnly()
    {
        return flags.isFlagSet(READONLY);
    }

    public void setRequired(boolean state)
    {
        flags.setFlag(REQUIRED, state);
    }

    public boolean isRequired()
    {
        return flags.isFlagSet(REQUIRED);
    }

    /**
     * Has the same effect as setRequired; no separate application-level flag exists.
     */
    public void setApplicationRequired(boolean state)
    {
        setRequired(state);
    }

    public boolean isHidden()
    {
        return flags.isFlagSet(HIDDEN);
    }

    public void setToBeValidated(boolean state)
    {
        // Lets callers mark or clear a pending delayed validation directly, without going through
        // validate.
        toBeValidated = state;
    }

    /**
     * The access modifier of the value being set, 0 outside of setValue.
     */
    public long getCurrentFieldAccess()
    {
        return currentFieldAccess;
    }

    // ---- reading

    public boolean isNull()
    {
        try
        {
            // Runs the lazy listener initialization but ignores its failure, so isNull never
            // throws.
            initValue();
        }
        catch (MXException e)
        {
            // the value stays as it is
        }
        return currentValue.isNull();
    }

    public boolean isModified()
    {
        return modified;
    }

    /**
     * Returns the live MaxType, so a change made through it skips store, the access check and
     * validation.
     */
    public MaxType getCurrentValue()
    {
        return currentValue;
    }

    public MaxType getPreviousValue()
    {
        return previousValue;
    }

    public MaxType getInitialValue()
    {
        return initialValue;
    }

    public String getString() throws MXException
    {
        // Each public getter runs initValue first; the underscore variants below skip it and read
        // currentValue directly.
        initValue();
        return _getString();
    }

    public String getLocaleString() throws MXException
    {
        initValue();
        return _getLocaleString();
    }

    public boolean getBoolean() throws MXException
    {
        initValue();
        return _getBoolean();
    }

    public int getInt() throws MXException
    {
        initValue();
        return _getInt();
    }

    public long getLong() throws MXException
    {
        initValue();
        return _getLong();
    }

    public float getFloat() throws MXException
    {
        initValue();
        return _getFloat();
    }

    public double getDouble() throws MXException
    {
        initValue();
        return _getDouble();
    }

    public Date getDate() throws MXException
    {
        initValue();
        return _getDate();
    }

    public byte[] getBytes() throws MXException
    {
        initValue();
        return _getBytes();
    }

    public String _getString() throws MXException
    {
        // Converts the raw object: null gives "", a Boolean gives "Y" or "N", a Double is
        // formatted with Locale.US and the attribute's scale (a scale of 0 is passed on as -1), a
        // Date uses MaxType's own formatting, and a byte[] is decoded with the platform charset.
        Object o = currentValue.asObject();
        if (o == null)
            return "";
        if (o instanceof String)
            return (String) o;
        if (o instanceof Date)
            return currentValue.asString();
        if (o instanceof Boolean)
            return (Boolean) o ? "Y" : "N";
        if (o instanceof Double)
            return psdi.util.MXFormat.doubleToString((Double) o, getScale() == 0 ? -1 : getScale(), java.util.Locale.US, false);
        if (o instanceof byte[])
            return new String((byte[]) o);
        return o.toString();
    }

    public String _getLocaleString() throws MXException
    {
        // MaxType formats with the locale and time zone it got at construction.
        return currentValue.asString();
    }

    public boolean _getBoolean() throws MXException
    {
        return currentValue.asBoolean();
    }

    public byte _getByte() throws MXException
    {
        // The narrowing keeps the low 8 bits, so an int of 300 gives 44.
        return (byte) currentValue.asInt();
    }

    public int _getInt() throws MXException
    {
        return currentValue.asInt();
    }

    public long _getLong() throws MXException
    {
        return currentValue.asLong();
    }

    public float _getFloat() throws MXException
    {
        return currentValue.asFloat();
    }

    public double _getDouble() throws MXException
    {
        return currentValue.asDouble();
    }

    public Date _getDate() throws MXException
    {
        return currentValue.asDate();
    }

    public byte[] _getBytes() throws MXException
    {
        Object o = currentValue.asObject();
        // A byte[] is returned as it is, null stays null, and any other object gives the bytes of
        // its toString in the platform charset.
        return o instanceof byte[] ? (byte[]) o : o == null ? null : o.toString().getBytes();
    }

    // ---- the database

    /**
     * Loads the value read from the database (as the initial value, not modified).
     */
    void loadFromDB(Object o) throws MXException
    {
        try
        {
            // LOB contents are read in full here, while the database value is still at hand, so
            // currentValue holds plain Java objects.
            if (o instanceof Clob)
            {
                Reader r = ((Clob) o).getCharacterStream();
                StringBuilder b = new StringBuilder();
                char[] buf = new char[4096];
                // Reads 4096 characters at a time until read returns -1 at the end of the stream.
                for (int n; (n = r.read(buf)) > 0;)
                    b.append(buf, 0, n);
                o = b.toString();
            }
            else if (o instanceof Blob)
                o = ((Blob) o).getBytes(1, (int) ((Blob) o).length());
        }
        catch (Exception e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        // The value goes straight into currentValue, not through store, so no listener,
        // beforeChange or modified mark is involved.
        currentValue.setValue(toJava(o));
        // Both snapshots take the loaded value, so a later failed validation restores what the
        // database held.
        initialValue = (MaxType) currentValue.clone();
        previousValue = (MaxType) currentValue.clone();
        modified = false;
    }

    private Object toJava(Object o) throws MXException
    {
        if (o == null)
            return null;
        int t = getType();
        // Numbers give true when they are not 0; other objects are parsed from their string form.
        if (t == MaxType.YORN)
            return o instanceof Number ? ((Number) o).intValue() != 0 : psdi.util.MXFormat.stringToBoolean(o.toString());
        // Copying into a plain Date drops a java.sql subclass such as Timestamp.
        if (MaxType.isDate(t))
            return o instanceof Date ? new Date(((Date) o).getTime()) : o;
        if (t == MaxType.INTEGER || t == MaxType.SMALLINT || t == MaxType.BIGINT)
            return o instanceof Number ? ((Number) o).longValue() : o;
        if (MaxType.isNumeric(t))
            return o instanceof Number ? ((Number) o).doubleValue() : o;
        // Binary values are kept as they are, whatever the column type.
        if (o instanceof byte[] || t == MaxType.BLOB || t == MaxType.CRYPTO || t == MaxType.CRYPTOX)
            return o;
        // A BigDecimal in a text attribute becomes a plain string without trailing zeros: 12.500
        // gives "12.5", and 1E+3 gives "1000".
        if (o instanceof BigDecimal)
            return ((BigDecimal) o).stripTrailingZeros().toPlainString();
        return o.toString();
    }

    /**
     * The value to bind in SQL.
     */
    Object getSqlValue()
    {
        Object o = currentValue.asObject();
        // Both null and an empty string are bound as SQL NULL.
        if (o == null || (o instanceof String && ((String) o).length() == 0))
            return null;
        // A Boolean is bound as 1 or 0, and a Date as a Timestamp with the same milliseconds.
        if (o instanceof Boolean)
            return (Boolean) o ? 1 : 0;
        if (o instanceof Date)
            return new Timestamp(((Date) o).getTime());
        return o;
    }

    /**
     * After a save: the saved value becomes the initial one.
     */
    void commit()
    {
        // previousValue is left as it is; only the initial snapshot and the modified mark change.
        initialValue = (MaxType) currentValue.clone();
        modified = false;
    }

    // ---- setting

    /**
     * Refuses a change of a read-only value (or of a value of a read-only object) unless the
     * access modifier has NOACCESSCHECK.
     */
    protected void checkAccess(long accessModifier) throws MXException
    {
        // A modifier that contains the NOACCESSCHECK bit skips both the value-level and the
        // object-level check.
        if ((accessModifier & NOACCESSCHECK) == NOACCESSCHECK)
            return;
        // An object flagged NOUPDATE still accepts changes while it is being added.
        if (isReadOnly() || (mbo.isFlagSet(NOUPDATE) && !mbo.toBeAdded()))
            throw new MXAccessException("access", "readonly", new Object[] { mbo.getName() + "." + getAttributeName() });
    }

    /**
     * Lets each typed setValue share the checks and the modifier handling in set().
     */
    private interface Setter
    {
        void set() throws MXException;
    }

    private void set(long accessModifier, Setter setter) throws MXException, RemoteException
    {
        // a value is initialized before its first use, and so before its access is checked for its first set
        initValue();
        checkAccess(accessModifier);
        // NOSETVALUE drops the change without an error. It is tested after the access check, so a
        // read-only value still throws.
        if (isFlagSet(NOSETVALUE))
            return;
        long saved = currentFieldAccess;
        currentFieldAccess = accessModifier;
        try
        {
            setter.set();
        }
        finally
        {
            // The finally block puts the modifier back even when the setter throws.
            currentFieldAccess = saved;
        }
    }

    /**
     * Records the change and tells the object.
     */
    private void changed()
    {
        // While the owning object is initializing, a stored change is not marked as modified.
        if (mbo.initializing)
            return;
        modified = true;
        // Marks the owning object as modified too.
        mbo.setModified(true);
        // Marks a pending validation as soon as the value changes under DELAYVALIDATION.
        if ((currentFieldAccess & DELAYVALIDATION) == DELAYVALIDATION)
            toBeValidated = true;
    }

    public void setValue(String val, final long accessModifier) throws MXException, RemoteException
    {
        // "!VALUE!" stands for the value of the attribute's synonym domain whose internal value is VALUE
        if (val != null && val.length() > 2 && val.startsWith("!") && val.endsWith("!") && mbovalueinfo.getDomainInfo() != null)
            val = mbo.getTranslator().toExternalDefaultValue(mbovalueinfo.domainId, val.substring(1, val.length() - 1), mbo);
        final String value = val;
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                // The String path validates inside _setValue(String, long); the other overloads
                // call validateIfChanged in their setter.
                _setValue(value, accessModifier);
            }
        });
    }

    public void setValue(String val) throws MXException, RemoteException
    {
        // A modifier of 0 means the access check, validation and action all run.
        setValue(val, 0L);
    }

    public void setValue(final boolean val, long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                _setValue(val);
                validateIfChanged();
            }
        });
    }

    public void setValue(boolean val) throws MXException, RemoteException
    {
        setValue(val, 0L);
    }

    public void setValue(final int val, long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                _setValue(val);
                validateIfChanged();
            }
        });
    }

    public void setValue(int val) throws MXException, RemoteException
    {
        setValue(val, 0L);
    }

    public void setValue(final long val, long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                _setValue(val);
                validateIfChanged();
            }
        });
    }

    public void setValue(long val) throws MXException, RemoteException
    {
        setValue(val, 0L);
    }

    public void setValue(final double val, long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                _setValue(val);
                validateIfChanged();
            }
        });
    }

    public void setValue(double val) throws MXException, RemoteException
    {
        setValue(val, 0L);
    }

    public void setValue(final Date val, long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                _setValue(val);
                validateIfChanged();
            }
        });
    }

    public void setValue(Date val) throws MXException, RemoteException
    {
        setValue(val, 0L);
    }

    public void setValue(final byte[] val, long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                _setValue(val);
                validateIfChanged();
            }
        });
    }

    public void setValueNull(final long accessModifier) throws MXException, RemoteException
    {
        set(accessModifier, new Setter()
        {
            public void set() throws MXException
            {
                // Unlike the typed setters, this path calls validate even when the value was
                // already null.
                _setValueNull(accessModifier);
            }
        });
    }

    public void setValueNull() throws MXException, RemoteException
    {
        setValueNull(0L);
    }

    private void store(Object o) throws MXException
    {
        // Converts a trial clone, so the new value can be compared without touching currentValue.
        MaxType t = (MaxType) currentValue.clone();
        t.setValue(o);
        // An equal value returns here, before beforeChange: the snapshots and the modified marks
        // stay as they are.
        if (unchanged(t))
            return;
        mbo.beforeChange();
        // The snapshot is taken before the overwrite, because validate falls back to it.
        previousValue = (MaxType) currentValue.clone();
        currentValue.setValue(o);
        changed();
    }

    /**
     * True (and remembered for validateIfChanged) when the value would stay the same (null and
     * empty count as the same): a field set to the value it holds is left as it is.
     */
    private boolean unchanged(MaxType newValue)
    {
        // Two nulls count as equal. deepEquals compares byte arrays by content, so setting 5 over
        // 5 gives true and validation is skipped.
        sameValue = currentValue.isNull() ? newValue.isNull()
            : java.util.Objects.deepEquals(currentValue.asObject(), newValue.asObject());
        return sameValue;
    }

    /**
     * Validates the value just set, unless it was set to the value it held.
     */
    private void validateIfChanged() throws MXException
    {
        if (!sameValue)
            validate();
        sameValue = false;
    }

    /**
     * Sets the value from its string and validates it.
     */
    public void _setValue(String val, long keepModified) throws MXException
    {
        _setValue(val);
        validateIfChanged();
    }

    public void _setValue(String val) throws MXException
    {
        // The length check applies only to types whose code is at most MaxType.LOWER and that have
        // a positive length. With a length of 8, a 10-character string throws fieldlength before
        // anything changes.
        if (val != null && getType() <= MaxType.LOWER && mbovalueinfo.getLength() > 0
            && val.length() > mbovalueinfo.getLength())
            throw new MXApplicationException("system", "fieldlength", new Object[] { getAttributeName(),
                mbovalueinfo.getLength() });
        // The string is parsed by a clone of the current MaxType, in its own type, locale and time
        // zone.
        MaxType t = (MaxType) currentValue.clone();
        t.setValue(val);
        store(t.asObject());
    }

    public void _setValue(boolean val) throws MXException
    {
        // A YORN attribute stores the Boolean itself; any other type gets 1 or 0 through toTyped,
        // so a text attribute gets "1".
        store(getType() == MaxType.YORN ? (Object) val : toTyped(val ? 1 : 0));
    }

    public void _setValue(byte val) throws MXException
    {
        store(toTyped(val));
    }

    public void _setValue(int val) throws MXException
    {
        store(toTyped(val));
    }

    public void _setValue(long val) throws MXException
    {
        store(toTyped(val));
    }

    public void _setValue(float val) throws MXException
    {
        store(toTyped(val));
    }

    public void _setValue(double val) throws MXException
    {
        store(toTyped(val));
    }

    public void _setValue(Date val) throws MXException
    {
        // Date types store a fresh copy; other types store the date's toString.
        store(val == null ? null : MaxType.isDate(getType()) ? (Object) new Date(val.getTime()) : val.toString());
    }

    public void _setValue(byte[] val) throws MXException
    {
        store(val);
    }

    /**
     * A number as the attribute's type holds it.
     */
    private Object toTyped(double d)
    {
        // Integer types truncate toward zero (2.9 gives 2), other numeric types keep the double,
        // and YORN gives true for any value other than 0. Any other type gets a string: 3.0 gives
        // "3" and 2.5 gives "2.5".
        int t = getType();
        if (t == MaxType.INTEGER || t == MaxType.SMALLINT || t == MaxType.BIGINT)
            return (long) d;
        if (MaxType.isNumeric(t))
            return d;
        if (t == MaxType.YORN)
            return d != 0;
        return d == Math.rint(d) ? String.valueOf((long) d) : String.valueOf(d);
    }

    public void _setValueNull(long keepModified) throws MXException
    {
        _setValueNull();
        validate();
    }

    public void _setValueNull() throws MXException
    {
        store(null);
    }

    /**
     * Runs the listeners' validate and action as the current access modifier allows. When a
     * validation fails the previous value is put back. With DELAYVALIDATION the value is only
     * marked, and validated when the object is.
     */
    public void validate() throws MXException
    {
        // Read at call time: it is the modifier of the enclosing set(), or 0 from validateDelayed
        // or a call made outside set().
        long access = currentFieldAccess;
        // Validation is put off only when it is not turned off altogether; NOVALIDATION wins over
        // DELAYVALIDATION.
        if ((access & DELAYVALIDATION) == DELAYVALIDATION && (access & NOVALIDATION) == 0)
        {
            toBeValidated = true;
            return;
        }
        try
        {
            if ((access & NOVALIDATION) == 0)
            {
                try
                {
                    for (MboValueListener l : new Vector<MboValueListener>(listeners))
                        l.validate();
                }
                catch (MXException e)
                {
                    // The previous snapshot is cloned, so later edits do not change it. Rethrowing
                    // means no action and no key notice runs.
                    currentValue = (MaxType) previousValue.clone();
                    throw e;
                }
            }
            toBeValidated = false;
            // Actions still run under NOVALIDATION unless NOACTION is also set.
            if ((access & NOACTION) == 0)
                for (MboValueListener l : new Vector<MboValueListener>(listeners))
                    l.action();
            // A key attribute reports its new string to the owning object after the actions have
            // run.
            if (mbovalueinfo.isKey())
                mbo.keyChanged(getAttributeName(), getString());
        }
        catch (RemoteException e)
        {
            throw new MXSystemException("system", "remoteexception", e);
        }
    }

    /**
     * Validates a value whose validation was delayed.
     */
    void validateDelayed() throws MXException
    {
        if (!toBeValidated)
            return;
        long saved = currentFieldAccess;
        // A modifier of 0 makes validate neither defer again nor skip validation or action.
        currentFieldAccess = 0L;
        try
        {
            validate();
        }
        finally
        {
            currentFieldAccess = saved;
        }
    }

    // ---- lists and keys

    /**
     * The values the attribute may take, from its first listener that has a list.
     */
    public MboSetRemote getList() throws MXException, RemoteException
    {
        // The first listener, in list order, that returns a list decides.
        for (MboValueListener l : listeners)
        {
            MboSetRemote list = l.getList();
            if (list != null)
                return list;
        }
        return null;
    }

    public boolean hasList() throws MXException, RemoteException
    {
        // Unlike getList, only MboValueAdapter listeners are asked here.
        for (MboValueListener l : listeners)
            if (l instanceof MboValueAdapter && ((MboValueAdapter) l).hasList())
                return true;
        return false;
    }

    /**
     * Gives the attribute the next value of its autokey (MAXATTRIBUTE.AUTOKEYNAME, the AUTOKEY row),
     * passing over the values a record of the object's table already has (typed, or counted on the
     * autokey row of another site or organization).
     */
    public void autoKey() throws MXException, RemoteException
    {
        // Without an autokey name of its own, the attribute's name is used.
        String name = mbovalueinfo.getAutoKeyName() == null ? getAttributeName() : mbovalueinfo.getAutoKeyName();
        String key = psdi.server.MXServer.getMXServer().nextAutoKey(name, mbo);
        try
        {
            // For persistent attributes, new keys are drawn until no row of the entity's table has
            // the key in that column; a null key ends the loop.
            while (key != null && mbovalueinfo.isPersistent() && !psdi.server.DBManager.query("select 1 from "
                + mbovalueinfo.getEntityName() + " where " + mbovalueinfo.getEntityColumnName() + " = ?", key).isEmpty())
                key = psdi.server.MXServer.getMXServer().nextAutoKey(name, mbo);
        }
        catch (java.sql.SQLException e)
        {
            throw new MXSystemException("system", "sql", e);
        }
        if (key != null)
            setValue(key, NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    /**
     * Gives the attribute a new unique id from the object's sequence.
     */
    public void generateUniqueID() throws MXException, RemoteException
    {
        // Uses the same modifiers as autoKey, so the id is stored without access checks or
        // listeners.
        setValue(mbo.generateUniqueID(getAttributeName()), NOACCESSCHECK | NOVALIDATION_AND_NOACTION);
    }

    public void setGuaranteedUnique(boolean unique)
    {
    }

    public MboValueData getMboValueData() throws MXException, RemoteException
    {
        return new MboValueData(this, false);
    }

    public MboValueData getMboValueData(boolean hideValue) throws MXException, RemoteException
    {
        return new MboValueData(this, hideValue);
    }

    public String toString()
    {
        // Runs initValue through getString; any failure gives "".
        try
        {
            return getString();
        }
        catch (MXException e)
        {
            return "";
        }
    }

    /**
     * The attribute's default value (MAXATTRIBUTE.DEFAULTVALUE).
     */
    public String getDefault()
    {
        // Returns the definition's string only; nothing here applies it to the value.
        return mbovalueinfo.getDefaultValue();
    }

    public MaxType getMaxType()
    {
        // Returns the same live object as getCurrentValue.
        return currentValue;
    }

    /**
     * True while the value is shown in a hover of a record (never here).
     */
    public boolean isRecordHover()
    {
        return false;
    }

    /**
     * The attribute of the list's object that this attribute takes its value from: the source of
     * the lookup key map that sets this attribute, else the same name.
     */
    public String getMatchingAttr(String objectName)
    {
        // The first adapter, in listener order, with a source key for the object wins; otherwise
        // the attribute's own name is returned.
        for (MboValueListener l : listeners)
            if (l instanceof MboValueAdapter)
            {
                String s = ((MboValueAdapter) l).getSourceKey(objectName, getAttributeName());
                if (s != null)
                    return s;
            }
        return getAttributeName();
    }
}
