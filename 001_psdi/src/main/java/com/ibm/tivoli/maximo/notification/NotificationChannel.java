/*
 * Delivers an event notification to each user subscribed to an object structure record. A
 * subscription is skipped while it is snoozed or when its user condition fails. Otherwise a
 * payload is built from a message template, an OSLC serialization or the default template. If the
 * event names a message topic and a producer is available, the payload joins the record's
 * transaction for the message hub. If not, a property map is either written to the notification
 * queue through the MIC service or stored as an OSUSERNOTIFICATION row. Two fields are shared
 * across calls: syntheticEvent, set by the user-initiated entry point, makes this class save and
 * commit itself, and asUser is recomputed for each subscription before the JSON metadata is built.
 */
package com.ibm.tivoli.maximo.notification;

import com.ibm.json.java.JSONObject;
import com.ibm.tivoli.maximo.messagehub.Message;
import com.ibm.tivoli.maximo.messagehub.MessageHubProducer;
import com.ibm.tivoli.maximo.messagehub.MessageHubProviderFactory;
import com.ibm.tivoli.maximo.oslc.OslcUtils;

import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import psdi.iface.mic.MicService;
import psdi.iface.mic.MicUtil;
import psdi.iface.mos.ConversionUtil;
import psdi.iface.mos.OSEvent;
import psdi.iface.util.SecurityUtil;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.txn.MXTransaction;
import psdi.util.MXException;

public class NotificationChannel {

	public static final String PERSONTONOTIFY="persontonotify";//personid
	public static final String USERTONOTIFY="usertonotify";//userid
	public static final String PERSONENDPOINT="personendpoint";
	public static final String EVENTOBJECTID="eventobjectid";
	public static final String EVENTOSNAME="eventosname";
	public static final String NOTIFICATION="notification";
	public static final String NOTIFICATIONTIME="notificationtime";
	public static final String EVENTNAME="eventname";
	public static final String USERNOTFOPTION = "usernotfoption"; 
	public static final String MAXPUSHPROJECTNAME = "maxpushprojectname";
	/**
	 * Set true by notifyUser(String, MboRemote, String) and not reset anywhere here. While it is
	 * true, saveNotification saves and closes its set, the per-subscription notifyUser saves and
	 * commits the transaction, and the queue write receives the flag.
	 */
	private boolean syntheticEvent = false; 
	/**
	 * Recomputed in each per-subscription notifyUser from the notification type before
	 * appendNotfJO reads it to choose between the person id and the user id.
	 */
	private boolean asUser = false; 
		
	
	  /**
	   * Clears the snooze time and user condition on the subscription row that matches the
	   * structure, record id, user and event, so they stop applying once one notification has gone
	   * through. The binds are set by index, so setting 4 before 3 does not change the query.
	   */
	  private void updateSnoozeForSubscriptionMbo(MboRemote mbo,String osName,String eventName,String eventForUser) throws RemoteException, MXException
	  {
	    SqlFormat sqf= new SqlFormat(mbo.getUserInfo(),"intobjectname = :1 and objectid = :2 and eventforuser=:3 and eventname=:4");
	    sqf.setObject(1, "OSUSERSUBSCRIPTION", "INTOBJECTNAME", osName);
	    sqf.setLong(2,mbo.getUniqueIDValue());
	    sqf.setObject(4, "OSUSERSUBSCRIPTION", "EVENTNAME", eventName);
	    sqf.setObject(3, "OSUSERSUBSCRIPTION", "EVENTFORUSER", eventForUser);
	    
	   MboRemote mbosub= mbo.getMboSet("$mysub","OSUSERSUBSCRIPTION",sqf.format()).moveFirst();
	   mbosub.setValueNull("snoozetime");
	   mbosub.setValueNull("usercondition");
	 }
	  
