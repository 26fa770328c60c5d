/*
 * Handles the skill level field of a craft skill, validated against the SKILLLEVEL domain. Any
 * change takes the description from the first row of the field's related set and resets the
 * standard rate to zero. Picking from a lookup copies the chosen row's description first.
 */
package psdi.app.craft;

import java.rmi.RemoteException;

import psdi.mbo.ALNDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.util.MXException;

public class FldCraftSkillLevel extends ALNDomain
{
  public FldCraftSkillLevel(MboValue mbv)
  {
    super(mbv);
    setDomainId("SKILLLEVEL");
  }

  public void action()
    throws MXException, RemoteException
  {
    CraftSkill thisMbo = (CraftSkill)getMboValue().getMbo();
    MboSetRemote skillSet = getMboSet();
    // Only the first row of the related set is consulted; if it is empty, the description is left
    // as it was.
    MboRemote mbo = skillSet.getMbo(0);

    if (mbo != null) {
      thisMbo.setValue("description", mbo.getString("description"), 11L);
    }

    // A cleared level zeroes the rate and returns without running the inherited action.
    if (getMboValue().isNull()) {
      thisMbo.setValue("standardrate", 0.0D, 11L);
      return;
    }

    // At this point the value is non-null, so any modification zeroes the rate before the
    // inherited action runs.
    if ((getMboValue().isModified()) && (!getMboValue().isNull())) {
      thisMbo.setValue("standardrate", 0.0D, 11L);
    }
    super.action();
  }

  public void setValueFromLookup(MboRemote sourceMbo)
    throws MXException, RemoteException
  {
    MboRemote thisMbo = getMboValue().getMbo();
    thisMbo.setValue("description", sourceMbo.getString("description"), 11L);
    super.setValueFromLookup(sourceMbo);
  }
}
