/*
 * Manages a craft record and its dependent rows. Adding a craft creates one blank default skill
 * row and one blank default rate row, and, unless the owner is an organization, one premium-pay
 * craft rate per global premium pay code of the craft's organization. Deletion is first vetted by
 * canDelete, then cascades to the child sets, and any failure restores them through undelete.
 * getCraftRate resolves a standard rate for a skill level, vendor and contract, and duplicate
 * builds a copy with its skills and premium-pay rates.
 */
package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfo;
import psdi.mbo.SqlFormat;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class Craft extends Mbo
  implements CraftRemote
{
  public Craft(MboSet ms)
    throws MXException, RemoteException
  {
    super(ms);
  }

  public void add()
    throws MXException, RemoteException
  {
    // Closing the set before adding makes the new default row start in a freshly fetched set
    // instead of joining rows already loaded.
    MboSetRemote craftSkillSet = getMboSet("NEWCRAFTSKILL");
    craftSkillSet.close();
    craftSkillSet.add();

    MboSetRemote craftRateSet = getMboSet("NEWCRAFTRATE");
    craftRateSet.close();
    craftRateSet.add();

    super.add();

    // Premium-pay rows are seeded only when there is no owner or the owner is not an organization
    // record.
    if ((getOwner() == null) || (!getOwner().isBasedOn("ORGANIZATION")))
      addPPCraftRate();
  }

  private void addPPCraftRate()
    throws MXException, RemoteException
  {
    // Selects every global premium pay code in this craft's organization; three such codes yield
    // three new PPCRAFTRATE rows.
    SqlFormat sqf = new SqlFormat(getUserInfo(), "globalppcode = :1 and orgid = :2");
    sqf.setBoolean(1, true);
    sqf.setObject(2, "PREMIUMPAY", "ORGID", getString("orgid"));

    MboSetRemote premiumPaySet = getMboSet("$NEWPREMIUMPAY", "PREMIUMPAY", sqf.format());
    if (!premiumPaySet.isEmpty()) {
      MboRemote premiumPay = null;

      MboSetRemote ppCraftRateSet = getMboSet("PPCRAFTRATE");
      // getMbo returns null past the last row, which ends the loop.
      for (int i = 0; (premiumPay = premiumPaySet.getMbo(i)) != null; i++) {
        PPCraftRateRemote ppCraft = (PPCraftRateRemote)ppCraftRateSet.add();
        ppCraft.setValue("premiumpaycode", premiumPay
          .getString("premiumpaycode"), NOACCESSCHECK);
      }
    }
  }

  /**
   * Checks run in order and the first blocking dependency throws, passing the craft code as the
   * message parameter.
   */
  public void canDelete()
    throws MXException, RemoteException
  {
    if (!getMboSet("CRAFTSKILLNOTNULL").isEmpty())
    {
      Object[] param = new Object[1];
      param[0] = getString("craft");
      throw new MXApplicationException("craft", "delcraftskill", param);
    }

    if (!getMboSet("CRAFTRATENOTNULL").isEmpty())
    {
      Object[] param = new Object[1];
      param[0] = getString("craft");
      throw new MXApplicationException("craft", "delcraftrate", param);
    }

    // This qualification check filters on craft alone, not on organization.
    SqlFormat sqf = new SqlFormat(getUserInfo(), "craft = :1");
    sqf.setObject(1, "CRAFT", "CRAFT", getString("craft"));
    if (!getMboSet("$QUALCRAFTSKILL", "QUALCRAFTSKILL", sqf.format()).isEmpty())
    {
      Object[] param = new Object[1];
      param[0] = getString("craft");
      throw new MXApplicationException("qual", "qualcraftskill", param);
    }

    if (!getMboSet("LABORCRAFTRATE").isEmpty())
    {
      Object[] param = new Object[1];
      param[0] = getString("craft");
      throw new MXApplicationException("craft", "dellaborcraftrate", param);
    }
  }

  /**
   * The record is deleted before its child sets; any MXException from either step triggers
   * undelete, which also restores the children, and is then rethrown.
   */
  public void delete(long accessModifier)
    throws MXException, RemoteException
  {
    try
    {
      super.delete(accessModifier);
      getMboSet("NEWCRAFTSKILL").deleteAll(accessModifier);
      getMboSet("NEWCRAFTRATE").deleteAll(accessModifier);
      getMboSet("PPCRAFTRATE").deleteAll(accessModifier);
    }
    catch (MXException e)
    {
      undelete();
      throw e;
    }
  }

  /**
   * Returns 0.0 when a contract is given but no approved or waiting-to-start labor contract of
   * that number exists in the organization, or when no matching rate row exists. Empty strings are
   * treated like null and become "is null" clauses: skill level FIRSTCLASS with no vendor or
   * contract gives "craft=:1 and orgid=:2 and skilllevel=:3 and vendor is null and contractnum is
   * null". Only the first matching row's standard rate is used.
   */
  public double getCraftRate(String skilllevel, String vendor, String contractnum)
    throws MXException, RemoteException
  {
    double stdrate = 0.0D;
    int revnum = 0;
    if ((contractnum != null) && (!contractnum.equals(""))) {
      // The internal status values are turned into their external synonym lists so they can be
      // spliced into the IN clause.
      String statuses = getTranslator().toExternalList("CONTRACTSTATUS", "APPR", this);
      statuses = statuses + "," + getTranslator().toExternalList("CONTRACTSTATUS", "WSTART", this);
      String contractType = getTranslator().toExternalList("CONTRACTTYPE", "LABOR", this);
      String contractSql = "contractnum = :1 and status in (" + statuses + " ) and contracttype in (" + contractType + " ) and orgid = :2";
      SqlFormat contractSqf = new SqlFormat(getUserInfo(), contractSql);
      contractSqf.setObject(1, "CONTRACT", "CONTRACTNUM", contractnum);
      contractSqf.setObject(2, "CONTRACT", "ORGID", getString("orgid"));
      MboSetRemote contractSet = getMboSet("$CONTRACT", "CONTRACT", contractSqf.format());
      if (contractSet.isEmpty()) {
        return stdrate;
      }
      MboRemote contractMbo = contractSet.getMbo(0);
      // The contract's revision number restricts the rate lookup to rates of that exact revision.
      revnum = contractMbo.getInt("revisionnum");
    }
    String sql = "craft=:1 and orgid=:2";
    if ((skilllevel != null) && (!skilllevel.equals("")))
      sql = sql + " and skilllevel=:3";
    else
      sql = sql + " and skilllevel is null";
    if ((vendor != null) && (!vendor.equals("")))
      sql = sql + " and vendor=:4";
    else
      sql = sql + " and vendor is null";
    if ((contractnum != null) && (!contractnum.equals("")))
      sql = sql + " and contractnum=:5 and revisionnum = :6";
    else
      sql = sql + " and contractnum is null";
    SqlFormat sqf = new SqlFormat(getUserInfo(), sql);
    sqf.setObject(1, "CRAFTRATE", "CRAFT", getString("craft"));
    sqf.setObject(2, "CRAFTRATE", "ORGID", getString("orgid"));
    // Parameter numbers stay fixed, so :3 or :4 may be unbound when that clause was written as "is
    // null".
    if ((skilllevel != null) && (!skilllevel.equals("")))
      sqf.setObject(3, "CRAFTRATE", "SKILLLEVEL", skilllevel);
    if ((vendor != null) && (!vendor.equals("")))
      sqf.setObject(4, "CRAFTRATE", "VENDOR", vendor);
    if ((contractnum != null) && (!contractnum.equals(""))) {
      sqf.setObject(5, "CRAFTRATE", "CONTRACTNUM", contractnum);
      sqf.setInt(6, revnum);
    }

    MboSetRemote craftRateSet = getMboSet("$CRAFTRATE", "CRAFTRATE", sqf.format());
    if (!craftRateSet.isEmpty()) {
      MboRemote mbo = craftRateSet.getMbo(0);
      stdrate = mbo.getDouble("standardrate");
    }
    craftRateSet.close();
    return stdrate;
  }

  public MboRemote duplicate()
    throws MXException, RemoteException
  {
    // copy() leaves out the craft field (see skipCopyField), so the new craft code must be set by
    // the caller.
    Craft newMbo = (Craft)copy();
    newMbo.getMboSet("NEWCRAFTSKILL").getMbo(0).setValue("description", 
      getString("description"), 11L);
    newMbo.getMboSet("NEWCRAFTRATE").getMbo(0).setValue("standardrate", 
      getDouble("standardrate"), 11L);
    int i = 0;
    MboRemote mbo = null;

    // Skill rows with a null skill level are excluded; the default blank skill has already been
    // handled above.
    SqlFormat sqf = new SqlFormat(getUserInfo(), "craft = :1 and orgid = :2 and skilllevel is not null");
    sqf.setObject(1, "CRAFTSKILL", "CRAFT", getString("craft"));
    sqf.setObject(2, "CRAFTSKILL", "ORGID", getString("orgid"));
    MboSetRemote craftSkillSet = getMboSet("$CURRENTSKILL", "CRAFTSKILL", sqf.format());

    CraftSkillSet newCraftSkillSet = (CraftSkillSet)newMbo.getMboSet("CRAFTSKILLNOTNULL");
    newCraftSkillSet.close();
    // Each existing skill becomes a new row with its level, description, rank and standard rate
    // carried over.
    while ((mbo = craftSkillSet.getMbo(i)) != null) {
      CraftSkill newSkillMbo = (CraftSkill)newCraftSkillSet.add();
      newSkillMbo.setValue("skilllevel", mbo.getString("skilllevel"), NOACCESSCHECK);
      newSkillMbo.setValue("description", mbo.getString("description"), NOACCESSCHECK);
      newSkillMbo.setValue("rank", mbo.getInt("rank"), NOACCESSCHECK);
      newSkillMbo.setValue("standardrate", mbo.getDouble("standardrate"), NOACCESSCHECK);
      i++;
    }
    craftSkillSet.reset();

    MboSetRemote ppCraftRateSetRemote = getMboSet("PPCRAFTRATE");
    // The copy's premium-pay set is reset before the rows are copied into it and closed
    // afterwards.
    newMbo.getMboSet("PPCRAFTRATE").reset();
    ppCraftRateSetRemote.copy(newMbo.getMboSet("PPCRAFTRATE"));
    newMbo.getMboSet("PPCRAFTRATE").close();

    return newMbo;
  }

  /**
   * Only the craft key is skipped, so every other field is copied.
   */
  protected boolean skipCopyField(MboValueInfo mvi)
    throws RemoteException, MXException
  {
    if (mvi.getName().equalsIgnoreCase("craft")) {
      return true;
    }
    return false;
  }

  /**
   * Mirrors delete, restoring the record and the three child sets it cascades to.
   */
  public void undelete()
    throws MXException, RemoteException
  {
    super.undelete();
    getMboSet("NEWCRAFTSKILL").undeleteAll();
    getMboSet("NEWCRAFTRATE").undeleteAll();
    getMboSet("PPCRAFTRATE").undeleteAll();
  }
}
