/*
 * Maps a long-text attribute onto rows of the LONGDESCRIPTION object instead of a column of its
 * owner. construct works out the owner's table, column, key column and language codes and builds a
 * where clause. getMboSet uses that clause to fetch the related rows, and getTheRightMbos scans
 * them once to cache up to two rows for this column in mbo1 and mbo2. The string getter, the
 * setters and the null-setter read or write those cached rows, and keep the owner's
 * has-long-description flag in step when a row is added or the last one goes. When the attribute
 * is not persistent, the read, write, null and modified checks defer to MboALNValue, and every
 * non-string getter and setter throws.
 */
package psdi.mbo;

import java.rmi.RemoteException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import psdi.app.system.LongDescRemote;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.MaxType;

/**
 * <b>LONG ALN VALUE </b>
 */

public class MboLONGALNValue extends MboALNValue
{

    /**
     * Physical table and column behind the owner's attribute, used as ldownertable and ldownercol
     * when matching or creating long-description rows.
     */
    String tableName;
    String columnName;
    /**
     * Where clause built in construct; its :name bind refers to uniqueColName on the owner, so
     * ldkey matches the owner's key value.
     */
    String relationship;
    String uniqueColName;

    /**
     * True for the _BASELANGUAGE companion value, which reads and writes base-language rows and
     * never updates currentValue on writes.
     */
    boolean isForBaseLang = false;
    String baseLangCode;
    /**
     * Cleared in construct for a non-persistent attribute; every long-description branch then
     * falls back to the superclass.
     */
    boolean isValidLongDesc = true;
    /**
     * Up to two long-description rows for this owner column, in set order (longdescriptionid
     * descending), filled by getTheRightMbos and then kept current by the setters.
     */
    MboRemote mbo1, mbo2;
    /**
     * Makes getTheRightMbos scan the set only once; after that mbo1 and mbo2 change only through
     * the setters.
     */
    boolean hasFetched = false;
    /**
     * Language this value shows: the base language for the _BASELANGUAGE value, otherwise the
     * user's language.
     */
    String langCodeToCheck = null;

    /**
     * Copied from the attribute's info; when true, rows in two languages can exist together for
     * one column.
     */
    private boolean isMLInUse = false;
 
    /**
	 * Description:construct the object
     * @param owner
     * @param mv
     */

