/*
 * Services material-request (MR) records and a per-user favorites list of item lines. MR lookups
 * filter the MR set by number through a typed SqlFormat binding. Favorites are FAVITEM rows keyed
 * by the caller's user name: addToFavorites copies an MR line into one, and addFromFavorites
 * copies favorites with a positive quantity back as new lines under a given MR.
 * itemOrServiceAlreadyOnFavorites scans a line set for a case-insensitive match on chosen
 * attributes, and changeStatus exposes the MR's own status change as a web method.
 */
package psdi.app.mr;

import java.rmi.RemoteException;
import java.util.Date;

import javax.jws.WebMethod;

import psdi.iface.webservices.action.WSMboKey;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.AppService;
import psdi.server.MXServer;
import psdi.util.MXAccessException;
import psdi.util.MXApplicationException;
import psdi.util.MXApplicationWarningException;
import psdi.util.MXException;

public class MRService extends AppService implements MRServiceRemote
{
    public MRService() throws RemoteException
    {
    }
    
    public MRService(MXServer mxServer) throws RemoteException
    {
        super(mxServer);
    }

    /**
     * Returns normally only when an MR with this number exists and its first matching row passes
     * isAPPR. No match raises InvalidMRNum; an unapproved match raises notValidApprovedMR. Both
     * errors pass an empty string and the number as message parameters.
     */
    public void isMRValid(UserInfo userInfo, String mrnum) throws MXException, RemoteException
    {
        MboSetRemote mrSet = this.getMboSet("MR", userInfo);
        // The number is bound through the MR.mrnum attribute, so it is formatted for that column
        // rather than pasted into the where clause as raw text.
        SqlFormat sqf = new SqlFormat(userInfo, "mrnum = :1");
        sqf.setObject(1, "MR", "mrnum", mrnum);
        mrSet.setWhere(sqf.format());
        // reset makes the set re-query with the new where clause before isEmpty and getMbo read
        // it.
        mrSet.reset();

        if (mrSet.isEmpty())
        {
            Object[] params =
            {
                "", mrnum
            };
            throw new MXApplicationException("mr", "InvalidMRNum", params);

        }

        MRRemote mr = (MRRemote)mrSet.getMbo(0);

        if (!mr.isAPPR())
        {
            Object[] params =
            {
                "", mrnum
            };
            throw new MXApplicationException("mr", "notValidApprovedMR", params);

        }
    }

    /**
     * A null number returns the MR set with no where clause applied. Any other value, including an
     * empty string, filters the set to that exact number.
     */
    public MboSetRemote getNewMRMboSet(String mrnum, UserInfo userInfo) throws MXException, RemoteException
    {
        MboSetRemote mrSet = this.getMboSet("MR", userInfo);

        if (mrnum == null)
        {
            return mrSet;
        }
        
        
        SqlFormat sqf = new SqlFormat(userInfo, "mrnum = :1");
        sqf.setObject(1, "MR", "mrnum", mrnum);
        mrSet.setWhere(sqf.format());
        mrSet.reset();
        return mrSet;
    }


    /**
     * Limits FAVITEM rows to those whose personid equals the caller's user name, so each user sees
     * only the favorites saved under their own name.
     */
    public MboSetRemote getFavorites(UserInfo userInfo) throws MXException, RemoteException
    {
        MboSetRemote favItemSet = this.getMboSet("FAVITEM", userInfo);
        SqlFormat sqf = new SqlFormat(userInfo, " personid = :1");
        sqf.setObject(1, "FAVITEM", "PERSONID", userInfo.getUserName());
        favItemSet.setWhere(sqf.format());
        favItemSet.reset();
        return favItemSet;
    }