	  /**
	   * Adds a "notificationmeta" object to the payload. When asUser is set, it also writes the
	   * looked-up user id into the caller's properties map under USERTONOTIFY, which the later
	   * queue write then carries.
	   */
	  private void appendNotfJO(JSONObject msgJo, long timeStamp,Map<String,String> properties,OSEvent event,OSEventInfo eventInfo,OSSubscriptionInfo notifcationInfo) throws RemoteException, MXException
	  {
		 String personToNotify =  properties.get(PERSONTONOTIFY);
		  JSONObject jo = new JSONObject();
		  jo.put("timestamp", ConversionUtil.dateToString(new Date(timeStamp)));
		  jo.put("eventname", eventInfo.getEventName());
		  jo.put("osname", event.getOsName());
		  jo.put("memo",getEventDescription(personToNotify,event,eventInfo));
		  jo.put("usewith", eventInfo.getUseWith());
		  if(!asUser){
			  jo.put("persontonotify", personToNotify);
		  }else{
			  //if asUser is true, set userid to useNotf and put the userid in properties
			  String userYoNotify = getUserToNotify(personToNotify);
			  jo.put("persontonotify", userYoNotify);
			  properties.put(USERTONOTIFY, userYoNotify);
		  }
		  msgJo.put("notificationmeta",jo); 

	  }
	  
	  /**
	   * Reads the person's language and then asks the event cache for the description in that
	   * language; the person set is closed in finally even if the read fails.
	   */
	  private String getEventDescription(String personToNotify,OSEvent event,OSEventInfo eventInfo) throws RemoteException, MXException{
		MboSetRemote personSet= MXServer.getMXServer().getMboSet("PERSON", event.getOsRootMbo().getUserInfo());
		// Exact match makes the QBE value match the whole personid rather than act as a pattern.
		personSet.setQbeExactMatch(true);
		personSet.setQbe("personid", personToNotify);
		String langCode;
		try
		{
			langCode=personSet.moveFirst().getString("language");
		}
		finally
		{
			personSet.close();
		}
		return OSEventCache.getInstance().getEventDesc(eventInfo.getOSName(), eventInfo.getEventName(), langCode);
	  }
	  /*
	   * This function is for a user initiated case; the transaction is saved and committed here.
	   */
	  
	  public void notifyUser(String osName,MboRemote mbo,String eventName) throws RemoteException, MXException
	  {
		  // Must be set before the loop so each per-subscription pass and saveNotification save
		  // and commit on their own.
		  this.syntheticEvent = true;
		  OSEvent osEvent = new OSEvent(osName,null,null,mbo,null);
	  
		  Long objectid = osEvent.getOsRootMbo().getUniqueIDValue();
		  // The outer map is keyed by event name and the inner map by subscriber; an empty or
		  // missing result means no one is listening.
		  Map<String, Map<String, OSSubscriptionInfo>> map =  OSSubscriptionCache.getInstance().getListenersForResource(osName, objectid);
		  if(map == null || map.size()== 0)
		  {
			  return ;
		  }
		  Map<String,OSSubscriptionInfo> userSubMap = map.get(eventName);
		  if(userSubMap == null)
		  {
			  return ;
		  }
		  OSEventInfo eventInfo = OSEventCache.getInstance().getEventInfo(osName, eventName); 
		  Set<Map.Entry<String, OSSubscriptionInfo>> userSubSet = userSubMap.entrySet();
		  for(Map.Entry<String, OSSubscriptionInfo> userSubEntry:userSubSet)
		  {
			  notifyUser(osEvent,eventInfo,userSubEntry.getValue());
		  }
	  }