    public void construct(Mbo owner, MboValueInfo mv) throws MXException
    {
        // Runs first so getName, getAttributeName and getMbo work in the steps below.
        super.construct(owner, mv);

        // the base language value's name ends with _BASELANGUAGE
        if (getName().endsWith("_BASELANGUAGE"))
        {
            isForBaseLang = true;
        }

        // The attribute name is the part before _LONGDESCRIPTION, e.g. DESCRIPTION_LONGDESCRIPTION
        // gives DESCRIPTION; its info supplies the multi-language setting, persistence and the
        // entity column.
        String attributeName = null;
           int index = getAttributeName().indexOf("_LONGDESCRIPTION");
           if( index >= 0 )
           {
               attributeName = getAttributeName().substring(0,index);
           }
        MboSetInfo msi = owner.getMboSetInfo();
        MboValueInfo attrMvi = msi.getMboValueInfo(attributeName);

        isMLInUse = attrMvi.isMLInUse();
        // Without persistence there is no table to key rows on, so tableName and relationship stay
        // null; this is why the other methods check isValidLongDesc first.
        if(!attrMvi.isPersistent())
        {
            isValidLongDesc = false;
            // just return super class implemenation
            return;
        }

        String encolName = attrMvi.getEntityColumnName();
        Entity entity = msi.getEntity();

        // Resolves the entity column to the physical table and column name stored on the rows.
        tableName = entity.getTableName(encolName);
        columnName = entity.getColumnName(encolName, tableName);

        // For a table the set's unique ID names the key; for a view, the underlying table's key
        // column is mapped to its view attribute so the :name bind resolves on the owner.
        if (!msi.isView())
        {
            uniqueColName = msi.getUniqueIDName();
        }
        else
        {
            String tbUniqueCol = getMboServer().getMaximoDD().getUniqueIdColumn(tableName);
            uniqueColName = ((ViewInfo)entity).getViewFetchAttributeName(tableName, tbUniqueCol);
        }

        try
        {
            // decide which langugue should be showed.
            baseLangCode = getMboServer().getMaxVar().getString("BASELANGUAGE","");

            // if it's for base langue, we just get base language LD
            if (isForBaseLang)
            {
                langCodeToCheck = baseLangCode;
            }
            else
            {
                // if it is not for base language value, we only get current
                // language's LD
                langCodeToCheck = getMbo().getUserInfo().getLangCode();
            }
        }
        catch(java.rmi.RemoteException e)
        {
            // Logs the remote failure, then rethrows it as an application error.
            if(getMbo().getMboLogger().isErrorEnabled())
            {
                getMbo().getMboLogger().error(e);
            }
            throw new MXApplicationException("system", "remoteexception");
        }

        // With multi-language or for the base-language value, two languages are allowed, e.g.
        // table T, key TID, user FR, base EN gives ldownertable = 'T' and ldkey = :TID and
        // (langcode='FR' or langcode='EN').
        if (isMLInUse||isForBaseLang)
        {
            // restrict to the language to check and the base language
            relationship = "ldownertable = '" + tableName + "' and ldkey = :" + uniqueColName
                    + " and (langcode='" + langCodeToCheck + "' or langcode='" + baseLangCode + "')";
        }
        else
        {
            // Without multi-language, rows in any language match the key.
            relationship = "ldownertable = '" + tableName + "' and ldkey = :" + uniqueColName;
        }

        try
        {
            // Loads the stored text and mirrors it into previousValue so the value starts
            // unmodified; an MXException here is swallowed and construction still completes.
            currentValue.setValue(this._getString());
            previousValue = (MaxType)currentValue.clone();
        }
        catch(MXException e)
        {
        }
    }

    /**
	 * Description:convert to a string
     * @return java.lang.String
     */
    public String _getString() throws MXException
    {
        if (!isValidLongDesc)
        {
            return super._getString();
        }

        try
        {
            // When the owner's has-long-description flag is false, the related set is never
            // queried.
            if (!getHasLD())
            {
                return "";
            }

            getTheRightMbos();
            if(mbo1 == null)
            {
                return "";
            }
            // A single row is shown whatever its language.
            if( mbo1 != null && mbo2 == null )
            {
                return mbo1.getString("ldtext");
            }

            // Without multi-language, mbo1 (the newest row for this column) always wins over the
            // user-language row kept in mbo2.
            if (!isMLInUse)
            {
                return mbo1.getString("ldtext");
            }
            else
            {
                // With multi-language, the row in langCodeToCheck is preferred, e.g. mbo1 EN and
                // mbo2 FR while checking FR returns mbo2's text; otherwise mbo2 covers the other
                // language.
                if (mbo1.getString("langcode").equals(langCodeToCheck))
                {
                    return mbo1.getString("ldtext");
                }
                else
                {
                    return mbo2.getString("ldtext");
                }
            }
        }
        catch(java.rmi.RemoteException re)
        {
            throw new MXSystemException("system", "remoteexception", re);
        }
    }