    /**
     * Needs a non-empty item number or a non-empty description, otherwise it refuses with
     * NoItemDescriptionForFavorites. Store location and store location site on the line map to
     * STOREROOM and STOREROOMSITE on the favorite.
     */
    public void addToFavorites(UserInfo userInfo, MboRemote mrLine) throws MXException, RemoteException
    {
        String itemNum = mrLine.getString("itemnum");
        String description = mrLine.getString("DESCRIPTION");

        if (itemNum.length() == 0 && description.length() == 0)
        {
            throw new MXAccessException("mr", "NoItemDescriptionForFavorites");
        } else
        {
            try
            {
                MboSetRemote newFavItemSet = this.getMboSet("FAVITEM", userInfo);
                MboRemote newFavItem = newFavItemSet.add();
                newFavItem.setValue("personid", userInfo.getUserName(), 11L);
                newFavItem.setValue("itemnum", itemNum, 11L);
                newFavItem.setValue("itemsetid", mrLine.getString("itemsetid"), 11L);
                newFavItem.setValue("CATALOGCODE", mrLine.getString("CATALOGCODE"), 11L);
                newFavItem.setValue("CURRENCYCODE", mrLine.getString("CURRENCYCODE"), 11L);
                newFavItem.setValue("DESCRIPTION", description, 11L);
                newFavItem.setValue("INSPECTIONREQUIRED", mrLine.getBoolean("INSPECTIONREQUIRED"), 11L);
                newFavItem.setValue("LINETYPE", mrLine.getString("LINETYPE"), 11L);
                newFavItem.setValue("MANUFACTURER", mrLine.getString("MANUFACTURER"), 11L);
                newFavItem.setValue("MODELNUM", mrLine.getString("MODELNUM"), 11L);
                newFavItem.setValue("ORDERUNIT", mrLine.getString("ORDERUNIT"), 11L);
                newFavItem.setValue("REMARKS", mrLine.getString("REMARKS"), 11L);
                newFavItem.setValue("STOREROOM", mrLine.getString("STORELOC"), 11L);
                newFavItem.setValue("STOREROOMSITE", mrLine.getString("STORELOCSITE"), 11L);
                newFavItem.setValue("UNITCOST", mrLine.getDouble("UNITCOST"), 11L);
                newFavItem.setValue("VENDOR", mrLine.getString("VENDOR"), 11L);
                newFavItem.setValue("VENDORSETID", "VENSETID", 11L);
                newFavItem.setValue("MKTPLCITEM", mrLine.getBoolean("MKTPLCITEM"), 11L);

                // Marketplace items keep the site id in the remarks
                if (mrLine.getBoolean("MKTPLCITEM"))
                {
                    newFavItem.setValue("REMARKS", mrLine.getString("SITEID"), 11L);
                }

                // Nothing is saved until here, so a failure in any setValue above leaves the new
                // favorite unsaved.
                newFavItemSet.save();
            }
            catch (RemoteException e)
            {
                e.printStackTrace();
            }
            catch (MXException e)
            {
                // Any MXException from the copy or the save is reported as favoriteAddedAlready
                // with the line's item number.
                throw new MXAccessException("mr", "favoriteAddedAlready", new String[]{mrLine.getString("itemnum")});
            }
        }
    }

