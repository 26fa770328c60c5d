package com.seldelor.platform.util.query;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;
import com.seldelor.proxy.api.edm.EDMException;
import com.seldelor.proxy.api.edm.QueryFilter;
import com.seldelor.proxy.api.edm.QueryLiteral;
import com.seldelor.proxy.api.edm.QueryOp;
import com.seldelor.proxy.api.edm.QueryVar;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * <p>
 * 
 * Represents a token in a query string. 
 */
public class QueryToken
{
    private static final Logger logger =
		LogFactory.getLogger(QueryToken.class);


    
    //Constants for various operands

            public static final String SPACE_ESCAPER = "";
            public static final String AND = "and"; 
            public static final String OR = "or";
            public static final String EQUALS = "equals";
            public static final String NOT_EQUALS = "not-equals";
            public static final String STARTS_WITH = "starts-with";
            public static final String ENDS_WITH = "ends-with";
            public static final String CONTAINS = "contains";
            public static final String DOES_NOT_CONTAINS = "not-contains";
            public static final String IS_NULL = "is-null";
            public static final String IS_NOT_NULL = "is-not-null";
            public static final String NUM_EQ = "==";
            public static final String NUM_NEQ = "!=";
            public static final String GT = ">";
            public static final String GE = ">=";
            public static final String LT = "<";
            public static final String LE = "<=";
            public static final String INSTANCEOF = "instanceof";
    
        
    //Enumaration to store all token types
    public enum TOKEN_TYPE {VARIABLE, 
                        LITERAL,
                        OPERAND,
                        LOGICAL_OPERAND};
    
    //token name
    private String token;
    
    //type
    private TOKEN_TYPE tokenType;
    
	 //class
    private String className;
    
    //the maps of the parser the token belongs to
    private HashMap classMap;
    private HashMap ignoreMap;
    

    /**
     * Returns the name of the getter method corresponding to a field
     *
     */
    public static String getMethodName(String token)
    {
        if (token == null)
        {
            return token;
        }
        
        String firstChar = token.substring(0, 1);
        String remaining = token.substring(1, token.length());
        
        return "get" + firstChar.toUpperCase() + remaining;                
    }
    
        
    /**
     * Creates a new instance. Defaults to a variable type
     */
    public QueryToken(String token, String className, HashMap classMap, HashMap ignoreMap)
    {
        this.token = token;
        this.className = className;
        this.classMap = classMap;
        this.ignoreMap = ignoreMap;
        
        //suppose it's a quoted string, so it's a string classType
        if (token.startsWith("\"") &&
            token.endsWith("\""))
            tokenType = TOKEN_TYPE.LITERAL;
        else if (logicalOperands.contains(token))
            tokenType = TOKEN_TYPE.LOGICAL_OPERAND;
        else if (stringOperands.contains(token))
            tokenType = TOKEN_TYPE.OPERAND;
        else if (numberOperands.contains(token)) 
        	tokenType = TOKEN_TYPE.OPERAND;
        else if (isNumber(token)) 
        	tokenType = TOKEN_TYPE.LITERAL;
        else 
        	tokenType = TOKEN_TYPE.VARIABLE;
    }
    
    
    /**
     * Returns true if the string is a number
     */
    private boolean isNumber(String token) {
    	try {
    		Double.parseDouble(token);
    		return true;
    	}
    	catch (NumberFormatException e) {
    		return false;
    	}
    }
    
    /**
     * Returns the token
     */
    public String getToken()
    {
        return token;
    }
    
    
    @Override
    public String toString() {
        return " Token: " + token + " of type: " + tokenType;
    }
    
    
    
    //create collection of all available logicalOperands and operands
    private static ArrayList<String> logicalOperands = new ArrayList<String>(); 
    private static ArrayList<String> stringOperands = new ArrayList<String>(); 
    private static ArrayList<String> numberOperands = new ArrayList<String>(); 

    static
    {
        //populate logicalOperands
        logicalOperands.add(QueryToken.AND);
        logicalOperands.add(QueryToken.OR);

        //populate expressionOperands
        stringOperands.add(QueryToken.EQUALS);
        stringOperands.add(QueryToken.NOT_EQUALS);
        stringOperands.add(QueryToken.STARTS_WITH);
        stringOperands.add(QueryToken.ENDS_WITH);
        stringOperands.add(QueryToken.CONTAINS);
        stringOperands.add(QueryToken.DOES_NOT_CONTAINS);
        stringOperands.add(QueryToken.IS_NOT_NULL);
        stringOperands.add(QueryToken.IS_NULL);
        
        
        // Duplicate entries do not change contains() results.
        numberOperands.add(QueryToken.NUM_EQ);
    	numberOperands.add(QueryToken.NUM_NEQ);
    	numberOperands.add(QueryToken.GT);
    	numberOperands.add(QueryToken.NUM_EQ);
    	numberOperands.add(QueryToken.NUM_NEQ);
    	numberOperands.add(QueryToken.GE);
    	numberOperands.add(QueryToken.LE);
    	numberOperands.add(QueryToken.LT);
    }
    
