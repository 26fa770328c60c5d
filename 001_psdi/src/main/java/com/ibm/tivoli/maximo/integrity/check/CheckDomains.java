/*
 * Validates domain definitions, taking a different path for pre-Merlin databases. Pre-Merlin
 * databases check valuelistdomain for rows missing maxtype or length, and for domains with no
 * valuelist entries. Newer databases make three passes over maxdomain. The first two report
 * unknown domain types and invalid type and datatype pairings, and return the offending domainids.
 * The third pass skips those ids and confirms each remaining domain has a row in the subtype table
 * named after its type. Most problems produce one report per domain. The missing-valuelist case
 * groups all domains into a single message.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import psdi.util.MXException;
import psdi.util.MXSystemException;
import psdi.util.StringUtility;

/**
 * Check domains for certain situations
 * 
 */
public class CheckDomains extends CheckTenantData
{
    public CheckDomains(DatabaseInformation mdi, ReportCollector ic, ValidateLogger vl)
    {
        super(mdi, ic, vl);
    }

    @Override
    public void checkPerConnection(Connection dc, ValidateLogger vl) throws Exception
    {
        if ( di.isPreMerlin() )
        {
            preMerlinBadValueListDef(dc);
            preMerlinNoValueListValues(dc);
        }
        else
        {    
            // Collects domainids already reported so the subtype pass does not report them again.
            HashSet<String> knownBadDomains = new HashSet<String>();
        
            Set<String> domainsBadType = validateDomainTypes(dc);
            knownBadDomains.addAll(domainsBadType);
            
            Set<String> domainsBadDef = validateDomainDef(dc);
            knownBadDomains.addAll(domainsBadDef);
            
            domainSubRecordCheck(dc,knownBadDomains);
        }
    }

    /**
     * In pre-merlin versions valuelistdomain <br>
     * must have entries in valuelist
     * 
     * @param dc
     * @throws Exception 
     */
    private void preMerlinNoValueListValues(Connection dc) throws Exception
    {
        // Lists every valuelistdomain with no matching listname in valuelist.
        String query = "select domainid from valuelistdomain " +
        		"where not exists (select 1 from valuelist where listname = domainid) ";
        // All such domains go into one message, and nothing is reported when the list is empty.
        List<String> badDomains = SQLUtility.listAllStrings(dc, query);
        if ( !badDomains.isEmpty() )
        {
            ICMessage icm = new ICMessage(new MXSystemException("configdb","NOVALUELISTVALUES"));
            icm.addToList(badDomains);
            reportProblem(new Report(icm,di,null,vl));
        }
    }

