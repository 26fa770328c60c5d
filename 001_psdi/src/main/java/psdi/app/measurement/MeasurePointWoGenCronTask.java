/*
 * Runs as a scheduled task that generates work orders for measurement points, one site at a time.
 * The task reads its parameters through readConfig, both at init and start and again on every run.
 * Each run then covers active sites, narrowed by the optional orgid and siteid parameters. For
 * each site it reads three site variables from MAXVARS, and when automatic generation is on it
 * asks each eligible point of the site to generate work orders as of the server date. Warnings
 * from generation go to a log stream opened per run by createLogFile and closed in a finally
 * block, and are gathered into one email per site.
 */
package psdi.app.measurement;

import java.io.FileOutputStream;
import java.io.PrintStream;
import java.rmi.RemoteException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashSet;

import psdi.app.system.CrontaskInstanceRemote;
import psdi.app.system.CrontaskParamInfo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.server.SimpleCronTask;
import psdi.util.CombineWhereClauses;
import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.MXFormat;
import psdi.util.MXSystemException;
import psdi.util.Message;
import psdi.util.Resolver;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

/**
 * Extends the standard SimpleCronTask to produce work orders
 * for measurement points
 */
public class MeasurePointWoGenCronTask extends SimpleCronTask
{

  private MXServer mxserver;
  /**
   * Set only after super.init and readConfig both succeed in init; while it is false, cronAction
   * returns at once and does nothing.
   */
  private boolean initialized = false;
  
  private UserInfo userInfo = null;
  private String notifyEmail = null;
  private String adminEmail = null;
  private String logFilePath = null;
  private String organization = null;
  private String site = null;


  public MeasurePointWoGenCronTask()
  {
    super();

  }
  

  /**
   * A RemoteException here is printed and swallowed, leaving initialized false so every later run
   * is a no-op; an MXException propagates to the caller instead.
   */
  public void init() throws MXException
  {
    try
    {
        super.init();
        readConfig();
    }
    catch (RemoteException ex)
    {
      System.out.println("MeasurePointWoGenCronTask failed to init()");
      ex.printStackTrace();
      return;
    }
      initialized = true;
  }

  /**
   * The log path is chosen in order: the logfile parameter, then the mxe.msgLogFile property, then
   * a fixed default path. For example, if both are empty the default path is used, and the result
   * is always trimmed.
   */
  public void readConfig() throws RemoteException,MXException
  {
      try
      {
       mxserver = MXServer.getMXServer();
        userInfo = this.getRunasUserInfo();
        notifyEmail = getParamAsString("emailto");
        adminEmail = MXServer.getMXServer().getProperty("mxe.adminEmail", getRunasUserInfo());
        organization = getParamAsString("orgid");
        site = getParamAsString("siteid");
        logFilePath = getParamAsString("logfile");
        if (logFilePath == null || logFilePath.equals(""))
          //check for mxe.msgLogFile
          logFilePath = MXServer.getMXServer().getProperty("mxe.msgLogFile", getRunasUserInfo());
        if (logFilePath == null || logFilePath.equals(""))
            logFilePath="c:\\temp\\MeasurePointWogenCron.log";
        logFilePath = logFilePath.trim();        

      }
      catch (MXApplicationException mxe)
      {
        // Only the system/ParamNotAvailable error is swallowed, and any other group or key is
        // rethrown. When it is swallowed, the fields assigned after the failing parameter keep
        // their values from the previous call.
        if (!mxe.getErrorGroup().equals ("system") || !mxe.getErrorKey().equals("ParamNotAvailable"))
            throw mxe;
      }
   }

    /**
     * getMaxVar sorts its rows by varname, so the POS_ indexes below rely on these names already
     * being in alphabetical order. The positions also hold only when all three variables have a
     * row for the site.
     */
    private static final String [] varNames = new String [] {
        "AUTOMPWOGEN",
	"MPWOGENEMAIL",
	"MPWOGENUSECRITERIA"
    };
    private static final int POS_AUTOMPWOGEN = 0, POS_MPWOGENEMAIL = 1, 
        POS_MPWOGENUSECRITERIA = 2;

