/*
 * Evaluates a formula by recursive descent straight from its text, with no parse tree. eval resets
 * the cursor and calls or, which descends through and, comparison, sum, product, power and unary
 * to primary; each level handles one precedence of operators, lowest first. primary reads numbers,
 * names and quoted constants, looks names up in the ExpressionContext, and dispatches calls to
 * added functions or built-ins. The cursor fields text and pos are shared by every step, so
 * evaluations of one Expression can't overlap; results are BigDecimal, with null propagated.
 */
package com.ibm.tivoli.maximo.expression;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import psdi.util.MXApplicationException;
import psdi.util.MXException;

/**
 * A formula: numbers, names whose values the context gives (attributes, "exp$NAME", "var$NAME",
 * "sum$REL$ATTR", quoted constants, ...), the operators + - * / % ^, comparisons (= == != <> < > <=
 * >=, true is 1), and/or/not (&& || !), parentheses and functions: IF(c, a, b), MIN, MAX, ABS,
 * ROUND(x[, digits]), FLOOR, CEILING, SQRT and those the program adds (METERVALUE). A null value
 * makes the result of arithmetic on it null. Evaluated in the context's MathContext.
 */
public class Expression
{
	private String expression;
	private ExpressionContext variables;
	/**
	 * DECIMAL64 keeps 16 significant digits, so 1/3 gives 0.3333333333333333.
	 */
	private MathContext mathContext = MathContext.DECIMAL64;
	/**
	 * Keyed by upper-case name, so calls match case-insensitively; an added function with a
	 * built-in's name replaces it, as call checks these first.
	 */
	private Map<String, Function> functions = new HashMap<String, Function>();
	private Map<String, Double> functionCache = new HashMap<String, Double>();
	private BigDecimal expValue = null;

	private String text;
	/**
	 * Parser state: the text being read and the cursor into it, reset by each eval.
	 */
	private int pos;

	public Expression(String expression, ExpressionContext variables)
	{
		this.expression = expression;
		this.variables = variables;
		addFunction(new MeterValue(this, "METERVALUE", 1));
	}

	public void addFunction(Function function)
	{
		functions.put(function.getName().toUpperCase(), function);
	}

	public ExpressionContext getVariables()
	{
		return variables;
	}

	public MathContext getMathContext()
	{
		return mathContext;
	}

	public Map<String, Object> getCalculatedValue()
	{
		return variables.getCalculatedValueMap();
	}

	Map<String, Double> getFunctionCache()
	{
		return functionCache;
	}

	public void setObjectFormulaInfo(ObjectFormulaInfo objectFormulaInfo)
	{
		variables.setObjectFormulaInfo(objectFormulaInfo);
	}

	public void setAttrFormulaAttrName(String attrName)
	{
		variables.setAttrFormulaAttrName(attrName);
	}

	/**
	 * The value of the last evaluation.
	 */
	public BigDecimal getExpValue()
	{
		return expValue;
	}

	public BigDecimal eval() throws MXException
	{
		text = expression;
		pos = 0;
		try
		{
			// or is the lowest precedence, so it reads the whole formula; anything left after it,
			// like the ')' of 1+2), is an error.
			BigDecimal value = or();
			skip();
			if (pos < text.length())
				throw new ExpressionException("formula#invalidexp#" + text.substring(pos));
			// Stored only on success, so a failed evaluation keeps the previous value.
			expValue = value;
			return value;
		}
		catch (ExpressionException | ArithmeticException e)
		{
			// "formula#KEY#NAME": the message KEY of the name in the formula
			String[] key = String.valueOf(e.getMessage()).split("#", 3);
			// An ArithmeticException, such as division by zero, has no such key and becomes the
			// general evalerror message with its text.
			if (key.length == 3 && key[0].equals("formula"))
				throw new MXApplicationException("formula", key[1], new String[] { key[2], expression }, e);
			throw new MXApplicationException("formula", "evalerror", new String[] { expression, String.valueOf(e.getMessage()) }, e);
		}
	}

