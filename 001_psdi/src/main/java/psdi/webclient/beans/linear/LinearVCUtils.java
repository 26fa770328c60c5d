/*
 * Fills display templates for linear layers and filters layer records with a SQL-like clause.
 * getLinearLayerGraphicInfo takes each template from a layer attribute and first resolves
 * ${attribute} placeholders and #{[--...--]} alternative blocks against the record named by
 * UNIQUEDATAID. It then resolves #{group|key} placeholders into message texts or attribute titles.
 * loadAttributesFromTemplate reports each placeholder's attribute type code,
 * getLinearGraphicsbyWhereClause evaluates a translated where clause against each related record
 * with a JavaScript engine, and convertMeasure converts lengths through meters. Records found for
 * templates are kept in a per-instance map for the lifetime of the object.
 */
package psdi.webclient.beans.linear;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.script.ScriptEngine;
import javax.script.ScriptEngineManager;
import javax.script.ScriptException;

import psdi.mbo.MaxMessage;
import psdi.mbo.MaxMessageCache;
import psdi.mbo.MboRemote;
import psdi.mbo.MboSetRemote;
import psdi.mbo.MboValueInfoStatic;
import psdi.mbo.SqlFormat;
import psdi.security.UserInfo;
import psdi.server.MXServer;
import psdi.util.MXException;
import psdi.util.Message;
import psdi.util.logging.MXLogger;
import psdi.util.logging.MXLoggerFactory;

public class  LinearVCUtils{
    private static MXLogger linearLogger = MXLoggerFactory.getLogger("maximo.linear.asset");
    /**
     * Matches ${name}; group 1 is the shortest run of non-space characters, so "${ASSETNUM}"
     * yields ASSETNUM and "${!ASSETNUM}" yields !ASSETNUM.
     */
    private static String attributesRExp = "\\$\\{(\\S*?)\\}";
	private static Pattern patternForAttributes = Pattern.compile(attributesRExp);
	/**
	 * Matches #{...} message placeholders in the same lazy way; their content is later split at a
	 * bar into a message group and key.
	 */
	private static String maxMessages = "\\#\\{(\\S*?)\\}";
	private static Pattern patternFormaxmessages = Pattern.compile(maxMessages);
	/**
	 * Matches a #{[--...--]} block that sits inside a div. The lookbehind and lookahead keep the
	 * div tags out of the match; group 1 is the whole block and group 2 its content. Without
	 * DOTALL the pattern cannot span line breaks.
	 */
	private static String decideInfoHtmlTemplate =  "(?<=<div>).*?(\\#\\{\\[--([^\\]]+)--\\]\\}).*?(?=</div>)";
	/**
	 * Matches a #{[--...--]} block anywhere; group 1 is its content up to the first closing
	 * bracket.
	 */
	private static String decideInfoFromText =  "\\#\\{\\[--([^\\]]+)--\\]\\}";
	/**
	 * These tags are resolved by relation direction in replaceAttributesFromTemplate rather than
	 * by attribute lookup.
	 */
	private String []specialAttributeTags = {"parentAssetIsSource", "parentAssetIsTarget"};

	

    /**
     * Rewrites msgTemplates in place and returns the same map: each key names an attribute of
     * linearLayer that holds a template, and its value becomes the filled template. Attributes are
     * resolved before messages because the message step strips the leftover --]} markers that
     * block selection leaves behind. A value can become null when no record matches UNIQUEDATAID,
     * and a null linearLayer returns the map unchanged.
     */
    public Map<String, String> getLinearLayerGraphicInfo(MboSetRemote mboRelSet, String objectname,  String relationship,Map<String, String> msgTemplates, String orgId, UserInfo userinfo, Map<String, String> attributes,MboRemote linearLayer) throws RemoteException, MXException
	{
		String template = "";
		if(linearLayer != null){
			for (Map.Entry<String, String> m : msgTemplates.entrySet()) {
				template = linearLayer.getString(m.getKey());
				template = replaceAttributesFromTemplate(objectname, attributes, template,mboRelSet.getOwner(), userinfo); 
		        template = replaceMaxMessagesFromTemplate(mboRelSet, template,userinfo); 
		        m.setValue(template);
		    }
		}
		
		return msgTemplates;
	}
 
