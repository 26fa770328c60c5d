/*
 * Keeps a static map of label caches, one for each language cache ID, cache name and, in
 * multi-tenant mode, tenant context. getAppLabelCache and getSystemLabelCache look a cache up and
 * load it from the maxlabels set on a miss. Report library labels are only looked up by
 * getRepLibraryLabelCache; loadRepLibraryLabels reads them and stores the result itself. Every
 * loader passes its rows to readLabelSetToCache, which adds each label's text to the
 * "BMX.MAXLABEL" object repository and puts only the label's numeric ID into the LabelCache. The
 * clear methods drop map entries by key, by tenant suffix or by name, and clearAll also clears
 * that repository.
 */
package psdi.webclient.system.controller;

import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import psdi.app.appsetup.MaxLabelsRemote;
import psdi.mbo.Mbo;
import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueData;
import psdi.mbo.SqlFormat;
import psdi.server.MXServer;
import psdi.util.CachedObjectRepositoryFactory;
import psdi.util.MXException;
import psdi.util.logging.FixedLoggers;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;
import psdi.util.logging.annotations.TraceDisabled;
import psdi.webclient.system.runtime.LoggingUtils;
import psdi.webclient.system.runtime.WebClientRuntime;
import psdi.webclient.system.session.WebClientSession;

@TraceDisabled
public class LabelCacheMgr
{
  /**
   * Used only for debug traces when report library labels are loaded or removed.
   */
  private static MXLogger uiCacheLogger = MXLoggerFactory.getLogger("maximo.webclient.uicache");
  /**
   * Empty cache ID string
   */
  private static final String EMPTY_CACHE = "empty";

  /**
   * System cache ID string (library labels)
   */
  private static final String SYSTEM_CACHE = "systemlabels";

  /**
   * Report library cache ID string
   */
  private static final String REPLIBRARY_CACHE = "replibrarylabels";

  /**
   * The order of these names sets the array indexes readLabelSetToCache relies on: 0 and 1 form
   * the cache key, and 2 is the label text.
   */
  private static final String[] labelKeyAttributeList = {"id", "property", "value"};

  /**
   * Empty cache.
   */
  private static final LabelCache emptyCache = new LabelCache(1, EMPTY_CACHE);

  /**
   * Table of code labels.
   */
  private static HashMap<String, LabelCache> labelCache = new HashMap<String, LabelCache>();

  /**
   * Return the cache key for the specified locale, app and type.
   */
  public static String makeKey(String locale, String app, String type)
  {
    // Joins with "|", unlike the "_" keys this class builds for its own map; for example, ("en",
    // "wo", "label") gives "en|wo|label".
    return locale + "|" + app + "|" + type;
  }

  /**
   * Return application label cache for the specified user
   *
   * @param app - Application ID
   * @param wcs - user session manager
   * @return Application label cache.
   */
  public static synchronized LabelCache getAppLabelCache(String app, WebClientSession wcs)
  {
    // The language code is mapped to a cache ID first, so the same language always lands on the
    // same key.
    String ulc = WebClientRuntime.getCacheIdForAppName(wcs.getUserLanguageCode());

    LabelCache cache = null;

    if (MXServer.isMTEnabled())
    {
      cache = labelCache.get(ulc + "_" + app + "_" + MXServer.getTenantContext());
    }
    else
    {
      cache = labelCache.get(ulc + "_" + app);
    }
    // A stored cache that reports itself empty is treated like a miss and loaded again.
    if (cache == null || cache.isEmpty())
    {
      // loadAppLabels returns null when the app has no rows or a read fails, so emptyCache is
      // stored and later lookups get a non-null value.
      cache = loadAppLabels(app, wcs);
      if (cache == null)
        cache = emptyCache;

      if (MXServer.isMTEnabled())
      {
        labelCache.put(ulc + "_" + app + "_" + MXServer.getTenantContext(), cache);
      }
      else
      {
        labelCache.put(ulc + "_" + app, cache);
      }
    }
    return cache;
  }

  public static synchronized LabelCache getSystemLabelCache(WebClientSession wcs)
  {
    String ulc = WebClientRuntime.getCacheIdForAppName(wcs.getUserLanguageCode());
    LabelCache cache = null;
    if (MXServer.isMTEnabled())
    {
      cache = labelCache.get(ulc + "_" + SYSTEM_CACHE + "_" + MXServer.getTenantContext());
    }
    else
    {
      cache = labelCache.get(ulc + "_" + SYSTEM_CACHE);
    }

    // Only a missing entry triggers a load here; a stored empty cache stays until it is cleared.
    if (cache == null)
    {
      // loadSystemLabels already returns emptyCache when there are no rows or the read fails.
      cache = loadSystemLabels(wcs);
      if (cache == null)
        cache = emptyCache;
      labelCache.put(ulc + "_" + SYSTEM_CACHE, cache);
      if (MXServer.isMTEnabled())
      {
        labelCache.put(ulc + "_" + SYSTEM_CACHE + "_" + MXServer.getTenantContext(), cache);
      }
      else
      {
        labelCache.put(ulc + "_" + SYSTEM_CACHE, cache);
      }
    }
    return cache;
  }

