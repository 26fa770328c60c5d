package com.ibm.tivoli.maximo.srvad.app.common;

import java.rmi.RemoteException;

import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;

/**
 * What work orders and tickets share about their service address: the questions that offer to
 * take the address of the record's asset or location, and the user's answers to them.
 */
public class SACommonWOSR
{
	/** The question that offers the asset's service address. */
	public static final String ASSET_QUESTION = "SAREPLACEBYASSET";

	/** The question that offers the location's service address. */
	public static final String LOCATION_QUESTION = "SAREPLACEBYLOCATION";

	/**
	 * True when the user accepted the asset's service address for the record.
	 */
	public static boolean isUsingAssetsSA(UserInfo userInfo) throws RemoteException
	{
		// The answer is kept per user and question, so this holds only once the question was asked
		// and answered; NO, CANCEL and no answer yet all read as false.
		return MXApplicationYesNoCancelException.getUserInput(ASSET_QUESTION, MXServer.getMXServer(), userInfo)
				== MXApplicationYesNoCancelException.YES;
	}

	/**
	 * True when the user accepted the location's service address for the record.
	 */
	public static boolean isUsingLocationsSA(UserInfo userInfo) throws RemoteException
	{
		// As for the asset question.
		return MXApplicationYesNoCancelException.getUserInput(LOCATION_QUESTION, MXServer.getMXServer(), userInfo)
				== MXApplicationYesNoCancelException.YES;
	}
}
