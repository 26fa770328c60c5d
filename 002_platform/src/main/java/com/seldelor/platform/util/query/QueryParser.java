package com.seldelor.platform.util.query;

import com.seldelor.platform.logger.LogFactory;
import com.seldelor.platform.logger.Logger;
import com.seldelor.platform.util.messages.PlatformUtilLocalizedMessages;
import com.seldelor.proxy.api.edm.EDMException;
import com.seldelor.proxy.api.edm.QueryFilter;
import com.seldelor.proxy.api.edm.QueryOp;
import com.seldelor.proxy.api.edm.QueryUnary;
import com.seldelor.proxy.api.edm.QueryVar;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;

import javax.swing.JOptionPane;

/**
 * <p>
 * 
 * Parses a query string into a {@link com.seldelor.proxy.api.edm.QueryFilter}.
 * 
 * 
 */
public class QueryParser {
	private static final Logger logger =
			LogFactory.getSimpleLogger(QueryParser.class.getName());

	
	
	//full string which query would be generated from
	private String fullQuery = null;
	
	//if left-hand side is an interface name, pick up actual
	//class name from this map
	private HashMap classMap = null;
	
	//if the left-hand side class is in this list, its query is not validated
	private HashMap ignoreMap = null;
	
	//delimiters 
    private static final String OPEN_PARANTHESIS = "(";
    private static final String CLOSE_PARANTHESIS = ")";
    private static final String OPEN_BRACKET = "[";
    private static final String CLOSE_BRACKET = "]";
    
   
    /**
     * Create new instance to query
     * @param fullQuery Full query string to parse
     * @throws com.seldelor.platform.util.query.InvalidQueryStringException
     */
    public QueryParser(String fullQuery) throws InvalidQueryStringException {
    	init(fullQuery,null,null);
    }
    
    
    /**
     * Create new instance to query, and additionally provide
     * maps which cater to interfaces and ignored classes
     * @param fullQuery Full query string to parse
     * @param classMap Map to contain interface names and the concrete classes that
     * implement them
     * @param ignoreMap Set of ignored classes, whose queries are not validated
     * @throws com.seldelor.platform.util.query.InvalidQueryStringException
     */
    public QueryParser(String fullQuery, HashMap classMap, HashMap ignoreMap) throws InvalidQueryStringException {
    	init(fullQuery, classMap, ignoreMap);
    }
    
    
    /**
     * Initializes object, and performs basic preliminaries
     */
    private void init(String fullQuery, HashMap classMap, HashMap ignoreMap) throws InvalidQueryStringException {
    	if (fullQuery == null)
			throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.NULL_QUERY);
    	
