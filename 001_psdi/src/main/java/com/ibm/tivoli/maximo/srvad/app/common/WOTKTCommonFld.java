package com.ibm.tivoli.maximo.srvad.app.common;

import java.rmi.RemoteException;

import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValue;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;

/**
 * Keeps the service address of a work order or ticket in step with its asset and location. The
 * asset and location fields ask through it whether the record takes the service address of the
 * new asset or location (or loses its own when they are cleared), and it carries out the
 * accepted change once the field is validated.
 */
public class WOTKTCommonFld
{
	/** The service address attributes that a replacement copies. */
	static final String[] ADDRESS_ATTRS = { "ADDRESSCODE", "DESCRIPTION", "STREETADDRESS", "CITY",
			"STATEPROVINCE", "POSTALCODE", "COUNTRY", "FORMATTEDADDRESS", "LATITUDEY", "LONGITUDEX" };

	/**
	 * NONE has nothing to carry out, REPLACE copies replacement onto the record, and DELETE
	 * removes the record's own service address.
	 */
	private static final int NONE = 0;
	private static final int REPLACE = 1;
	private static final int DELETE = 2;

	/**
	 * Set only when confirm reads a YES answer, and cleared by executeAction and reset. A NO or
	 * CANCEL leaves an earlier pending change as it was.
	 */
	private int pendingAction = NONE;
	private MboRemote replacement = null;
	/** The user last asked, whose answers reset forgets. */
	private UserInfo lastUser = null;

	public WOTKTCommonFld()
	{
	}

	/**
	 * Without a user to ask: the record takes the service address of its asset, else of its
	 * location, else keeps its own.
	 */
	public void executeNonInteractiveFlow(MboValue mbv) throws MXException, RemoteException
	{
		MboRemote record = mbv.getMbo();
		// The asset comes first; the location is tried only when there is no asset or the asset
		// has no service address.
		MboRemote sa = getServiceAddress(record, "ASSET");
		if (sa == null)
			sa = getServiceAddress(record, "LOCATION");
		if (sa != null)
			replaceWith(record, sa);
	}

	/**
	 * True when the user cancelled one of the questions.
	 */
	public boolean hasPromptedAndCancelled(UserInfo userInfo) throws RemoteException
	{
		// Either question cancelled counts. The location answer is read only when the asset
		// question was not cancelled.
		return answer(SACommonWOSR.ASSET_QUESTION, userInfo) == MXApplicationYesNoCancelException.CANCEL
				|| answer(SACommonWOSR.LOCATION_QUESTION, userInfo) == MXApplicationYesNoCancelException.CANCEL;
	}

	/**
	 * True while the question about the asset's service address is unanswered.
	 */
	public boolean needsToConfirmAsset(UserInfo userInfo) throws RemoteException
	{
		// NULL means no answer is stored yet for this user.
		return answer(SACommonWOSR.ASSET_QUESTION, userInfo) == MXApplicationYesNoCancelException.NULL;
	}

	/**
	 * True while the question about the location's service address is unanswered.
	 */
	public boolean needsToConfirmLocation(UserInfo userInfo) throws RemoteException
	{
		return answer(SACommonWOSR.LOCATION_QUESTION, userInfo) == MXApplicationYesNoCancelException.NULL;
	}

	/**
	 * The asset field's value changed: offers the new asset's service address.
	 */
	public int confirmAsset(MboValue assetMbv) throws MXException, RemoteException
	{
		return confirmAsset(assetMbv, null);
	}

	/**
	 * As confirmAsset(MboValue), with the asset found by the caller.
	 */
	public int confirmAsset(MboValue assetMbv, MboRemote asset) throws MXException, RemoteException
	{
		return confirm(assetMbv.getMbo(), asset, "ASSET", SACommonWOSR.ASSET_QUESTION, false);
	}

	/**
	 * The location field's value changed: offers the new location's service address.
	 */
	public int confirmLocation(MboValue locationMbv) throws MXException, RemoteException
	{
		return confirmLocation(locationMbv, null);
	}

	/**
	 * As confirmLocation(MboValue), with the location found by the caller.
	 */
	public int confirmLocation(MboValue locationMbv, MboRemote location) throws MXException, RemoteException
	{
		return confirm(locationMbv.getMbo(), location, "LOCATION", SACommonWOSR.LOCATION_QUESTION, false);
	}

	/**
	 * The location was cleared: offers the asset's service address, or, when the asset has
	 * none, the removal of the record's own.
	 */
	public int confirmReplacementByAssetOrDelete(MboValue assetMbv) throws MXException, RemoteException
	{
		return confirm(assetMbv.getMbo(), null, "ASSET", SACommonWOSR.ASSET_QUESTION, true);
	}

	/**
	 * The asset was cleared: offers the location's service address, or, when the location has
	 * none, the removal of the record's own.
	 */
	public int confirmReplacementByLocationsOrDelete(MboValue mbv) throws MXException, RemoteException
	{
		return confirm(mbv.getMbo(), null, "LOCATION", SACommonWOSR.LOCATION_QUESTION, true);
	}

