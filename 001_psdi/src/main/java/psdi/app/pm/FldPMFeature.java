/*
 * Backs the feature and feature label fields of a PM with the features of the PM's linear asset.
 * The lookup lists asset features of the PM's asset and site, and lets whichever of the two fields
 * is already set narrow the list for the other. When an existing record is loaded, the feature and
 * label are read back through the ASSETFEATURE relationship. When either field changes, the record
 * is matched against asset features on feature, measures and optionally label. A single match
 * copies that feature's start and end positions onto the PM; otherwise those positions are cleared
 * and reset from the asset and its linear reference method.
 */
package psdi.app.pm;

import java.rmi.RemoteException;

import psdi.app.asset.LinearRefMethod;
import psdi.mbo.MAXTableDomain;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.mbo.SqlFormat;
import psdi.util.MXException;

/**
 * The Feature lookup field that looks up on the PM's asset features.
 */
public class FldPMFeature extends MAXTableDomain
{
  public FldPMFeature(MboValue mbv) throws MXException
  {
    super(mbv);
    setRelationship("ASSETFEATURE",
        "(assetnum=:assetnum and siteid=:siteid and feature=:feature)");
    String[] source =
    { "endmeasure", "startmeasure", "feature", "label" };
    String[] target =
    { "endmeasure", "startmeasure", "feature", "featurelabel" };
    // Pairs are matched by position, so picking a row copies its endmeasure, startmeasure, feature
    // and label into the PM's endmeasure, startmeasure, feature and featurelabel.
    setLookupKeyMapInOrder(target, source);
  }

  public MboSetRemote getList() throws MXException, RemoteException
  {
    MboRemote mbo = getMboValue().getMbo();
    // Empty criteria leave the base list unfiltered, so only the QBE below limits it to the PM's
    // asset and site.
    setListCriteria("");
    MboSetRemote mboSet = super.getList();
    mboSet.setQbe("assetnum", mbo.getString("assetnum"));
    mboSet.setQbe("siteid", mbo.getString("siteid"));
    // With feature already set, a label lookup lists only that feature's rows; with a label set, a
    // feature lookup lists only rows carrying that label.
    if (getMboValue().getAttributeName().equalsIgnoreCase("featurelabel") && !getMboValue("feature").isNull())
    {
      mboSet.setQbe("feature", mbo.getString("feature"));
    }
    else
      if (getMboValue().getAttributeName().equalsIgnoreCase("feature") && !getMboValue("featurelabel").isNull())
        mboSet.setQbe("label", mbo.getString("featurelabel"));

    // Reset reruns the query so the QBE values just set take effect.
    mboSet.reset();
    return mboSet;
  }

  public void initValue() throws MXException, RemoteException
  {
    MboValue startMbv = getMboValue();
    MboRemote thisMbo = startMbv.getMbo();

    // New records are left alone here, and super.initValue is not reached for them.
    if (thisMbo.toBeAdded())
    {
      return;
    }
    // Only the first related row is used, and the fields stay as they are when none exists.
    MboRemote assetFeature = thisMbo.getMboSet("ASSETFEATURE").getMbo(0);
    if (assetFeature != null)
    {
      thisMbo.setValue("feature", assetFeature.getString("feature"),
          11L);
      thisMbo.setValue("featurelabel", assetFeature.getString("label"),
          11L);
    }
    super.initValue();
  }

