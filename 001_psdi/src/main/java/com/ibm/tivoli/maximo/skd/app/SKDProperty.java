/*
 * Backs one scheduler property record and enforces its rules at each stage of its life. On load,
 * existing rows get some fields locked based on ALWAYSVISIBLE and SHOWTABLE. On add, the row gets
 * defaults and an order after the highest in its set. Delete also marks the row's mappings and
 * user settings for deletion, while canDelete refuses internal properties. Save requires a new
 * activity or resource property to have at least one attribute mapping.
 */
package com.ibm.tivoli.maximo.skd.app;

import java.rmi.RemoteException;

import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.util.BidiUtils;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class SKDProperty extends psdi.mbo.Mbo implements
        SKDPropertyRemote
{

    /**
     * Constructor for the MBO
     * 
     * @param ms
     * @throws RemoteException
     */
    public SKDProperty(MboSet ms)
    throws java.rmi.RemoteException
    {
        super(ms);
    }

    /**
     * Initialize the MBO
     */
    public void init() throws psdi.util.MXException
    {
        try
        {
            // New rows skip this check, so the user can still set these fields while adding. Saved
            // always-visible rows get table visibility, sorting and persistence locked.
            if ( !toBeAdded() && getBoolean("alwaysvisible"))
            {
                setFieldFlag(new String[]
                    { "SHOWTABLE", "CANBESORTED","persistent" }, READONLY, true);
            }


            // A saved property that is not shown in the table can't be sorted either. Both checks
            // can apply to the same row.
            if ( !toBeAdded() && !getBoolean("SHOWTABLE"))
            {
                setFieldFlag(
                        new String[]	{ "CANBESORTED" },	READONLY,true);
            }
        }
        catch (RemoteException e)
        {
            // A RemoteException here is only printed, and super.init() still runs below.
            e.printStackTrace();
        }
        super.init();
    }


    /**
     * MXApplication code hook for setting default values
     */
    public void add() throws MXException, RemoteException
    {
        // The set's max comes back as a double and is truncated by the cast. With orders 1 to 4
        // present, the new row takes 5. The flags skip access checks and field validation and
        // actions.
        setValue("PROPERTYORDER", (int)getThisMboSet().max("PROPERTYORDER") + 1 , NOACCESSCHECK | NOVALIDATION_AND_NOACTION );
        setValue("USERMANAGED", true, NOACCESSCHECK | NOVALIDATION_AND_NOACTION );
        setValue("persistent", false , NOACCESSCHECK | NOVALIDATION_AND_NOACTION );
    }

    /**
     * Code hook for business rules for deleting
     */
    public void delete( long accessModifier) throws MXException, RemoteException
    {	
    	// The row is marked first, then every row in its SKDPROPERTYMAP and SKDUSERPROP
    	// relationships, with access checks bypassed.
    	super.delete(accessModifier);
    	//delete all mappings related to this propertyid.
        MboSetRemote mapSetRemote = getMboSet("SKDPROPERTYMAP");    	
    	mapSetRemote.deleteAll(NOACCESSCHECK);
    	mapSetRemote = getMboSet("SKDUSERPROP");
    	mapSetRemote.deleteAll(NOACCESSCHECK);
    }


    /**
     * Code hook for business rules for deleting
     */
    public void canDelete() throws MXException, RemoteException
    {
        super.canDelete();
        // The error names the property. When Bidi is enabled, the name is wrapped for the user's
        // language first.
        if (getBoolean("INTERNAL"))
        {
        	Object params[] = new Object[1];
        	params[0] = getString("PROPERTYNAME");
    		if ( BidiUtils.isBidiEnabled() )
    			params[0] = BidiUtils.buildAndPush( getName(),"propertyname", (String) params[0], getUserInfo().getLangCode());
        	throw new MXApplicationException("scheduler", "internalprop_nodelete", params );
        }
    }
    
    /**
     * Code hook for business rules for clean up.
     */
    protected void save() throws MXException, RemoteException
    {
        // a new activity or resource property must have an attribute mapping
    	Object params[] = new Object[1];
    	params[0] = getString("PROPERTYNAME");
        // Only a new row being saved is checked. A SKDACTIVITY property needs a row in
        // SKDACTPROPERTYMAP, and a SKDRESOURCE property needs one in SKDRESPROPERTYMAP. Any other
        // object name passes.
        if (toBeAdded() && toBeSaved())
        {
            MboSetRemote skdActPropertyMapSet = 
            getMboSet("SKDACTPROPERTYMAP");
            if (skdActPropertyMapSet.isEmpty() && getString("SKDOBJECTNAME").equals("SKDACTIVITY")) 
            {
                if ( BidiUtils.isBidiEnabled() )
        			params[0] = BidiUtils.buildAndPush( getName(),"propertyname", (String) params[0], getUserInfo().getLangCode());
            	throw new MXApplicationException("scheduler", 
            			"NoObjectAttrib_Mapping", params );
            }
        	MboSetRemote skdResPropertyMapSet =
        		getMboSet("SKDRESPROPERTYMAP");
            if (skdResPropertyMapSet.isEmpty()  && getString("SKDOBJECTNAME").equals("SKDRESOURCE"))
            {
                if ( BidiUtils.isBidiEnabled() )
        			params[0] = BidiUtils.buildAndPush( getName(),"propertyname", (String) params[0], getUserInfo().getLangCode());
            	throw new MXApplicationException("scheduler", 
            			"NoObjectAttrib_Mapping", params );
            }
        }
        // Reached only when neither mapping check has thrown.
        super.save();
    }
}