    public void cronAction()
    {
      if (!initialized)
         return;   
      // A failure reading the config or opening the log ends the run only when an email address is
      // missing; otherwise processing continues, and writeLog silently does nothing if logWriter
      // is null.
      try
      {
        readConfig();
        createLogFile();
      }
      catch (Exception ex)
      {
        System.out.println(ex.getMessage());
	  if (notifyEmail == null || adminEmail == null
	      || notifyEmail == "" || adminEmail == "")
	    {
	      if (myLogger.isDebugEnabled())
	        myLogger.debug("abort");           
	      return;
	    }
  
      }

      try
	{

          boolean isLinearInstalled = isLinearInstalled();
          CombineWhereClauses cwhere,orgsitecronparamclause;
          SqlFormat sq2;
	  //get all the sites
	  MboSetRemote siteSet = mxserver.getMboSet("SITE", userInfo);
          // active=1 is always added, so the combined clause is never empty and the site set is
          // always filtered.
          orgsitecronparamclause = new CombineWhereClauses();
          //only include active sites
          orgsitecronparamclause.addWhere("active=1");
          // Bind numbers follow the order in which clauses are added. With both orgid and siteid
          // set, orgid is :1 and siteid is :2; with only siteid set, siteid is :1. The setObject
          // calls below must mirror this numbering.
          Integer bind = new Integer(1);
          if (organization != null && organization != "")
          {
            orgsitecronparamclause.addWhere("orgid = :"+bind.toString());
            bind = new Integer(2);
          }
          if (site != null && site != "")
          {
            orgsitecronparamclause.addWhere("siteid = :"+bind.toString());
          }
          String cronspecificorgsite = orgsitecronparamclause.getWhereClause();
          if (cronspecificorgsite != null && cronspecificorgsite != "") 
          {
            SqlFormat siteorgsqf = new SqlFormat(userInfo, cronspecificorgsite);
            if (organization != null && organization != "")
            {
              siteorgsqf.setObject(1, "ORGANIZATION", "ORGID", organization);
              if (site != null && site != "")
                siteorgsqf.setObject(2, "SITE", "SITEID", site);        
            }
            else
            {
              if (site != null && site != "")
                siteorgsqf.setObject(1, "SITE", "SITEID", site);
            }                
            siteSet.setWhere(siteorgsqf.format());
          }
          if (!siteSet.isEmpty())
	    {
              // Sites are walked by index until getMbo returns null past the end of the set.
              int index = 0;
	      MboRemote siteMbo = siteSet.getMbo(index);
	     
	      while (siteMbo != null)
		{
                  // Collects the warning text for this site only; it is reset for every site so
                  // each email covers one site.
                  String emailMessage="";
                  //site ID
                  String site= "";
                  //get site
                  site = siteMbo.getString("SITEID");
                  Object [] paramsMsg = {site};
                  System.out.println(translateMsg("WogenMessage",paramsMsg));
                  //get the values
                  MboSetRemote maxVarSet = getMaxVar(siteMbo, MeasurePointWoGenCronTask.varNames);
                  String genwo = maxVarSet.getMbo(POS_AUTOMPWOGEN).getString("VARVALUE");
                  // Generation runs only when AUTOMPWOGEN is non-empty and
                  // MXFormat.stringToBoolean reads it as true.
                  if (genwo != null && !genwo.equalsIgnoreCase("") && psdi.util.MXFormat.stringToBoolean(genwo))
                  {
                    MeasurePointSetRemote measurePointSet = (MeasurePointSetRemote)mxserver.getMboSet("MEASUREPOINT",siteMbo.getUserInfo());
                    // DISCARDABLE is set on the outer set before it is iterated.
                    measurePointSet.setFlag(MboConstants.DISCARDABLE,true);
                    //try to add in additional criteria to the measurement point set
                    cwhere  = new CombineWhereClauses();
                    // :siteid is bound from siteMbo's SITEID, so the outer set holds just this
                    // site's points.
                    cwhere.addWhere("siteid = :siteid");
                    SqlFormat sqf = new SqlFormat(siteMbo,cwhere.getWhereClause());
                    measurePointSet.setWhere(sqf.format());                    
                    //end add in additional criteria
                    if (!measurePointSet.isEmpty())
                    {
                      // Created only so that the first close inside the loop has a set to close; a
                      // fresh set is built for each point.
                      MeasurePointSetRemote individualSet =
		          (MeasurePointSetRemote)MXServer.getMXServer().getMboSet("MEASUREPOINT",siteMbo.getUserInfo());
                      int i = 0;
                      MboRemote measurepointMbo = null;
                      while ((measurepointMbo = measurePointSet.getMbo(i++)) != null)
                      {
	                // A point is processed when it has no asset, when the LINEAR key is absent, or
	                // when its asset is not linear. Because of short-circuit evaluation, the
	                // database query in isLinearAsset runs only when the first two tests both
	                // fail.
	                if (measurepointMbo.isNull("assetnum") || !isLinearInstalled || !isLinearAsset(measurepointMbo))
                        {
                          String pointnum = measurepointMbo.getString("pointnum");
                          String siteid = measurepointMbo.getString("siteid");
                          // Narrows a fresh set to the single current point, keyed by pointnum and
                          // siteid, so generation and its warnings apply to that point alone.
                          sq2 = new SqlFormat("pointnum = :1 and siteid = :2");                      
                          sq2.setObject(1, "MEASUREPOINT", "pointnum", pointnum); 
                          sq2.setObject(2, "MEASUREPOINT", "siteid", siteid);
                          individualSet.close();
                          individualSet =
                            (MeasurePointSetRemote)MXServer.getMXServer().getMboSet("MEASUREPOINT",siteMbo.getUserInfo());
                          individualSet.setWhere(sq2.format());
                          individualSet.reset();                      
		          // A null or empty MPWOGENUSECRITERIA leaves useActionCrit false.
		          String genwoWithCriteria = maxVarSet.getMbo(POS_MPWOGENUSECRITERIA).getString("VARVALUE");
				  boolean useActionCrit = false;
				  if (genwoWithCriteria != null && !genwoWithCriteria.equalsIgnoreCase(""))
				  {
                          useActionCrit = MXFormat.stringToBoolean(genwoWithCriteria);
				  }
                          // Selects every row of the one-point set, from 0 to its count, before
                          // generating for the selection.
                          individualSet.select(0,individualSet.count());
                          individualSet.generateWorkOrdersForSet(MXServer.getMXServer().getDate(),null,useActionCrit,true);
                          if (individualSet.hasWarnings())
                          {
                              // The recipient is resolved in order: the emailto parameter, then
                              // the site's MPWOGENEMAIL when it is not null, then mxe.adminEmail.
                              // Once assigned, notifyEmail stays set for later points and later
                              // sites in the same run.
                              if (notifyEmail == null || notifyEmail.equalsIgnoreCase(""))
                              {
                                   if (maxVarSet.getMbo(POS_MPWOGENEMAIL).isNull("VARVALUE"))
                                   {
                                       if (adminEmail != null && !adminEmail.equalsIgnoreCase(""))
                                           notifyEmail=adminEmail;
                                   }
                                   else
                                   {
                                       notifyEmail= maxVarSet.getMbo(POS_MPWOGENEMAIL).getString("VARVALUE");
                                   }
                              }
                             String message = composeMsg(individualSet, site);
                             writeLog(message);
                             if (notifyEmail != null && !notifyEmail.equalsIgnoreCase(""))
                             {
                                 // Warning text is kept for email only when a recipient is known;
                                 // it is logged either way.
                                 emailMessage+="\n"+message;
                             }
                          }
                        }
                      }
                      individualSet.close();
                      // Writes a closing line with the result text after all points of the site
                      // are processed.
                      writeLog(finishMsg(""));
                    }
                    //send the email if there were warnings
                    if (emailMessage.length()>0)
                    {
                       writeEmail(emailMessage,site);
                    }
                    //clean everything up
                    measurePointSet.reset();    
                }
                //next site
                index++;
                siteMbo = siteSet.getMbo(index);
                  
           }
         }
       }
       catch (Exception e)
       {
           if (myLogger.isDebugEnabled())
               myLogger.debug(e.getMessage());
           e.printStackTrace();
       }
      finally
      {
	// Runs even after a failure so a log file opened by createLogFile is flushed and closed.
	try
	  {
	    closeLogFile();
	  }
	catch (Exception e)
	  {
	    e.printStackTrace();
	  }
      }
  }

