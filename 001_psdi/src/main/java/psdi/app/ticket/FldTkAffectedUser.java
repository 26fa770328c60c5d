package psdi.app.ticket;

import java.rmi.RemoteException;

import psdi.app.asset.AssetRemote;
import psdi.app.ci.CIRemote;
import psdi.app.location.LocationRemote;
import psdi.app.person.FldPersonID;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

/**
 * Affected-person field on a ticket. Picking a person copies that person's primary phone and
 * email, may derive the asset site from the person's location, and puts the value into assetuser
 * and assetcust.
 */
public class FldTkAffectedUser extends FldPersonID
{
    public FldTkAffectedUser(MboValue mbv)
            throws MXException, RemoteException
    {
        super(mbv);
    }
    public void validate()
            throws MXException, RemoteException
    {
        // skips the person validation of the parent class
    }
    public void action()
            throws MXException, RemoteException
    {
        MboRemote ticketMbo = getMboValue().getMbo();

        // use the affected person set of this field
        MboSetRemote personSet = getMboSet();
        MboRemote personMbo = null;
        
        // Only an explicit clear wipes the contact fields. A null value that was never modified
        // falls through.
        if (getMboValue().isNull() && getMboValue().isModified())
        {
        	ticketMbo.setValueNull("AffectedPhone",11L);
        	ticketMbo.setValueNull("AffectedEmail",11L);
	     	return;
        }

        // copy the person's primary phone and email
        if (!personSet.isEmpty())
        {
        	
            personMbo = personSet.getMbo(0);
            
            MboSetRemote phones = personSet.getMbo(0).getMboSet("PHONE");
            
            phones.setWhere("ISPRIMARY=:yes");

            String phonenum = null;
            if (phones.isEmpty())
            {
                phonenum = "";
            }
            else
            {
                phonenum = phones.getMbo(0).getString("phonenum");
            }
            MboSetRemote email = personSet.getMbo(0).getMboSet("EMAIL");
            email.setWhere("ISPRIMARY=:yes");

            String emailaddress = null;
            if (email.isEmpty())
            {
                emailaddress = "";
            }
            else
            {
                emailaddress = email.getMbo(0).getString("emailaddress");
            }
            ticketMbo.setValue("AffectedPhone", phonenum, 11L);
            ticketMbo.setValue("AffectedEmail", emailaddress, 11L);

            if (ticketMbo.isNull("Affecteddate"))
            {
                ticketMbo.setValue("Affecteddate", ticketMbo.getString("reportdate"), 11L);
            }
        }
        
        // When the affected person is also the reporter, the reported phone and email override the
        // values copied from the person record.
        if (ticketMbo.getString("AffectedPerson").equals(ticketMbo.getString("reportedby")))
        {
          ticketMbo.setValue("AffectedPhone", ticketMbo.getString("ReportedPhone"), 11L);
          ticketMbo.setValue("AffectedEmail", ticketMbo.getString("ReportedEmail"), 11L);
          
          if (ticketMbo.isNull("Affecteddate"))
          {
              ticketMbo.setValue("Affecteddate", ticketMbo.getString("reportdate"), 11L);
          }
          
          if (ticketMbo.isNull("assetsiteid")  && !(ticketMbo.getMboValueData("assetsiteid").isReadOnly()) && personMbo != null && 
                  personMbo.getBoolean("LOCTOSERVREQ") && ticketMbo.getMboValueData("assetnum").isNull())
            {
              ticketMbo.setValue("assetsiteid", findTicketAssetSiteId(ticketMbo, personMbo), NOACCESSCHECK);
            }

        }
        
        // This runs after the reporter branch and may set assetsiteid again. An empty result
        // leaves the field unchanged.
        if(!ticketMbo.getMboValueData("assetsiteid").isReadOnly() && personMbo!=null && personMbo.getBoolean("LOCTOSERVREQ"))
        {
            String aSiteId = findTicketAssetSiteId(ticketMbo, personMbo);
            if (aSiteId !=null && !"".equals(aSiteId)) 
            	ticketMbo.setValue("assetsiteid", aSiteId, NOACCESSCHECK);
        }
        
        //fetch length of the assetuser column
        int assetuserLength = ticketMbo.getMboValueInfoStatic("assetuser").getLength();
        
        //create a variable to store the assetuser person
        String assetuserPerson = getMboValue().getString();
        
        //check if the assetuser person is not null and not blank/empty and longer than the assetuser column length
        if (assetuserPerson != null && assetuserPerson.trim() != "" && assetuserPerson.length() > assetuserLength ) {
            //assign truncated assetuser person value to the variable
            String truncPerson = assetuserPerson.substring(0, assetuserLength);
            //set the value of variable to the assetuser field
            ticketMbo.setValue("assetuser", truncPerson, NOACCESSCHECK);
        }
        else {
            //set the value of actual assetuser person value to the assetuser field
            ticketMbo.setValue("assetuser", assetuserPerson, NOACCESSCHECK);
        }
        
        
        //fetch length of the assetcust column
        int assetcustLength = ticketMbo.getMboValueInfoStatic("assetcust").getLength();
        
        //create a variable to store the assetcust person
        String assetcustPerson = getMboValue().getString();
        
        //check if the assetcust person is not null and not blank/empty and longer than the assetcust column length
        if (assetcustPerson != null && assetcustPerson.trim() != "" && assetcustPerson.length() > assetcustLength ) {
            //assign truncated assetcust person value to the variable
            String truncPerson = assetcustPerson.substring(0, assetcustLength);
            //set the value of variable to the assetcust field
            ticketMbo.setValue("assetcust", truncPerson, NOACCESSCHECK);
        }
        else {
            //set the value of actual assetcust person value to the assetcust field
            ticketMbo.setValue("assetcust", assetcustPerson, NOACCESSCHECK);
        }
        
        
        if (!personSet.isEmpty())
        {
            // The person set is reset so that a later read fetches the record again.
            personSet.reset();
        }
    }