    /**
     * Synchronized so concurrent callers don't fill mbo1 and mbo2 twice.
     */
    private synchronized void getTheRightMbos() throws MXException,RemoteException
    {
        if(hasFetched)
        {
            return;
        }
        // Set before reading, so a null set or a failed scan is not retried on later calls.
        hasFetched = true;

        MboSetRemote ms = getMboSet();
        if(ms == null)
        {
            return;
        }

        MboRemote longDesc = null;
        // Walks the set by index until getMbo returns null.
        for(int i = 0; (longDesc = ms.getMbo(i)) != null;i++)
        {
            // The where clause does not filter by column, so rows of other long-text columns on
            // the same key are skipped here.
            if(longDesc.getString("LDOWNERCOL").equalsIgnoreCase(columnName))
            {
                if(mbo1 == null)
                {
                    mbo1 = longDesc;
                }
                else if(isMLInUse)
                {
                    mbo2 = longDesc;
                    return;
                }
                else if (longDesc.getString("langcode").equals(getMbo().getUserInfo().getLangCode()))
                {
                    mbo2 = longDesc;
                    return;
                }
            }
        }
    }

    public String _getLocaleString() throws MXException
    {
        // Text needs no locale formatting, so the plain string is returned.
        return _getString();
    }

    /**
     * Description:allow value set
     * @param val
     */

    public void _setValue(String val) throws MXException
    {
        // Delegates with no keep-modified bits.
        _setValue(val, 0L);
    }

    public void _setValue(String val, long keepModified) throws MXException
    {
        if (!isValidLongDesc)
        {
            super._setValue(val);
            return;
        }

        MboRemote theMbo = null;
        try
        {
            MboSetRemote ms = this.getMboSet();

            // Ensures mbo1 and mbo2 are cached before choosing which row to write.
            getTheRightMbos();
            // only use mbo1 when the langcode is same as current language code
            // we can't assume only one record could persist in database. So we still need to use theMbo
            if( mbo1 != null && (mbo1.getString("langcode").equals(langCodeToCheck) || !isMLInUse))
            {
                // NOSETVALUE is set the first time the access bits 0x20 are present; once it is set,
                // later writes return here without changing anything.
                if(isFlagSet(NOSETVALUE))
                {
                    return;
                }
                if( (getCurrentFieldAccess() & 0x20L) == 32L ) 
                    setFlag(NOSETVALUE, true);
                    // Bits 0x20 and 0x04 both set (0x24 = 36) mark the value for validation.
                    if( (getCurrentFieldAccess() & 0x24L) == 36L ) 
                     toBeValidated = true;
                theMbo = mbo1;
                // If the row now needs saving, the owner is marked modified so saving the owner
                // writes the row.
                mbo1.setValue("ldtext", val, keepModified);
                if (mbo1.toBeSaved())
                {
                    ((Mbo) mbo1.getOwner()).setModified(true);
                }
                // only if this is for other language
                if (!theMbo.getString("langcode").equals(langCodeToCheck) && !theMbo.getString("ldtext").equals(val))
                {
                    theMbo.setValue("langcode", langCodeToCheck, 11L);
                }
                // Without multi-language, a second row left for the column is deleted so only mbo1
                // remains.
                if (!isMLInUse && mbo2 != null)
                {
                    mbo2.delete(NOACCESSCHECK);
                    mbo2 = null;
                }
            }
            else if( mbo2 != null)
            {
                // this is only for multi langue record
                if(isFlagSet(NOSETVALUE))
                {
                    return;
                }
                if( (getCurrentFieldAccess() & 0x20L) == 32L ) 
                    setFlag(NOSETVALUE, true);
                    if( (getCurrentFieldAccess() & 0x24L) == 36L ) 
                     toBeValidated = true;
                theMbo = mbo2;
                mbo2.setValue("ldtext", val, keepModified);
                if (mbo2.toBeSaved())
                {
                    ((Mbo) mbo2.getOwner()).setModified(true);
                }
                if (!theMbo.getString("langcode").equals(langCodeToCheck))
                {
                    theMbo.setValue("langcode", langCodeToCheck, 11L);
                }
            }
            else
            {
                    // No row exists yet: a new one is added, the has-long-description flag is set,
                    // and the row fills whichever of mbo1 or mbo2 is empty.
                    theMbo = ms.add(keepModified);
                    updateHasLD(true, keepModified);
                    if (mbo1 == null)
                    {
                        mbo1 = theMbo;
                    }
                    else
                    {
                        mbo2 = theMbo;
                    }
                    theMbo.setValue("langcode", langCodeToCheck, keepModified | 9L);
                    theMbo.setValue("ldownertable", tableName, keepModified | 9L);
                    theMbo.setValue("ldownercol", columnName, keepModified | 9L);
                    // ldkey takes the owner's current unique key value, matching the :name bind in
                    // the where clause.
                    theMbo.setValue("ldkey", getMbo().getLong(uniqueColName), keepModified | 9L);
                    theMbo.setValue("ldtext", val, keepModified | 9L);
				((Mbo) theMbo.getOwner()).setModified(true);			
                // In this branch the check runs after the row is created and filled, so a return
                // here keeps the new row but skips the e-signature, audit and currentValue steps
                // below.
                if(isFlagSet(NOSETVALUE))
                {
                    return;
                }
                if( (getCurrentFieldAccess() & 0x20L) == 32L ) 
                    setFlag(NOSETVALUE, true);
                    if( (getCurrentFieldAccess() & 0x24L) == 36L ) 
                     toBeValidated = true;
                

            }
            // Bit 0x10 together with e-signature or audit settings flags the owner's field as
            // modified for those features.
            if( (getCurrentFieldAccess() & 0x10L) == 16L && mbovalueinfo.isESigEnabled() )
                mbo.setESigFieldModified(true);
            // if the field is for audit
            if( (getCurrentFieldAccess() & 0x10L) == 16L && mbovalueinfo.isEAuditEnabled() )
                mbo.setEAuditFieldModified(true);
            // The base-language value leaves currentValue alone; validate runs unless the owner is
            // in data-migration mode.
            if (!isForBaseLang)
            {
                previousValue = (MaxType) currentValue.clone();
                currentValue.setValue(val);
                if( !getMbo().isForDM())
                 validate();
            }

            return;
        }
        catch(java.rmi.RemoteException re)
        {
            throw new MXSystemException("system", "remoteexception", re);
        }
    }