    private static String[] getMsgGroupNKey(String template) {
         
        // Greedy \S* puts the split at the last bar not preceded by a backslash, so "a\|b|c" gives
        // a\|b and c, and "grp|key" gives grp and key; without a match an empty array is returned.
        Matcher m = Pattern.compile("(\\S*[^\\\\])\\|(\\S*)").matcher(template);
      	if(m.find())
        {
              int totalGroups = m.groupCount();
              String[] ret = new String[totalGroups];
              for (int i=1; i<=totalGroups; i++)
              {
                  String attributeName = m.group(i);
                  ret[i-1] = attributeName;
              }
              return ret;
        }
       return new String [0];
    } 
    private void replaceAll(StringBuilder sb, String find, String replace) {
        Pattern p = Pattern.compile(find);
        Matcher matcher = p.matcher(sb);
        int startIndex = 0;
        while(matcher.find(startIndex)) {
            sb.replace(matcher.start(), matcher.end(), replace);
            startIndex = matcher.start() + replace.length();
        }
    }
	
	/**
	 * Replaces each #{...} placeholder in turn; a null template is returned as null.
	 */
	private String replaceMaxMessagesFromTemplate(MboSetRemote linearLayerSet,String template, UserInfo userinfo) throws RemoteException {  
		if(template == null)
			return null;
        String result =  template;
        Matcher m = patternFormaxmessages.matcher(template);
        MaxMessageCache mmc = MXServer.getMXServer().getMaxMessageCache();
        /**
         * #{maxmessagegroup|messagekey}
         */
        while (m.find())
        {
            int totalGroups = m.groupCount();

            for (int i=1; i<=totalGroups; i++)
            {
                String attributeName = m.group(i);
                String value = "";
                try {
                	String[] parts = getMsgGroupNKey(attributeName);
                	// Content without both a group and a key, such as #{foo}, is rendered as #foo.
                	if(parts.length != 2){
                		value = "#"+attributeName;
                	} else {
                		String group = parts[0];
                		String key = parts[1];
                		
                		// Escaped bars become plain bars, and a [--#{ prefix left from an
                		// enclosing block is dropped from the group.
                		group = group.replaceAll("\\\\\\|", "|");
                		group = group.replaceAll("\\[--\\#\\{", "");
                		key = key.replaceAll("\\\\\\|", "|");
                		// This fallback is shown when no lookup succeeds, e.g. #{grp|key} becomes
                		// grp#key.
                		value = new StringBuilder(group).append("#").append(key).toString();
                		
                		// The group attributeTitle reads the key as an attribute of the layer set
                		// and shows that attribute's title instead of a message.
                		if(group.equalsIgnoreCase("attributeTitle") ){
            				MboValueInfoStatic mvi = linearLayerSet.getMboValueInfoStatic(key);
            				if(mvi != null)
            					value = mvi.getTitle();
            			} else {
	                		MaxMessage mmsg = mmc.getMaxMessage(group,key,userinfo);
		                	if(mmsg !=null) {
		                    	// The prefix is switched off on the cached message before the
		                    	// tagged text is fetched.
		                    	mmsg.setPrefix(false);
		                    	Message msg = mmc.getTaggedMessage(group, key, userinfo);
		                    	if(msg!=null) //default show the MaxmessageGroup and Key
			                		value = msg.getMessage();
		                	}
            			}
                	}
                } catch (MXException e) {
                	linearLogger.error(e);
                }
                // All copies of this placeholder are replaced at its first match.
                while(result.indexOf("#{" + attributeName + "}") > -1){
                	result = result.replace("#{" + attributeName + "}", value);
                }
            }   
        }
       // Removes the --]} closing markers that block selection in replaceAttributesFromTemplate
       // leaves after a chosen line.
       return result.replaceAll("--\\]\\}","");
    }
	/**
	 * Replaces each ${name} in one line with the record's value. A placeholder stays in the text
	 * when its value is empty or its path cannot be followed, which tells the caller that the line
	 * did not resolve.
	 */
	private String replaceAllAttributesSingleLine(String mapLinearAttributeTemplate, MboRemote linearObject) throws RemoteException, MXException {
        Matcher m = patternForAttributes.matcher(mapLinearAttributeTemplate);
        while (m.find())
        {
            int gcount = m.groupCount();

            for (int i=1; i<=gcount; i++)
            {
                String attributeName = m.group(i);
                String value = "";
                int valueType = 0 ; 
                String chkForCharacter = String.valueOf(attributeName.substring(0,1));
            	// A leading ! marks a condition. ${!X} is erased when X holds a non-empty value
            	// other than N under type code 12; otherwise it stays and leaves the line
            	// unresolved.
            	if(chkForCharacter.equals("!")){
            		attributeName= attributeName.substring(1);
            	}
            	if(!attributeName.contains(".")){
	                //Load for the currLayerObject
            		boolean isSpecialTag = false;
                    for(String tag : specialAttributeTags){
                    	if(tag.equalsIgnoreCase(attributeName)){
                    		isSpecialTag = true;
                    		break;
                    	}
                    }
                    // Special tags are not read as attributes; they stay in the line unless the
                    // relation check has already removed them.
                    if(!isSpecialTag){
	         			value = linearObject.getMboValueData(attributeName).getData();
	                	if(value != null && !value.isEmpty()){
	                		valueType = linearObject.getMboValueData(attributeName).getTypeAsInt();
	                	}
	                	if(chkForCharacter.equals("!")){
	                		if(value == null || value.isEmpty() || (valueType == 12 && value.equalsIgnoreCase("N"))){
	                		} else {
	                			mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\$\\{!"+attributeName+"\\}",""); 
	                			value ="";         			
	                		}
	                	}
                    }
	             } else {
	            	// A dotted name is a relationship path ending in an attribute. For
	            	// ASSET.LOCATION.DESCRIPTION, the first record of ASSET is taken, then the
	            	// first record of its LOCATION set, and DESCRIPTION is read from that. A
	            	// missing record at any step leaves the value empty.
	            	String []parts = attributeName.split("\\.");
	            	MboRemote curr = linearObject.getMboSet(parts[0]).getMbo(0);
	            	for(int j = 1; j < parts.length - 1 && curr != null; j++) {
	            		curr = curr.getMboSet(parts[j]).getMbo(0);
	            	}
	            	if(curr != null) {
	            		value = curr.getMboValueData(parts[parts.length - 1]).getData();
	                  	if(value != null && !value.isEmpty()){
	                  		valueType = curr.getMboValueData(parts[parts.length - 1]).getTypeAsInt();
	                  	}
	                  	if(chkForCharacter.equals("!")){
	                  		if(value == null || value.isEmpty() || (valueType == 12 && value.equalsIgnoreCase("N"))){
	                  		} else {
	                  			mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\$\\{!"+attributeName+"\\}",""); 
	                  			value ="";         			
	                  		}
	                  	 }
	            	}	            	
	             }
            	if(value != null && !value.isEmpty()){
            		// quoteReplacement stops $ and \ in the data from being read as group
            		// references.
            		mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\$\\{"+attributeName+"\\}",Matcher.quoteReplacement(value));
            	}
            }
	    }
		return mapLinearAttributeTemplate;
	}
	
