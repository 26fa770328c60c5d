/*
 * Captures what a bus call needs from an OslcRequest (the cacheName and tenantCode query
 * parameters, the app list, the lean-JSON flag, a where map and the calling user) so that the
 * request can be serialized and rebuilt elsewhere. The OslcRequest and UserInfo are transient, so
 * only the login name survives serialization, and readObject uses it to restore a user. Without a
 * request, the constructor falls back to the system user and leaves every other field null.
 */
package com.ibm.tivoli.maximo.oslc.provider.bus;

import com.ibm.oslc.query.parser.symbols.IOslcTerm;
import com.ibm.tivoli.maximo.oslc.provider.OslcRequest;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.security.SecurityService;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;

public class BusRequest implements java.io.Serializable {

  /**
   * Maps each identifier to its values with the quotes removed, built by getWhereMap. It stays
   * null when there is no request or the request has no OSLC query.
   */
  private Map<String, String[]> where = null;
  
  /**
   * Transient, so readObject rebuilds it after deserialization.
   */
  private transient UserInfo userInfo;
  private boolean leanJson = false;
  /**
   * Transient, so a deserialized copy returns null from getOslcRequest.
   */
  private transient OslcRequest request = null;
  /**
   * Login name that readObject authenticates again after deserialization. It is null when the
   * object was built without a request.
   */
  private String      reqloginUserId = null;
  private String cacheName = null;
  private String tenantCode = null;
  private String apps = null;
  
  public boolean isLeanJson() {
    return leanJson;
  }

  public OslcRequest getOslcRequest() {
    return this.request;
  }

  /**
   * Restores userInfo after default fields are read: the system user when multi-tenancy is
   * enabled or no login was recorded, otherwise a fresh authentication of reqloginUserId. Failures are only printed,
   * leaving userInfo null.
   */
  private void readObject(java.io.ObjectInputStream in)
      throws IOException, ClassNotFoundException {
    in.defaultReadObject();
    if (MXServer.isMTEnabled() || reqloginUserId == null) {
      try {
        SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
        userInfo = secServ.getSystemUserInfo();
        
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      try {
        SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
        // reqloginUserId is set here; a request built without an OslcRequest takes the system user
        // branch above.
        UserInfo userInfo = secServ.authenticateUser(reqloginUserId, true);
        userInfo.setLocalSession(true);
        this.userInfo = userInfo;
      } catch (RemoteException | MXException e) {
        e.printStackTrace();
      }
    }
  }
  
  public BusRequest(OslcRequest request) {
    this.request = request;
    if (request != null) {
      cacheName = request.getQueryParam("cacheName");
      tenantCode = request.getQueryParam("tenantCode");
      apps = request.getApps(); 
      if (request.getOslcQuery() != null) {
        List<IOslcTerm> whereTerms = request.getOslcQuery().getOslcWhere();
        where = getWhereMap(whereTerms);
      }
      this.userInfo=request.getUserInfo();
        this.leanJson=request.isLeanJSON();
        // Taken from the user just stored, so that readObject can authenticate the same login on
        // the receiving side.
        reqloginUserId=userInfo.getLoginUserName();
    } else { // no request: run as the system user
        try {
          SecurityService secServ = (SecurityService) MXServer.getMXServer().lookup("SECURITY");
          userInfo = secServ.getSystemUserInfo();
        } catch (Exception e) {
          e.printStackTrace();
        }
      }
    }

  public UserInfo getUserInfo() {
    return userInfo;
  }

  void setUserInfo(UserInfo userInfo) {
    this.userInfo = userInfo;
  }

  public Map<String, String[]> getWhere() {
    return where;
  }

  /**
   * Removes one enclosing pair of double quotes, and only when both ends carry one. "\"ABC\""
   * becomes ABC, while "\"ABC" is returned unchanged.
   */
  private String stripQuotes(String s) {
    if (s == null) {
      return null;
    }

    if (s.startsWith("\"") && s.endsWith("\"")) {
      return s.substring(1, s.length() - 1);
    }
    return s;
  }

  /**
   * Returns a new array and leaves the input untouched. Null elements stay null.
   */
  private String[] stripQuotes(String[] s) {
    if (s == null) {
      return null;
    }

    String[] sFixed = new String[s.length];
    for (int i = 0; i < s.length; i++) {
      sFixed[i] = stripQuotes(s[i]);
    }

    return sFixed;
  }

  /**
   * Produces one entry per term. A later term with the same identifier replaces an earlier one,
   * because HashMap.put overwrites. A null or empty list yields an empty map, not null. For
   * example, status in ["A","B"] gives status -> {A, B}, and siteid="X" gives siteid -> {X}.
   */
  protected Map<String, String[]> getWhereMap(List<IOslcTerm> where) {

    Map<String, String[]> mapQuery = new HashMap<String, String[]>();
    // Process inner where terms
    if ((where != null) && (where.size() > 0)) {
      for (IOslcTerm term : where) {
        String identifier = term.getIdentifierWildcard();
        String[] inValues = term.getInValues();
        String value = null;

        // Terms with "in" values map to all of those values
        if ((inValues != null) && (inValues.length != 0)) {
          mapQuery.put(identifier, stripQuotes(inValues));
        } else {
          // Otherwise map the identifier to the term's single value
          value = term.getValue();
          mapQuery.put(identifier, new String[] { stripQuotes(value) });
        }
      }
    }

    return mapQuery;
  }

public String getCacheName() {
	return cacheName;
}

public String getTenantCode() {
	return tenantCode;
}

public String getApps() {
	return apps;
}

}
