package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;
import psdi.mbo.MboRemote;
import psdi.util.MXException;

/** Groups the feature records of an asset into one data set a feature. */
class DefaultDataSetGrouper
{
	private final Features features;

	private final Map<String, DataSet> sets = new HashMap<String, DataSet>();

	DefaultDataSetGrouper(Features features)
	{
		this.features = features;
	}

	/** The data set of the feature, made from the record when the feature has none yet. */
	DataSet getSet(String feature, MboRemote mbo) throws RemoteException, MXException
	{
		// One set per feature name. The first record of a feature builds its set, and later
		// records reuse it.
		DataSet set = sets.get(feature);
		if (set == null)
		{
			set = features.newChild(mbo, feature);
			sets.put(feature, set);
		}
		return set;
	}
}