	/**
	 * Records are keyed by object name, unique id column and UNIQUEDATAID value, and entries stay
	 * for the life of the instance. A null lookup result is stored as null, so it is not a hit and
	 * the next call queries again.
	 */
	private Map<String,MboRemote> cacheReplaceAttributesFromTemplate = new HashMap<String,MboRemote>(); 
	/**
	 * Finds the record named by the UNIQUEDATAID in attributes, then resolves relation tags and
	 * #{[--...--]} blocks; returns null when no record matches.
	 */
	private String replaceAttributesFromTemplate(String objectname, Map<String, String> attributes, String template, MboRemote parentObject, UserInfo userinfo) throws MXException, RemoteException  {
		
		// Load the Linear Layer object.
		MboSetRemote linearObjectSet = MXServer.getMXServer().getMboSet(objectname,userinfo);
		
	    String uniqueColumnName = linearObjectSet.getMboSetInfo().getUniqueIDName();
	    String uniqueColumnValue = attributes.get("UNIQUEDATAID");
        
        String mapKey =  objectname+"_"+uniqueColumnName+"_"+uniqueColumnValue;
        if(cacheReplaceAttributesFromTemplate.get(mapKey) == null){
		    SqlFormat sqlf = new SqlFormat(userinfo, uniqueColumnName + "=" + uniqueColumnValue);
		    linearObjectSet.setWhere(sqlf.format());
	        linearObjectSet.reset();
	        cacheReplaceAttributesFromTemplate.put(mapKey, linearObjectSet.getMbo(0));
        } else {
        	// On a cache hit the newly opened set is not needed, so it is closed.
        	linearObjectSet.close();
        }
        MboRemote linearObject = cacheReplaceAttributesFromTemplate.get(mapKey); 
        if(linearObject == null)
        	return null;
        String mapLinearAttributeTemplate = template;
        
        // Line breaks are removed from HTML templates so that the div-scoped block pattern, which
        // cannot cross lines, can match.
        if(template.contains("<div>")){
        	mapLinearAttributeTemplate = template.replaceAll("\\r?\\n","");
        }
        // For a relation record, the tag matching the parent's role is erased, so lines that use
        // the other tag keep an unresolved placeholder and are not chosen. For example, when the
        // parent asset is the source, ${parentAssetIsSource} disappears.
        if(linearObject.isBasedOn("ASSETLOCRELATION"))
        {
			String sourceAssetNum = linearObject.getString("sourceassetnum");
			String parentAssetNum = parentObject.getString("ASSETNUM");
			
			if(sourceAssetNum.equals(parentAssetNum)) {
				mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\$\\{parentAssetIsSource\\}", "");
			} else {
				mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\$\\{parentAssetIsTarget\\}", "");
			}
		}
        Pattern patternForDecideInfoHtmlTemplate = Pattern.compile(decideInfoHtmlTemplate);
        Pattern patternForDecideInfoFromText = Pattern.compile(decideInfoFromText);

     
        Matcher y = patternForDecideInfoHtmlTemplate.matcher(mapLinearAttributeTemplate);
 
        boolean htmlTemplate = true;
        // HTML mode is chosen when any block sits inside a div; the matcher is recreated because
        // find has already consumed the first block.
        if(y.find()){
        	y = patternForDecideInfoHtmlTemplate.matcher(mapLinearAttributeTemplate);
        	
        } else {
        	y = patternForDecideInfoFromText.matcher(mapLinearAttributeTemplate);
        	htmlTemplate = false;
        }
        while (y.find()){
	        int ygcount = y.groupCount();
	        StringBuilder newString = new StringBuilder();
	        for (int i=1; i<=ygcount; i++)
	        {
	        	// The block's alternatives are separated by </div>, <br> variants or line breaks.
	        	// The first alternative that has placeholders and resolves all of them is kept,
	        	// and later ones are ignored; alternatives with no placeholders are never chosen.
	        	String[] lines = y.group(i).split("(</div>)|<br/>|<br />|<br>|\\r?\\n");;
	        	boolean replacedAllAttributeInLine = false;
	        	for(String s: lines){
        			Matcher individualMatch = patternForAttributes.matcher(s);
        			if(individualMatch.find()){
        				String chkAllReplaced = replaceAllAttributesSingleLine(s, linearObject);
        				Matcher chkMatch = patternForAttributes.matcher(chkAllReplaced);
        				if(!chkMatch.find()){
        					replacedAllAttributeInLine = true;
        					newString.append(chkAllReplaced);
        					break;
        				}					
        			}
	        	}
                // In HTML mode, the block plus any text up to the next </div> is replaced by the
                // chosen line followed by </div>, or by </div> alone when nothing resolved.
                if(htmlTemplate){
                	String betweenEscapedStringAndEndDiv = "";
                	String escapedString = Pattern.quote(y.group(1));
                	String []split = mapLinearAttributeTemplate.split(escapedString);
                	if (split.length > 1){
                		String []split2 = new String[]{""};
                		split2 =split[1].split("</div>");
                		if(split2.length > 0){
                			betweenEscapedStringAndEndDiv = split2[0];
                		}
                	}
                	if(replacedAllAttributeInLine ){
                		mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll(escapedString + Pattern.quote(betweenEscapedStringAndEndDiv) + "</div>", Matcher.quoteReplacement(newString.toString()) + "</div>");                			 
                	} else {
                		mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll(escapedString + Pattern.quote(betweenEscapedStringAndEndDiv) + "</div>", "</div>");
            		}
                
                } else {
                	// In text mode the whole block is replaced by the chosen line, or removed. For
                	// example, with A empty and B equal to x, a block holding ${A} and ${B} on
                	// separate lines becomes x.
                	String escapedString = Pattern.quote(y.group(i));
                	if(replacedAllAttributeInLine ){
                		mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\#\\{\\[--" + escapedString + "--\\]\\}", Matcher.quoteReplacement(newString.toString()));                			 
                	} else {
                		mapLinearAttributeTemplate = mapLinearAttributeTemplate.replaceAll("\\#\\{\\[--" + escapedString + "--\\]\\}", "");         			
            		}
                }
	        }
	    }
		return mapLinearAttributeTemplate;
	}
	