    /**
     * getMaxVar
     *
     * @param siteMbo MboRemote
     * @param names String[]
     * @return MboSetRemote
     */
    private MboSetRemote getMaxVar(MboRemote siteMbo, String[] names)
                        throws psdi.util.MXException, RemoteException
    {
	// Builds a quoted IN list; for example, names {"A","B"} give varname in ('A','B'). The names
	// go into the SQL text directly rather than as bind values.
	String varwhere = "varname in (";
	boolean firstOne = true;
        for (int i=0; i<names.length; i++)
	    {
                if (!firstOne)
		    varwhere+=  ",'";
		else
		    varwhere+= "'";
		// varnames upper case a must
		varwhere+=names[i];
                varwhere+="'";
		firstOne = false;
	    }
	varwhere+=")";
	// :siteid is bound from siteMbo. The returned set is only configured here, and its rows are
	// fetched when the caller reads from it.
	SqlFormat sf = new SqlFormat(siteMbo, "siteid = :siteid and " + varwhere);
	MboSetRemote vars = MXServer.getMXServer().getMboSet("MAXVARS",getRunasUserInfo());
	vars.setWhere(sf.format());
	vars.setOrderBy("varname");

	return vars;
       
    }
    /**
     * An email with the problems for a site
     */
    private void writeEmail(String message, String site)
    {
        // Errors are printed and swallowed, so a failed email for one site does not stop the
        // remaining sites.
        try
        {
            Object [] param = {site};
            String subject = translateMsg("subject",param);
            String messageToSend = finishMsg(message);
            // Goes to the resolved notifyEmail, with adminEmail passed as the second argument; the
            // message body ends with finishMsg's result text.
            MXServer.sendEMail(notifyEmail, adminEmail, subject, messageToSend);

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }
    }
    

