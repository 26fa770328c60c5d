/*
 * Compares the object definitions in maxobject with the tables and views the database catalog
 * reports, and files one report per kind of mismatch, some with a repair. check() reads every
 * maxobject row and reports inconsistent persistent, view and entity name combinations. It sorts
 * entity names into a table list and a view list, then compares each with the catalog list in both
 * directions using sorted set differences. On multi-tenant systems, it drops from the unknown-view
 * report any view whose name is a base name plus "EXT_" plus the id of a current tenant, when the
 * base has an extension. The catalog queries depend on the server type, with the final branch used
 * for any server that is neither DB2 nor Oracle.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.MXExceptionWithDefault;
import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.ServerType;
import com.ibm.tivoli.maximo.dbmanage.connection.MTContext;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.IntegrityCheck;
import com.ibm.tivoli.maximo.integrity.Repair;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;
import com.ibm.tivoli.maximo.integrity.repair.DropTableFromMaximo;
import com.ibm.tivoli.maximo.integrity.repair.MultiStepRepair;
import com.ibm.tivoli.maximo.integrity.repair.RepairSQL;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;
import psdi.util.StringUtility;

/**
 * This class Confirms The Maximo Table information and native table
 * information match up.
 */
public class VerifyMaximoTables extends IntegrityCheck
{
   /**
    * Column names paired by position with the types in storage, so "isview" and "persistent" are
    * read as booleans; the two arrays must stay the same length and order.
    */
   private String names[] = {"objectname", "entityname", "isview", "persistent"};
   private AttributeClass storage[] = {AttributeClass.String, AttributeClass.String, AttributeClass.Boolean, AttributeClass.Boolean};
   /**
    * Defines both the columns selected from maxobject and how each row's values are read back by
    * name in check().
    */
   public AttributeStorageDefinition tableData = new AttributeStorageDefinition(names, storage);

   public VerifyMaximoTables(DatabaseInformation mdi, ReportCollector ic,
         ValidateLogger vl)
   {
      super(mdi, ic, vl);
   }