	/**
	 * Maps each placeholder name, ! prefix included, to the type code of its attribute on the
	 * first record of relationship objectName. Special tags are skipped, and a repeated name keeps
	 * a single entry.
	 */
	public Map<String, Integer> loadAttributesFromTemplate(String template, String objectName, MboRemote appMbo, UserInfo userInfo)  throws MXException, RemoteException {
		linearLogger.debug(String.format(" loadAttributesFromTemplate parameters %s %s", template,objectName));
        Map<String, Integer> attributes = new HashMap<String, Integer>();
        Matcher m = patternForAttributes.matcher(template);
        MboSetRemote linearObjectSet = appMbo.getMboSet(objectName);
    	MboRemote linearObject = linearObjectSet.getMbo(0);
    	int maxType = 0;
        while (m.find())
        {
        	
            int gcount = m.groupCount();

            for (int i=1; i<=gcount; i++)
            {
            	
                String attributeName = m.group(i);
                
                String lookupName = attributeName.startsWith("!") ? attributeName.substring(1) : attributeName;
                boolean isSpecialTag = false;
                for(String tag : specialAttributeTags){
                	if(tag.equalsIgnoreCase(lookupName)){
                		isSpecialTag = true;
                	}
                }
                if(isSpecialTag){
                	continue;
                }
                // Dotted names follow the relationship path through first records, as in
                // replaceAllAttributesSingleLine.
                if(lookupName.contains(".")){
	            	String []parts = lookupName.split("\\.");
	            	MboRemote curr = linearObject.getMboSet(parts[0]).getMbo(0);
	            	for(int k = 1; k < parts.length - 1 && curr != null; k++) {
	            		curr = curr.getMboSet(parts[k]).getMbo(0);
	            	}
	            	if(curr != null)
	            		maxType = curr.getMboValueInfoStatic(parts[parts.length - 1]).getTypeAsInt();
	            } else {
	            	maxType = linearObject.getMboValueInfoStatic(lookupName).getTypeAsInt();
	            }
                attributes.put(attributeName, maxType);
            }
        }
        return attributes;
    }
	