	/**
	 * Carries out the accepted replacement or removal.
	 */
	public void executeAction(MboValue mbv) throws MXException, RemoteException
	{
		MboRemote record = mbv.getMbo();
		// Both states are cleared afterwards, so a second call does nothing. DELETE removes the
		// record's address only while it still has one.
		if (pendingAction == REPLACE)
			replaceWith(record, replacement);
		else if (pendingAction == DELETE && getRecordAddress(record) != null)
			getRecordAddress(record).delete(11L);
		pendingAction = NONE;
		replacement = null;
	}

	/**
	 * Forgets the answers and the change waiting to be carried out.
	 */
	public void reset() throws RemoteException
	{
		pendingAction = NONE;
		replacement = null;
		// Answers are removed only for the user of the latest confirm. Without any confirm, only
		// the pending change is dropped.
		if (lastUser != null)
		{
			MXServer.getMXServer().removeUserInput(SACommonWOSR.ASSET_QUESTION, lastUser);
			MXServer.getMXServer().removeUserInput(SACommonWOSR.LOCATION_QUESTION, lastUser);
		}
	}

	/**
	 * Asks the question (when a change is on offer and it is not answered yet) and records the
	 * change that the answer accepts. Returns the answer, YES when there was nothing to ask.
	 */
	private int confirm(MboRemote record, MboRemote source, String relationship, String question,
			boolean orDelete) throws MXException, RemoteException
	{
		UserInfo userInfo = record.getUserInfo();
		lastUser = userInfo;
		// When the caller gives the asset or location, it is used as is; otherwise it is looked up
		// through the relationship.
		MboRemote sa = source != null ? firstAddress(source) : getServiceAddress(record, relationship);
		MboRemote own = getRecordAddress(record);
		// Removal is offered only in the ...OrDelete flows, when nothing is offered in its place
		// and the record has an address of its own.
		boolean delete = sa == null && orDelete && own != null;
		// When nothing is on offer, the answer is YES without asking, and no change is recorded.
		if (sa == null && !delete)
			return MXApplicationYesNoCancelException.YES;
		// When the record already has the same address code, there is no question and nothing to
		// copy.
		if (sa != null && own != null && own.getString("ADDRESSCODE").equals(sa.getString("ADDRESSCODE")))
			return MXApplicationYesNoCancelException.YES;

		// With no answer stored, the exception carries the question to the user, and the message
		// key names the change offered. Once it is answered, the next call reads the stored answer
		// instead of asking.
		int input = answer(question, userInfo);
		if (input == MXApplicationYesNoCancelException.NULL)
		{
			String key = delete ? "deleteservaddr" : ("ASSET".equals(relationship) ? "replacebyasset" : "replacebylocation");
			throw new MXApplicationYesNoCancelException(question, "srvad", key);
		}
		// Only YES records a change. NO and CANCEL are returned without touching the pending one.
		if (input == MXApplicationYesNoCancelException.YES)
		{
			pendingAction = delete ? DELETE : REPLACE;
			replacement = sa;
		}
		return input;
	}

	private static int answer(String question, UserInfo userInfo) throws RemoteException
	{
		return MXApplicationYesNoCancelException.getUserInput(question, MXServer.getMXServer(), userInfo);
	}

	/**
	 * The service address of the record's asset or location (relationship ASSET or LOCATION).
	 */
	private static MboRemote getServiceAddress(MboRemote record, String relationship) throws MXException, RemoteException
	{
		// Only the first related asset or location counts; an empty set gives null.
		MboRemote owner = record.getMboSet(relationship).getMbo(0);
		return owner == null ? null : firstAddress(owner);
	}

	private static MboRemote firstAddress(MboRemote addressable) throws MXException, RemoteException
	{
		return addressable.getMboSet("SERVICEADDRESS").getMbo(0);
	}

	/**
	 * The record's own service address set: WOSERVICEADDRESS of a work order, TKSERVICEADDRESS
	 * of a ticket.
	 */
	private static MboSetRemote getRecordAddressSet(MboRemote record) throws MXException, RemoteException
	{
		// Any record not based on WORKORDER is taken as a ticket.
		return record.getMboSet(record.isBasedOn("WORKORDER") ? "WOSERVICEADDRESS" : "TKSERVICEADDRESS");
	}

	private static MboRemote getRecordAddress(MboRemote record) throws MXException, RemoteException
	{
		return getRecordAddressSet(record).getMbo(0);
	}

	/**
	 * Copies the given service address onto the record's own, adding it when there is none.
	 */
	private static void replaceWith(MboRemote record, MboRemote sa) throws MXException, RemoteException
	{
		MboSetRemote set = getRecordAddressSet(record);
		MboRemote own = set.getMbo(0);
		// With no address of its own, the record gets a new one, which then takes the copied
		// values.
		if (own == null)
			own = set.add();
		own.copyValue(sa, ADDRESS_ATTRS, ADDRESS_ATTRS, 11L);
	}
}