   public void check() throws Exception
   {
      Connection dc = di.getConnection();
      // construct a list of problem entity.
      List<String> entityProblemList = new LinkedList<String>();
      List<String> noEntityList = new LinkedList<String>();

      // read from maxobject.
      String query = "select " + tableData.getSelectColumns() + " from maxobject ";
      // One AttributeStorage per maxobject row, read through tableData so the getters below can
      // look values up by column name.
      List<AttributeStorage> listMaxObject = SQLUtility.selectAll(dc, query, tableData);

      List<String> listNativeTables = getNativeTableList(dc);

      List<String> listNativeViews = getNavtiveViewList(dc);

      List<String> maximoTables = new LinkedList<String>();
      List<String> maximoViews = new LinkedList<String>();

      for (Iterator<AttributeStorage> i = listMaxObject.iterator(); i.hasNext();)
      {
         AttributeStorage as = i.next();

         boolean isView = as.getBoolean("isview");
         boolean isPersistent = as.getBoolean("persistent");
         String entityName = as.getString("entityname");
         String objectName = as.getString("objectname");

         // A persistent object needs an entity name, and a nonpersistent one must not have one; a
         // row lands in at most one of these two lists but still goes on to the view and table
         // sorting below.
         if(isPersistent && StringUtility.isEmpty(entityName))
         {
            noEntityList.add(objectName);
         }
         else if(!isPersistent && !StringUtility.isEmpty(entityName))
         {
            entityProblemList.add(objectName);
         }

         if (isView)
         {
            // A view must be persistent, so a nonpersistent view is reported on its own with a
            // repair that marks it persistent in both maxobject and maxobjectcfg.
            if(!isPersistent)
            {
               //An Object cannot be both a view and non persistent!
               MXException mxe = new MXExceptionWithDefault("integrity", "NonPView", "MaxObject {0} is marked as both a view and as nonpersistent.", new Object [] {objectName});
               ICMessage icm = new ICMessage(Level.ERROR, mxe);

               //attempt fix and take out of use!
               MultiStepRepair msr = new MultiStepRepair();
               // escapeSql doubles any single quote so an object name containing an apostrophe
               // still forms a valid SQL literal.
               msr.add(new RepairSQL(dc, "update maxobject set persistent = 1 where objectname = '" + escapeSql(objectName) + "' "));
               msr.add(new RepairSQL(dc, "update maxobjectcfg set persistent = 1 where objectname = '" + escapeSql(objectName) + "' "));

               reportProblem(new Report(icm, di, msr));
               //if we've already reported, not any sort of reason to continue to track
               i.remove();
               // Skipping the rest of the loop keeps this object out of maximoViews, so it is not
               // reported again by the view comparisons.
               continue;
            }

            // Views without an entity name are never compared with the catalog.
            if (!StringUtility.isEmpty(entityName))
            {
               maximoViews.add(as.getString("entityname"));
            }
         }
         else
         {
            // Only persistent non-views with an entity name count as tables; nonpersistent objects
            // take part in no catalog comparison.
            if (isPersistent && !StringUtility.isEmpty(entityName))
            {
               maximoTables.add(as.getString("entityname"));
            }
         }
      }

      if(!noEntityList.isEmpty())
      {
         MXException mxe = new MXApplicationException("configure","NoEntity");
         ICMessage icm = new ICMessage(mxe);
         icm.addToList(noEntityList);

         MultiStepRepair msr = new MultiStepRepair();

         // These updates act on every row matching the condition, not only the listed objects, and
         // copy each object name into its entity name.
         msr.add(new RepairSQL(dc, "update maxobject set entityname = objectname where persistent = 1 and entityname is null"));
         msr.add(new RepairSQL(dc, "update maxobjectcfg set entityname = objectname where persistent = 1 and entityname is null"));

         Report report = new Report(icm, di, msr);
         reportProblem(report);
      }

      if(!entityProblemList.isEmpty())
      {
         MXException mxe = new MXExceptionWithDefault("configure","EntityProblem","The entity name should be null when an object is nonpersistent.");
         ICMessage icm = new ICMessage(mxe);
         icm.addToList(entityProblemList);

         MultiStepRepair msr = new MultiStepRepair();
         // Clears the entity name of every nonpersistent object in both maxobject and
         // maxobjectcfg.
         msr.add(new RepairSQL(dc, "update maxobject set entityname = null where persistent = 0 and entityname is not null"));
         msr.add(new RepairSQL(dc, "update maxobjectcfg set entityname = null where persistent = 0 and entityname is not null"));

         Report report = new Report(icm, di, msr, vl);
         reportProblem(report);
      }

      // Native tables with no matching entity name; names compare exactly, case included, and no
      // repair is offered.
      Set<String> tablesNotFoundInMaximo = setMinusSet(listNativeTables, maximoTables);
      if (!tablesNotFoundInMaximo.isEmpty())
      {
         MXException mxe = new MXApplicationException("configdb", "TABLESNOTMAXTABLES");
         ICMessage icm = new ICMessage(mxe);
         icm.addToList(new ArrayList(tablesNotFoundInMaximo));
         reportProblem(new Report(icm, di, (Repair) null, vl));
      }

      // Entity names with no native table; the repair removes these definitions from the Maximo
      // metadata.
      Set<String> tablesNotFoundInDatabase = setMinusSet(maximoTables, listNativeTables);
      if (!tablesNotFoundInDatabase.isEmpty())
      {
         MXException mxe = new MXApplicationException("configdb", "TABLESNOTDBTABLES");
         ICMessage icm = new ICMessage(mxe);
         icm.addToList(new ArrayList(tablesNotFoundInDatabase));

         // attempt repair (remove from maximo)
         Repair r = new DropTableFromMaximo(tablesNotFoundInDatabase, di, dc);
         reportProblem(new Report(icm, di, r, vl));
      }

      // NOw we check if the data base view information are correct
      Set<String> viewsNotFoundInMaximo = setMinusSet(listNativeViews, maximoViews);
      // check if this is multi tenant enabled
      if (di.isMTEnabled())
      {

         // make sure we reset so we have most recent
         di.resetHasExtension();
         // Collects the id of every tenant context so the view names below can be matched against
         // real tenants.
         Set<MTContext> contexts = di.getMTConnection().getAllContexts();
         Set<Integer> validTenantIDs = new TreeSet<Integer>();
         for (MTContext c : contexts)
         {
            validTenantIDs.add(c.getTenantID());
         }

         // iterate over a copy since viewsNotFoundInMaximo is modified
         // by the removal below
         HashSet<String> visitSet = new HashSet<String>(viewsNotFoundInMaximo);
         for (String viewName : visitSet)
         {
            // indexOf finds the first "EXT_"; for example "ASSETEXT_3" gives position 5, base name
            // "ASSET" and id text "3", so tenantID becomes 3.
            int ext_Pos = viewName.indexOf("EXT_");
            if (ext_Pos != -1)
            {

               String baseTable = viewName.substring(0, ext_Pos);
               String idStr = viewName.substring(ext_Pos + 4);

               // If the id text is not a number, tenantID stays -1 and the view is removed only if
               // -1 is among the collected tenant ids.
               int tenantID = -1;
               try
               {
                  tenantID = Integer.valueOf(idStr);
               }
               catch (NumberFormatException e)
               {
                  // just means we don't have an int..
               }

               boolean hasExtention = di.hasExtension(baseTable);
               //here is where we really check.
               if (hasExtention && validTenantIDs.contains(tenantID))
               {
                  // Removing from viewsNotFoundInMaximo is safe here because the loop walks the
                  // copy in visitSet.
                  viewsNotFoundInMaximo.remove(viewName);
               }
            }
         }
      }

      if (!viewsNotFoundInMaximo.isEmpty())
      {
         MXException mxe = new MXApplicationException("configdb", "VIEWSNOTMAXIMOVIEWS");
         ICMessage icm = new ICMessage(mxe);
         icm.addToList(new ArrayList(viewsNotFoundInMaximo));
         reportProblem(new Report(icm, di, (Repair) null, vl));
      }

      // View entity names with no native view; reported without a repair.
      Set<String> viewsNotFoundInDataBase = setMinusSet(maximoViews, listNativeViews);
      if (!viewsNotFoundInDataBase.isEmpty())
      {
         MXException mxe = new MXApplicationException("configdb", "VIEWSNOTDBVIEWS");
         ICMessage icm = new ICMessage(mxe);
         icm.addToList(new ArrayList(viewsNotFoundInDataBase));
         // no repair is offered for this
         reportProblem(new Report(icm, di, (Repair) null, vl));
      }

   }

