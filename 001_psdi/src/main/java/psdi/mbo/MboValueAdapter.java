package psdi.mbo;

import java.rmi.RemoteException;
import java.util.LinkedHashMap;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * Base of the field classes (MAXATTRIBUTE.CLASSNAME): the rules of one attribute, called by its
 * MboValue. A field class may name the object its values come from with setRelationship (object
 * and where clause, :attribute standing for the owner's values); its list is that object's rows
 * (narrowed by setListCriteria), and choosing a row copies the lookup key map from the row to
 * the owner.
 */
public class MboValueAdapter implements MboValueListener, MboConstants
{
    protected MboValue mboValue = null;

    private int type = 0;
    private String objectName = null;
    private String relationship = null;
    private String listCriteria = "";
    private String[] targetKeys = null;
    private String[] sourceKeys = null;
    private LinkedHashMap<String, String[][]> keyMaps = new LinkedHashMap<String, String[][]>();
    private String errorGroup = null;
    private String errorKey = null;

    public MboValueAdapter()
    {
    }

    public MboValueAdapter(MboValue mbv)
    {
        this.mboValue = mbv;
    }

    public MboValue getMboValue()
    {
        return mboValue;
    }

    /**
     * Another value of the same object.
     */
    public MboValue getMboValue(String attributeName) throws MXException
    {
        return mboValue.getMbo().getMboValue(attributeName);
    }

    public Translate getTranslator()
    {
        return mboValue.getMboServer().getMaximoDD().getTranslator();
    }

    public void setType(int type)
    {
        this.type = type;
    }

    public int getType()
    {
        return type;
    }

    // ---- the listener calls, empty by default

    public void init() throws MXException, RemoteException
    {
    }

    public void initValue() throws MXException, RemoteException
    {
    }

    public void validate() throws MXException, RemoteException
    {
    }

    public void action() throws MXException, RemoteException
    {
    }

    public void initFieldFlagsOnMbo(String attributeName) throws MXException, RemoteException
    {
    }

    // ---- the object the values come from

    /**
     * Names the object the attribute's values come from and the where clause that finds the row
     * of the current value.
     */
    public void setRelationship(String objectName, String whereClause)
    {
        this.objectName = objectName;
        this.relationship = whereClause;
    }

    public String getObjectName()
    {
        return objectName;
    }

    public String getRelationship()
    {
        return relationship;
    }

    public void setListCriteria(String criteria)
    {
        // Null becomes "", because withConditionalListWhere trims it.
        listCriteria = criteria == null ? "" : criteria;
    }

    public String getListCriteria()
    {
        return listCriteria;
    }

    /**
     * A where clause added to the attribute's list, joined to the list criteria by condJoin
     * ("and" or "or").
     */
    public void addConditionalListWhere(String attribute, String condJoin, String where)
    {
        conditionalListWhere.add(new String[] { condJoin, where });
    }

    private java.util.ArrayList<String[]> conditionalListWhere = new java.util.ArrayList<String[]>();

    /**
     * The where clause with the conditional list where clauses joined to it.
     */
    protected String withConditionalListWhere(String where)
    {
        // Each clause wraps everything before it, in the order added. Criteria "a=1", then and
        // "b=2" and or "c=3", give "((a=1) and (b=2)) or (c=3)". While the where is empty, an
        // "and" clause becomes the where and an "or" clause is dropped.
        for (String[] c : conditionalListWhere)
            if (where.trim().length() > 0)
                where = "(" + where + ") " + c[0] + " (" + c[1] + ")";
            else if (c[0].trim().equalsIgnoreCase("and"))
                where = c[1];
        return where;
    }

    /**
     * The attributes copied from a row chosen in the list (source) to the owner (target).
     */
    public void setLookupKeyMapInOrder(String[] target, String[] source)
    {
        targetKeys = target;
        sourceKeys = source;
    }

    /**
     * The lookup key map used when the chosen row is of the given object.
     */
    public void setKeyMap(String objectName, String[] target, String[] source)
    {
        // Upper-cased here and again when looked up, so object names match in any case.
        keyMaps.put(objectName.toUpperCase(), new String[][] { target, source });
    }

    /**
     * The message given when the value finds no row.
     */
    public void setErrorMessage(String errorGroup, String errorKey)
    {
        this.errorGroup = errorGroup;
        this.errorKey = errorKey;
    }

    protected MXApplicationException notValid() throws MXException
    {
        Object[] params = { mboValue.getColumnTitle(), mboValue.getString() };
        // errorKey is used only together with an errorGroup; otherwise the message is
        // system/notvalid with the title and current value.
        if (errorGroup != null)
            return new MXApplicationException(errorGroup, errorKey, params);
        return new MXApplicationException("system", "notvalid", params);
    }

    public boolean hasList()
    {
        return objectName != null;
    }

    /**
     * The rows of the relationship's object that the current value finds.
     */
    public MboSetRemote getMboSet() throws MXException, RemoteException
    {
        if (objectName == null)
            return null;
        Mbo mbo = mboValue.getMbo();
        // Named after the attribute and the object: reportedby and PERSON give
        // "$reportedby_PERSON".
        return mbo.getMboSet("$" + mboValue.getAttributeName() + "_" + objectName, objectName, relationship);
    }

    /**
     * A new set of the relationship's object with the where clause.
     */
    public MboSetRemote getMboSet(String whereClause) throws MXException, RemoteException
    {
        if (objectName == null)
            return null;
        // A new set is made on each call, its where formatted against the owner, so :attribute
        // takes the owner's current values.
        MboSetRemote set = mboValue.getMboServer().getMboSet(objectName, mboValue.getMbo().getUserInfo());
        set.setWhere(new SqlFormat(mboValue.getMbo(), whereClause).format());
        return set;
    }

    /**
     * A set of the relationship's object with the where clause, kept on the owner under the name.
     */
    public MboSetRemote getMboSet(String whereClause, String name) throws MXException, RemoteException
    {
        if (objectName == null)
            return null;
        return mboValue.getMbo().getMboSet(name, objectName, whereClause);
    }

    /**
     * The source attribute that the lookup key map copies to the target; with no key map, for
     * this attribute, the list's column that the relationship compares it with; else null.
     */
    String getSourceKey(String listObject, String target)
    {
        String[][] map = keyMaps.get(listObject == null ? "" : listObject.toUpperCase());
        // A map for the list's object replaces the default lookup key map.
        String[] t = map != null ? map[0] : targetKeys;
        String[] s = map != null ? map[1] : sourceKeys;
        if (t == null && target.equalsIgnoreCase(mboValue.getAttributeName()))
            return comparedColumn();
        // Target and source are parallel arrays: the source at the same index is returned, so
        // source needs at least as many entries as target.
        for (int i = 0; t != null && i < t.length; i++)
            if (t[i].equalsIgnoreCase(target))
                return s[i];
        return null;
    }

    /**
     * The list's column that the relationship compares this attribute with (personid = :reportedby),
     * or null.
     */
    private String comparedColumn()
    {
        // Only the first "column = :attribute" is found, case-insensitively. "personid =
        // :reportedby" gives personid, but ":reportedby = personid" is not found.
        java.util.regex.Matcher m = relationship == null ? null : java.util.regex.Pattern.compile(
            "(?i)(\\w+)\\s*=\\s*:" + mboValue.getAttributeName() + "\\b").matcher(relationship);
        return m != null && m.find() ? m.group(1) : null;
    }

    /**
     * The list of values: the rows of the relationship's object that the list criteria select.
     */
    public MboSetRemote getList() throws MXException, RemoteException
    {
        if (objectName == null)
            return null;
        return getMboSet(withConditionalListWhere(listCriteria));
    }

    /**
     * The list narrowed to the value: the attribute matching this one (in sourceObj, or in the
     * list's object) equal to it when exact, else containing it.
     */
    public MboSetRemote smartFind(String sourceObj, String value, boolean exact) throws MXException, RemoteException
    {
        MboSetRemote list = getList();
        if (list == null)
            return null;
        // An exact search prefixes "=", so "ABC" becomes "=ABC" in the QBE. reset then runs the
        // query.
        list.setQbe(mboValue.getMatchingAttr(sourceObj == null ? list.getName() : sourceObj), exact ? "=" + value : value);
        list.reset();
        return list;
    }

    public MboSetRemote smartFind(String value, boolean exact) throws MXException, RemoteException
    {
        return smartFind(null, value, exact);
    }

    /**
     * The list rows whose key equals the value (the list is always queried again).
     */
    public MboSetRemote smartFill(String value, boolean requeryList) throws MXException, RemoteException
    {
        return smartFind(null, value, true);
    }

    /**
     * Copies the lookup key map (or the map of the row's object) from the chosen row.
     */
    public void setValueFromLookup(MboRemote sourceMbo) throws MXException, RemoteException
    {
        setValueFromLookup(sourceMbo, NOACCESSCHECK);
    }

    public void setValueFromLookup(MboRemote sourceMbo, long accessModifier) throws MXException, RemoteException
    {
        String[] target = targetKeys;
        String[] source = sourceKeys;
        // Falls back to setLookupKeyMapInOrder when the row's object has no map.
        String[][] map = keyMaps.get(sourceMbo.getName().toUpperCase());
        if (map != null)
        {
            target = map[0];
            source = map[1];
        }
        Mbo mbo = mboValue.getMbo();
        if (target == null)
        {
            // With no map, the compared column is copied, else the same-named one. With "personid
            // = :reportedby", reportedby takes the row's personid.
            String column = comparedColumn();
            mboValue.setValue(sourceMbo.getString(column != null ? column : mboValue.getAttributeName()), accessModifier);
            return;
        }
        String lookupAttr = mboValue.getAttributeName();
        // OR can only add NOACCESSCHECK. Other targets always skip the check, while the lookup
        // attribute and targets the object marks as changed by the user keep the caller's
        // modifier. With the one-argument form, every target skips the check.
        for (int i = 0; i < target.length; i++)
            mbo.setValue(target[i], sourceMbo.getString(source[i]), accessModifier
                | (target[i].equalsIgnoreCase(lookupAttr) || mbo.isChangeByUserWhenSetFromLookup(lookupAttr, target[i])
                    ? 0L : NOACCESSCHECK));
    }

    /**
     * The applications the value links to (none by default).
     */
    public String[] getAppLink() throws MXException, RemoteException
    {
        return null;
    }

    public String getLookupName() throws MXException, RemoteException
    {
        // The object name in lower case; null without a relationship.
        return objectName == null ? null : objectName.toLowerCase();
    }
}