    /**
     * Puts each warning message on its own line; it returns an empty string when the set is null
     * or has no warnings.
     */
    private String composeMsg(MboSetRemote set, String site) throws RemoteException
    {
        String msg="";
        if (set != null && set.hasWarnings())
        {
            Exception [] exs = set.getWarnings();
            for (int i=0; i<exs.length; i++)
            {               
                msg += "\n"+exs[i].getMessage();
             }
        }
        return msg;
    }

    /**
     * Add the finish text and the date to the message
     */
    private String finishMsg(String msg) throws RemoteException
    {
        // The result text is filled with the site field and the current server date, after a blank
        // line.
        Object [] param = {site, MXServer.getMXServer().getDate()};
        msg+="\n\n"+translateMsg("CronCondMonGenWOResult",param);
        return msg;
    }


    /**
     * A null logWriter means no log output; isSystem is true when the stream is stdout or stderr,
     * which must stay open.
     */
    PrintStream logWriter = null;
    boolean isSystem = true;
    MXLogger myLogger = MXLoggerFactory.getLogger("maximo.application.COND");
    /**
     * Writes a header with the server date. A null path sends it to the cron task logger only;
     * "stdout" and "stderr" (any case) reuse the console streams; any other value opens the file
     * in append mode.
     */
    void createLogFile() throws Exception
    {
	String msg = translateMsg("header")+" "+MXServer.getMXServer().getDate();
        if (logFilePath == null)
        {
            getCronTaskLogger().info(msg);
        }
        else
        {                
	    isSystem = true;
	    if (logFilePath.equalsIgnoreCase("stdout"))
	      logWriter=System.out;                
	    else if (logFilePath.equalsIgnoreCase("stderr"))
	      logWriter=System.err;
	    else
	      {
		isSystem = false;
		logWriter = new PrintStream(new FileOutputStream(logFilePath,true)); //append
                if (myLogger.isDebugEnabled())
                    myLogger.debug("preparelogfile"+logWriter);                
	      }
            if (logWriter != null)
                logWriter.println(msg);                 
        }
    }

    /**
     * Both overloads look keys up in the measurepointwogencron message group; this one fills no
     * parameters.
     */
    String translateMsg(String key)
    {
	Message msg = Resolver.getResolver().getMessage("measurepointwogencron",key);
	return msg.getMessage();
    }
    
    private String translateMsg(String key, Object [] param)
    {
            Message msg = Resolver.getResolver().getMessage("measurepointwogencron",key);
            return msg.getMessage(param);
    }
    
    /**
     * Ends the run's output with a blank line and a flush; it closes only a file stream, since
     * isSystem is false only for files.
     */
    private void closeLogFile() throws Exception
    {
        if (logWriter == null)
            return;
	logWriter.println("");
	logWriter.flush();
	if (!isSystem) //standard out and standard error are left open
	    logWriter.close();                
    } 
    
    /**
     * Flushes after every message so that output written before a failure reaches the stream.
     */
    void writeLog(String msg) throws Exception
    {
        if (logWriter == null)
            return;        
	logWriter.println(msg);
	logWriter.flush();                
    }

