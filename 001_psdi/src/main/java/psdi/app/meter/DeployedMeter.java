package psdi.app.meter;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSet;
import psdi.mbo.MboSetRemote;
import psdi.server.MXServer;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;

/**
 * A meter on an asset or location (ASSETMETER, LOCATIONMETER). A new reading entered on it
 * (NEWREADING, NEWREADINGDATE) is kept as a reading record when the meter is saved and becomes its
 * last reading; for a continuous meter the life-to-date total grows by the delta.
 */
public class DeployedMeter extends Mbo implements DeployedMeterRemote
{
    /**
     * For values the meter derives itself, so that no access check, field validation or action
     * rechecks or recomputes them.
     */
    private static final long QUIET = NOACCESSCHECK | NOVALIDATION_AND_NOACTION;

    /**
     * True while an existing reading is being updated. Save then records no new reading, and
     * validateReading skips the date check.
     */
    private boolean isReadingUpdate = false;
    private boolean skipDateUniquenessCheck = false;
    private boolean supressUniquenessError = false;
    private boolean addedOnMeterGroupChange = false;
    private boolean adjustmentIsNegative = false;
    private MboRemote origMRUpdate = null;
    /**
     * Readings changed since the last save. A non-empty list makes save recompute the average,
     * which empties it.
     */
    private List<MboRemote> modifiedReadings = new ArrayList<MboRemote>();
    /**
     * The work order number copied into REFWO of readings recorded afterwards.
     */
    private String enteredFromWO = null;

    public DeployedMeter(MboSet ms) throws MXException, RemoteException
    {
        super(ms);
    }

    /**
     * A continuous meter's new reading is measured from its last reading (PREVIOUSREADING).
     */
    public void init() throws MXException
    {
        super.init();
        try
        {
            // A new meter or one without a last reading has nothing to measure from.
            MeterRemote meter = toBeAdded() || isNull("lastreading") ? null : getTheMeter();
            if (meter != null && meter.isContinuous())
                setValue("previousreading", getString("lastreading"), QUIET);
        }
        catch (RemoteException e)
        {
            // init may only throw MXException, so a remote failure is wrapped.
            throw new MXSystemException("system", "remoteexception", e);
        }
    }

    /**
     * The meter (METER) this is one of.
     */
    public MeterRemote getTheMeter() throws MXException, RemoteException
    {
        // Null when no METER row has this meter's name.
        return (MeterRemote) getMboSet("$THEMETER", "METER", "metername = :metername").getMbo(0);
    }

    /**
     * The relationship of the meter's reading records.
     */
    protected String getReadingRelationship()
    {
        return "METERREADING";
    }

    public boolean getIsReadingUpdate()
    {
        return isReadingUpdate;
    }

    public void setIsReadingUpdate(boolean update)
    {
        isReadingUpdate = update;
    }

    public void setSkipDateUniquenessCheck(boolean skip)
    {
        skipDateUniquenessCheck = skip;
    }

    public boolean getSupressUniquenessErrorFlag()
    {
        return supressUniquenessError;
    }

    public boolean isCurrentlyBeingAddedOnMeterGroupChange()
    {
        return addedOnMeterGroupChange;
    }

    public void setAdjustmentIsNegative(boolean negative)
    {
        adjustmentIsNegative = negative;
    }

    /**
     * The reading record an adjustment of the meter comes from.
     */
    public void setOrigMRUpdate(MboRemote reading)
    {
        origMRUpdate = reading;
    }

    /**
     * A reading record changed, so the meter's average is worked out again when it is saved.
     */
    public void addModifiedReadingsForAvgCalc(MboRemote reading)
    {
        modifiedReadings.add(reading);
    }

    /**
     * True when a reading of the date is not older than the meter's last reading.
     */
    public boolean isReadingMostRecentReading(Date readingDate) throws MXException, RemoteException
    {
        // An equal date counts as most recent. With no last reading date, every date does.
        return isNull("lastreadingdate") || !readingDate.before(getDate("lastreadingdate"));
    }

