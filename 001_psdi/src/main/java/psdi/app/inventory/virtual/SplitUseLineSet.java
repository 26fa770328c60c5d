package psdi.app.inventory.virtual;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Map;

import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSetRemote;
import psdi.mbo.NonPersistentMboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXMath;

/**
 * Usage lines to be split over the bins and lots of their storeroom: one record per line, with
 * the quantity to split.
 */
public class SplitUseLineSet extends NonPersistentMboSet implements SplitUseLineSetRemote
{
	/**
	 * Set by getSplitUseLineSet. The other methods pair record i of this set with usage line i of
	 * this set.
	 */
	private MboSetRemote invUseLines = null;

	public SplitUseLineSet(MboServerInterface ms) throws RemoteException
	{
		super(ms);
	}

	/**
	 * Fills this set with one record for each usage line of the set, and returns it.
	 */
	public MboSetRemote getSplitUseLineSet(MboSetRemote invUseLineSet) throws MXException, RemoteException
	{
		invUseLines = invUseLineSet;
		// Cleared so a second call replaces the records instead of appending to them.
		clear();
		for (int i = 0; invUseLineSet.getMbo(i) != null; i++)
		{
			MboRemote line = invUseLineSet.getMbo(i);
			MboRemote split = addAtEnd();
			String[] copied = { "invusenum", "itemnum", "itemsetid", "fromstoreloc", "siteid", "invuselinenum", "quantity" };
			split.copyValue(line, copied, copied, 11L);
		}
		return this;
	}

	/**
	 * Splits the quantity of each record over the bins and lots of the storeroom that have a
	 * balance, in bin order: a LINESPLIT record of the usage line per bin and lot taken from. A
	 * bin gives the later lines only what the earlier ones left of its balance.
	 * Returns the split records of the last line, or null when there was nothing to split.
	 */
	public MboSetRemote autoSplitRecordSet() throws MXException, RemoteException
	{
		MboSetRemote lineSplits = null;
		Map<Long, Double> takenFrom = new HashMap<Long, Double>();
		// Stops at the end of the shorter set. With no usage lines set, nothing is split and null
		// is returned.
		for (int i = 0; getMbo(i) != null && invUseLines != null && invUseLines.getMbo(i) != null; i++)
		{
			MboRemote split = getMbo(i);
			MboRemote line = invUseLines.getMbo(i);
			double remaining = split.getDouble("quantity");
			MboSetRemote balances = line.getMboSet("$splitbalances", "INVBALANCES", "itemnum = :itemnum and itemsetid = :itemsetid and location = :fromstoreloc and siteid = :siteid and curbal > 0");
			balances.setOrderBy("binnum, lotnum");
			balances.reset();
			lineSplits = line.getMboSet("LINESPLIT");
			// Quantity left when the balances run out stays unsplit, so validateSplitLines then
			// reports the shortfall.
			for (int b = 0; remaining > 0 && balances.getMbo(b) != null; b++)
			{
				MboRemote balance = balances.getMbo(b);
				Long id = Long.valueOf(balance.getUniqueIDValue());
				double before = takenFrom.containsKey(id) ? takenFrom.get(id).doubleValue() : 0;
				double taken = Math.min(remaining, balance.getDouble("curbal") - before);
				// A balance already used up by earlier lines adds no split.
				if (taken <= 0)
					continue;
				takenFrom.put(id, Double.valueOf(before + taken));
				MboRemote lineSplit = lineSplits.add();
				lineSplit.setValue("frombin", balance.getString("binnum"), 3L);
				lineSplit.setValue("fromlot", balance.getString("lotnum"), 3L);
				lineSplit.setValue("quantity", taken, 3L);
				remaining -= taken;
			}
		}
		return lineSplits;
	}

	/**
	 * The split of each usage line (its LINESPLIT records) must add up to the quantity to split.
	 */
	public void validateSplitLines() throws MXException, RemoteException
	{
		for (int i = 0; getMbo(i) != null && invUseLines != null && invUseLines.getMbo(i) != null; i++)
		{
			MboRemote split = getMbo(i);
			MboSetRemote lineSplits = invUseLines.getMbo(i).getMboSet("LINESPLIT");
			double total = 0;
			// Splits marked for deletion do not count toward the total.
			for (int j = 0; lineSplits.getMbo(j) != null; j++)
				if (!lineSplits.getMbo(j).toBeDeleted())
					total = MXMath.add(total, lineSplits.getMbo(j).getDouble("quantity"));
			// The total must equal the quantity exactly; any difference throws with the line
			// number, the total and the quantity.
			if (total != split.getDouble("quantity"))
				throw new MXApplicationException("inventory", "splitQtyNotMatch",
					new Object[] { split.getString("invuselinenum"), "" + total, split.getString("quantity") });
		}
	}

	/**
	 * Each usage line's split (its LINESPLIT records) becomes its INVUSELINESPLIT records, in
	 * place of those of an earlier split.
	 */
	public void addInvUseLineSplitRecords() throws MXException, RemoteException
	{
		for (int i = 0; invUseLines != null && invUseLines.getMbo(i) != null; i++)
		{
			MboRemote line = invUseLines.getMbo(i);
			MboSetRemote lineSplits = line.getMboSet("LINESPLIT");
			MboSetRemote records = line.getMboSet("INVUSELINESPLIT");
			// Earlier records are marked for deletion first, so running this again replaces the
			// split rather than adding to it.
			records.deleteAll();
			for (int j = 0; lineSplits.getMbo(j) != null; j++)
			{
				MboRemote lineSplit = lineSplits.getMbo(j);
				// Splits marked for deletion produce no record.
				if (lineSplit.toBeDeleted())
					continue;
				MboRemote record = records.add(NOACCESSCHECK);
				String[] fromLine = { "itemnum", "itemsetid", "fromstoreloc", "siteid", "orgid" };
				record.copyValue(line, fromLine, fromLine, 11L);
				String[] fromSplit = { "frombin", "fromlot", "fromconditioncode", "rotassetnum", "quantity" };
				record.copyValue(lineSplit, fromSplit, fromSplit, 11L);
			}
		}
	}
}
