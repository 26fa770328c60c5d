/*
 * Data bean for editing meter readings. After a field is set, the modification fields of every
 * other reading in the set become read-only while the current reading holds a modified reading or
 * delta, and become editable again once both are cleared. updatereading saves and reloads. The set
 * is sorted by meter name, then newest reading first.
 */
package psdi.webclient.beans.meter;

import java.rmi.RemoteException;

import psdi.mbo.MboConstants;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class MeterHistoryUpdateBean extends DataBean {

  public int setvalue() throws MXException, RemoteException {

  	int ret = super.setvalue();

  	MboRemote thisReading = getMbo(currentRow);
  	
  	if (thisReading != null)  {  		
  		
  		MboSetRemote readings = thisReading.getThisMboSet();
  		
  		MboRemote reading = null;
  		// Read-only when either modifiedreading or modifieddelta has a value.
  		boolean readonly = !thisReading.isNull("modifiedreading") || !thisReading.isNull("modifieddelta");
  		
  		String[] readOnlyFields = {"modifiedreading","modifieddelta","ISMODIFICATIONADELTA","REASON"};
  		
  		for (int j=0; (reading = readings.getMbo(j)) != null; j++)	{
  			if (!reading.equals(thisReading)) {
  				reading.setFieldFlag(readOnlyFields, MboConstants.READONLY, readonly);
  			}
  		}
  		
  		refreshTable();  		
  	}
  	
    return ret;
  }

  public void updatereading()
      throws MXException, RemoteException
  {
    checkForAppError();
    mboSetRemote.save();
    sessionContext.queueRefreshEvent();
    reloadTable();
  }

protected MboSetRemote getMboSetRemote() throws MXException, RemoteException {
	MboSetRemote msr = super.getMboSetRemote();
	msr.setOrderBy("metername asc,readingdate desc");
	// The set is reset so the new order takes effect the next time rows are fetched.
	msr.reset();
	return msr;
}

}