    /**
     * Reports whether construct found a persistent attribute.
     */
    public boolean isValidLongDescription()
    {
        return isValidLongDesc;
    }

    MboSetRemote getMboSet() throws MXException,java.rmi.RemoteException
    {
        // The relationship name carries the multi-language flag, the base-language flag and the
        // table name so that each variant keeps its own related set. allLongDescSetEmpty finds
        // these sets by the __LONGDESCRIPTIONML prefix.
        String relationshipName= "__LONGDESCRIPTIONML"+isMLInUse+isForBaseLang+tableName;
        // The name carries the multi-language flag, the base-language flag and the table, not the
        // column, so rows of every long-text column of the table arrive in this set.
        MboSetRemote msr = getMbo().getMboSet(relationshipName,"LONGDESCRIPTION",relationship);
        // Newest rows first, so getTheRightMbos takes the newest matching row as mbo1.
        msr.setOrderBy("longdescriptionid desc");
        //check for the uniqueColumnId to be null
        if (uniqueColName == null || getMbo().isNull(uniqueColName))
            msr.close();
        if(!isValidLongDescription ()) 
            msr.setFlag(8L, true);
        return msr;
    }

    public int getType()
    {
        return MaxType.LONGALN;
    }

    public synchronized void _setValueNull() throws MXException
    {
        // Delegates with no keep-modified bits.
        _setValueNull(0L);
    }