	private void skip()
	{
		while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
			pos++;
	}

	private boolean accept(String token)
	{
		skip();
		if (text.regionMatches(true, pos, token, 0, token.length()))
		{
			// A word token must end at a word boundary, so 'or' is not taken from the start of a
			// name like 'order'.
			if (Character.isLetter(token.charAt(0)) && pos + token.length() < text.length() && Character.isLetterOrDigit(text.charAt(pos + token.length())))
				return false;
			pos += token.length();
			return true;
		}
		return false;
	}

	private static BigDecimal bool(boolean b)
	{
		return b ? BigDecimal.ONE : BigDecimal.ZERO;
	}

	private static boolean truth(BigDecimal v)
	{
		// Null and zero are false; any other value is true.
		return v != null && v.signum() != 0;
	}

	private BigDecimal or()
	{
		BigDecimal v = and();
		while (accept("||") || accept("or"))
		{
			BigDecimal r = and();
			v = bool(truth(v) || truth(r));
		}
		return v;
	}

	private BigDecimal and()
	{
		BigDecimal v = comparison();
		while (accept("&&") || accept("and"))
		{
			BigDecimal r = comparison();
			v = bool(truth(v) && truth(r));
		}
		return v;
	}

	private BigDecimal comparison()
	{
		BigDecimal v = sum();
		// Two-character operators are tried first, so '<=' is not read as '<' followed by '='.
		String[] ops = { "==", "!=", "<>", "<=", ">=", "=", "<", ">" };
		for (;;)
		{
			String op = null;
			for (String o : ops)
			{
				if (accept(o))
				{
					op = o;
					break;
				}
			}
			if (op == null)
				return v;
			BigDecimal r = sum();
			// When exactly one side is null, c is 2, which is equal to nothing: = gives 0 and !=
			// gives 1, the <=, >= and > cases exclude 2 explicitly, and < already fails. Two nulls
			// count as equal.
			int c = v == null || r == null ? (v == r ? 0 : 2) : v.compareTo(r);
			switch (op)
			{
			case "==":
			case "=":
				v = bool(c == 0);
				break;
			case "!=":
			case "<>":
				v = bool(c != 0);
				break;
			case "<=":
				v = bool(c <= 0 && c != 2);
				break;
			case ">=":
				v = bool(c >= 0 && c != 2);
				break;
			case "<":
				v = bool(c < 0);
				break;
			default:
				v = bool(c > 0 && c != 2);
			}
		}
	}

	private BigDecimal sum()
	{
		BigDecimal v = product();
		for (;;)
		{
			if (accept("+"))
			{
				BigDecimal r = product();
				// Null on either side makes the result null: 5 + null is null, not 5.
				v = v == null || r == null ? null : v.add(r, mathContext);
			}
			else if (accept("-"))
			{
				BigDecimal r = product();
				v = v == null || r == null ? null : v.subtract(r, mathContext);
			}
			else
				return v;
		}
	}

	private BigDecimal product()
	{
		BigDecimal v = power();
		for (;;)
		{
			if (accept("*"))
			{
				BigDecimal r = power();
				v = v == null || r == null ? null : v.multiply(r, mathContext);
			}
			else if (accept("/"))
			{
				BigDecimal r = power();
				// Division by zero throws ArithmeticException, which eval turns into the evalerror
				// message.
				v = v == null || r == null ? null : v.divide(r, mathContext);
			}
			else if (accept("%"))
			{
				BigDecimal r = power();
				v = v == null || r == null ? null : v.remainder(r, mathContext);
			}
			else
				return v;
		}
	}

