package psdi.webclient.beans.po;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

import psdi.app.po.BudgetAnalysisAxisRemote;
import psdi.app.po.BudgetAnalysisAxisSetRemote;
import psdi.app.po.BudgetRuleAssociationRemote;
import psdi.app.po.BudgetRuleAssociationSetRemote;
import psdi.app.po.BudgetRuleRemote;
import psdi.app.po.BudgetRuleSetRemote;
import psdi.app.po.BudgetRuleTransactionDateRemote;
import psdi.app.po.BudgetRuleTransactionDateSetRemote;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXApplicationYesNoCancelException;
import psdi.util.MXException;
import psdi.webclient.system.beans.DataBean;

public class BudgetRulesBean extends DataBean
{
	/**
	 * Rules are read once per class load from config.xml beside this class and shared by all
	 * sessions; on a read or parse error the list is dropped and auto-configuration leaves the rules as they are.
	 */
	private static List<Map<String,Object>> data;
		
	static
	{
		try
		{
			data = new ArrayList<Map<String,Object>>();

			SAXBuilder builder = new SAXBuilder();
			
			Document d = builder.build(BudgetRulesBean.class.getResource("./config.xml"));
			Element e = d.getRootElement();
			List<Element> rules = e.getChildren("rule");
			for (Element elt:rules)
			{
				Map<String,Object> map = new Hashtable<String,Object>();
				
				// Nom de l'objet
				String objectname = elt.getAttributeValue("objectname");
				
				// Nom de l'attribut
				String attributename = elt.getAttributeValue("attributename");
								
				// Type de la regle
				String type = elt.getAttributeValue("type");

				// Operation a realiser
				String operation = elt.getAttributeValue("operation");
				
				// Relation de l'objet a l'objet de budget
				String relation = elt.getAttributeValue("relation");
				
				// Condition particuliere
				String condition = elt.getAttributeValue("condition");
				
				map.put("OBJECTNAME",objectname);
				map.put("ATTRIBUTENAME",attributename);
				if (condition!=null && condition.length()>0)
					map.put("CONDITION",condition);
				map.put("TYPE",type);
				map.put("OPERATION",operation);
				map.put("RELATION2OWNER",relation);
				
				// Dates a surveiller
				String[] dates = new String[elt.getChild("transactiondates").getChildren().size()];
				for (int i=0;i<dates.length;i++)
				{
					Element eltDate = (Element)elt.getChild("transactiondates").getChildren().get(i);
					dates[Integer.parseInt(eltDate.getAttributeValue("sequence"))-1]=eltDate.getTextTrim();
				}
				map.put("DATES",dates);
				
				//Associations entre les axes d'analyse et les attributs
				Map<String,String> assoc = new Hashtable<String,String>();
				List<Element> associations = elt.getChild("associations").getChildren("association");
				for (int i=0;i<associations.size();i++)
				{
					Element eltAssoc = associations.get(i);
					String axis = eltAssoc.getAttributeValue("axis");
					String andcondition = eltAssoc.getAttributeValue("andcondition");
					String attribute = eltAssoc.getAttributeValue("attribute");
					String dataaccessor = eltAssoc.getAttributeValue("dataaccessor");
					// Key is "axis;andcondition" and value is "attribute;dataaccessor"; a missing
					// attribute is stored as the text "null", a missing condition or data accessor as nothing (the
					// association reads the attribute itself), and a duplicate key keeps only the
					// last association.
					assoc.put(axis+";"+(andcondition==null ? "" : andcondition),attribute+";"+(dataaccessor==null ? "" : dataaccessor));
				}
				map.put("ASSOC",assoc);
				
				// ---- on consigne tout ----
				data.add(map);
			}
		}
		catch (JDOMException jdomEx)  
		{ 
			data = null;
			jdomEx.printStackTrace();  
		}
		catch (IOException e) 
		{ 
			data = null;
			e.printStackTrace(); 
		}
	}
	
	public int CONFIGOBJS() throws RemoteException, MXException 
	{
		UserInfo ui = this.clientSession.getUserInfo();
		int userInput;
		// With no rules yet there is nothing to overwrite, so configuration runs at once without
		// asking; NO falls through to default.
		if (getMboSet().count()==0)
		{
			autoConfigMonitoredObjects();
			userInput = MXApplicationYesNoCancelException.NO;
		}
		else
			userInput = MXApplicationYesNoCancelException.getUserInput("BudgetAutoConfig",MXServer.getMXServer(),ui);
		
		switch (userInput)
		{
		// NULL means the question has not been answered yet; throwing shows the yes/no/cancel
		// dialog and the handler is invoked again with the answer.
		case MXApplicationYesNoCancelException.NULL:
			throw new MXApplicationYesNoCancelException("BudgetAutoConfig","budget","autoConfig",new Object[0]);
		case MXApplicationYesNoCancelException.YES:
			autoConfigMonitoredObjects();
			break;
		default:
			break;
		}
		this.invalidateTableData();
		return EVENT_HANDLED;
	}
	
