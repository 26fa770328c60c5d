/*
 * Reads an asset's attribute values as measured segments for a prepared script and reports
 * attributes whose values vary along a work order's range. getSegments first queries the asset's
 * own specifications for the script's plain parameters. It then queries its features'
 * specifications for feature parameters, keeps rows overlapping the requested measure range after
 * unit conversion, and passes the combined list to LinearSegment.aggregate. getSegment takes the
 * first aggregated segment, and verifySegmentAttributesAreUnique collects attribute names from the
 * aggregated list when it holds more than one segment.
 */
package psdi.util;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.mbo.Translate;
import psdi.server.DBManager;
import psdi.server.MXServer;

public class PreparedScriptHelper
{
	/**
	 * Returns null when at most one segment results; otherwise a comma-separated list of the
	 * attribute names found in the segments, none appended twice.
	 */
	public static <T> String verifySegmentAttributesAreUnique(PreparedScript<T> script, MboRemote asset,Double woStartMeasure, Double woEndMeasure) throws RemoteException, MXException
	{
		String measureUnit = asset.getString("LINEARREFMETHOD.MEASUREUNITID");
		final List <LinearSegment> segments = getSegments(script, asset, woStartMeasure, woEndMeasure, measureUnit);
		final StringBuilder nonHomogeneousAttributes = new StringBuilder();
		
		if (segments.size() > 1)
		{
			for (LinearSegment s : segments)
			{
				for (String attr : s.attributeNames())
					if (nonHomogeneousAttributes.indexOf(attr) < 0)
					{
						nonHomogeneousAttributes.append(attr).append(", ");
					}
			}
		}
		// Deletes the comma of the last ", " pair; delete's end index is exclusive, so the
		// trailing space remains.
		if (nonHomogeneousAttributes.length() != 0)
			nonHomogeneousAttributes.delete(nonHomogeneousAttributes.length() - 2 , nonHomogeneousAttributes.length() - 1);
		return nonHomogeneousAttributes.length() == 0 ? null : nonHomogeneousAttributes.toString();
	}


	/**
	 * Returns null when no segment overlaps the range or none of the script's parameters match.
	 */
	public static <T> LinearSegment getSegment(PreparedScript<T> script, MboRemote asset,Double woStartMeasure, Double woEndMeasure, String unitMeasure) throws RemoteException, MXException
	{
		List<LinearSegment> res = getSegments(script, asset, woStartMeasure, woEndMeasure, unitMeasure);
		return res != null && !res.isEmpty() ? res.get(0) : null;
	}