    public synchronized void _setValueNull(long keepModified) throws MXException
    {

        if (!isValidLongDesc)
        {
            super._setValueNull();
            return;
        }
        try
        {

            // Unlike _setValue, the write lock is checked before the rows are fetched.
            if(isFlagSet(NOSETVALUE))
            {
                return;
            }
                
            if( (getCurrentFieldAccess() & 0x20L) == 32L ) 
                setFlag(NOSETVALUE, true);
                
                    if( (getCurrentFieldAccess() & 0x24L) == 36L ) 
                    toBeValidated = true; 
                
            // Ensures mbo1 and mbo2 are cached before choosing which row to remove.
            getTheRightMbos();

            // only if this mbo is for current language or is not for ML, remove this mbo
            if( mbo1 != null && (mbo1.getString("langcode").equals(langCodeToCheck) || !isMLInUse))
            {
                // Text is nulled before deletion so the owner is marked modified, and undelete is
                // blocked on each deleted row.
                mbo1.setValueNull("ldtext", keepModified);
                if (mbo1.isModified("LDTEXT"))
                {
                    ((Mbo) mbo1.getOwner()).setModified(true);
                }
                mbo1.delete(NOACCESSCHECK);
                setNoUndelete(mbo1);
                // Without multi-language, a leftover second row is removed too.
                if (!isMLInUse && mbo2 != null)
                {
                    mbo2.delete(NOACCESSCHECK);
                    setNoUndelete(mbo2);
                    mbo2 = null;
                }
                // The remaining row shifts into mbo1, so mbo1 is filled whenever any row remains;
                // _getString and isNull test mbo1 first.
                if(mbo2 != null)
                {
                    mbo1 = mbo2;
                    mbo2 = null;
                }
                else
                {
                    mbo1 = null;
                }
            }
            else if(mbo2 != null)
            {
                mbo2.setValueNull("ldtext", keepModified);
                if (mbo2.isModified("LDTEXT"))
                {
                    ((Mbo) mbo2.getOwner()).setModified(true);
                }
                mbo2.delete(NOACCESSCHECK);
                setNoUndelete(mbo2);
                mbo2 = null;
            }
            // Only the user-language value records the change and validates it.
            if (!isForBaseLang)
            {
                previousValue = (MaxType) currentValue.clone();
                currentValue.setValueNull();
                if( !getMbo().isForDM())
                 validate();
            }

            // As in _setValue, bit 0x10 with e-signature enabled flags the owner's field.
            if( (getCurrentFieldAccess() & 0x10L) == 16L &&  mbovalueinfo.isESigEnabled() )
                mbo.setESigFieldModified(true);

            // The flag is cleared only when no related long-description set has rows left; with
            // multi-language or base language, other languages are checked too, e.g. user FR and
            // base EN removed but a DE row keeps the flag true.
            if (allLongDescSetEmpty())
            {                
                if (!isMLInUse && !isForBaseLang)
                {
                    updateHasLD(false, keepModified);
                }
                else
                {
                    // test whether long descriptions in other languages remain
                    String otherLang = "ldownertable = '" + tableName + "' and ldkey = :" + uniqueColName
                            + " and (langcode!='" + langCodeToCheck + "' and langcode!='" + baseLangCode + "')";
                    // Queries rows for the key whose language is neither langCodeToCheck nor the
                    // base language.
                    MboSetRemote otherLangSet = getMbo().getMboSet("__LONGDESCRIPTIONnothisoneML"+isMLInUse+tableName, "LONGDESCRIPTION", otherLang);
                    otherLangSet.setFlag(8L, true);

                    if (otherLangSet.isEmpty())
                    {
                        // set hasLD to false
                        updateHasLD(false, keepModified);
                    }
                }
            }
            return;
        }
        catch(java.rmi.RemoteException e)
        {
            throw new MXSystemException("system", "remoteexception", e);
        }
    }

    private void setNoUndelete(MboRemote m) throws RemoteException
    {
        // Only long-description rows support blocking undelete; other rows are left as they are.
        if (m instanceof LongDescRemote)
        {
            LongDescRemote ld = (LongDescRemote) m;
            ld.setUndeleteAllowed(false);
        }
    }