	private void autoConfigMonitoredObjects() throws MXException, RemoteException
	{
		if (data==null)
			return;
		// Connexion a l'ensemble de regles de la base de donnees
		BudgetRuleSetRemote rules = (BudgetRuleSetRemote)this.getMboSet();
		// On efface uniquement les regles de l'organisme
		rules.setUserWhere("orgid = '"+this.getMboSet().getProfile().getDefaultOrg()+"'");
		rules.reset();
		
		// Suppression de toutes les regles de cet objet
		rules.deleteAll();
		// The deletion is saved before new rules are added, so the old rules stay removed even if
		// a later add fails.
		rules.save();		
		for (Map<String,Object> map:data)
		{
			BudgetRuleRemote rule = (BudgetRuleRemote)rules.add();
			// Objet
			rule.setValue("OBJECTNAME", map.get("OBJECTNAME").toString());
			// Attribut
			rule.setValue("ATTRIBUTENAME", map.get("ATTRIBUTENAME").toString());
			// Operation
			rule.setValue("OPERATION", map.get("OPERATION").toString());
			// Relation à l'objet de budget
			rule.setValue("RELATION2OWNER", map.get("RELATION2OWNER").toString());
			// Type
			rule.setValue("TYPE", map.get("TYPE").toString());
			// Condition
			if (map.get("CONDITION")!=null)
				rule.setValue("CONDITION", map.get("CONDITION").toString());
			// Transaction Dates
			BudgetRuleTransactionDateSetRemote dates = rule.getTransactionsDates();
			Object[] listeDates = (Object[])map.get("DATES");
			for (int j=0;j<listeDates.length;j++)
			{
				BudgetRuleTransactionDateRemote toAdd = (BudgetRuleTransactionDateRemote)dates.add();
				toAdd.setValue("ATTRIBUTENAME",listeDates[j].toString());
				toAdd.setValue("BUDGETRULENUM",rule.getString("BUDGETRULENUM"));
			}
			// Associations
			BudgetRuleAssociationSetRemote assocs = rule.getAssocations();
			Map<String,String> listeAssocs = (Map<String,String>)map.get("ASSOC");
			for (String key:listeAssocs.keySet())
			{
				BudgetRuleAssociationRemote toAdd = (BudgetRuleAssociationRemote)assocs.add();
				String type = key.split(";")[0];
				// Splitting undoes the keys built at load time; a condition stored as nothing
				// is passed on as a null value.
				String conditionNum = key.split(";").length>1 ? key.split(";")[1] : null;
				String attributeName = listeAssocs.get(key).split(";")[0];
				String dataAccessor = listeAssocs.get(key).split(";").length>1 ? listeAssocs.get(key).split(";")[1] : null;
				// On commence par retrouver l'axe d'analyse correspondant au couple (type,condition)
				BudgetAnalysisAxisRemote axis = findAnalysisAxis(type,conditionNum);
				String axisNumber = axis.getBudgetAnalysisAxisNum();
				toAdd.setValue("BUDGETANALYSISAXISNUM",axisNumber);
				toAdd.setValue("ATTRIBUTENAME",attributeName);	
				if (dataAccessor!=null && dataAccessor.length()>0)
					toAdd.setValue("DATAACCESSOR",dataAccessor);
			}
		}
	}
	
	private BudgetAnalysisAxisRemote findAnalysisAxis(String objectname,String condition) throws MXException, RemoteException
	{
		// Connexion à l'ensemble des axes d'analyse
		BudgetAnalysisAxisSetRemote axes = (BudgetAnalysisAxisSetRemote)this.clientSession.getMXSession().getMboSet("BUDGETANALYSISAXIS");
		// Recherche
		axes.setQbe("OBJECTNAME", objectname);
		if (condition!=null)
			axes.setQbe("CONDITION", condition);
		axes.setQbeExactMatch(true);
		// Resultat
		return (BudgetAnalysisAxisRemote)axes.getMbo(0);
	}
}