	public static <T> List<LinearSegment> getSegments(PreparedScript<T> script, MboRemote asset,Double woStartMeasure, Double woEndMeasure, String unitMeasure) throws RemoteException, MXException
	{
		// Without a unit and both measures, every row keeps the default span 0 to 1 and no range
		// filtering happens.
		final boolean mustUseMeasure = unitMeasure != null && woStartMeasure != null && woEndMeasure != null;
		Translate t = MXServer.getMXServer().getMaximoDD().getTranslator();
		MXServer mxServer = MXServer.getMXServer();
		int dbType = mxServer.getDBPlatform();
		String STRING_CONCATENATION_CHAR = "||";
		// platform 2 (SQL Server) concatenates strings with +
		if (dbType == DBManager.DBSQLSERVER)
			STRING_CONCATENATION_CHAR = "+";
		// Separator placed between two concatenated columns, for example ||':-:'|| on most
		// platforms or +':-:'+ on SQL Server, so a pair of values can be matched as one string.
		String hackString = STRING_CONCATENATION_CHAR + "':-:'" + STRING_CONCATENATION_CHAR;
		List <LinearSegment> segments = new ArrayList<LinearSegment>();

		
		MboSetRemote assetSpecs = null;
		assetSpecs = asset.getMboSet("ASSETSPEC");

		assetSpecs.reset(); // Ensures that you are not using the caches

		StringBuilder sqfWhere = new StringBuilder("");
		sqfWhere.append("assetattrid in ( ");

		boolean assetAttributeFound = false;

		// Feature parameters are skipped here and queried from feature specifications below; if no
		// plain parameter remains, the asset query is skipped entirely.
		for (String p : script.getParametersName())
		{
			if (!script.paramIsFeature(p))
			{
				assetAttributeFound = true;
				sqfWhere.append("'").append(SqlFormat.getSQLString(p)).append("',");
			}
		}

		if (assetAttributeFound)
		{
			// Removes the comma after the last quoted name before closing the IN list.
			sqfWhere.deleteCharAt(sqfWhere.length() - 1);
			sqfWhere.append(')');
			assetSpecs.setWhere(sqfWhere.toString());
			
			// make sure the inserting to the arrays preserves measure order for easier manipulation of
			// the resulting lists
			assetSpecs.setOrderBy("STARTMEASURE, ENDMEASURE asc");
			
			for (MboRemote attr = assetSpecs.moveFirst(); attr != null; attr = assetSpecs.moveNext())
			{
				double start  = 0;
				double end = 1;
				if (mustUseMeasure && !attr.isNull("STARTMEASURE") && !attr.isNull("ENDMEASURE")) // add only meaningful segments
				{
					start = attr.getDouble("STARTMEASURE");
					end = attr.getDouble("ENDMEASURE");
					String startMeasureUnitId = attr.getString("STARTMEASUREUNITID");
					String endMeasureUnitId = attr.getString("ENDMEASUREUNITID");
					end = DynamicJobPlanHelper.convertValue(attr, end, endMeasureUnitId, unitMeasure);
					start = DynamicJobPlanHelper.convertValue(attr, start, startMeasureUnitId, unitMeasure);
				
					// Keeps any segment touching the work order range; with range 10 to 20, a
					// segment 5 to 9 is skipped because 9 < 10, while 15 to 30 is kept.
					if (end < woStartMeasure || start > woEndMeasure)// this is a segment that we are not interested
						continue; 
				}
				// The data type is mapped to its internal value so NUMERIC is recognised under any
				// synonym; numeric attributes store NUMVALUE, all others ALNVALUE.
				String dataType = t.toInternalString("DATATYPE", attr.getString("ASSETATTRIBUTE.DATATYPE"));
				if (dataType.equals("NUMERIC"))
					segments.add(new LinearSegment(start, end, attr.getString("ASSETATTRID"), attr.getDouble("NUMVALUE")));
				else
					segments.add(new LinearSegment(start, end, attr.getString("ASSETATTRID"), attr.getString("ALNVALUE")));
			}
			// Clearing the where clause before closing keeps the ASSETSPEC set from staying
			// filtered to the script's attributes.
			assetSpecs.setWhere("");
			assetSpecs.close();
		}


		if (!script.getFeaturesNames().isEmpty())
		{
			MboSetRemote featuresAttrSet;
			// SQL Server needs the id columns converted to varchar before concatenation; both
			// branches match the feature rows identified by the :assetnum and :siteid
			// placeholders.
			if (dbType == DBManager.DBSQLSERVER)
				sqfWhere = new StringBuilder("(convert(varchar(36),refobjectid)"  + hackString + "convert(varchar(36),classstructureid)) IN (select convert(varchar(36),assetfeatureid)" + hackString + "convert(varchar(36),classstructureid) from assetfeature where assetnum = :assetnum and siteid = :siteid ) and refobjectname = 'ASSETFEATURE' ");
			else
				sqfWhere = new StringBuilder("(refobjectid"  + hackString + "classstructureid) IN (select assetfeatureid" + hackString + "classstructureid from assetfeature where assetnum = :assetnum and siteid = :siteid ) and refobjectname = 'ASSETFEATURE' ");
			sqfWhere.append(" and (feature" + hackString + "assetattrid) in ( ");

			for (String featureName : script.getFeaturesNames())
			{
				for (String featureParamName : script.getFeatureParamNames(featureName))
				{
					
					// Each entry has the form FEATURE:-:PARAM with the feature name uppercased,
					// matching feature concatenated with assetattrid through the same separator.
					sqfWhere.append("'").append(SqlFormat.getSQLString(featureName.toUpperCase())).append(":-:").append(SqlFormat.getSQLString(featureParamName)).append("',");
				}
			}

			sqfWhere.deleteCharAt(sqfWhere.length() - 1);
			sqfWhere.append(')');

			featuresAttrSet = asset.getMboSet("$FEATUREATTR", "ASSETFEATURESPEC", sqfWhere.toString());
			
			// make sure the inserting to the arrays preserves measure order for easier manipulation of
			// the resulting lists
			featuresAttrSet.setOrderBy("STARTMEASURE, ENDMEASURE asc");
			
			// Feature segments are named feature:attribute with a single colon, so they stay
			// distinct from plain asset attributes with the same id.
			for (MboRemote featureAttr = featuresAttrSet.moveFirst(); featureAttr != null; featureAttr = featuresAttrSet.moveNext())
			{
				double start  = 0;
				double end = 1;
				
				if (mustUseMeasure && !featureAttr.isNull("STARTMEASURE") && !featureAttr.isNull("ENDMEASURE")) // add only meaningful segments
				{
					start = featureAttr.getDouble("STARTMEASURE");
					end = featureAttr.getDouble("ENDMEASURE");
					String startMeasureUnitId = featureAttr.getString("STARTMEASUREUNITID");
					String endMeasureUnitId = featureAttr.getString("ENDMEASUREUNITID");
					end = DynamicJobPlanHelper.convertValue(featureAttr, end, endMeasureUnitId, unitMeasure);
					start = DynamicJobPlanHelper.convertValue(featureAttr, start, startMeasureUnitId, unitMeasure);
				
					if (end < woStartMeasure || start > woEndMeasure)// this is a segment that we are not interested
						continue; 
				}
				
				String dataType = t.toInternalString("DATATYPE", featureAttr.getString("ASSETATTRIBUTE.DATATYPE"));
				if (dataType.equals("NUMERIC"))
					segments.add(new LinearSegment(start, end, featureAttr.getString("FEATURE") + ":" + featureAttr.getString("ASSETATTRID"), featureAttr.getDouble("NUMVALUE")));
				else
					segments.add(new LinearSegment(start, end, featureAttr.getString("FEATURE") + ":" + featureAttr.getString("ASSETATTRID"), featureAttr.getString("ALNVALUE")));
			}
			
			featuresAttrSet.close();
		}
		
		// Asset and feature segments are merged here, and this aggregated list is what all three
		// public methods work from.
		segments = LinearSegment.aggregate(segments);
		return segments;
	}
}