    /**
     * In pre-merlin versions valuelistdomain <br>
     * must have maxtype and length set
     * 
     * @param dc
     * @throws Exception 
     */
    private void preMerlinBadValueListDef(Connection dc) throws Exception
    {
        // Only length is read as an integer. domainid and maxtype are read as strings.
        AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"domainid","maxtype"});
        asd.addDefinition("length", AttributeClass.Integer);
        String query = "select domainid, maxtype, length from valuelistdomain where maxtype is null or length is null";
        List<AttributeStorage> badList = SQLUtility.selectAll(dc, query, asd);
        for ( AttributeStorage attribute : badList )
        {
            // Length is converted to a String for the message parameters, unlike the newer-format
            // check, which passes the integer as is.
            Object params[] = new Object[] {
                    attribute.getString("domainid"),
                    attribute.getString("maxtype"),
                    String.valueOf(attribute.getInt("length")) };
            ICMessage icm = new ICMessage(new MXSystemException("configdb","NODOMAINVALUES", params));
            reportProblem(new Report(icm,di,null,vl));
        }
    }

    /**
     * In some situations a maxdomain record is not sufficient.<br>
     * This check makes sure that there is an appropritate sub-type<br>
     * of maxdomain record for the given situation.<br>
     *
     * @param dc
     * @param knownBadDomains - set of domainids which are known to have problems already  
     * @throws Exception
     */
    private void domainSubRecordCheck( Connection dc, HashSet<String> knownBadDomains ) throws Exception
    {
        // keep "instance" of prepared statements
        HashMap<String,PreparedStatement> psMap = new HashMap<String,PreparedStatement>();
        
        AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"domainid","domaintype"});
        // The DOMTYPE synonym maps each stored domaintype to its internal maxvalue. That internal
        // value is returned under the alias domaintype and is used to pick the subtype table.
        String query = "select maxdomain.domainid as domainid, maxvalue as domaintype " +
        		       "from maxdomain, synonymdomain " +
        		       "where domaintype = value and synonymdomain.domainid = 'DOMTYPE'  order by 1";
        List<AttributeStorage> domains = SQLUtility.selectAll(dc, query, asd);
        try
        {
            for (AttributeStorage attribute : domains )
            {
                String domainID = attribute.getString("domainid");
                if ( knownBadDomains.contains(domainID) ) continue;
                String domainType = attribute.getString("domaintype");

                // One prepared statement is built per distinct domain type and then reused for
                // every domain of that type.
                PreparedStatement ps = psMap.get(domainType);
                if ( ps == null )
                {
                    // For example, a type of ALN becomes "Select 1 From alndomain where domainid =
                    // ?".
                    String sql = StringUtility.replaceAll("Select 1 From <domainType>domain where domainid = ? ",
                            new Object[] {"<domainType>", domainType.toLowerCase()});
                    ps = dc.prepareStatement(sql);
                    psMap.put(domainType, ps);
                }
                
                ps.setString(1,domainID);
                ResultSet rs = ps.executeQuery();
                // No row in the subtype table means the domain has no definition for its type, so
                // NODOMAINVALUES is reported with the domainid and type.
                if ( !rs.next() )
                {
                    Object[] params = new Object[] {domainID,domainType};
                    ICMessage icm = new ICMessage(new MXSystemException("configdb","NODOMAINVALUES",params));
                    reportProblem(new Report(icm,di,null,vl));
                }
            }
        }
        finally
        {
            // Runs even when a query fails, closing every cached statement and, under JDBC, the
            // result sets they produced.
            for ( PreparedStatement ps : psMap.values() )
            {
                ps.close();
            }
        }
    }

    /**
     * Rule: if domaintype is ALN or SYNONYM then maxtype must be either ALN, UPPER, or LOWER<br>
     * if domaintype = NUMERIC then maxtype must be either INTEGER, SMALLINT, or DECIMAL
     * 
     * @param dc
     * @return A set of domainid Strings which have bad definitions.
     * @throws Exception
     */
    private Set<String> validateDomainDef(Connection dc) throws Exception
    {
        HashSet<String> ret = new HashSet<String>();
        
        // Selects domains whose internal type is ALN or SYNONYM but whose maxtype is not ALN,
        // UPPER or LOWER, along with NUMERIC domains whose maxtype is not INTEGER, SMALLINT or
        // DECIMAL.
        String sql = "select domainid, domaintype, maxtype, length " +
        		     "from maxdomain " +
        		     "where (domaintype in (select value from synonymdomain where domainid = 'DOMTYPE' and maxvalue in ('ALN', 'SYNONYM')) " +
        		     "and maxtype not in ('ALN', 'UPPER', 'LOWER')) or (domaintype in (select value from synonymdomain where domainid = 'DOMTYPE' and maxvalue in ('NUMERIC')) " +
        		     "and maxtype not in ('INTEGER', 'SMALLINT', 'DECIMAL')) ";
        
        AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"domainid","domaintype","maxtype"});
        asd.addDefinition("length", AttributeClass.Integer);
        
        List<AttributeStorage> badDomainDef = SQLUtility.selectAll(dc, sql, asd);
        for ( AttributeStorage attribute : badDomainDef )
        {
            Object[] params = new Object[] { attribute.getString("domainid"),
                                             attribute.getString("domaintype"),
                                             attribute.getString("maxtype"),
                                             attribute.getInt("length") };
            ICMessage icm = new ICMessage(new MXSystemException("configdb","BADDOMAINDEF", params));
            reportProblem(new Report(icm,di,null,vl));
            // Returned ids let the subtype pass skip domains that were already reported.
            ret.add(attribute.getString("domainid"));
        }
        return ret;
    }

    /**
     * Rule: domaintype must be a known synonym value that exists in the DOMTYPE synonym domain
     * 
     * @param dc
     * @return A set of domainid Strings which have bad domaintypes.
     * @throws Exception
     */
    private Set<String> validateDomainTypes(Connection dc) throws Exception
    {
        HashSet<String> ret = new HashSet<String>();
        
        // A domaintype missing from the DOMTYPE synonym values would give no subtype table to
        // check, so such domains are reported here and excluded later.
        String sql = "select domainid, domaintype "+
                     "from maxdomain "+
                     "where domaintype not in (select value from synonymdomain where domainid = 'DOMTYPE') ";
        AttributeStorageDefinition asd = new AttributeStorageDefinition(new String[] {"domainid","domaintype"});
        List<AttributeStorage> invalidDomainType = SQLUtility.selectAll(dc, sql, asd);
        for ( AttributeStorage attribute : invalidDomainType)
        {
            Object[] params = new Object[] { attribute.getString("domainid"), attribute.getString("domaintype")};
            ICMessage icm = new ICMessage(new MXSystemException("configdb","UNKNOWNDOMAINTYPE", params));            
            reportProblem(new Report(icm,di,null,vl));
            ret.add(attribute.getString("domainid"));
        }
        return ret;
    }

    @Override
    public MXException getTitle()
    {
        return new MXSystemException("configdb", "verifydomain");
    }

    /**
     * Returns true for every database version, because checkPerConnection chooses the right rules
     * itself.
     */
    @Override
    public boolean conditionsCheck() throws SQLException
    {
        return true;
    }
    @Override
    public boolean prerequisitesCheck() {
        return true;
    }

}
