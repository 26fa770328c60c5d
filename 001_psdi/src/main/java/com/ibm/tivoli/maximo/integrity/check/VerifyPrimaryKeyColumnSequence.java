/*
 * Gathers each maxobject view and each non-audit maxtable table, attaches the primary key columns
 * that maxattribute assigns to it by sequence number, and reports three kinds of problem on the
 * given connection. An object with no key column goes in the no-sequence list. One with a
 * duplicate or non-contiguous sequence goes in the bad-sequence list. A well-sequenced table with
 * no unique index over its key columns goes in the no-index list. Each object lands in at most one
 * list, and all three reports have no repair.
 */
package com.ibm.tivoli.maximo.integrity.check;

import com.ibm.tivoli.maximo.dbmanage.SQLUtility;
import com.ibm.tivoli.maximo.dbmanage.connection.MTStorageType;
import com.ibm.tivoli.maximo.dbmanage.connection.MaximoIndex;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeClass;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorage;
import com.ibm.tivoli.maximo.dbmanage.statement.AttributeStorageDefinition;
import com.ibm.tivoli.maximo.integrity.DatabaseInformation;
import com.ibm.tivoli.maximo.integrity.ICMessage;
import com.ibm.tivoli.maximo.integrity.Report;
import com.ibm.tivoli.maximo.integrity.ReportCollector;
import com.ibm.tivoli.maximo.integrity.ValidateLogger;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;
import java.util.TreeMap;
import java.util.TreeSet;

import org.apache.log4j.Level;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * 
 * This class creates a map containing all maxobject/maxtable objects and their
 * primary key columns. It also verifies that all primary key sequencing numbers
 * are correctly sequenced. e.g. (1, 2, 3)
 * 
 * 
 */
public class VerifyPrimaryKeyColumnSequence extends CheckTenantData
{

   /**
    * Standard Constructor.
    */
   public VerifyPrimaryKeyColumnSequence(DatabaseInformation mdi,
         ReportCollector ic, ValidateLogger vl)
   {
      super(mdi, ic, vl);
   }

   /**
    * Checks the primary key sequences and primary indexes and reports the
    * problems found.
    * 
    * @param dc
    *           Connection
    */
   public void checkPerConnection(Connection dc, ValidateLogger vl)
         throws Exception
   {
      // Names skipped for both views and tables; they never enter objectList, so their key
      // attributes are ignored below.
      TreeSet<String> ignoreList = new TreeSet<>();
      ignoreList.add("SKDEMAVAILRES");
      ignoreList.add("SKDPROJECTPUBLISH");
      ignoreList.add("SKDPROJECTSTATUS");
      ignoreList.add("SKDWORKPLANEXTCAP");
      ignoreList.add("MAPSYMBOLOGYDEFAULT");
      
      //maps maxobject names to MaxObjectInfo objects
      TreeMap<String, MaxObjectInfo> objectList = new TreeMap<>();

      String query = "select objectname from maxobject where isview = 1";
      // these views are excluded from the check.
      query = query + " and objectname not in ('TENANTSESSION', 'TENUSERSMAXLOGINS', 'TENUSERSPERTYPE') ";

      List<String> viewList = SQLUtility.listAllStrings(dc, query);
      for (String view : viewList)
      {
         if (!ignoreList.contains(view))
         {
            MaxObjectInfo moi = new MaxObjectInfo(view, false, false);
            // Views are added first; a maxtable row with the same name later replaces the entry,
            // because put overwrites by key.
            objectList.put(view, moi);
         }
      }
      
      AttributeStorageDefinition tableDef = new AttributeStorageDefinition(new String[] {"tablename"});
      // storagetype is selected only on multi-tenant systems, and the && below keeps getInt from
      // reading it otherwise.
      if(di.isMTEnabled()){
         tableDef.addDefinition("storagetype", AttributeClass.Integer);
      }
      
      query = "select " + tableDef.getSelectColumns() + " from maxtable where isaudittable = 0 ";
      List<AttributeStorage> tableAs = SQLUtility.selectAll(dc, query, tableDef);
      for (AttributeStorage as : tableAs)
      {
         String tablename = as.getString("tablename");
         //is hidden tenantID if we have a storagetype
         boolean hasTenantID = (di.isMTEnabled() && MTStorageType.getMTStorageType(as.getInt("storagetype")).hasHiddenTenantID());

         if (!ignoreList.contains(tablename))
         {
            MaxObjectInfo moi = new MaxObjectInfo(tablename, true, hasTenantID);
            objectList.put(tablename, moi);
         }
      }

      AttributeStorageDefinition asd = new AttributeStorageDefinition(
            new String[]
            {"objectname", "attributename"});
      asd.addDefinition("primarykeycolseq", AttributeClass.Integer);

      // now populate the maps.
      query = "select " + asd.getSelectColumns()
            + " from maxattribute where primarykeycolseq is not null";
      // Key attributes of objects that are not in objectList, such as audit tables or ignored
      // names, are skipped by the null check.
      List<AttributeStorage> keyList = SQLUtility.selectAll(dc, query, asd);
      for (AttributeStorage as : keyList)
      {
         String objectname = as.getString("objectname");
         MaxObjectInfo moi = objectList.get(objectname);
         if (moi != null)
         {
            moi.addKey(as.getInt("primarykeycolseq"), as.getString("attributename"));
         }
      }

      LinkedList<String> noSequence = new LinkedList<>();
      LinkedList<String> noIndex = new LinkedList<>();
      LinkedList<String> badSequence = new LinkedList<>();

      // The else-if chain puts each object in at most one list; an empty key set is caught first,
      // so it never reaches the bad-sequence test.
      for (MaxObjectInfo moi : objectList.values())
      {
         if (moi.hasNoSequence())
         {
            noSequence.add(moi.getName());
         }
         else if (moi.isBadSequence())
         {
            badSequence.add(moi.getName());
         }
         else
         {
            if (moi.isTable())
            {
               // The key list comes in sequence order, with a hidden TENANTID appended when the
               // table has one.
               String query3 = MaximoIndex.findIndexQuery(moi.getName(), false, moi.getPrimaryKeys());

               AttributeStorage as = SQLUtility.selectFirst(dc, query3, MaximoIndex.MSI_Store);
               // A missing index row, or one whose uniquerule equals "D", counts as no usable
               // primary index.
               if (as == null || as.getString("uniquerule").equals("D"))
               {
                  noIndex.add(moi.getName());
               }
            }
         }
      }

      // report.
      if (!noSequence.isEmpty())
      {
         ICMessage icm = new ICMessage(Level.WARN, "NOPRIMARYSEQ");
         icm.addToList(noSequence);
         reportProblem(new Report(icm, di, null, vl));
      }

      if (!badSequence.isEmpty())
      {
    	 ICMessage icm;
    	 
    	 // The same fault is only a warning on pre-Merlin systems and an error otherwise.
    	 if(di.isPreMerlin())
    	 {
    		 icm = new ICMessage(Level.WARN, "BADPRIMARYSEQW");
    	 }
    	 else
    	 {
    		 icm = new ICMessage(Level.ERROR, "BADPRIMARYSEQ");
    	 }

         icm.addToList(badSequence);
         reportProblem(new Report(icm, di, null, vl));
      }

      if (!noIndex.isEmpty())
      {
         ICMessage icm = new ICMessage(Level.WARN, "NOPRIMARYINDEX");
         icm.addToList(noIndex);
         reportProblem(new Report(icm, di, null, vl));
      }

   }

