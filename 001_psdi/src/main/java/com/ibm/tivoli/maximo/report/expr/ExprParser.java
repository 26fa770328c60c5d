/*
 * Tokenizes an expression in one left-to-right pass, with the cursor pos shared by the recursive
 * calls. parse makes a root node and calls parseInto, which recurses on each "(" to fill a group
 * node and returns at that group's ")". A ")" at root level stops parsing, so parse reports it as
 * unexpected when text remains. Errors are ParseExceptions carrying the offset of the offending
 * token.
 */
package com.ibm.tivoli.maximo.report.expr;

import java.text.ParseException;

/**
 * Parses a report expression (numbers, 'strings', fields, functions, operators, parentheses, SQL
 * keywords such as CASE WHEN, and placeholders such as &DATE&) into a tree of nodes: the root holds the tokens, a group holds
 * those in its parentheses.
 */
public class ExprParser
{
	/**
	 * Two-character operators come first so "<=" is not read as "<" and then "=".
	 */
	private static final String[] OPERATORS = { "||", "<=", ">=", "<>", "!=", "+", "-", "*", "/", "%", "=", "<", ">" };

	private String text;
	private char decimalSeparator;
	private int pos;

	private ExprParser(String text, char decimalSeparator)
	{
		this.text = text;
		this.decimalSeparator = decimalSeparator;
	}

	public static Node parse(String expression) throws ParseException
	{
		return parse(expression, '.');
	}

	/**
	 * Parses with numbers written with the decimal separator given (kept with "." in the tree).
	 */
	public static Node parse(String expression, char decimalSeparator) throws ParseException
	{
		// A null expression parses as empty, giving a root with no children.
		ExprParser parser = new ExprParser(expression == null ? "" : expression, decimalSeparator);
		Node root = new Node(Node.Node_Type_Root, "", 0);
		parser.parseInto(root);
		if (parser.pos < parser.text.length())
			throw new ParseException("Unexpected )", parser.pos);
		return root;
	}

	private void parseInto(Node group) throws ParseException
	{
		java.util.List<Node> tokens = new java.util.ArrayList<Node>();
		while (true)
		{
			while (pos < text.length() && Character.isWhitespace(text.charAt(pos)))
				pos++;
			if (pos >= text.length())
			{
				// Reaching the end inside a group means its ")" is missing, and the error points
				// at the group's "(".
				if (group.type == Node.Node_Type_Group)
					throw new ParseException("Missing )", group.start);
				break;
			}
			char c = text.charAt(pos);
			int start = pos;
			if (c == ')')
			{
				// At root level the ")" is left unconsumed so parse can see leftover text and
				// report it.
				if (group.type != Node.Node_Type_Group)
					break;
				pos++;
				break;
			}
			if (c == '(')
			{
				pos++;
				Node sub = new Node(Node.Node_Type_Group, "()", start);
				parseInto(sub);
				tokens.add(sub);
			}
			else if (c == '\'')
			{
				int j = pos + 1;
				while (true)
				{
					if (j >= text.length())
						throw new ParseException("Unterminated string", start);
					if (text.charAt(j) == '\'')
					{
						// A doubled quote is an escaped quote inside the string, as in 'it''s'.
						// The string node keeps its quotes.
						if (j + 1 < text.length() && text.charAt(j + 1) == '\'')
						{
							j += 2;
							continue;
						}
						break;
					}
					j++;
				}
				pos = j + 1;
				tokens.add(new Node(Node.Node_Type_String, text.substring(start, pos), start));
			}
			else if (Character.isDigit(c) || (c == decimalSeparator && pos + 1 < text.length()
					&& Character.isDigit(text.charAt(pos + 1))))
			{
				StringBuilder number = new StringBuilder();
				// Only one separator is taken into a number, and only when a digit follows it, so
				// "1.2.3" gives the numbers 1.2 and .3.
				boolean point = false;
				while (pos < text.length())
				{
					char d = text.charAt(pos);
					if (Character.isDigit(d))
						number.append(d);
					else if (d == decimalSeparator && !point && pos + 1 < text.length() && Character.isDigit(text.charAt(pos + 1)))
					{
						number.append('.');
						point = true;
					}
					else
						break;
					pos++;
				}
				tokens.add(new Node(Node.Node_Type_Number, number.toString(), start));
			}
			else if (Character.isLetter(c) || c == '_')
			{
				// Dots stay inside a word, so a qualified field such as ASSET.COST is one token.
				while (pos < text.length() && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_'
						|| text.charAt(pos) == '.'))
					pos++;
				String word = text.substring(start, pos);
				// Looks past spaces without moving pos, so "SUM (x)" is still a function.
				int k = pos;
				while (k < text.length() && Character.isWhitespace(text.charAt(k)))
					k++;
				int type;
				// Keywords win over the "(" test, so "IN (1,2)" is a keyword followed by a group.
				if (FieldPlaceholderParserHelper.isKeyword(word))
					type = Node.Node_Type_Keyword;
				else if (k < text.length() && text.charAt(k) == '(')
					type = Node.Node_Type_Function;
				else
					type = Node.Node_Type_Field;
				tokens.add(new Node(type, word, start));
			}
			else if (c == '&')
			{
				int end = text.indexOf('&', pos + 1);
				if (end < 0)
					throw new ParseException("Unterminated &", start);
				pos = end + 1;
				// The node keeps only the name between the ampersands, so "&&" gives an empty
				// name.
				tokens.add(new Node(FieldPlaceholderParserHelper.Node_Type_FieldPlaceholder, text.substring(start + 1, end), start));
			}
			else if (c == ',')
			{
				pos++;
				tokens.add(new Node(Node.Node_Type_Comma, ",", start));
			}
			else
			{
				String op = null;
				for (String o : OPERATORS)
					if (text.startsWith(o, pos))
					{
						op = o;
						break;
					}
				// Any other character, such as a lone "!" or "|", is rejected.
				if (op == null)
					throw new ParseException("Unexpected " + c, pos);
				pos += op.length();
				tokens.add(new Node(Node.Node_Type_Operator, op, start));
			}
		}
		group.addChildren(tokens);
	}
}
