/*
 * Holds one logged-in user's identity, defaults and client details as a serializable value. Most
 * fields have only a getter. Code in the same package sets them directly, and a few have public
 * setters for values that change after login. copy() gives an independent duplicate, because every
 * field is a String or a primitive.
 */
package psdi.security;

import java.io.Serializable;

/**
 * What the server knows of a logged-in user (MAXUSER, PERSON and the user's defaults), held by
 * its UserInfo. SecurityService fills it at login.
 */
public class UserLoginDetails implements Serializable, Cloneable
{
    /**
     * Package-private so that code in psdi.security can fill the fields without setters. Fields
     * never set stay null, 0 or false.
     */
    String userName;
    String loginID;
    String loginUserName;
    String personId;
    String displayName;
    String title;
    String email;
    String phone;
    String ibmID;
    String defaultUserNotfType;
    /**
     * Zero until setMaxSessionID is called.
     */
    long maxSessionID;
    String schemaOwner;
    String baseCurrency;
    String baseCalendar;
    String baseLang;
    String defaultLang;
    String defaultLocaleStr;
    String defaultTZStr;
    String insertSite;
    String insertOrg;
    String defaultSite;
    String defaultSiteDescription;
    String defaultOrg;
    String insertItemSet;
    String insertCompanySet;
    String defaultStoreroom;
    String defStoreroomSite;
    String defaultRepairFacility;
    String defaultRepairFacilitySite;
    /**
     * These flags are false unless set during login, since that is the Java default for an unset
     * boolean field.
     */
    boolean screenReader;
    boolean inactiveSites;
    boolean queryWithSite;
    String clientHost;
    String clientAddr;
    String firstName;
    String lastName;
    String customerName;
    String city;
    String postalcode;
    String country;
    String stateprovince;
    /**
     * The numeric subscription fields read 0 when nothing was set. A caller cannot tell 0 apart
     * from "no subscription" by these getters alone.
     */
    long subscriptionId;
    String subscriptionPartNumber;
    long subscriberid;
    String seatid;

    public String getUserName()
    {
        return userName;
    }

    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    public String getLoginID()
    {
        return loginID;
    }

    public void setLoginID(String loginID)
    {
        this.loginID = loginID;
    }

    /**
     * No setter exists, so only code in this package can give it a value.
     */
    public String getLoginUserName()
    {
        return loginUserName;
    }

    public String getPersonId()
    {
        return personId;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public String getTitle()
    {
        return title;
    }

    public String getEmail()
    {
        return email;
    }

    public void setEmail(String email)
    {
        this.email = email;
    }

    public String getPhone()
    {
        return phone;
    }

    public void setPhone(String phone)
    {
        this.phone = phone;
    }

    /**
     * Returns the ibmID field. The getter is spelled IBMID, which matters to reflection or bean
     * tools that derive property names from getters.
     */
    public String getIBMID()
    {
        return ibmID;
    }

    public String getDefaultUserNotfType()
    {
        return defaultUserNotfType;
    }

    public long getMaxSessionID()
    {
        return maxSessionID;
    }

    public void setMaxSessionID(long maxSessionID)
    {
        this.maxSessionID = maxSessionID;
    }

    public String getSchemaOwner()
    {
        return schemaOwner;
    }

    public String getBaseCurrency()
    {
        return baseCurrency;
    }

    public String getBaseCalendar()
    {
        return baseCalendar;
    }

    public String getBaseLang()
    {
        return baseLang;
    }

    public String getDefaultLang()
    {
        return defaultLang;
    }

    public String getDefaultLocaleStr()
    {
        return defaultLocaleStr;
    }

    public String getDefaultTZStr()
    {
        return defaultTZStr;
    }

    public String getInsertSite()
    {
        return insertSite;
    }

    public void setInsertSite(String insertSite)
    {
        this.insertSite = insertSite;
    }

    public String getInsertOrg()
    {
        return insertOrg;
    }

    public void setInsertOrg(String insertOrg)
    {
        this.insertOrg = insertOrg;
    }

    public String getDefaultSite()
    {
        return defaultSite;
    }

    public void setDefaultSite(String defaultSite)
    {
        this.defaultSite = defaultSite;
    }

    public String getDefaultSiteDescription()
    {
        return defaultSiteDescription;
    }

    public String getDefaultOrg()
    {
        return defaultOrg;
    }

    public void setDefaultOrg(String defaultOrg)
    {
        this.defaultOrg = defaultOrg;
    }

    public String getInsertItemSet()
    {
        return insertItemSet;
    }

    public String getInsertCompanySet()
    {
        return insertCompanySet;
    }

    public String getDefaultStoreroom()
    {
        return defaultStoreroom;
    }

    public String getDefStoreroomSite()
    {
        return defStoreroomSite;
    }

    public String getDefaultRepairFacility()
    {
        return defaultRepairFacility;
    }

    public String getDefaultRepairFacilitySite()
    {
        return defaultRepairFacilitySite;
    }

    /**
     * Boolean getters use the get prefix rather than is, so bean introspection sees them as
     * screenReader, inactiveSites and queryWithSite.
     */
    public boolean getScreenReader()
    {
        return screenReader;
    }

    public boolean getInactiveSites()
    {
        return inactiveSites;
    }

    public boolean getQueryWithSite()
    {
        return queryWithSite;
    }

    public String getClientHost()
    {
        return clientHost;
    }

    public void setClientHost(String clientHost)
    {
        this.clientHost = clientHost;
    }

    public String getClientAddr()
    {
        return clientAddr;
    }

    public void setClientAddr(String clientAddr)
    {
        this.clientAddr = clientAddr;
    }

    public String getFirstName()
    {
        return firstName;
    }

    public String getLastName()
    {
        return lastName;
    }

    public String getCustomerName()
    {
        return customerName;
    }

    public String getCity()
    {
        return city;
    }

    public String getPostalcode()
    {
        return postalcode;
    }

    public String getCountry()
    {
        return country;
    }

    public String getStateprovince()
    {
        return stateprovince;
    }

    public long getSubscriptionId()
    {
        return subscriptionId;
    }

    public String getSubscriptionPartNumber()
    {
        return subscriptionPartNumber;
    }

    public long getSubscriberid()
    {
        return subscriberid;
    }

    public String getSeatid()
    {
        return seatid;
    }

    /**
     * A copy that can be changed without changing this one.
     */
    public UserLoginDetails copy()
    {
        // Object.clone copies each field value as-is. That is enough here because Strings are
        // immutable and the rest are primitives, so changing the copy's fields never touches this
        // one.
        try
        {
            return (UserLoginDetails) clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot happen while the class implements Cloneable, since subclasses inherit it. The
            // wrap only turns the checked exception into an unchecked one.
            throw new IllegalStateException(e);
        }
    }
}