    /**
     * Setting the owner first makes each line added below belong to this MR. Each setValue writes
     * to the line just created by add.
     */
    public void addFromFavorites(MboRemote mr, MboSetRemote mrLineSet, MboSetRemote favItemSet) throws MXException, RemoteException
    {
        mrLineSet.setOwner(mr);
        boolean isAdded = false;
        String requiredDate = "";

        MboRemote favItem;

        // Only favorites with a positive quantity become new MR lines
        for (int i = 0; (favItem = favItemSet.getMbo(i)) != null; ++i)
        {
            // The length test runs before getDouble so an empty quantity is skipped rather than
            // read as a number. For favorites with quantities "", 0 and 2, only the third becomes
            // a line.
            if (favItem.getString("QUANTITY").length() > 0 && favItem.getDouble("QUANTITY") > 0.0D)
            {
                mrLineSet.add();
                mrLineSet.setValue("LINETYPE", favItem.getString("LINETYPE"), MboConstants.NOACCESSCHECK);
                mrLineSet.setValue("itemnum", favItem.getString("itemnum"), MboConstants.NOACCESSCHECK);
                mrLineSet.setValue("itemsetid", favItem.getString("itemsetid"), 11L);
                mrLineSet.setValue("CATALOGCODE", favItem.getString("CATALOGCODE"), 11L);
                mrLineSet.setValue("CURRENCYCODE", favItem.getString("CURRENCYCODE"), 11L);
                mrLineSet.setValue("DESCRIPTION", favItem.getString("DESCRIPTION"), 11L);
                mrLineSet.setValue("INSPECTIONREQUIRED", favItem.getBoolean("INSPECTIONREQUIRED"), 11L);
                mrLineSet.setValue("MANUFACTURER", favItem.getString("MANUFACTURER"), 11L);
                mrLineSet.setValue("MODELNUM", favItem.getString("MODELNUM"), 11L);
                mrLineSet.setValue("ORDERUNIT", favItem.getString("ORDERUNIT"), 11L);
                requiredDate = favItem.getString("REQUIREDDATE");

                // A favorite without its own required date inherits the MR header's required date.
                if (requiredDate.length() > 0)
                {
                    mrLineSet.setValue("REQUIREDDATE", requiredDate, 11L);
                } else
                {
                    mrLineSet.setValue("REQUIREDDATE", mr.getString("REQUIREDDATE"), 11L);
                }

                mrLineSet.setValue("REMARKS", favItem.getString("REMARKS"), 11L);
                mrLineSet.setValue("STORELOC", favItem.getString("STOREROOM"), 11L);
                mrLineSet.setValue("STORELOCSITE", favItem.getString("STOREROOMSITE"), 11L);
                mrLineSet.setValue("UNITCOST", favItem.getDouble("UNITCOST"), 11L);
                mrLineSet.setValue("VENDOR", favItem.getString("VENDOR"), 11L);
                mrLineSet.setValue("MKTPLCITEM", favItem.getBoolean("MKTPLCITEM"), 11L);
                // Quantity is set last with NOACCESSCHECK, after the other fields are copied.
                mrLineSet.setValue("QTY", favItem.getDouble("QUANTITY"), MboConstants.NOACCESSCHECK);
                isAdded = true;
            }
        }

        // If no favorite had a positive quantity, nothing was added and the caller gets a
        // selectQuantity warning.
        if (!isAdded)
        {
            throw new MXApplicationWarningException("mr", "selectQuantity");
        }
    }




    /**
     * attrs holds the expected values and attrNames the attribute names at the same index. An
     * empty line set returns false. An empty attrs array matches the first line, if there is one.
     * For example, attrs {"PUMP-1"} with attrNames {"itemnum"} matches a line whose itemnum is
     * "pump-1".
     */
    public boolean itemOrServiceAlreadyOnFavorites(MboSetRemote mrLineSet, String[] attrs, String[] attrNames) throws MXException, RemoteException
    {
        boolean alreadyOnFavorites = false;
        int i = 0;

        // A line matches when every given value equals its attribute, ignoring case
        while (true)
        {
            // getMbo returns null past the last row, which ends the scan.
            MboRemote mrLine = mrLineSet.getMbo(i);

            if (mrLine == null)
            {
                return alreadyOnFavorites;
            }

            boolean allFieldsAreSame = true;

            for (int j = 0; j < attrs.length; ++j)
            {
                if (!attrs[j].equalsIgnoreCase(mrLine.getString(attrNames[j])))
                {
                    allFieldsAreSame = false;
                    break;
                }
            }

            if (allFieldsAreSame)
            {
               alreadyOnFavorites = true;
               return alreadyOnFavorites;
            }

            ++i;
        }
    }

    @WebMethod
    public void changeStatus(@WSMboKey ("MR") MRRemote mr, String status, Date date, String memo)
    throws MXException, RemoteException
    {
        mr.changeStatus(status, date, memo);
    }

}