    	if ("".equals(fullQuery.trim())) 
			throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.EMPTY_QUERY);
    	
    	//save for later
    	this.fullQuery = fullQuery;
    	// classMap and ignoreMap belong to this instance and are passed, also through its tokens,
    	// to lookForClass wherever a class of the query is checked.
    	this.classMap = classMap;
    	this.ignoreMap = ignoreMap; 
    }
    
    
    /**
     * Validate query against model
     * @throws com.seldelor.platform.util.query.InvalidQueryStringException
     */
    public void validate() throws InvalidQueryStringException {
    	parseAndValidateQuery(fullQuery);
    }
    
    
    
    /**
     * Parses the String into a {@link com.seldelor.proxy.api.edm.QueryFilter}
     * @return QueryFilter created from query object
     * @throws com.seldelor.platform.util.query.InvalidQueryStringException 
     */
    public QueryFilter parseQueryToFilter() throws InvalidQueryStringException {
    	return parseAndValidateQuery(fullQuery);
    	
    }
    
    
    
    
    
    /**
     * Builds one filter from a variable-operator-value triple. A null left side means a prefix
     * unary operator, a null right side means is-null or is-not-null, otherwise a binary
     * QueryFilter.
     */
    private static QueryFilter convertTokensToQueryFilter(QueryExpression expression) throws InvalidQueryStringException {
    	try {
	    	QueryToken leftToken = expression.getLeft();
			QueryToken rightToken = expression.getRight();
			
			QueryOp op = null;
			QueryToken operandToken = expression.getOperand();
			
			//operand text is kept to detect negation
			String operand = operandToken.getToken();
			op = operandToken.getQueryOp();
			
			
			
			QueryFilter filter = null;
			
			Object result;
			//just right side, so its a unary operator
			if (leftToken == null) {
				result =
					new QueryUnary(op,rightToken.getQueryFilter());
			}
			
			//just left side, so its an is-null /is-not-null op
			else if (rightToken == null) {
				result =
					new QueryUnary(
									leftToken.getQueryFilter(), 
									op);
			}
			
			//everything else, return normal query filter
			else {
				result = 
					new QueryFilter(
									leftToken.getQueryFilter(), 
									op,
									rightToken.getQueryFilter());
			}
			
			//if it was a not-contains operator, negate the contains filter
			if (QueryToken.DOES_NOT_CONTAINS.equalsIgnoreCase(operand))
				result = new QueryUnary(new QueryOp(100), 
										(QueryFilter) result);
			
			return (QueryFilter) result;
    	}
    	catch (EDMException e) {
    		logger.error(e.toString(), e);
    		throw new InvalidQueryStringException(e);
    	}
    }
    
    
    /**
     * Parses a query with enclosing paranthesis, and append
     * to object name
     */
    public QueryFilter parseQuery(String objectName, String query) throws InvalidQueryStringException {
    	// For example, objectName "Foo" and query "a equals 1" become "Foo ( a equals 1 ) ", which
    	// has the classname ( ... ) shape parseTokensWithClassName requires.
    	return parseAndValidateQuery(objectName + " " + 
    								 OPEN_PARANTHESIS +
    								 query + 
    								 CLOSE_PARANTHESIS + " ");
    }
    
    /**
     * Pads operators and delimiters with spaces so whitespace tokenizing splits them, checks that
     * delimiter counts balance, then parses the leading class name and its parenthesized body.
     */
    public QueryFilter parseAndValidateQuery(String query) throws InvalidQueryStringException {
    	
		if (query == null)
			throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.NULL_QUERY);
    	
		if (query.trim().equals(""))
			throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.EMPTY_QUERY);
    	
    	logger.debug("Query is " + query);
    	
    	//pad all operators with space
    	String q1 = handleDelim(query, QueryToken.NUM_EQ);
    	String q2 = handleDelim(q1, QueryToken.NUM_NEQ);
    	String q3 = handleDelim(q2, QueryToken.GT);
    	String q4 = handleDelim(q3, QueryToken.GE);
    	String q5 = handleDelim(q4, QueryToken.LT);
    	String q6 = handleDelim(q5, QueryToken.LE);
    	// The parentheses and brackets are escaped because handleDelim passes delim to replaceAll
    	// as a regex; the backslash also ends up in the padding, so these calls insert "\(" rather
    	// than "(" into the text.
    	String q7 = handleDelim(q6, "\\(");
    	String q8 = handleDelim(q7, "\\)");
    	String q9 = handleDelim(q8, "\\[");
    	String q10 = handleDelim(q9, "\\]");
    	
    	logger.debug("Query after padding is " + q10);
    	
    	//check count of opening and closing delimiters
    	int nOpen = getCount(q10,OPEN_PARANTHESIS);
    	int nEnd = getCount(q10,CLOSE_PARANTHESIS);
    	if (nOpen != nEnd) {
    		throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.PARANTHESIS_MISMATCH);
    	}
    	
    	//check count of opening and closing brackets
    	nOpen = getCount(q10,OPEN_BRACKET);
    	nEnd = getCount(q10,CLOSE_BRACKET);
    	if (nOpen != nEnd) {
    		throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.BRACKETS_MISMATCH);
    	}
    	
    	
    	
    	return parseTokensWithClassName(q10).getQueryFilter();
    }
    
    
    /**
     * Counts whitespace-separated tokens equal to delim, so a delimiter glued to other text is not
     * counted; this relies on the padding done beforehand.
     */
    private static int getCount(String query, String delim) {
    	int counter = 0;
    	
    	StringTokenizer tok = new StringTokenizer(query);
    	while(tok.hasMoreTokens()) {
    		if (delim.equals(tok.nextToken()))
    			counter++;
    	}
    	
    	return counter;
    }
    
    
    /**
     * Check whether the class exists on classpath or is contained
     * in the class map provided by the calling class
     */
    protected static Class lookForClass(String className, HashMap classMap, HashMap ignoreMap) throws InvalidQueryStringException {
    	try {
    		return Class.forName(className);
    	}
    	
    	catch (ClassNotFoundException e) {
    		String str = null;
    	
    		if (classMap != null)
    			str = (String) classMap.get(className);
    		
    		//class is required to be ignored
    		if (str == null && 
    			ignoreMap != null && 
    			ignoreMap.containsKey(className)) {
    			return null;
    		}
    		
    		//didnt find a substitute class in the map,
    		//so assign class name to original class name, and check again
    		if (str == null)
    			str = className;
    		
    		try {
    			return Class.forName(str);
    		}
    		catch (ClassNotFoundException innerException) {
    			logger.error(innerException.toString(), innerException);
    			throw new InvalidQueryStringException(
    						InvalidQueryStringException.QUERY_EXCEPTION.INVALID_CLASS);
    		}
    	}
	}
    
    
    private QueryFilterWrapper parseTokensWithClassName(
    		String query) throws InvalidQueryStringException {
    	
    	// String is immutable and the result is discarded, so query is not actually trimmed here.
    	query.trim();
    	
    	//we are going to process query against xyz(...) formats
    	
    	//build a tokenizer and get the first token
    	QueryTokenizer queryTokenizer = new QueryTokenizer(query, null, classMap, ignoreMap);
    	QueryToken firstToken = queryTokenizer.getFirstToken();
    	
    	
    	//check if the first token is a class
    	lookForClass(firstToken.getToken(), classMap, ignoreMap);
    	
    	//check that the second token is a "("
    	QueryToken secondToken = queryTokenizer.peekNextToken();
    	if (secondToken == null || !OPEN_PARANTHESIS.equals(secondToken.getToken())) {
    		throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.MALFORMED_QUERY);
    	}

    	//query is of the form classname ( query here ),
    	//so remove class name, and parse tokens
    	String newQuery = removeClassName(query);
    	
    	QueryFilter queryFilter = 
    		parseTokens(firstToken.getToken(), newQuery);
    	
    	return new QueryFilterWrapper(queryFilter, firstToken.getToken());
    }
    
    /**
     * Removes class name from beginning of query
     */
    private static String removeClassName(String query) {
    	// Keeps everything from the first "(" onward; the preceding check guarantees it exists as
    	// the second token.
    	int start = query.indexOf(OPEN_PARANTHESIS);
    	return query.substring(start, query.length());
    }
    
    
    /**
     * Parses String into query filter, without processing class name at beginning of query
     */
    private QueryFilter parseTokens(String className, String query) throws InvalidQueryStringException {
    	
    	// As above, the trimmed result is discarded.
    	query.trim();
    	
    	//build a tokenizer and get the first token
    	QueryTokenizer queryTokenizer = new QueryTokenizer(query, className, classMap, ignoreMap);
    	
    	QueryFilter topLevelFilter = null;
    	
    	//try to iterate through tokens, and catch no such element exceptions
    	try {
	    	//create a current token and the current filter
	    	QueryFilter currentFilter = null;
	    	QueryOp queryOp = null;
	    	
	    	// The first token comes from getFirstToken and later ones from getNextToken, so the
	    	// tokenizer's cursor starts correctly.
	    	boolean first = true;	//create a boolean to denote whether this is the first time
	    	while (true) {
	    		QueryToken queryToken = null;
	    		if (first) {
	    			queryToken = queryTokenizer.getFirstToken();
	    			first = false;
	    		}
	    		else {
	    			queryToken = queryTokenizer.getNextToken();
	    		}
	    		
	    		//if no further tokens, finished
	    		if ( queryToken == null) {
	    			logger.info(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.I.22"));
	    			return topLevelFilter;
	    		}
	    		
	    		//if query op, then redefine queryOp
	    		String token = queryToken.getToken();
	    		
	    		try {
		    		if (QueryToken.AND.equalsIgnoreCase(token)) {
		    			logger.debug("Hit an AND");
		    			// AND and OR only record the connective; it is applied to the next
		    			// sub-filter through appendResult, so "a and b or c" folds left as ((a and
		    			// b) or c) with no precedence.
		    			queryOp = new QueryOp(2000);
		    		}
		    		else if (QueryToken.OR.equalsIgnoreCase(token)) {
		    			logger.debug("Hit an OR");
		    			queryOp = new QueryOp(1000);
		    		}
		    		
		    		//start of another paranthesis inside query
		    		//get the entire inside query and pass it along recursively to
		    		//the parseTokens method
		    		else if (OPEN_PARANTHESIS.equals(token)) {
		    			logger.debug("Hit a '('");
		    			
		    			//get next query inside paranthesis, and pass it to parseTokens "recursively"
		    			String insideParenthesis = getQueryInsideParanthesis(queryTokenizer, OPEN_PARANTHESIS, CLOSE_PARANTHESIS);
		    			logger.debug("query inside paranthesis is " + insideParenthesis);
		    			
		    			// The recursion parses only the text between matching parentheses, keeping
		    			// the same class name, and the result joins the top-level filter like a
		    			// simple expression.
		    			currentFilter = parseTokens(className, insideParenthesis);
		    			
		    			topLevelFilter = 
		    				appendResult(currentFilter, topLevelFilter, queryOp);
		    			
		    		}
		     		//array
		    		else if (OPEN_BRACKET.equals(token)) {
		    			logger.debug("Hit a '['");
		    			
		    			//the token before the bracket names the array field
		    			String previousToken = queryTokenizer.peekPreviousToken().getToken();
		    			
		    			String insideParenthesis = getQueryInsideParanthesis(queryTokenizer, OPEN_BRACKET, CLOSE_BRACKET);
		    			logger.debug("query inside brackets is " + insideParenthesis);
		    			
		    			//get the inner query filter, recursively again!
		    			QueryFilterWrapper wrapper = parseTokensWithClassName(insideParenthesis);
		    			
		    			//create the left and right hand sides of the query
		    			QueryFilter insideFilter = wrapper.getQueryFilter();
		    			
		    			QueryVar left = new QueryVar(null, wrapper.getClassName(), previousToken);
		    			// Checks that the field path on the outer class ends in an array-returning
		    			// getter.
		    			QueryToken.validate(className, left.getVar(), true, classMap, ignoreMap);
		    			
		    			
		    			QueryOp arrayOp = new QueryOp(10000);
		    			currentFilter = 
		    				new QueryFilter(left, arrayOp, insideFilter);
		    			
		    			topLevelFilter = 
		    				appendResult(currentFilter, topLevelFilter, queryOp);
		    			
		    		}
		    		
		    		
		    		//if not query op, then create query token and continue the build
		    		else {
		    			logger.debug("This is not an AND / OR or '('");
		    			
		    			//an array field name is handled when its '[' is reached
		    			QueryToken peekingNextToken = queryTokenizer.peekNextToken();
		    			// A field followed by "[" is not a simple expression; skipping it leaves
		    			// the bracket branch to consume it on the next loop.
		    			if (peekingNextToken != null && OPEN_BRACKET.equals(peekingNextToken.getToken())) {
		    				logger.debug("Next token is a [, ignoring");
		    				continue;
		    			}
		    			
		    			
		    			QueryExpression expression = 
							getQueryExpression(queryToken, queryTokenizer);
		    			
		    			//create a query filter from the query expression
		    			currentFilter = convertTokensToQueryFilter(expression);
		    			
		    			//append result to the toplevel filter
		    			topLevelFilter = 
		    				appendResult(currentFilter, topLevelFilter, queryOp);
		    		}
	    		}
	    		catch (EDMException e) {
	    			logger.error(e.toString(), e);
	    			throw new InvalidQueryStringException(e);
	    		}
	    		
	    		
	    		//check if we have other tokens and this wasnt the last token
	    		if ( !queryTokenizer.hasMoreTokens()) {
	    			logger.info(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.I.38"));
	    			return topLevelFilter;
	    		}
	    	}
    	}
    	catch (NoSuchElementException e) {
    		throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.MALFORMED_QUERY);
    	}
    	
    	
    }
    
    
    
    /**
     * Appends the result of the current expression to the top leven filter
     */
    private static QueryFilter appendResult(QueryFilter currentFilter,
    		QueryFilter topLevelFilter, 
    		QueryOp queryOp) {
    	// The first sub-filter becomes the root; each later one wraps the current root on the
    	// left, so a missing connective passes a null queryOp into QueryFilter.
    	if (topLevelFilter == null) {
			logger.debug("topLevel filter is null, assigning current filter to it");
			topLevelFilter = currentFilter;
		}
		else {
			logger.debug("toplevel filter is not null");
			topLevelFilter = 				
				new QueryFilter (
						topLevelFilter, 
						queryOp,
						currentFilter);
		}    	
    	return topLevelFilter;
    }
    
    
    /**
     * Gets the query string within a paranthesis
     */
    private static String getQueryInsideParanthesis(
    		QueryTokenizer tokenizer, 
    		String open, 
    		String close) throws InvalidQueryStringException {
    	int openCounter = 0;
    	
    	StringBuffer buffer = new StringBuffer();
    	
    	do {
    		QueryToken qToken = tokenizer.getNextToken();
			String token = qToken.getToken();
			
			if (open.equals(token)) {
				openCounter++;
				buffer.append(token);
			}
			else if (close.equals(token)) {
				//done!
				if (openCounter == 0) {
					logger.info(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.I.39"));
					return buffer.toString();
				}
				else {
					buffer.append(token);
				}
				// The depth is decremented only after a nested close has been appended; at depth
				// zero the method has already returned.
				openCounter--;
			}
			else {
				buffer.append(token);
			}
			buffer.append(" ");
    	} while (tokenizer.hasMoreTokens());
    	
    	logger.info(PlatformUtilLocalizedMessages.getString("PLATFORM.UTIL.I.40"));
    	
    	//if it hit the end of the tokenizer, it must have run into a paranthesis mismatch exception
    	throw new InvalidQueryStringException(InvalidQueryStringException.QUERY_EXCEPTION.PARANTHESIS_MISMATCH);
    }
    
    
    
    /**
     * variable may be passed as null to read it from the tokenizer. is-null and is-not-null take
     * no value, so the expression's right side stays null.
     */
    private static QueryExpression getQueryExpression(
    		QueryToken variable, 
    		QueryTokenizer queryTokenizer) 
    		throws InvalidQueryStringException {
    	
    	//if variable is already available, then dont get a new one
    	
    	if (variable == null) {
    		variable = queryTokenizer.getNextToken();
    	}
    	
    	QueryToken operand = queryTokenizer.getNextToken();
    	
		QueryToken value = null;
		String tok = operand.getToken();
		
		//if its a null or not-null unary operator, dont do a get next token,
		//just leave the value null
		if (QueryToken.IS_NOT_NULL.equals(tok) ||
			QueryToken.IS_NULL.equals(tok)) {
			logger.debug("This is null or not null, so don't get next token");
		}
		else {
			value = queryTokenizer.getNextToken();
		}
		
		return new QueryExpression(variable, operand, value);
    }
    
    
    
    /**
     * Surrounds every regex match of delim with spaces. Only for ">=" and "<=" does it re-tokenize
     * and glue an "=" back onto a preceding "<" or ">", and that output starts with a space.
     */
    private static String handleDelim(String query, String delim) {
    	String t = query.replaceAll(delim, " " + delim + " ");
    	
    	//the following logic rejoins <= and >= operators
    	//that were split up by padding < and >
    	
    	if (">=".equals(delim) || "<=".equals(delim)) {
    		StringBuffer buf = new StringBuffer();
    		StringTokenizer tok = new StringTokenizer(t);
    		String prevTok = null;
    		
    		while (tok.hasMoreTokens()) {
    			String token = tok.nextToken();
    			
    			if (token.equals("=")) {
    				if ("<".equals(prevTok) || ">".equals(prevTok)) {
    					logger.debug("Dont add space");
    				}
    				else {
    					buf.append(" ");
    				}
    			}
    			else {
    				buf.append(" ");
    			}
    			
    			buf.append(token);
    			prevTok = token;
    		}
    		return buf.toString();
    	}
    	
    	return t;
    }
    
    

    public static void main(String[] args) throws Exception {
    	
    	String operand = "com.seldelor.platform.model.topology.app.db.oracle.OracleInstance(CDMSource equals \"All\" and name is-null and displayName is-not-null )";
    	
    	JOptionPane.showInputDialog("foo");
    	
    	QueryParser parser = 
    		new QueryParser(operand);
    	QueryFilter filter = parser.parseAndValidateQuery(operand);
    	System.out.println("Filter is " + filter);
    }

    
    
    //Inner class for tuple
    private class QueryFilterWrapper {
    	
    	private QueryFilter queryFilter = null;
    	private String className = null;
    	
    	public QueryFilterWrapper(QueryFilter queryFilter, String className) {
    		this.queryFilter = queryFilter;
    		this.className = className;
    	}
    	
    	public QueryFilter getQueryFilter() {
    		return queryFilter;
    	}
    	
    	public String getClassName() {
    		return className;
    	}
    }
}