   // doubles single quotes so the value can be placed in a SQL string literal
   private String escapeSql(String value)
   {
      return value == null ? null : value.replace("'", "''");
   }

   /**
    * Performs minus operation on two sets.
    * 
    * @return A sorted set containing all elements of baseSet that are
    *         NOT in subtractSet.
    */
   private Set<String> setMinusSet(Collection<String> baseSet, Collection<String> subtractSet)
   {
      // Copying into a TreeSet sorts the result and collapses duplicates; for example, base [B, A,
      // C] minus [C] gives {A, B}.
      Set<String> ret = new TreeSet<>(baseSet);
      ret.removeAll(subtractSet);
      return ret;
   }

   private List<String> getNavtiveViewList(Connection dc) throws SQLException
   {
      List<String> ret = null;
      ServerType server = di.getServerType();

      if (server.equals(ServerType.DB2))
      {
         // DB2 lists only views (type 'V') in the current schema, sorted by name.
         ret = SQLUtility.listAllStrings(dc, "select tabname from syscat.tables where type = 'V' and tabschema = CURRENT schema order by tabname");
      }
      else if (server.equals(ServerType.Oracle))
      {
         // Oracle lists views owned by the connected user.
         ret = SQLUtility.listAllStrings(dc, "select view_name from user_views");
      }
      else
      {
         // object names are case insensitive on Sql Server so convert to upper
         // case
         ret = SQLUtility.listAllStrings(dc, "select upper(name) from sys.views");
      }

      return ret;
   }

   private List<String> getNativeTableList(Connection dc) throws SQLException
   {
      List<String> ret = null;
      ServerType server = di.getServerType();

      if (server.equals(ServerType.DB2))
      {
         ret = SQLUtility.listAllStrings(dc, "select tabname from syscat.tables where type = 'T' and tabschema = CURRENT schema order by tabname");
      }
      else if (server.equals(ServerType.Oracle))
      {
         // Oracle skips tables whose names start with "DR$", since '$' is literal and '%' matches
         // the rest in LIKE.
         ret = SQLUtility.listAllStrings(dc, "select table_name from user_tables where table_name not like 'DR$%' ");
      }
      else
      {
         // object names are case insensitive on Sql Server so convert to upper
         // case
         ret = SQLUtility.listAllStrings(dc, "select upper(name) from sys.tables");
      }

      return ret;
   }

   public MXException getTitle()
   {
      return new MXExceptionWithDefault("integrity", "VerifyMaxTable", "Verifying table data.");
   }

   /**
    * No conditions limit when this check runs.
    */
   public boolean conditionsCheck() throws SQLException
   {
      return true;
   }

   /**
    * No other check has to run first.
    */
   public boolean prerequisitesCheck()
   {
      return true;
   }
}