    // check whether all long description record is empty
    private boolean allLongDescSetEmpty() throws MXException,java.rmi.RemoteException
    {
    	
        // Scans every related set of the owner whose name starts with the prefix used in
        // getMboSet, so other long-text attributes of the owner count too.
        Hashtable<String, MboSetRemote> ht = getMbo().getRelatedSets();
        Enumeration names = ht.keys();
        String relationship = null;
        while (names.hasMoreElements())
        {
            relationship = (String) names.nextElement();
            if (relationship.startsWith("__LONGDESCRIPTIONML"))
            {
                if (ht.get(relationship).count(16) != 0)
                {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns true if this attribute has null data
     * @return boolean
     */
    public synchronized boolean isNull()
    {
    	boolean ret = true;
        try
        {
            if (!isValidLongDesc)
            {
                return super.isNull();
            }
            // A false has-long-description flag means null without querying.
            if(!getHasLD())
            {
                return true;
            }
            getTheRightMbos();
            if(mbo1 == null && mbo2 == null)
            {
                return true;
            }

            if(mbo1 != null)
            {
                // With one row or without multi-language only mbo1 counts; with two language rows
                // both texts must be null.
                if(mbo2 == null || !isMLInUse)
                {
                    ret = mbo1.isNull("ldtext");
                    return ret;
                }
                ret = mbo1.isNull("ldtext") && mbo2.isNull("ldtext");
                return ret;
            }
            else
            {
            	return ret;
            }
        }
        catch(Exception e)
        {            
            // Any failure is printed and the value reported as null.
            e.printStackTrace();
            return ret;
        }
    }


    /**
     * Returns true if this attribute has been modified
     * @return boolean
     */
    public synchronized boolean isModified()
    {
        try
        {

            if (!isValidLongDesc)
            {
                return super.isModified();
            }

            // Any pending change in the related set counts, including rows of other columns of the
            // same key.
            return getMboSet().toBeSaved();

        }
        catch(Exception e)
        {            
        	// Any failure is printed and reported as unmodified.
        	e.printStackTrace();
        	return false;
        }
    }

    public boolean _getBoolean() throws MXException
    {
        // This and every typed getter and setter below reject the call with invalidType1, giving
        // the type, object name and attribute, since the value holds only text.
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public byte _getByte() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public int _getInt() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public long _getLong() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public float _getFloat() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public double _getDouble() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public Date _getDate() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public byte[] _getBytes() throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(boolean val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(byte val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(int val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(long val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(float val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(double val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(Date val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    public void _setValue(byte[] val) throws MXException
    {
        throw new MXApplicationException("system", "invalidType1", new Object[]
        {
            new Integer(getType()), getMbo().getName(), getAttributeName()
        });
    }

    /**
     * Cached name of the owner's has-long-description field; resolved lazily by getHasLdFld.
     */
    String hasLdFldName = null;
    private void updateHasLD(boolean value, long keepModified) throws RemoteException, MXException
    {
        // Resolves the field name on first use; if none resolves, nothing is written.
        if(hasLdFldName == null)
            getHasLdFld();

        if (hasLdFldName != null)
        {
            getMbo().setValue(hasLdFldName, value, keepModified);
        }
    }

    // true if the has-long-description field is set and true, or if there is no such field
    private boolean getHasLD() throws RemoteException, MXException
    {
        // With no such field the value is assumed to have rows, so reads always query.
        String hasLdFld = getHasLdFld();
        if (hasLdFld == null)
        {
            return true;
        }
        // A null flag counts as false.
        return !getMbo().isNull(hasLdFld) && getMbo().getBoolean(hasLdFld);
    }

    private String getHasLdFld()
    {
        if (hasLdFldName == null)
        {
            MboSetInfo msi = getMbo().getMboSetInfo();
            // On a view, HASLD of the underlying table is mapped to its view attribute name; a
            // table uses HASLD directly.
            if (msi.isView())
            {
                hasLdFldName = msi.getEntity().getEntityColumnName("HASLD", tableName);
            }
            else
            {
                hasLdFldName = "HASLD";
            }
        }
        return hasLdFldName;
    }
}
