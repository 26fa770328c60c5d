package psdi.mbo;

/**
 * The flag bits of the business objects.
 * <p>
 * Access modifiers, passed to setValue, setValueNull, delete and add: NOVALIDATION skips the
 * field classes' validate, NOACCESSCHECK skips the read-only and security checks, NOACTION skips
 * the field classes' action.
 * <p>
 * Flags of an Mbo, an MboSet or a field (setFlag, setFieldFlag): READONLY is the three bits
 * NOADD, NOUPDATE and NODELETE; NOSETVALUE makes setValue leave the field as it is; REQUIRED and
 * HIDDEN mark a field; DISCARDABLE marks a set that is only read.
 */
public interface MboConstants
{
    // access modifiers
    public static final long NOVALIDATION = 1L;
    public static final long NOACCESSCHECK = 2L;
    public static final long DELAYVALIDATION = 4L;
    public static final long NOACTION = 8L;
    /**
     * NOVALIDATION | NOACTION (1 + 8). Access is still checked: MboSet adds NOACCESSCHECK to get
     * 11 for the values it sets quietly.
     */
    public static final long NOVALIDATION_AND_NOACTION = 9L;

    // flags of objects, sets and fields
    public static final long NOADD = 1L;
    public static final long NOUPDATE = 2L;
    public static final long NODELETE = 4L;
    /**
     * NOADD | NOUPDATE | NODELETE (1 + 2 + 4). These flag bits reuse the values of the access
     * modifiers, so a value means one thing or the other only by the call it is passed to.
     */
    public static final long READONLY = 7L;
    public static final long DISCARDABLE = 32L;
    public static final long NOSETVALUE = 64L;
    public static final long REQUIRED = 128L;
    public static final long HIDDEN = 256L;

    // site/org types of MAXOBJECT.SITEORGTYPE
    public static final int SYSTEM = 0;
    /**
     * MboSet limits a set's rows to the user's sites or organizations only for SITE and ORG, and
     * fills SITEID and ORGID of new objects only for these two types.
     */
    public static final int SITE = 1;
    public static final int ORG = 2;
    public static final int ITEMSET = 3;
    public static final int COMPANYSET = 4;
}