    /**
     * Converts the string to a {@link com.seldelor.proxy.api.edm.QueryOp} if it
     * is one of the defined operands
     */
    public QueryOp getQueryOp() throws EDMException
    {
        // Unknown tokens return null. not-contains intentionally shares code 5 with contains;
        // QueryParser negates it separately. instanceof is recognized here but is in neither
        // operand list, so the constructor classes it as a variable.
        QueryOp op = null;
        
        if (QueryToken.EQUALS.equalsIgnoreCase(token))
            op = new QueryOp(1);
        
        else if (QueryToken.NOT_EQUALS.equalsIgnoreCase(token))
            op = new QueryOp(2);
        
        else if (QueryToken.STARTS_WITH.equalsIgnoreCase(token))
            op = new QueryOp(3);
        
        else if (QueryToken.ENDS_WITH.equalsIgnoreCase(token))
            op = new QueryOp(4);
        
        else if (QueryToken.CONTAINS.equalsIgnoreCase(token))
            op = new QueryOp(5);
        
        else if (QueryToken.DOES_NOT_CONTAINS.equalsIgnoreCase(token))
            op = new QueryOp(5);
        
        else if (QueryToken.IS_NULL.equalsIgnoreCase(token))
            op = new QueryOp(7);
        
        else if (QueryToken.IS_NOT_NULL.equalsIgnoreCase(token))
            op = new QueryOp(8);
        
        else if (QueryToken.NUM_EQ.equalsIgnoreCase(token)) 
        	op = new QueryOp(10);
        else if (QueryToken.NUM_NEQ.equalsIgnoreCase(token)) 
        	op = new QueryOp(20);
        else if (QueryToken.GT.equalsIgnoreCase(token)) 
        	op = new QueryOp(30);
        else if (QueryToken.GE.equalsIgnoreCase(token)) 
        	op = new QueryOp(40);
        else if (QueryToken.LT.equalsIgnoreCase(token)) 
        	op = new QueryOp(50);
        else if (QueryToken.LE.equalsIgnoreCase(token)) 
        	op = new QueryOp(60);
        else if (QueryToken.INSTANCEOF.equalsIgnoreCase(token)) 
        	op = new QueryOp(100000);
        
        return op;
    }
    
    
    /**
     * Returns true if it is contained in the collection of all operands
     */
    public boolean isValidOperand()
    {
        String tok = token.toLowerCase();
        if (stringOperands.contains(tok) ||
            numberOperands.contains(tok))
        {
            return true;
        }

        return false;
    }
    
    
    /**
     * Gets a query filter based on the token.
     * @throws InvalidQueryStringException
     */
    public QueryFilter getQueryFilter() throws InvalidQueryStringException {
        Object o = null;
        if(tokenType == TOKEN_TYPE.VARIABLE)
        {
            o =
                new QueryVar(null,className,token);
            validateQueryVarAgainstModel(className,token,false,classMap,ignoreMap);
        }
        else if(tokenType == TOKEN_TYPE.LITERAL)
        {
            o = 
                new QueryLiteral(token);
        }
        
        return (QueryFilter)o;
    }


    /**
     * Checks object model hierarchy to see if query is valid
     */
	public static void validate(String className, String variable, boolean isArray, HashMap classMap, HashMap ignoreMap) throws InvalidQueryStringException {
		validateQueryVarAgainstModel(className, variable, isArray, classMap, ignoreMap);
	}    
    
    
    
    /**
     * Checks object model hierarchy to see if query is valid
     */
    private static void validateQueryVarAgainstModel(
    		String className,
    		String variable,
    		boolean isArray, HashMap classMap, HashMap ignoreMap) throws InvalidQueryStringException {
    	
    	//tokenize the variable
    	StringTokenizer sTok = new StringTokenizer(variable, ".");
    	
    	while (sTok.hasMoreTokens()) {
    		String inner = sTok.nextToken();
    		
    		boolean moreTokens = sTok.hasMoreTokens();
    		
    		//for an array variable, only the last field must be an array
    		if (isArray) {
	    		if (!moreTokens) {
	    			//check if it is an array
	    			className = validateField(className, inner, true, classMap, ignoreMap);
	    		}
	    		else
	    			className = validateField(className, inner, false, classMap, ignoreMap);
    		}
    		else {
    			className = validateField(className, inner, false, classMap, ignoreMap);
    		}    		
    	}
    }
    
    
    
    /**
     * Returns the class name that the field's getter yields, or the component type for arrays, so
     * the caller can continue down the path. An ignored class returns its own name unchanged,
     * which leaves the rest of the path unchecked against that same name.
     */
    private static String validateField(String className, String variable, boolean isArray, HashMap classMap, HashMap ignoreMap) throws InvalidQueryStringException {
    	//get the class model
    	Class clazz = QueryParser.lookForClass(className, classMap, ignoreMap);
    	
    	//the class is in the ignore map, so skip validation
    	if (clazz == null)
    		return className;
    	
    	String methodName = getMethodName(variable);
    	try {
    		//get a method based on the field name in the model hierarchy
    		//if it is not found, a NoSuchMethodException will be thrown
    		Method method = clazz.getMethod(methodName);
    		
    		//Figure out return class of method
    		//is it an array
    		Class innerClazz = method.getReturnType();
    		
    		//variable is an array and method is not an array
    		if (isArray && !innerClazz.isArray()) {
        		Object[] params = {variable};
				throw new InvalidQueryStringException(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.35", params));
    		}
    		
    		//check if this is an array but no array operator was used
    		//for example: someclass.getxyarray()==....
    		if (innerClazz.isArray()) {
            	//an array, so the query must ask for an array manipulation
            	if (!isArray) {
            		Object[] params = {variable};
    				throw new InvalidQueryStringException(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.36", params));
            	}
            	
            	
            	
            	//valid array, so use the enclosed component type
            	innerClazz = innerClazz.getComponentType();
            } 
    		
    		className = innerClazz.getName();
    	}
    	catch (NoSuchMethodException e) {
    		logger.error(e.toString(), e);
    		Object[] params = {variable, className};
    		throw new InvalidQueryStringException(PlatformUtilLocalizedMessages.getFormattedString("PLATFORM.UTIL.E.37", params));
    	}
		return className;
    }
}