  public static synchronized LabelCache getRepLibraryLabelCache(WebClientSession wcs)
  {
    // Uses the raw language code rather than getCacheIdForAppName, matching the keys that
    // loadRepLibraryLabels and loadRepLibraryLabelsInbBatch write.
    String ulc = wcs.getUserLanguageCode();
    if (MXServer.isMTEnabled())
    {
      // Never loads; returns null until a report library load has stored a cache for this language
      // and tenant.
      return labelCache.get(ulc + "_" + REPLIBRARY_CACHE + "_" + MXServer.getTenantContext());
    }
    else
    {
      return labelCache.get(ulc + "_" + REPLIBRARY_CACHE);
    }

  }

  /**
   * Store specific cache.
   *
   * @param cacheId the id of the cache (the app name)
   * @param wcs     user session manager
   * @param cache   cache to store in hashtable
   */
  @Deprecated
  public static synchronized void setLabelCache(String cacheId, WebClientSession wcs, LabelCache cache)
  {
    // Writes only the key without a tenant suffix, whatever the multi-tenant mode.
    String ulc = WebClientRuntime.getCacheIdForAppName(wcs.getUserLanguageCode());
    labelCache.remove(ulc + "_" + cacheId);
    labelCache.put(ulc + "_" + cacheId, cache);
  }

  /**
   * Clear cache for the specified app name and return old cache.
   *
   * @param app app name
   * @param wcs user session manager
   * @return old cache
   */
  public static LabelCache clearCache(String app, WebClientSession wcs)
  {
    String ulc = WebClientRuntime.getCacheIdForAppName(wcs.getUserLanguageCode());

    // In multi-tenant mode the key carries the tenant suffix, matching the key the getters use.
    String key = MXServer.isMTEnabled() ? ulc + "_" + app + "_" + MXServer.getTenantContext() : ulc + "_" + app;
    // The removed cache is returned so the caller can still use or inspect it; null means nothing
    // was stored under the key.
    LabelCache cache = labelCache.get(key);

    if (cache != null)
    {
      labelCache.remove(key);
    }
    return cache;
  }

  public static LabelCache clearSystemCache(WebClientSession sc)
  {
    // The system labels are kept under the key of an app named SYSTEM_CACHE.
    return clearCache(SYSTEM_CACHE, sc);
  }

  /**
   * Clear all caches.
   */
  public static void clearAll()
  {

    try
    {
      // A request from the master context empties the whole repository and every map entry, for
      // all tenants.
      if (MXServer.isMTEnabled() && MXServer.isMasterContext())
      {
        CachedObjectRepositoryFactory.getInstance().getRepository("BMX.MAXLABEL").clear();
        labelCache.clear();
        FixedLoggers.MAXIMOLOGGER.info("label cache repository is all cleared due to master request");
      }
      else if (MXServer.isMTEnabled())
      {
        // Only the current tenant's repository entries are cleared, and then only its map keys are
        // removed.
        CachedObjectRepositoryFactory.getInstance().getRepository("BMX.MAXLABEL").clearTenant();
        Iterator it = labelCache.keySet().iterator();
        while (it.hasNext())
        {
          String key = (String) it.next();
          // Keys ending in "_" plus the tenant, as the getters build, and keys that have text
          // after the tenant are matched.
          String tenantPart = "_" + MXServer.getTenantContext();
          // With tenant "T1", "x_wotrack_T1" matches through endsWith and "x_T1_y" through
          // indexOf, while "x_T10" matches neither.
          if (key.endsWith(tenantPart) || key.indexOf(tenantPart + "_") != -1)
          {
            // Removing through the iterator lets the loop delete entries while it walks the key
            // set.
            it.remove();
            FixedLoggers.MAXIMOLOGGER.info("label cache repository removed for " + MXServer.getTenantContext());
          }
        }
      }
      else
      {
        labelCache.clear();
      }
    }
    catch (Exception e)
    {
      // Failures are logged, not thrown, so callers cannot tell whether the clear finished.
      LoggingUtils.logConsoleMessages(2, e.getMessage());
    }
  }