	  /**
	   * Handles one subscription in order: snooze and condition checks, payload building, then
	   * either the message hub, the queue or a stored notification.
	   */
	  public void notifyUser(OSEvent event,OSEventInfo eventInfo,OSSubscriptionInfo notifcationInfo) throws RemoteException,MXException
	  {
		  
		  Date snoozeTill = notifcationInfo.getSnoozeTill();
		  String userCondition = notifcationInfo.getUserCondition();
		  MboRemote mbo = event.getOsRootMbo();
		  String osName  = event.getOsName();
		  // Snoozed while the server time is at or before snoozeTill; for example, with snoozeTill
		  // at 10:00 and now at exactly 10:00, the compare gives 0 and the notification is
		  // skipped.
		  if(snoozeTill != null && MXServer.getMXServer().getDate().compareTo(snoozeTill) <= 0)
		  {
			  MicUtil.INTEGRATIONLOGGER.info("skipping notification for event " +eventInfo.getEventName()+" for os "+osName+ " on mbo with id "+mbo.getUniqueIDValue() + " as its snoozed by user");
			  return ;
		  }
		  
		  // The condition is evaluated against the root record of the event.
		  if(userCondition != null && !userCondition.isEmpty())
		  {
			  boolean userFilterPassed =  MicUtil.parseCondition(userCondition, mbo);
			  if(!userFilterPassed)
			  {
				  MicUtil.INTEGRATIONLOGGER.info("skipping notification for event " +eventInfo.getEventName()+" for os "+osName+ " on mbo with id "+mbo.getUniqueIDValue()+ " as its filtered by user condition");
				  return ;
			  }
		  }
		  
		  String msgTemplate = null;
		  String templateName = null;
		  // Only one source is chosen, in this order: the subscription's message template, the
		  // event's OSLC template name, then the event's message template. Choosing a template
		  // name leaves mti null.
		  if(notifcationInfo.getMessageTemplate() != null)
		  {
			  msgTemplate = notifcationInfo.getMessageTemplate();
		  }
		  else if(eventInfo.getTemplateName() != null)
		  {
			  templateName = eventInfo.getTemplateName();
		  }
		  else if(eventInfo.getMessageTemplate() != null)
		  {
			  msgTemplate = eventInfo.getMessageTemplate();
		  }
		  
		  
		  MessageTemplateInfo mti =  msgTemplate==null?null:MessageTemplateCache.getInstance().getMessageTemplate(msgTemplate);
		  String messageText = null;
		  long notfTime = MXServer.getMXServer().getDate().getTime();
		  JSONObject respJson = null;
		  byte[] respData = null;
		  // A silent subscription builds no payload, so messageText, respJson and respData all
		  // stay null.
		  if(!notifcationInfo.isSilent())
			{
				if(mti != null)
				{
					// A text template fills messageText only, and a property template fills
					// respJson only.
					if(mti.isTextMessage())
					{
						messageText = MessageTemplateCache.getInstance().resolveMessageTextTemplate(msgTemplate,mbo,osName);
						
					}
					else
					{
						respJson = MessageTemplateCache.getInstance().resolveMessagePropTemplate(msgTemplate,mbo,osName);
					}
				}
				else
				{
					if(templateName != null)
					{
						// With an OSLC template name, respData holds the serialized record and the
						// default-template JSON is still built. The bytes are used for the message
						// hub, and the JSON is used for the metadata and the queue.
						respData = OslcUtils.serializeResourceAsObject(mbo, osName, templateName, true);
					}
					respJson = MessageTemplateCache.getInstance().resolveMessagePerDefaultTemplate(mbo,osName);
				}
			}
		  if(eventInfo.getMsgTopic() != null)
		  {
			  String topic = eventInfo.getMsgTopic();
			  MessageHubProducer mp = MessageHubProviderFactory.getInstance().getMessageHubProducer(null);
			  if(mp != null)
			  {
				  mp.close();
				  Map<String,String> map = new HashMap<String, String>();
				  String key = eventInfo.getEventName();
				  if(notifcationInfo.getEpName() != null && !notifcationInfo.getEpName().isEmpty())
				  {
					  // The key becomes the event name plus "~" and the endpoint, e.g.
					  // "WOCHANGE~MYEP"; it goes with the message as its header.
					  key += "~"+notifcationInfo.getEpName();
				  }
				  map.put("key", key);
				  
				  // Raw serialized bytes take precedence over the JSON payload.
				  Message msg = new Message(map, respData==null?OslcUtils.jsonToBytes(respJson):respData);
				
				  MsgHubMXTransactable txn = new MsgHubMXTransactable(topic, msg);
				  // The message is handed to the record's transaction rather than sent here. The
				  // return skips the queue, the stored notification and the snooze reset.
				  mbo.getMXTransaction().add(txn);
				  return;
			  }
		  }
		  MXTransaction mxtran = mbo.getMXTransaction();

		  Map<String, String> properties = new HashMap<String, String>();
		  properties.put("destination", "NOTIFICATION");
		  properties.put("INTERFACE", "MXNOTIFICATIONInterface");
		  properties.put("mimetype", "application/json");
		  properties.put("MEAMessageID", OslcUtils.generateUniqueID());
		  // A subscriber stored as an attribute reference resolves to that attribute's value on
		  // the record.
		  properties.put(PERSONTONOTIFY, getPersonToNotify(mbo,notifcationInfo.getEventForUser()));
		  properties.put("endpoint", notifcationInfo.getEpName());
		  properties.put(EVENTOBJECTID,mbo.getUniqueIDValue()+"");
		  properties.put(EVENTOSNAME,osName);
		  properties.put(NOTIFICATION,"1");
		  properties.put(NOTIFICATIONTIME,notfTime+"");
		  properties.put(EVENTNAME,eventInfo.getEventName());
		  // The subscription's own type is used when it is set. Otherwise, if BOTC is not
		  // installed, the person's usernotftype is read. If BOTC is installed and the
		  // subscription has no type, the value stays null.
		  String userNotfType =  notifcationInfo.getUserNotificationType()==null && !MXServer.isBotcInstalled() ? getNotfType(properties.get(PERSONTONOTIFY))
				  : notifcationInfo.getUserNotificationType();
		  properties.put(USERNOTFOPTION, userNotfType);
		  asUser = OSSubscriptionCache.getInstance().isPushNotification(userNotfType);
          // Metadata is attached only when a JSON payload exists, so text and silent notifications
          // carry none.
          if(respJson != null)
        	  appendNotfJO(respJson, notfTime,properties,event,eventInfo,notifcationInfo);
		  // The reset runs only when the subscription actually had a snooze or a condition to
		  // clear.
		  if( notifcationInfo.getSnoozeTill() != null || ( (notifcationInfo.getUserCondition() != null) && (!notifcationInfo.getUserCondition().isEmpty())))
		  {
			  updateSnoozeForSubscriptionMbo(mbo, event.getOsName(), eventInfo.getEventName(),notifcationInfo.getEventForUser());
		  }
		  
		  properties.put(MAXPUSHPROJECTNAME, notifcationInfo.getMaxPushProjectName());
		  boolean sms = false, email = false , silent = false, pushNotification = false;
		  if(userNotfType != null){
			  try {
			  // Translating to the internal NOTFTYPE value lets synonyms match the fixed names
			  // below; if translation fails, the raw value is compared.
			  userNotfType = MXServer.getMXServer().getMaximoDD().getTranslator().toInternalString("NOTFTYPE", userNotfType);
			  }catch(RemoteException |MXException e ){
				  //fall back to the untranslated value
			  }
			  // An unrecognized type leaves every flag false.
			  if(userNotfType.equals("SMS")){
				  sms =true;
			  }else if(userNotfType.equals("EMAIL")){
				  email = true;
			  }else if(userNotfType.equals("SILENT")){
				  silent = true;
			  }else if (userNotfType.equals("PUSHNOTIFICATION")){
				   pushNotification = true;
			  }
		  }
		  //no delivery channel and no endpoint: only store the notification
		  if((email || sms || pushNotification || (notifcationInfo.getEpName() != null))&& !MXServer.isBotcInstalled()){
			  if(respJson != null){
				  
				  writeDataToQueue(mxtran,notifcationInfo.getEventForUser(),properties,mbo.getUserInfo(),OslcUtils.jsonToBytes(respJson),null);
			  }else{
				  writeDataToQueue(mxtran,notifcationInfo.getEventForUser(),properties,mbo.getUserInfo(),null,messageText);
			  }
		  }else{
			  saveNotification(properties,mbo);
		  }
		  if(syntheticEvent)
		  {
			  mxtran.save();
			  mxtran.commit();
		  }
	  }
	  
