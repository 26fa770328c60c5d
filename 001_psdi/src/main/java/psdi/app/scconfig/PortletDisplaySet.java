/*
 * Holds the color-condition rows of a portlet display, each row pairing an expression and a value
 * with a color, under an owner whose rsconditionattr field must be filled whenever live rows
 * exist. getConditions reads the rows in id order and turns the expression and color into internal
 * values, returning one map per row. validate checks every live row before running the framework
 * validation, unless setSkipValidation(true) was called beforehand.
 */
package psdi.app.scconfig;

import java.rmi.RemoteException;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedHashSet;

import psdi.mbo.Mbo;
import psdi.mbo.MboRemote;
import psdi.mbo.MboServerInterface;
import psdi.mbo.MboSet;
import psdi.util.MXApplicationException;
import psdi.util.MXException;

public class PortletDisplaySet extends psdi.mbo.MboSet implements PortletDisplaySetRemote
{
	/**
	 * When true, validate goes straight to the framework check and skips the per-row field checks.
	 */
	boolean skipValidation=false;
	public PortletDisplaySet(MboServerInterface ms) throws MXException, RemoteException
	{
		super(ms);
	}

	protected Mbo getMboInstance(MboSet ms) throws MXException, RemoteException
	{
		return new PortletDisplay(ms);
	}
	
	public HashSet getConditions(String layoutId) throws RemoteException, MXException
	{
		String[] attr={"expression", "expvalue", "color"};
		LinkedHashSet conditions = new LinkedHashSet();
		// The order is set before the first getMbo, so rows come back in ascending id order and
		// the LinkedHashSet keeps that order.
		setOrderBy("portletdisplayid asc");
		for(int i=0;;i++)
		{
			MboRemote mbo = getMbo(i);
			// The loop has no upper bound and stops at the first index past the last row, so an
			// empty set returns an empty result.
			if(mbo==null)return conditions;
			Hashtable entry = new Hashtable();
			String exp = mbo.getString("expression");
			String val = mbo.getString("expvalue");
			String color = mbo.getString("color");			
			// Empty values skip translation and are stored as empty strings.
			if(!exp.equals(""))
				exp = getTranslator().toInternalString("expression", exp);
			if(!color.equals(""))
				color = getTranslator().toInternalString("portletcolor", color);
			entry.put("expression", exp);
			entry.put("expvalue", val);
			entry.put("color", color);
			
			conditions.add(entry);
		}
	}
	
	public void validate() throws MXException, RemoteException
	{
		if(skipValidation)
		{
			super.validate();
			return;
		}
		fetchNext();
		int size = getSize();
		MboRemote mbo;		
		for(int i=0;i<size;i++)
		{
			mbo=getMbo(i);
			if(mbo==null)
				break;
			// Rows marked for deletion are exempt, so a set holding only deleted rows passes even
			// when the owner attribute is empty.
			if(mbo.toBeDeleted())
				continue;
			if(getOwner().getString("rsconditionattr").equals(""))
				throw new MXApplicationException("scconfig", "colorattribempty");
			String exp = mbo.getString("expression");
			String val = mbo.getString("expvalue");
			String color = mbo.getString("color");
			if(exp.equals("")||val.equals("")||color.equals(""))
				throw new MXApplicationException("scconfig", "colorparamempty");
		}
		super.validate();
	}

	public boolean isSkipValidation() 
	{
		return skipValidation;
	}

	public void setSkipValidation(boolean skipValidation) 
	{
		this.skipValidation = skipValidation;
	}
}
