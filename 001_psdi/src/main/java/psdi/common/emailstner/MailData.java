/*
 * Holds one received mail as plain mutable fields: header strings, sent and received dates, the
 * message body, the body parts, the person and UserInfo it is recorded for, and the cid URIs found
 * in its img tags. Three package-visible flags steer inline image handling, and only
 * setHandleCidImages consults server configuration to set one. Getters and setters hand over the
 * stored objects themselves, so a Vector or List passed in stays shared with the caller.
 */
package psdi.common.emailstner;

import java.util.Date;
import java.util.List;
import java.util.Vector;

import psdi.security.UserInfo;
import psdi.server.MXServer;

/**
 * One mail read from the listener's mailbox: its headers, message body and the body parts to
 * attach, and the person and user it is recorded for.
 */
public class MailData
{
    private String subject = null;
    private String from = null;
    private String replyTo = null;
    private String to = null;
    private String cc = null;
    private String bcc = null;
    private String mailer = null;
    private String priority = null;
    private String mailId = null;
    private String messageBody = null;
    private String personId = null;
    private String action = null;
    private String objectName = null;
    private Date receiveDate = null;
    private Date sentDate = null;
    /**
     * Raw Vector of body parts to attach; null until setBodyParts is called.
     */
    private Vector bodyParts = null;
    private UserInfo inbCommUserInfo = null;
    /**
     * Cid URIs taken from img src attributes of the body; null until set, and kept as the very
     * list given.
     */
    private List<String> imgSrcCidUris = null;

    /**
     * Inline images of an HTML body (img src="cid:...") are attached and pointed at their
     * attachment (mxe.listener.handlecidimages, on unless 0).
     */
    boolean handleCidImages = false;
    /**
     * Starts false and is only ever set to true, never reset on the same object.
     */
    boolean msgBodyContainsHtml = false;
    boolean msgBodyContainsCidUris = false;

    public void setHandleCidImages()
    {
        // Any value other than exactly "0" turns handling on, so a missing property (default "1"),
        // "false" or " 0" all leave it on.
        handleCidImages = !"0".equals(MXServer.getMXServer().getProperty("mxe.listener.handlecidimages", "1"));
    }

    public void setMsgBodyContainsHtml()
    {
        msgBodyContainsHtml = true;
    }

    public void setMsgBodyContainsCidUris()
    {
        msgBodyContainsCidUris = true;
    }

    public String getSubject() { return subject; }

    public void setSubject(String subject) { this.subject = subject; }

    public String getFrom() { return from; }

    public void setFrom(String from) { this.from = from; }

    public String getReplyTo() { return replyTo; }

    public void setReplyTo(String replyTo) { this.replyTo = replyTo; }

    public String getTo() { return to; }

    public void setTo(String to) { this.to = to; }

    public String getCC() { return cc; }

    public void setCC(String cc) { this.cc = cc; }

    public String getBCC() { return bcc; }

    public String getMailer() { return mailer; }

    public void setMailer(String mailer) { this.mailer = mailer; }

    public String getPriority() { return priority; }

    public void setPriority(String priority) { this.priority = priority; }

    public String getMailId() { return mailId; }

    public void setMailId(String mailId) { this.mailId = mailId; }

    public String getMessageBody() { return messageBody; }

    public void setMessageBody(String messageBody) { this.messageBody = messageBody; }

    public String getPersonId() { return personId; }

    public void setPersonId(String personId) { this.personId = personId; }

    public String getAction() { return action; }

    public String getObjectName() { return objectName; }

    public Date getReceiveDate() { return receiveDate; }

    public void setReceiveDate(Date receiveDate) { this.receiveDate = receiveDate; }

    public Date getSentDate() { return sentDate; }

    public void setSentDate(Date sentDate) { this.sentDate = sentDate; }

    public Vector getBodyParts() { return bodyParts; }

    /**
     * Keeps the caller's Vector, so later changes to it show through getBodyParts.
     */
    public void setBodyParts(Vector bodyParts) { this.bodyParts = bodyParts; }

    public UserInfo getInbCommUserInfo() { return inbCommUserInfo; }

    public void setInbCommUserInfo(UserInfo userInfo) { this.inbCommUserInfo = userInfo; }

    public List<String> getImgSrcCidUris() { return imgSrcCidUris; }

    /**
     * Keeps the caller's list rather than a copy.
     */
    public void setImgSrcCidUris(List<String> uris) { this.imgSrcCidUris = uris; }
}