  public void action() throws MXException, RemoteException
  {

    MboRemote mbo = getMboValue().getMbo();

    MboSetRemote afSet = getAssetFeatureSet(mbo.getString("feature"), mbo.getString("featurelabel"));
    MboRemote assetfeature;
    // Exactly one match is required: no match, or a second row at index 1, both fall through to
    // the clearing branch.
    if (afSet != null && afSet.getMbo(0) != null && afSet.getMbo(1) == null)
    {
      assetfeature = afSet.getMbo(0);
      mbo.setValue("assetfeatureid", assetfeature.getLong("assetfeatureid"), 3L);
      mbo.setValue("startassetfeatureid", assetfeature.getLong("startassetfeatureid"),
          3L);
      // A null or zero id means there is no start reference feature, so its label and offset are
      // cleared instead of read.
      if (assetfeature.isNull("startassetfeatureid") || assetfeature.getLong("startassetfeatureid") == 0)
      {
        mbo.setValueNull("startfeaturelabel", 3L);
        mbo.setValueNull("startoffset", 3L);
      }
      else
      {
        MboRemote startAF = assetfeature.getMboSet("STARTASSETFEATURE").getMbo(0);
        mbo.setValue("startfeaturelabel", startAF.getString("label"),
            3L);
        mbo.setValue("startoffset", assetfeature.getDouble("startoffset"),
            3L);
      }
      mbo.setValue("startmeasure", assetfeature.getDouble("startmeasure"), 3L);
      mbo.setValue("startyoffset", assetfeature.getDouble("startyoffset"),
          3L);
      mbo.setValue("startyoffsetref", assetfeature.getString("startyoffsetref"),
          3L);
      mbo.setValue("startzoffset", assetfeature.getDouble("startzoffset"),
          3L);
      mbo.setValue("startzoffsetref", assetfeature.getString("startzoffsetref"),
          3L);

      mbo.setValue("endassetfeatureid", assetfeature.getLong("endassetfeatureid"),
          3L);
      // The end reference follows the same rule as the start: a null or zero id clears the end
      // label and offset.
      if (assetfeature.isNull("endassetfeatureid") || assetfeature.getLong("endassetfeatureid") == 0)
      {
        mbo.setValueNull("endfeaturelabel", 3L);
        mbo.setValueNull("endoffset", 3L);
      }
      else
      {
        MboRemote endAF = assetfeature.getMboSet("ENDASSETFEATURE").getMbo(0);
        mbo.setValue("endfeaturelabel", endAF.getString("label"),
            3L);
        mbo.setValue("endoffset", assetfeature.getDouble("endoffset"), 3L);
      }
      mbo.setValue("endmeasure", assetfeature.getDouble("endmeasure"),
          3L);
      mbo.setValue("endyoffset", assetfeature.getDouble("endyoffset"), 3L);
      mbo.setValue("endyoffsetref", assetfeature.getString("endyoffsetref"),
          3L);
      mbo.setValue("endzoffset", assetfeature.getDouble("endzoffset"), 3L);
      mbo.setValue("endzoffsetref", assetfeature.getString("endzoffsetref"),
          3L);
    }
    else
    {
      // With no single match, the feature link and every offset are cleared so no stale position
      // from a previous feature remains.
      mbo.setValueNull("assetfeatureid", 3L);

      // So user can enter one or the other or both of these fields.
      if (getMboValue().getAttributeName().equalsIgnoreCase("feature"))
        mbo.setValueNull("featurelabel", 11L);
      else
        if (getMboValue().getAttributeName().equalsIgnoreCase("featurelabel"))
          mbo.setValueNull("feature", 11L);

      mbo.setValueNull("startassetfeatureid", 3L);
      mbo.setValueNull("startfeaturelabel", 3L);
      mbo.setValueNull("startoffset", 3L);
      mbo.setValueNull("startyoffset", 3L);
      mbo.setValueNull("startzoffset", 3L);
      mbo.setValueNull("endassetfeatureid", 3L);
      mbo.setValueNull("endfeaturelabel", 3L);
      mbo.setValueNull("endoffset", 3L);
      mbo.setValueNull("endyoffset", 3L);
      mbo.setValueNull("endzoffset", 3L);

      // Measures fall back to the asset's full range; for example, a feature that matches nothing
      // gives the PM the asset's own start and end measures.
      MboRemote assetMbo = mbo.getMboSet("ASSET").getMbo(0);
      mbo.setValue("startmeasure", assetMbo.getDouble("startmeasure"), 3L);
      mbo.setValue("endmeasure", assetMbo.getDouble("endmeasure"), 3L);

      // Both ends take the y and z offset references of the asset's linear reference method.
      LinearRefMethod lrmMbo = (LinearRefMethod) assetMbo.getMboSet(
      "LINEARREFMETHOD").getMbo(0);

      mbo.setValue("startyoffsetref", lrmMbo.getString("yoffsetref"),
          3L);
      mbo.setValue("startzoffsetref", lrmMbo.getString("zoffsetref"),
          3L);
      mbo.setValue("endyoffsetref", lrmMbo.getString("yoffsetref"),
          3L);
      mbo.setValue("endzoffsetref", lrmMbo.getString("zoffsetref"),
          3L);
    }
  }

  /**
   * The bind values come from the PM's current attributes through SqlFormat(mbo, sql), and the
   * label condition is added only when featurelabel is not null, so an empty label matches any
   * label.
   */
  protected MboSetRemote getAssetFeatureSet(String feature, String featurelabel) throws RemoteException, MXException
  {
    MboRemote mbo = getMboValue().getMbo();
    // retrieves the AssetFeature records that match the PM's feature and measures
    String sql = "assetnum = :assetnum and siteid = :siteid and feature=:feature and startmeasure=:startmeasure and endmeasure=:endmeasure";
    if (!mbo.isNull("featurelabel"))
    {
      sql += " and label=:featurelabel ";
    }
    SqlFormat sqf = new SqlFormat(mbo,sql);
    return mbo.getMboSet("$ASSETFETLOOKUP", "ASSETFEATURE", sqf.format());
  }
}
