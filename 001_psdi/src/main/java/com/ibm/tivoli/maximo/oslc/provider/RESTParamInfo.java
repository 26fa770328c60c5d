/*
 * Describes one REST parameter: its name, type, default, required flag and optional allowed
 * values. It renders the parameter as JSON either as a bare schema (toJSON) or as an OpenAPI
 * parameter object with the schema nested inside (toOASParam). Constructors that leave out the
 * type or required flag keep "string" and false. The keys for required, default and enum are
 * written only when set, so a minimal parameter renders as {"type":"string"}.
 */
package com.ibm.tivoli.maximo.oslc.provider;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;

import java.util.List;

public class RESTParamInfo
{
    private String paramName;
    private String paramDataType = "string";
    private Object paramDefaultValue;
    private boolean isRequired = false;
    /**
     * Null unless the five-argument constructor is used. The given list is stored by reference, so
     * later changes to it appear in the JSON output.
     */
    private List<Object> enumValues;
    
    public RESTParamInfo( String paramName, Object paramDefaultValue )
    {
        this.paramName = paramName;
        this.paramDefaultValue = paramDefaultValue;
    }
    
    public RESTParamInfo( String paramName, String paramDataType, Object paramDefaultValue )
    {
        this.paramName = paramName;
        this.paramDataType = paramDataType;
        this.paramDefaultValue = paramDefaultValue;
    }
    
    public RESTParamInfo( String paramName, String paramDataType, Object paramDefaultValue, boolean isRequired )
    {
        this.paramName = paramName;
        this.paramDataType = paramDataType;
        this.paramDefaultValue = paramDefaultValue;
        this.isRequired = isRequired;
    }
    
    public RESTParamInfo( String paramName, String paramDataType, Object paramDefaultValue, boolean isRequired, List<Object> enumValues )
    {
        this.paramName = paramName;
        this.paramDataType = paramDataType;
        this.paramDefaultValue = paramDefaultValue;
        this.isRequired = isRequired;
        this.enumValues = enumValues;
    }
    
    public String getParamName()
    {
        return paramName;
    }
    
    public Object getParamDataType()
    {
        return paramDataType;
    }
    
    public Object getParamDefaultValue()
    {
        return paramDefaultValue;
    }
    
    public boolean isRequired()
    {
        return isRequired;
    }
    
    public JSONObject toJSON()
    {
        JSONObject jo = new JSONObject();
        jo.put( "type", paramDataType );
        // When the parameter is optional, the required key is left out rather than written as
        // false.
        if ( isRequired )
            jo.put( "required", isRequired );
        if ( paramDefaultValue != null )
            jo.put( "default", paramDefaultValue );
        // enum values:
        if ( enumValues != null && enumValues.size() > 0 ) {
            JSONArray enumArray = new JSONArray();
            jo.put( "enum", enumArray );
            for ( Object enumValue: enumValues )
                enumArray.add( enumValue );
        }
        return jo;
    }
    
    /**
     * in is the OpenAPI parameter location, such as query or path, and the description simply
     * repeats the name. Example: new RESTParamInfo("lean", "integer", 0,
     * false).toOASParam("query") gives
     * {"in":"query","name":"lean","description":"lean","schema":{"type":"integer","default":0}}.
     */
    public JSONObject toOASParam( String in )
    {
        JSONObject jo = new JSONObject();
        jo.put( "in", in );
        jo.put( "name", paramName );
        jo.put( "description", paramName );
        if ( isRequired )
            jo.put( "required", isRequired );
        JSONObject schema = new JSONObject();
        jo.put( "schema", schema );
        schema.put( "type", paramDataType );
        if ( paramDefaultValue != null )
            schema.put( "default", paramDefaultValue );
        // enum values:
        if ( enumValues != null && enumValues.size() > 0 ) {
            JSONArray enumArray = new JSONArray();
            // The array is attached before it is filled; since the schema holds the same object,
            // the values added below still appear in it.
            schema.put( "enum", enumArray );
            for ( Object enumValue: enumValues )
                enumArray.add( enumValue );
        }
        return jo;
    }
}