	/**
	 * Runs a direct JDBC query on a connection taken under a fresh UserInfo's key and returns the
	 * first matching userid. It returns null when there is no row or any exception occurs, and it
	 * frees the connection by the same key in finally.
	 */
	private String getUserToNotify(String personid) throws MXException, RemoteException{
			UserInfo userInfo = SecurityUtil.getNewUserInfo();
			Connection conn = null;
			PreparedStatement stmt = null;
			try
			{
				conn = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());

				stmt = conn.prepareStatement("select userid from maxuser where personid=?");
				stmt.setString(1, personid);

			    ResultSet rs = stmt.executeQuery();
			    
			    if(rs.next()){
			    	return rs.getString(1);
			    }
			    return null;
			}catch (Exception e) {
				
				return null;
			}finally{
				if ( stmt != null)
				{
					try
					{
						stmt.close();
					} catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
				if ( conn != null)
				{
					MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
				}
			}
		}
	  
	/**
	 * Same pattern as getUserToNotify, but it returns the person's usernotftype.
	 */
	private String getNotfType(String personid) throws MXException, RemoteException{
			UserInfo userInfo = SecurityUtil.getNewUserInfo();
			Connection conn = null;
			PreparedStatement stmt = null;
			try
			{
				conn = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());

				stmt = conn.prepareStatement("select usernotftype from person where personid=?");
				stmt.setString(1, personid);

			    ResultSet rs = stmt.executeQuery();
			    
			    if(rs.next()){
			    	return rs.getString(1);
			    }
			    return null;
			}catch (Exception e) {
				
				return null;
			}finally{
				if ( stmt != null)
				{
					try
					{
						stmt.close();
					} catch (SQLException e)
					{
						e.printStackTrace();
					}
				}
				if ( conn != null)
				{
					MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
				}
			}
		}
	  /**
	   * For "attr:owner" the first colon is at index 4, so the attribute read is "owner"; for
	   * ":owner" the colon is at index 0, which gives the same result. Any other value is returned
	   * as a literal person id.
	   */
	  private String getPersonToNotify(MboRemote mbo,String personId) throws RemoteException, MXException
	  {
		  if(personId.startsWith("attr:") || personId.startsWith(":"))
		  {
			  int colonIndex = personId.indexOf(':');
			  String attrName = personId.substring(colonIndex+1);
			  return mbo.getString(attrName);
		  }
		  else
		  {
			  return personId;
		  }
	  }
	  
	  /**
	   * Adds an OSUSERNOTIFICATION row without an access check, reading the lowercase keys that
	   * match the class constants. Unless syntheticEvent is set, the set is neither saved nor
	   * closed here.
	   */
	  private void saveNotification(Map<String,String>  map,MboRemote eventMbo) throws RemoteException, MXException
	  {
		  if(map == null)
		  {
			  return;
		  }
		  MboSetRemote mboSet = eventMbo.getMboSet("$OSUSERNOTIFICATION", "OSUSERNOTIFICATION");
		  MboRemote mbo = mboSet.add(MboConstants.NOACCESSCHECK);
		  mbo.setValue("EVENTNAME", map.get("eventname"));
		  mbo.setValue("INTOBJECTNAME", map.get("eventosname"));
		  String objectId = map.get("eventobjectid");
		  if(objectId != null)
		  {
			  // A missing object id leaves OBJECTID unset; a present one must parse as a long.
			  mbo.setValue("OBJECTID", Long.parseLong(objectId));
		  }
		  mbo.setValue("EVENTFORUSER", map.get("persontonotify"));
		  mbo.setValue("ENDPOINTNAME", map.get("personendpoint"));
		  mbo.setValue("NOTIFICATIONTIME", MXServer.getMXServer().getDate());
		  if(syntheticEvent)
		  {
			  mboSet.save();
			  mboSet.close();
		  }
	  }

	/*
	 * The queue services are reached through the MIC service looked up on MXServer.
	 */
	
	private String getQueueToWrite() throws MXException, RemoteException
	{
		MicService srv = (MicService)MXServer.getMXServer().lookup("MIC");
		return srv.getQueueToWrite();
		
	}
	  
    /**
     * The queue name from the MIC service is added to properties as destjndiname before the write.
     * Callers pass either bytes or text, and the other argument is null.
     */
    public void writeDataToQueue(MXTransaction mxtran,String eventForUser,Map<String,String> properties,UserInfo userInfo,byte[] queueData,String textData) throws MXException, RemoteException
    {
    	String queueName = getQueueToWrite();
    	properties.put("destjndiname", queueName);
    	MicService srv = (MicService)MXServer.getMXServer().lookup("MIC");
    	srv.writeDataToNotificationQueue(mxtran,eventForUser,properties,userInfo,queueData,textData,syntheticEvent);
    }
}