	/**
	 * Returns the unique ids of the records of relationship objectName for which whereClause
	 * holds. The clause is upper-cased and turned into a JavaScript expression. For each record,
	 * every attribute name before a comparison operator is then replaced by that record's value
	 * and the result is evaluated.
	 */
	public List<Long> getLinearGraphicsbyWhereClause(String whereClause,  String objectName, MboRemote appMbo, UserInfo userInfo) throws MXException,RemoteException, ScriptException  {
		linearLogger.debug(String.format(" getLinearGraphicsbyWhereClause parameters %s %s", whereClause,objectName));
		ScriptEngineManager mgr = new ScriptEngineManager();
      	ScriptEngine engine = mgr.getEngineByName("JavaScript");
      	List<Long> graphicsIds = new ArrayList<Long>();
      	// For example, status = 'operating' and priority >= 2 becomes STATUS == 'OPERATING' &&
      	// PRIORITY >= 2; the = to == step also turns >= into >==, which the next two lines undo.
      	whereClause = whereClause.toUpperCase();
        whereClause = whereClause.replace(" AND ", " && ");
        whereClause = whereClause.replace(" OR ", " || ");
        whereClause = whereClause.replace("=", "==");
        whereClause = whereClause.replace(">==", ">=");
        whereClause = whereClause.replace("<==", "<=");
        whereClause = whereClause.replace("<>", "!=");
        whereClause = whereClause.replace("IS NULL", "==null");
        whereClause = whereClause.replace("IS NOT NULL", "!=null");
        // Matches a name of letters, dots or bars ending in a word character, followed by optional
        // spaces; the lookahead requires a comparison character and leaves it in place.
        String attributesWhereClauseRExp = "[A-Z|a-z|.]+\\w\\s*(?=[>|=|<|!])";
        String tempWhereClause = whereClause;
        Pattern patternForWhereClause = Pattern.compile(attributesWhereClauseRExp);
        MboSetRemote linearObjectSet = appMbo.getMboSet(objectName);
      	int i = 0;
    	MboRemote linearObject = linearObjectSet.getMbo(i);
        while(linearObject != null){
        	// Each record starts again from the translated clause, because the substitutions below
        	// overwrite the names.
        	whereClause = tempWhereClause;
        	Matcher m = patternForWhereClause.matcher(whereClause);
        	StringBuffer sb = new StringBuffer();
            while (m.find())
            {
                
                int gcount = m.groupCount();

                // The pattern has no groups, so this loop runs once, with group 0 as the whole
                // name.
                for (int j=0; j<=gcount; j++)
                {
                	String attributeName = m.group(j).trim();
                    Object value = null;
                    int maxType = 0;
                    
                     
                     if(attributeName.contains(".")){
 	            	String []parts = attributeName.split("\\.");
 	            	MboRemote curr = linearObject.getMboSet(parts[0]).getMbo(0);
 	            	for(int k = 1; k < parts.length - 1 && curr != null; k++) {
 	            		curr = curr.getMboSet(parts[k]).getMbo(0);
 	            	}
 	            	if(curr != null){
 	            		value = curr.getMboValueData(parts[parts.length - 1]).getDataAsObject();
		                maxType = curr.getMboValueInfoStatic(parts[parts.length - 1]).getTypeAsInt(); 
 	            	}
 	            } else {
 	            	value = linearObject.getMboValueData(attributeName).getDataAsObject();
	                maxType = linearObject.getMboValueInfoStatic(attributeName).getTypeAsInt(); 
 	            }
 	            // numeric types are compared unquoted, everything else as an escaped string literal
 	            if(maxType == 19 || maxType == 9 || maxType == 8 ||
 	              maxType == 7 || maxType == 6){
 	            	m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf(value)));
 	            } else {
 	            	// Values are upper-cased like the clause itself, so string comparisons ignore
 	            	// case; e.g. Operating becomes 'OPERATING' and matches == 'OPERATING'.
 	            	m.appendReplacement(sb, Matcher.quoteReplacement("'"+String.valueOf(value).toUpperCase().replace("\\", "\\\\").replace("'", "\\'")+"'"));
 	            }
                }
            }
            m.appendTail(sb);
            whereClause = sb.toString();
            linearLogger.debug(String.format(" getLinearGraphicsbyWhereClause whereClause clause with attributes replaces %s",
                whereClause));
 			// The translated clause must evaluate to a Boolean; a true result adds the record's
 			// unique id.
 			if( (Boolean) engine.eval(whereClause)){
 				graphicsIds.add(linearObject.getUniqueIDValue());
             }
 			i++;
 			// Records are read by index until getMbo returns null.
 			linearObject = linearObjectSet.getMbo(i);
        }
        linearLogger.debug(String.format(" getLinearGraphicsbyWhereClause graphicsIds returned %s",
                graphicsIds));
        return graphicsIds;
    }
	
	
	/**
	 * Scales the source unit to meters, then meters to the destination unit; e.g. 2 KM to FEET is
	 * 2 × 1000 = 2000 m, then × 3.28084 = 6561.68. Unit names that match, ignoring case, return
	 * the value unchanged, and an unknown name leaves the value as it is in that step.
	 */
	public double convertMeasure(double measure, String unitSource, String unitDestiny)
	{
		if(unitSource.equalsIgnoreCase(unitDestiny))
			return measure;
		unitSource = unitSource.trim().toUpperCase();
		switch(unitSource){
			case "METER":
				measure = measure * 1;
				break;
			case "KM":
				measure = measure * 1000;
				break;
			case "CM":
				measure = measure * 0.01;
				break;
			case "MM":
				measure = measure * 0.001;
				break;
			case "FEET":
				measure = measure * 0.3048;
				break;
			case "MILES":
				measure = measure * 1609.347;
				break;
			case "INCHES":
				measure = measure * 0.0254;
				break;
		}
		unitDestiny = unitDestiny.trim().toUpperCase();
		switch(unitDestiny){			
			case "METER":
				measure = measure * 1;
				break;
			case "KM":
				measure = measure * 0.001;
				break;
			case "CM":
				measure = measure * 100;
				break;
			case "MM":
				measure = measure * 1000;
				break;
			case "FEET":
				measure = measure * 3.28084;
				break;
			case "MILES":
				measure = measure * 0.000621371;
				break;
			case "INCHES":
				measure = measure * 39.37;
				break;
		}
		return measure;
		
	}
	
}
