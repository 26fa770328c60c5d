package com.ibm.tivoli.maximo.notification;

import java.rmi.RemoteException;

import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.messagehub.MessageHubProducer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;

import psdi.txn.MXTransaction;
import psdi.util.MXException;

/**
 * A message for a topic of the message hub that leaves only once the transaction it was added to
 * has committed.
 */
public class MsgHubMXTransactable extends MXTransaction
{
	private final String topic;
	private final Message message;

	public MsgHubMXTransactable(String topic, Message message)
	{
		this.topic = topic;
		this.message = message;
	}

	@Override
	protected void afterCommit() throws MXException, RemoteException
	{
		// Runs only after commit, so a rolled-back transaction sends nothing. With no producer
		// configured, the message is dropped without an error.
		MessageHubProducer producer = MessageHubProviderFactory.getInstance().getMessageHubProducer(null);
		if (producer == null)
			return;
		try
		{
			producer.send(topic, message);
		}
		finally
		{
			// A producer is taken for each message and closed even when send throws.
			producer.close();
		}
	}
}