     /**
      * Declares four parameters, all with empty defaults, each described by a group and key pair.
      * If building them fails, the error is logged and null is returned.
      */
     public CrontaskParamInfo[] getParameters() throws MXException, RemoteException
    {
        try
        {
            String [] names = {"emailto", "logfile", "orgid", "siteid"};
            String [] def = {"", "", "", ""};
            String [][] descriptions = { {"measurepointwogencron", "CronParamEmailTo"}, {"measurepointwogencron", "CronParamLogFile"}, {"measurepointwogencron", "CronParamOrganization"}, {"measurepointwogencron", "CronParamSite"} };

            CrontaskParamInfo[] ret = new CrontaskParamInfo[names.length];
            
            for (int i = 0; i < names.length; i++)
            {
                ret[i] = new CrontaskParamInfo();
                ret[i].setName(names[i]);
                ret[i].setDefault(def[i]);
                ret[i].setDescription(descriptions[i][0], descriptions[i][1]);
            }
            return ret;
        }
        catch (Exception e)
        {
            if (getCronTaskLogger().isErrorEnabled())
                getCronTaskLogger().error(e);
        }
        return null;
    }

    MboRemote parameterValidationMbo = null;
    public MboRemote getParameterValidationMbo(CrontaskInstanceRemote taskInstance) throws MXException, RemoteException
    {
        // Created on the first call and reused on every later call, whatever taskInstance is
        // passed.
        if (parameterValidationMbo == null)
        {
            parameterValidationMbo = MXServer.getMXServer().getMboSet("mpwogencronparam", taskInstance.getUserInfo()).add();
        }
        return parameterValidationMbo;
    }
    
    public void start()    
    {
        // Failures are printed and swallowed; unlike init, start never changes initialized.
        try
        {
            super.start();
            readConfig();       
        }
        catch (RemoteException ex)
        {
            System.out.println("MeasurePointWoGenCronTask failed to start()");
            return;
        }
        catch (MXException mxe)
        {
             System.out.println("MeasurePointWoGenCronTask failed to start()");
            return;
        }
    }

  public static boolean isLinearInstalled()
      throws MXException, RemoteException
  {
    HashSet hash = MXServer.getMXServer().getLicenseKeys();
    // Linear support counts as installed when the server's license keys contain LINEAR.
    return hash.contains("LINEAR");
  }
  
  /**
   * Runs a direct JDBC query and reports true if any row matches a linear asset with this point's
   * assetnum and siteid.
   */
  private boolean isLinearAsset(MboRemote measurepoint)
      throws MXException, RemoteException
  {
    String assetnum = measurepoint.getString("assetnum");
    String siteid = measurepoint.getString("siteid");
    boolean isLinearAsset = false;
    Connection con = null;
    Statement s = null;
    ResultSet rs = null;

    try
    {
      String sqlIsLinear = "select 1 from asset where assetnum=:1 and siteid=:2 and islinear=1";
      SqlFormat sqf = new SqlFormat(measurepoint, sqlIsLinear );
      sqf.setObject(1,"ASSET","ASSETNUM",assetnum);
      sqf.setObject(2,"SITE","SITEID",siteid);
      con = MXServer.getMXServer().getDBManager().getConnection(userInfo.getConnectionKey());
      s = con.createStatement();
      rs = s.executeQuery(sqf.format());
      if (rs.next())
        isLinearAsset = true;
    }
    catch(java.sql.SQLException e)
    {
      // A rollback is tried before rethrowing. If the rollback itself fails, the inner catch
      // raises the same system/sql error, so both paths report the vendor error code.
      try
      {
        if (con != null)
          con.rollback();
        Object[] params = {
            (new Integer(e.getErrorCode())).toString()};
        throw new MXSystemException("system", "sql", params, e);
      }
      catch(Exception ex)
      {
        Object[] params = {
            (new Integer(e.getErrorCode())).toString()};
        throw new MXSystemException("system", "sql", params, e);
      }
    }
    finally
    {
      // Close errors are ignored so that the connection is still freed under the same connection
      // key it was obtained with.
      try
      {
        if (rs != null)
          rs.close();
      }
      catch(SQLException ex1){}
      try
      {
        if (s != null)
          s.close();
      }
      catch(SQLException ex3){}
      if (con != null)
        MXServer.getMXServer().getDBManager().freeConnection(userInfo.getConnectionKey());
    }
    return isLinearAsset;
  }
}