    /**
     * The entered value must be a number in the user's locale.
     */
    public void validateALNEnteredDecimalValue(String attributeName) throws MXException, RemoteException
    {
        try
        {
            // Parsed in the user's locale, so "1,5" passes only where the comma is the decimal
            // mark.
            MXFormat.stringToDouble(getString(attributeName), getUserInfo().getLocale());
        }
        catch (Exception e)
        {
            throw new MXApplicationException("meter", "invalidDecimal", new Object[] { getString(attributeName) });
        }
    }

    /**
     * A new reading may not be dated like a reading the meter already has.
     */
    public void validateReading(Mbo mbo) throws MXException, RemoteException
    {
        // No date entered means there is nothing to compare.
        if (skipDateUniquenessCheck || isReadingUpdate || isNull("newreadingdate"))
            return;
        MboSetRemote readings = getMboSet(getReadingRelationship());
        // Stops at the first null row. Date.equals compares to the millisecond, so readings at
        // different times of the same day do not clash.
        for (int i = 0; readings.getMbo(i) != null; i++)
        {
            MboRemote r = readings.getMbo(i);
            if (!r.isNull("readingdate") && r.getDate("readingdate").equals(getDate("newreadingdate")))
                throw new MXApplicationException("meter", "readingDateNotUnique", new Object[] { getString("metername") });
        }
    }

    /**
     * A reading entered from a work order records the work order.
     */
    public void handleAssetMeterLocMeterForWOEnterMeterReading() throws MXException, RemoteException
    {
        MboRemote owner = getOwner();
        // Only a work order owner is recorded. Any other owner leaves enteredFromWO as it was.
        if (owner != null && owner.isBasedOn("WORKORDER"))
            enteredFromWO = owner.getString("wonum");
    }

    /**
     * On a new meter, a last reading entered with its date is its first reading.
     */
    public void whenDMIsNewAndFirstReadingIsEnteredViaLastReading() throws MXException, RemoteException
    {
        // Applies only to a new meter with a last reading and no entered new reading, so an
        // entered new reading is never overwritten.
        if (!toBeAdded() || isNull("lastreading") || !isNull("newreading"))
            return;
        setValue("newreading", getString("lastreading"), QUIET);
        // A null last reading date leaves the date empty, and recordNewReading then uses the
        // server's date.
        setValue("newreadingdate", getDate("lastreadingdate"), QUIET);
    }

    /**
     * Fills a new meter from a meter of the asset's or location's meter group.
     */
    public void meterInGroupToDeployedMeter(MboRemote meterInGroup, boolean addedOnGroupChange, boolean supressUniquenessError)
        throws MXException, RemoteException
    {
        addedOnMeterGroupChange = addedOnGroupChange;
        this.supressUniquenessError = supressUniquenessError;
        String[] attrs = { "metername", "sequence", "rollover", "readingtype", "avgcalcmethod", "slidingwindowsize",
                "measureunitid" };
        for (String a : attrs)
            if (!meterInGroup.isNull(a) && getMboSetInfo().getMboValueInfo(a.toUpperCase()) != null)
                setValue(a, meterInGroup.getString(a), QUIET);
    }

    /**
     * The meter's name, and its sequence, are unique among the meters of its asset or location
     * (its set under that owner); a meter read or posted on its own, in a set of every asset's
     * meters, has its name compared with the other meters of its asset or location (SAMEMETER).
     */
    public void appValidate() throws MXException, RemoteException
    {
        super.appValidate();
        MeterService service = (MeterService) MXServer.getMXServer().lookup("METER");
        // Under an owner, uniqueness is checked within the owner's set. Without one, no other
        // meter of the same name may exist (SAMEMETER).
        if (getOwner() != null)
        {
            service.meterUniqueToSet(this);
            service.meterSequenceUniqueToSet(this);
        }
        else if (!getMboSet("SAMEMETER").isEmpty())
            throw new MXApplicationException("meter", isBasedOn("ASSETMETER") ? "alreadyOnAsset" : "alreadyOnLocation",
                new Object[] { getString("metername") });
    }

    /**
     * Keeps a new reading as a reading record and makes it the last reading.
     */
    public void save() throws MXException, RemoteException
    {
        // Recording runs before the average so the new reading counts in it. Both run before
        // super.save so their values are on the meter when it is saved.
        if (!toBeDeleted() && !isNull("newreading") && !isReadingUpdate)
            recordNewReading();
        if (!modifiedReadings.isEmpty())
            recalculateAverage();
        super.save();
    }