	private BigDecimal power()
	{
		BigDecimal v = unary();
		if (accept("^"))
		{
			// Recursing on power makes ^ right-associative: 2^3^2 is 2^9 = 512.
			BigDecimal r = power();
			if (v == null || r == null)
				return null;
			// Whole exponents up to 999 in size use exact BigDecimal powers, and negative ones a
			// reciprocal (2^-2 = 1/4 = 0.25); other exponents go through double Math.pow, with
			// only a double's precision.
			if (r.stripTrailingZeros().scale() <= 0 && r.abs().compareTo(BigDecimal.valueOf(999)) <= 0)
				return r.signum() >= 0 ? v.pow(r.intValue(), mathContext) : BigDecimal.ONE.divide(v.pow(-r.intValue(), mathContext), mathContext);
			return new BigDecimal(Math.pow(v.doubleValue(), r.doubleValue()), mathContext);
		}
		return v;
	}

	private BigDecimal unary()
	{
		if (accept("-"))
		{
			// Recursion lets prefixes stack: --3 is 3, and !!x is 1 for any non-zero x.
			BigDecimal v = unary();
			return v == null ? null : v.negate(mathContext);
		}
		if (accept("+"))
			return unary();
		if (accept("!") || accept("not"))
			return bool(!truth(unary()));
		return primary();
	}