   // primary key sequence information for a single maxobject.
   class MaxObjectInfo
   {
      String name;
      boolean isTable;
      boolean hasTenantID;
      /**
       * Sequence number to column name; the TreeMap keeps the keys ascending for the checks and
       * for getPrimaryKeys.
       */
      TreeMap<Integer, String> primaryKeySeqColumn;
      /**
       * Set once two attributes claim the same sequence number and never cleared.
       */
      boolean badSequence;

      public MaxObjectInfo(String name, boolean isTable, boolean hasTenantID)
      {
         this.name = name;
         this.isTable = isTable;
         this.hasTenantID = hasTenantID;
         this.primaryKeySeqColumn = new TreeMap<>();
         this.badSequence = false;
      }

      public boolean isTable()
      {
         return isTable;
      }

      public String getName()
      {
         return name;
      }

      public void addKey(int seq, String column)
      {
         // Once the object is bad, further keys are ignored.
         if (!badSequence)
         {
            // put returns the previous column for that number; for example, two attributes both at
            // sequence 1 give a non-null result and mark the object bad.
            String existingKey = primaryKeySeqColumn.put(seq, column);
            if (existingKey != null)
            {
               badSequence = true;
            }
         }
      }

      //no attribute has a primary key sequence.
      public boolean hasNoSequence()
      {
         return primaryKeySeqColumn.isEmpty();
      }

      public boolean isBadSequence()
      {

         if (badSequence)
         {
            return true;
         }
         
         //an object without any key sequence is also bad
         if(hasNoSequence())
         {
            return true;
         }
         
         // The ascending keys must be exactly 1, 2, 3 and so on; for example {1, 2, 4} fails at 4
         // because cur is 3, and {2} fails at once because cur is 1.
         int cur = 1;
         for (Integer seq : primaryKeySeqColumn.keySet())
         {
            if (seq.intValue() == cur)
            {
               cur++;
            }
            else
            {
               return true;
            }
         }

         return false;
      }

      //adds the hidden primary key TENANTID if the table has one.
      public List<String> getPrimaryKeys()
      {
         // Columns in ascending sequence order.
         LinkedList<String> list = new LinkedList<String>();
         for (String column : primaryKeySeqColumn.values())
         {
            list.add(column);
         }
         //hasTenantID means we are a mult-tenancy enabled table
         //but we do not have TENANTID as a visible column
         if (hasTenantID && !primaryKeySeqColumn.containsValue("TENANTID"))
         {
            list.add("TENANTID");
         }                                       
         return list;
      }
   }

   public MXException getTitle()
   {
      return new MXApplicationException("configdb", "mxkeycolseq");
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