  /**
   * Load the application label cache for the worksession application.
   *
   * @param app - Application ID
   * @param wcs - user session manager
   * @return Application label cache
   */
  private static LabelCache loadAppLabels(String app, WebClientSession wcs)
  {
    LabelCache cache = null;
    MboSetRemote theLabelSet = null;

    try
    {
      // A new set is read for each call, and it is closed both at the end of the try and in the
      // finally block.
      theLabelSet = wcs.getMXSession().getMboSet("maxlabels");
      theLabelSet.setLogLargFetchResultDisabled(true);
      theLabelSet.setFlag(MboConstants.DISCARDABLE, true);
      theLabelSet.resetQbe();
      // With exact match, only rows whose app equals the given ID are read.
      theLabelSet.setQbeExactMatch(true);
      theLabelSet.setQbe("app", app);
      theLabelSet.reset();
      // With no rows, cache stays null, which getAppLabelCache turns into emptyCache.
      if (!theLabelSet.isEmpty())
      {
        cache = new LabelCache(app);
        readLabelSetToCache(theLabelSet, cache);
      }
      theLabelSet.close();
    }
    catch (MXException e)
    {
      LoggingUtils.logConsoleMessages(0, e.getMessage());
    }
    catch (RemoteException re)
    {
      LoggingUtils.logConsoleMessages(0, re.getMessage());
    }
    finally
    {
      try
      {
        theLabelSet.cleanup();
        theLabelSet.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    return cache; // may be null
  }

  public static void removeRepLibraryLabels()
  {
    if (uiCacheLogger.isDebugEnabled())
    {
      uiCacheLogger.debug("*** Removing replibrary labels from label cache:");
    }
    Iterator i = labelCache.entrySet().iterator();
    while (i.hasNext())
    {
      Map.Entry label = (Map.Entry) i.next();
      // The upper-cased key is checked for "REPLIBRARY", so keys built from REPLIBRARY_CACHE are
      // removed with or without a tenant suffix.
      if (((String) label.getKey()).toUpperCase().contains("REPLIBRARY"))
      {
        i.remove();
        if (uiCacheLogger.isDebugEnabled())
        {
          uiCacheLogger.debug("***** " + (String) label.getKey());
        }
      }
    }
  }

  /**
   * Load the system label cache.  Include all library labels, menu, lookup labels.
   *
   * @param wcs - user session manager
   * @return System label cache
   */
  private static LabelCache loadSystemLabels(WebClientSession wcs)
  {
    // Starts as emptyCache, so both an empty result and an exception return the shared empty
    // instance, never null.
    LabelCache cache = emptyCache;
    MboSetRemote theLabelSet = null;

    try
    {
      theLabelSet = wcs.getMXSession().getMboSet("maxlabels");
      theLabelSet.setLogLargFetchResultDisabled(true);
      //find labels from library, menus, lookups, and rechovers
      SqlFormat sqf = new SqlFormat(wcs.getMXSession().getUserInfo(),
          "app = :1 or app = :2 or app = :3 or app = :4");
      // The four app values bound into the where clause select the library, menus, lookups and
      // rechovers labels together in one query.
      sqf.setObject(1, "MAXLABELS", "APP", "library");
      sqf.setObject(2, "MAXLABELS", "APP", "menus");
      sqf.setObject(3, "MAXLABELS", "APP", "lookups");
      sqf.setObject(4, "MAXLABELS", "APP", "rechovers");
      theLabelSet.setWhere(sqf.format());
      theLabelSet.reset();
      if (uiCacheLogger.isDebugEnabled())
      {
        uiCacheLogger.debug("*** Loading library labels from database...");
      }
      if (!theLabelSet.isEmpty())
      {
        cache = new LabelCache(SYSTEM_CACHE);
        readLabelSetToCache(theLabelSet, cache);
      }
    }
    catch (MXException e)
    {
      LoggingUtils.logConsoleMessages(0, e.getMessage());
    }
    catch (RemoteException re)
    {
      LoggingUtils.logConsoleMessages(0, re.getMessage());
    }
    finally
    {
      try
      {
        theLabelSet.cleanup();
        theLabelSet.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }
    return cache;
  }

  public static LabelCache loadRepLibraryLabels(WebClientSession wcs)
  {
    int batchSize = 0;

    try
    {
      // The property sets the batch size; if it is absent, unparsable or not positive, all rows
      // are read in a single query.
      String propertyValueString = MXServer.getMXServer().getProperty("mxe.webclient.reportLabelBatchSize");
      if (propertyValueString != null)
      {
        batchSize = Integer.parseInt(propertyValueString);
      }
    }
    catch (Exception p)
    {
      // A parse error is logged and batchSize stays 0, which falls through to the single query.
      LoggingUtils.logConsoleMessages(2, "Error while finding mxe.webclient.reportLabelBatchSize:"+p.getMessage());
    }

    if (batchSize > 0)
    {
      return loadRepLibraryLabelsInbBatch(wcs, batchSize);
    }

    LabelCache cache = emptyCache;
    MboSetRemote theLabelSet = null;

    try
    {
      theLabelSet = wcs.getMXSession().getMboSet("maxlabels");
      theLabelSet.setLogLargFetchResultDisabled(true);
      //find labels from replibrary only.
      theLabelSet.setFlag(MboConstants.DISCARDABLE, true);
      SqlFormat sqf = new SqlFormat(wcs.getMXSession().getUserInfo(),
          "app = :1");
      sqf.setObject(1, "MAXLABELS", "APP", "replibrary");
      theLabelSet.setWhere(sqf.format());
      theLabelSet.reset();

      if (!theLabelSet.isEmpty())
      {
        // Named "repliblabels", while the map key uses REPLIBRARY_CACHE.
        cache = new LabelCache("repliblabels");
        readLabelSetToCache(theLabelSet, cache);
      }

      if (cache == null)
      {
        cache = emptyCache;
      }

      String ulc = wcs.getUserLanguageCode();
      if (uiCacheLogger.isDebugEnabled())
      {
        uiCacheLogger.debug("*** Loading replibrary labels from database for language " + ulc + "...");
      }

      // This method is not synchronized, so the map write takes the same class lock that the
      // synchronized static methods hold.
      synchronized (LabelCacheMgr.class)
      {
        if (MXServer.isMTEnabled())
        {
          labelCache.put(ulc + "_" + REPLIBRARY_CACHE + "_" + MXServer.getTenantContext(), cache);
        }
        else
        {
          labelCache.put(ulc + "_" + REPLIBRARY_CACHE, cache);
        }
      }
    }

    catch (MXException e)
    {
      LoggingUtils.logConsoleMessages(0, e.getMessage());
    }
    catch (RemoteException re)
    {
      LoggingUtils.logConsoleMessages(0, re.getMessage());
    }
    finally
    {
      try
      {
        theLabelSet.cleanup();
        theLabelSet.close();
      }
      catch (Exception ex)
      {
        ex.printStackTrace();
      }
    }

    return cache;
  }

  // Loads the report library labels in ranges of maxlabelsid of the given batch size.
  public static LabelCache loadRepLibraryLabelsInbBatch(WebClientSession wcs, int batchSize)
  {
    LabelCache cache = emptyCache;
    MboSetRemote theLabelSet = null;

    try
    {
      theLabelSet = wcs.getMXSession().getMboSet("maxlabels");

      // The lowest and highest maxlabelsid of the REPLIBRARY rows bound the ranges read in the
      // loop.
      SqlFormat sqf2 = new SqlFormat(wcs.getMXSession().getUserInfo(),
          "maxlabelsid = (select min(maxlabelsid) from maxlabels where app='REPLIBRARY')");
      theLabelSet.setWhere(sqf2.format());
      theLabelSet.reset();
      MboRemote labelMbo = theLabelSet.getMbo(0);
      // If no REPLIBRARY row exists, emptyCache is returned and nothing is stored in the map; the
      // finally block still runs.
      if (labelMbo == null)
        return cache;

      long startValue = labelMbo.getLong("maxlabelsid");

      SqlFormat sqf2a = new SqlFormat(wcs.getMXSession().getUserInfo(),
          "maxlabelsid = (select max(maxlabelsid) from maxlabels where app='REPLIBRARY')");
      theLabelSet.setWhere(sqf2a.format());
      theLabelSet.reset();
      labelMbo = theLabelSet.getMbo(0);
      if (labelMbo == null)
        return cache;

      long maxValue = labelMbo.getLong("maxlabelsid");

      // The lookup set is closed before the loop, and each batch opens a fresh set.
      theLabelSet.cleanup();
      theLabelSet.close();


      cache = new LabelCache("repliblabels");

      while (startValue <= maxValue)
      {
        // endValue is startValue plus batchSize, so each inclusive range covers batchSize+1 IDs;
        // with start 100, max 250 and batch 100, the ranges are [100,200] and [201,250], after
        // which start becomes 251 and the loop ends.
        long endValue = startValue + batchSize;
        // The last range is capped at the highest ID, so no query goes past the final row.
        if (endValue > maxValue)
        {
          endValue = maxValue;
        }

        theLabelSet = wcs.getMXSession().getMboSet("maxlabels");
        theLabelSet.setLogLargFetchResultDisabled(true);
        //find labels from replibrary only.
        theLabelSet.setFlag(MboConstants.DISCARDABLE, true);
         sqf2a =
            new SqlFormat(wcs.getMXSession().getUserInfo(),
                            "app = :1 and maxlabelsid >= :2 and  maxlabelsid <= :3");
        sqf2a.setObject(1, "MAXLABELS", "APP", "REPLIBRARY");
        sqf2a.setObject(2, "MAXLABELS", "maxlabelsid", "" + startValue);
        sqf2a.setObject(3, "MAXLABELS", "maxlabelsid", "" + endValue);

        theLabelSet.setWhere(sqf2a.format());
        theLabelSet.reset();
        // Every batch adds to the same cache, so labels from all ranges end up under one key.
        readLabelSetToCache(theLabelSet, cache);
        theLabelSet.cleanup();
        theLabelSet.close();
        startValue = endValue + 1;
      }

      if (cache == null)
      {
        cache = emptyCache;
      }

      String ulc = wcs.getUserLanguageCode();
      if (uiCacheLogger.isDebugEnabled())
      {
        uiCacheLogger.debug("*** Loading replibrary labels from database for language " + ulc + "...");
      }

      // Stored under the same key as the single-query load, so getRepLibraryLabelCache finds
      // either result.
      synchronized (LabelCacheMgr.class)
      {
        if (MXServer.isMTEnabled())
        {
          labelCache.put(ulc + "_" + REPLIBRARY_CACHE + "_" + MXServer.getTenantContext(), cache);
        }
        else
        {
          labelCache.put(ulc + "_" + REPLIBRARY_CACHE, cache);
        }
      }
    }

    catch (MXException e)
    {
      e.printStackTrace();
      LoggingUtils.logConsoleMessages(0, e.getMessage());
    }
    catch (RemoteException re)
    {
      re.printStackTrace();
      LoggingUtils.logConsoleMessages(0, re.getMessage());
    }
    catch (Exception ex)
    {
      // Any other exception, such as a failure while a batch is read, is logged; the cache built
      // so far is still returned, but it is not stored in the map.
      ex.printStackTrace();
      LoggingUtils.logConsoleMessages(0, ex.getMessage());
    }
    finally
    {
      try
      {
        if (theLabelSet != null)
        {
          theLabelSet.cleanup();
          theLabelSet.close();
        }
      }
      catch (Exception ex2)
      {
        ex2.printStackTrace();
      }
    }

    return cache;
  }

  private static void readLabelSetToCache(MboSetRemote theLabelSet, LabelCache cache)
      throws MXException, RemoteException
  {
    // The set is walked with moveFirst and moveNext, and a null from either ends the loop.
    MaxLabelsRemote theLabel = (MaxLabelsRemote) theLabelSet.moveFirst();
    while (theLabel != null)
    {
      try
      {
        MboValueData[] labelkeys = theLabel.getMboValueData(labelKeyAttributeList);
        long uniqueID = theLabel.getUniqueIDValue();
        // The row's unique ID is shifted into the high bits, for example 5 << 30 = 5368709120; a
        // non-zero language record ID replaces it when the set processes multiple languages.
        uniqueID = uniqueID << 30;
        if (theLabelSet.processML())
        {
          long[] languageUniqueID = ((Mbo) theLabel).getUniqueLanguageIDRecord();
          if (languageUniqueID != null && languageUniqueID[0] != 0)
            uniqueID = languageUniqueID[0];
        }
        // The label text lives only in the repository object; the cache entry below holds just the
        // numeric ID used to find it.
        MaxLabelBase co = new MaxLabelBase(uniqueID, labelkeys[2].getData());
        // add to cache
        if (MXServer.isMTEnabled())
        {
          // In multi-tenant mode the row's tenant is attached before the object is added to the
          // repository.
          co.setTenantId(((Mbo) theLabel).getTenantId("MAXLABELS"));
        }
        co.addToRepository();
        MaxLabelStr mls = new MaxLabelStr(uniqueID);
        // The cache key is made from the label's id and property values, and the entry holds only
        // the numeric ID.
        cache.put(LabelCache.makeUniqueKey(labelkeys[0].getData(), labelkeys[1].getData()), mls);
      }
      catch (Exception e)
      {
        // A failing row is logged and skipped instead of ending the load.
        LoggingUtils.logConsoleMessages(0, e.getMessage());
      }
      finally
      {
        // Moving on in finally means the next row is reached even after a failing row, so the loop
        // cannot repeat the same label forever.
        theLabel = (MaxLabelsRemote) theLabelSet.moveNext();
      }
    }
  }

}