	private BigDecimal primary()
	{
		skip();
		if (pos >= text.length())
			throw new ExpressionException("formula#invalidexp#end");
		char c = text.charAt(pos);
		if (c == '(')
		{
			pos++;
			BigDecimal v = or();
			if (!accept(")"))
				throw new ExpressionException("formula#invalidexp#" + text);
			return v;
		}
		// Digits and dots are taken as one run, then an optional exponent with sign, so 1.5e-3
		// reads as 0.0015.
		if (Character.isDigit(c) || c == '.')
		{
			int start = pos;
			while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.'))
				pos++;
			if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E'))
			{
				pos++;
				if (pos < text.length() && (text.charAt(pos) == '+' || text.charAt(pos) == '-'))
					pos++;
				while (pos < text.length() && Character.isDigit(text.charAt(pos)))
					pos++;
			}
			return new BigDecimal(text.substring(start, pos), mathContext);
		}
		if (c == '"')
		{
			int end = text.indexOf('"', pos + 1);
			if (end < 0)
				throw new ExpressionException("formula#invalidexp#" + text);
			// The constant is looked up with its quotes still on it.
			String constant = text.substring(pos, end + 1);
			pos = end + 1;
			return value(variables.get(constant));
		}
		int start = pos;
		// These marks are part of a name, so exp$NAME, sum$REL$ATTR and dotted names each read as
		// one name.
		while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || "_$.#@:".indexOf(text.charAt(pos)) >= 0))
			pos++;
		if (start == pos)
			throw new ExpressionException("formula#invalidexp#" + text.substring(pos));
		String name = text.substring(start, pos);
		skip();
		if (pos < text.length() && text.charAt(pos) == '(')
		{
			pos++;
			// IF is evaluated lazily unless a function named IF was added; then it is an ordinary
			// call with all its arguments evaluated.
			if (name.equalsIgnoreCase("IF") && !functions.containsKey("IF"))
				return conditional(name);
			List<BigDecimal> args = new ArrayList<BigDecimal>();
			if (!accept(")"))
			{
				do
					args.add(or());
				while (accept(","));
				if (!accept(")"))
					throw new ExpressionException("formula#invalidexp#" + text);
			}
			return call(name, args);
		}
		// true and false are constants only when not followed by '('.
		if (name.equalsIgnoreCase("true"))
			return BigDecimal.ONE;
		if (name.equalsIgnoreCase("false"))
			return BigDecimal.ZERO;
		return value(variables.get(name));
	}

	private BigDecimal value(Object v)
	{
		if (v == null)
			return null;
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Boolean)
			return bool((Boolean) v);
		if (v instanceof Number)
			return new BigDecimal(v.toString(), mathContext);
		try
		{
			return new BigDecimal(v.toString().trim(), mathContext);
		}
		catch (NumberFormatException e)
		{
			// Text that is not a number becomes its string hash code, so equal texts compare equal
			// with = and !=.
			return new BigDecimal(v.toString().hashCode());
		}
	}

	private BigDecimal call(String name, List<BigDecimal> args)
	{
		String fn = name.toUpperCase();
		Function custom = functions.get(fn);
		if (custom != null)
		{
			// A negative parameter count accepts any number of arguments.
			if (custom.getParameters() >= 0 && args.size() != custom.getParameters())
				throw new ExpressionException("formula#invalidparams#" + name);
			return custom.eval(args);
		}
		switch (fn)
		{
		case "IF":
			if (args.size() != 3)
				throw new ExpressionException("formula#invalidparams#" + name);
			return truth(args.get(0)) ? args.get(1) : args.get(2);
		case "MIN":
		case "MAX":
		{
			BigDecimal best = null;
			for (BigDecimal a : args)
			{
				if (a == null)
					continue;
				// Null arguments are skipped: MIN(null, 3, 1) is 1, and all null gives null.
				if (best == null || (fn.equals("MIN") ? a.compareTo(best) < 0 : a.compareTo(best) > 0))
					best = a;
			}
			return best;
		}
		case "ABS":
			return one(name, args) == null ? null : args.get(0).abs(mathContext);
		case "ROUND":
			if (args.isEmpty() || args.get(0) == null)
				return null;
			// Digits default to 0, rounding half up: ROUND(2.345, 2) is 2.35 and ROUND(2.5) is 3.
			return args.get(0).setScale(args.size() > 1 && args.get(1) != null ? args.get(1).intValue() : 0, RoundingMode.HALF_UP);
		case "FLOOR":
			return one(name, args) == null ? null : args.get(0).setScale(0, RoundingMode.FLOOR);
		case "CEILING":
			return one(name, args) == null ? null : args.get(0).setScale(0, RoundingMode.CEILING);
		case "SQRT":
			// The square root of a negative throws ArithmeticException.
			return one(name, args) == null ? null : args.get(0).sqrt(mathContext);
		default:
			throw new ExpressionException("formula#invalidfunction#" + name);
		}
	}

	private BigDecimal conditional(String name)
	{
		// Only the chosen branch is evaluated; the other is skipped as text, so its names are
		// never looked up and it can't fail on, for example, division by zero.
		boolean c = truth(or());
		if (!accept(","))
			throw new ExpressionException("formula#invalidparams#" + name);
		BigDecimal v = null;
		if (c)
			v = or();
		else
			skipArg();
		if (!accept(","))
			throw new ExpressionException("formula#invalidparams#" + name);
		if (c)
			skipArg();
		else
			v = or();
		if (!accept(")"))
			throw new ExpressionException("formula#invalidparams#" + name);
		return v;
	}

	private void skipArg()
	{
		// Nesting depth of parentheses: a comma or ')' ends the argument only at depth 0, so in
		// IF(c, 1, f(a, b)) the comma inside f is passed over.
		int depth = 0;
		skip();
		int start = pos;
		while (pos < text.length())
		{
			char c = text.charAt(pos);
			if (c == '"')
			{
				// Quoted constants are jumped over whole, so parentheses and commas inside them
				// don't count.
				int end = text.indexOf('"', pos + 1);
				if (end < 0)
					throw new ExpressionException("formula#invalidexp#" + text);
				pos = end;
			}
			else if (c == '(')
				depth++;
			else if (c == ')' || c == ',')
			{
				if (depth == 0)
					break;
				if (c == ')')
					depth--;
			}
			pos++;
		}
		// An empty argument, as in IF(c, , 2), is an error.
		if (pos == start)
			throw new ExpressionException("formula#invalidexp#" + text.substring(pos));
	}

	private static BigDecimal one(String name, List<BigDecimal> args)
	{
		// Built-ins of one argument require exactly one.
		if (args.size() != 1)
			throw new ExpressionException("formula#invalidparams#" + name);
		return args.get(0);
	}
}