    /*
     * Find the Asset Site ID of the Ticket 
     */
    private String findTicketAssetSiteId(MboRemote ticketMbo, MboRemote personMbo) throws RemoteException, MXException
    {
        
        // A ticket owned by an asset, a location or a CI takes its site from that owner. Otherwise
        // the site comes from the person's location site.
        MboRemote owner = ticketMbo.getOwner();
        
        if ((owner instanceof AssetRemote) || (owner instanceof LocationRemote))
            return owner.getString("siteid");
        else if (owner instanceof CIRemote)
        {
            return owner.getString("assetlocsiteid");
        }
        else 
        {
            // When a failure code is set and the org does not match, an empty site is returned.
            // Without a failure code, the mismatched assetorgid is cleared instead.
            if (ticketMbo.getString("failurecode") != null && !"".equals(ticketMbo.getString("failurecode")))
            {
                if (ticketMbo.getString("assetorgid") != null && personMbo.getString("locationorg") != null && personMbo.getString("locationsite") != null
                        && !"".equals(personMbo.getString("locationsite")))
                {
                    
                    if (!ticketMbo.getString("assetorgid").equalsIgnoreCase(personMbo.getString("locationorg")) 
                            && !ticketMbo.getString("assetorgid").equalsIgnoreCase(personMbo.getString("locationsite")))
                    {
                        return "";
                    }
                }
            }
            else
            {
                if (ticketMbo.getString("assetorgid") != null && personMbo.getString("locationorg") != null && personMbo.getString("locationsite") != null
                        && !"".equals(personMbo.getString("locationsite")))
                {
                    
                    if (!ticketMbo.getString("assetorgid").equalsIgnoreCase(personMbo.getString("locationorg")) )
                    {
                        ticketMbo.setValue("assetorgid", "");
                    }
                }
            }
            return personMbo.getString("locationsite");
        }
    }


    /**
     * method called when a new value is about to be attached so that
     * the appropriate initial values can be set into the mbo
     */

    public void initValue()
    throws MXException, RemoteException
    {   
      super.initValue();
      MboValue name = getMboValue();
      // Sets flag 0x200 on this value when a new value is attached.
      name.setFlag(0x200, true);
    }

    
}