    private void recordNewReading() throws MXException, RemoteException
    {
        // With no entered date, the reading is dated with the server's current time.
        Date date = isNull("newreadingdate") ? MXServer.getMXServer().getDate() : getDate("newreadingdate");
        MeterRemote meter = getTheMeter();
        boolean continuous = meter != null && meter.isContinuous();
        boolean mostRecent = isReadingMostRecentReading(date);
        // the last reading's date is checked (FldDeployedMeterLastReadingDate: not in the future)
        // before anything of the reading is kept
        if (mostRecent)
            setValue("lastreadingdate", date, NOACCESSCHECK | NOACTION);
        // Added without an access check, so recording does not depend on the user's rights to the
        // reading relationship.
        MboRemote reading = getMboSet(getReadingRelationship()).add(NOACCESSCHECK);
        reading.setValue("metername", getString("metername"), QUIET);
        reading.setValue("siteid", getString("siteid"), QUIET);
        reading.setValue("reading", getString("newreading"), QUIET);
        reading.setValue("readingdate", date, QUIET);
        // Defaults the inspector to the user's person id.
        reading.setValue("inspector", isNull("inspector") ? getUserInfo().getPersonId() : getString("inspector"), QUIET);
        if (continuous)
        {
            reading.setValue("delta", getDouble("deltavalue"), QUIET);
            // E.g. a life-to-date of 1000 and a delta of 50 give 1050.
            setValue("lifetodate", getDouble("lifetodate") + getDouble("deltavalue"), QUIET);
        }
        // REFWO is set only when the reading object has that attribute.
        if (enteredFromWO != null && hasRefWO(reading))
            reading.setValue("refwo", enteredFromWO, QUIET);
        // A backdated reading is kept as a record but leaves the last reading as it was.
        if (mostRecent)
        {
            setValue("lastreading", getString("newreading"), QUIET);
            if (continuous)
                setValue("previousreading", getString("newreading"), QUIET);
            setValue("lastreadinginspctr", reading.getString("inspector"), QUIET);
        }
        modifiedReadings.add(reading);
        // Cleared so the next save does not record the same reading again. Deltavalue goes back to
        // 0 so it is not added to lifetodate twice.
        setValueNull("newreading", QUIET);
        setValueNull("newreadingdate", QUIET);
        setValue("deltavalue", 0, QUIET);
    }

    private static boolean hasRefWO(MboRemote reading)
    {
        // The reading must be a local Mbo, or this cast throws ClassCastException.
        return ((Mbo) reading).getMboSetInfo().getMboValueInfo("REFWO") != null;
    }

    /**
     * The average (units a day) of a continuous meter over its readings: the sum of the deltas
     * over the days from the first reading to the last.
     */
    private void recalculateAverage() throws MXException, RemoteException
    {
        // Cleared first, so the list empties even when no average is computed.
        modifiedReadings.clear();
        MeterRemote meter = getTheMeter();
        // Only continuous meters whose object has an AVERAGE attribute get an average.
        if (meter == null || !meter.isContinuous() || getMboSetInfo().getMboValueInfo("AVERAGE") == null)
            return;
        MboSetRemote readings = getMboSet(getReadingRelationship());
        Date first = null;
        Date last = null;
        double sum = 0;
        double firstDelta = 0;
        for (int i = 0; readings.getMbo(i) != null; i++)
        {
            MboRemote r = readings.getMbo(i);
            // Deleted and undated readings do not count.
            if (r.toBeDeleted() || r.isNull("readingdate"))
                continue;
            Date d = r.getDate("readingdate");
            sum += r.getDouble("delta");
            if (first == null || d.before(first))
            {
                first = d;
                firstDelta = r.getDouble("delta");
            }
            if (last == null || d.after(last))
                last = d;
        }
        // The earliest reading's delta covers time before the first date, so it is left out. E.g.
        // deltas 5, 100, 60 over 20 days give 160 / 20 = 8 a day.
        sum -= firstDelta;
        // 86400000 ms is a day, and fractional days count.
        double days = first == null ? 0 : (last.getTime() - first.getTime()) / 86400000.0;
        // With one reading, or all readings on the same instant, days is 0 and the average is left
        // unchanged.
        if (days > 0)
            setValue("average", sum / days, QUIET);
    }
}
