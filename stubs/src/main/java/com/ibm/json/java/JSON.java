/*
 * Stand-in for the JSON4J library (com.ibm.json.java), which no registry serves: parses JSON text
 * into JSONObject/JSONArray and writes values back as JSON text. Whole numbers parse to Long,
 * other numbers to Double.
 */
package com.ibm.json.java;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.util.Iterator;
import java.util.Map;

/** Parses JSON text into JSONObject (or OrderedJSONObject) and JSONArray trees. */
public class JSON
{
	/** Parses a JSON object or array from UTF-8 bytes; objects keep key order when order is true. */
	public static JSONArtifact parse(InputStream is, boolean order) throws IOException
	{
		return parse(new BufferedReader(new InputStreamReader(is, "UTF-8")), order);
	}

	public static JSONArtifact parse(InputStream is) throws IOException
	{
		return parse(is, false);
	}

	public static JSONArtifact parse(String str) throws IOException
	{
		return parse(new StringReader(str), false);
	}

	private static JSONArtifact parse(Reader reader, boolean order) throws IOException
	{
		Object value = new Parser(reader, order).parseDocument();
		if (!(value instanceof JSONArtifact))
			throw new IOException("JSON text is not an object or an array");
		return (JSONArtifact) value;
	}

	/** Reads JSON text, one character of look-ahead. */
	static class Parser
	{
		private final Reader reader;
		private final boolean order;
		private int c;
		private int pos;

		Parser(Reader reader, boolean order) throws IOException
		{
			this.reader = reader;
			this.order = order;
			next();
		}

		Object parseDocument() throws IOException
		{
			Object value = parseValue();
			skipSpace();
			if (c != -1)
				throw error("unexpected text after the JSON value");
			return value;
		}

		JSONObject parseObject() throws IOException
		{
			skipSpace();
			if (c != '{')
				throw error("expected '{'");
			next();
			JSONObject obj = order ? new OrderedJSONObject() : new JSONObject();
			skipSpace();
			if (c == '}')
			{
				next();
				return obj;
			}
			while (true)
			{
				skipSpace();
				if (c != '"')
					throw error("expected a quoted key");
				String key = parseString();
				skipSpace();
				if (c != ':')
					throw error("expected ':'");
				next();
				obj.put(key, parseValue());
				skipSpace();
				if (c == ',')
					next();
				else if (c == '}')
				{
					next();
					return obj;
				}
				else
					throw error("expected ',' or '}'");
			}
		}

		JSONArray parseArray() throws IOException
		{
			skipSpace();
			if (c != '[')
				throw error("expected '['");
			next();
			JSONArray arr = new JSONArray();
			skipSpace();
			if (c == ']')
			{
				next();
				return arr;
			}
			while (true)
			{
				arr.add(parseValue());
				skipSpace();
				if (c == ',')
					next();
				else if (c == ']')
				{
					next();
					return arr;
				}
				else
					throw error("expected ',' or ']'");
			}
		}

		private Object parseValue() throws IOException
		{
			skipSpace();
			switch (c)
			{
				case '{':
					return parseObject();
				case '[':
					return parseArray();
				case '"':
					return parseString();
				case 't':
					word("true");
					return Boolean.TRUE;
				case 'f':
					word("false");
					return Boolean.FALSE;
				case 'n':
					word("null");
					return null;
				default:
					if (c == '-' || (c >= '0' && c <= '9'))
						return parseNumber();
					throw error(c == -1 ? "unexpected end of JSON text" : "unexpected character '" + (char) c + "'");
			}
		}

		private void word(String w) throws IOException
		{
			for (int i = 0; i < w.length(); i++)
			{
				if (c != w.charAt(i))
					throw error("expected " + w);
				next();
			}
		}

		private Object parseNumber() throws IOException
		{
			StringBuilder sb = new StringBuilder();
			boolean whole = true;
			while (c == '-' || c == '+' || c == '.' || c == 'e' || c == 'E' || (c >= '0' && c <= '9'))
			{
				if (c == '.' || c == 'e' || c == 'E')
					whole = false;
				sb.append((char) c);
				next();
			}
			String s = sb.toString();
			try
			{
				if (whole)
				{
					try
					{
						return Long.valueOf(s);
					}
					catch (NumberFormatException tooLong)
					{
						return Double.valueOf(s);
					}
				}
				return Double.valueOf(s);
			}
			catch (NumberFormatException e)
			{
				throw error("bad number " + s);
			}
		}

		private String parseString() throws IOException
		{
			next();
			StringBuilder sb = new StringBuilder();
			while (c != '"')
			{
				if (c == -1)
					throw error("unterminated string");
				if (c == '\\')
				{
					next();
					switch (c)
					{
						case 'b': sb.append('\b'); break;
						case 'f': sb.append('\f'); break;
						case 'n': sb.append('\n'); break;
						case 'r': sb.append('\r'); break;
						case 't': sb.append('\t'); break;
						case 'u':
							int code = 0;
							for (int i = 0; i < 4; i++)
							{
								next();
								int d = Character.digit(c, 16);
								if (d < 0)
									throw error("bad \\u escape");
								code = code * 16 + d;
							}
							sb.append((char) code);
							break;
						case '"': case '\\': case '/':
							sb.append((char) c);
							break;
						default:
							throw error("bad escape");
					}
				}
				else
					sb.append((char) c);
				next();
			}
			next();
			return sb.toString();
		}

		private void skipSpace() throws IOException
		{
			while (c == ' ' || c == '\t' || c == '\n' || c == '\r')
				next();
		}

		private void next() throws IOException
		{
			c = reader.read();
			pos++;
		}

		private IOException error(String msg)
		{
			return new IOException("JSON parse error at character " + pos + ": " + msg);
		}
	}

	/** Writes a JSON value; when pretty, one member a line, indented by depth. */
	static void write(Writer w, Object value, boolean pretty, int depth) throws IOException
	{
		if (value == null)
			w.write("null");
		else if (value instanceof String)
			writeString(w, (String) value);
		else if (value instanceof Boolean || value instanceof Number)
			w.write(value.toString());
		else if (value instanceof Map)
		{
			Map<?, ?> map = (Map<?, ?>) value;
			Iterator<?> keys = map instanceof OrderedJSONObject ? ((OrderedJSONObject) map).getOrder() : map.keySet().iterator();
			w.write('{');
			boolean first = true;
			while (keys.hasNext())
			{
				Object key = keys.next();
				if (!first)
					w.write(',');
				first = false;
				newLine(w, pretty, depth + 1);
				writeString(w, String.valueOf(key));
				w.write(pretty ? ": " : ":");
				write(w, map.get(key), pretty, depth + 1);
			}
			if (!first)
				newLine(w, pretty, depth);
			w.write('}');
		}
		else if (value instanceof Iterable)
		{
			w.write('[');
			boolean first = true;
			for (Object item : (Iterable<?>) value)
			{
				if (!first)
					w.write(',');
				first = false;
				newLine(w, pretty, depth + 1);
				write(w, item, pretty, depth + 1);
			}
			if (!first)
				newLine(w, pretty, depth);
			w.write(']');
		}
		else
			writeString(w, value.toString());
	}

	private static void newLine(Writer w, boolean pretty, int depth) throws IOException
	{
		if (!pretty)
			return;
		w.write('\n');
		for (int i = 0; i < depth; i++)
			w.write("   ");
	}

	private static void writeString(Writer w, String s) throws IOException
	{
		w.write('"');
		for (int i = 0; i < s.length(); i++)
		{
			char ch = s.charAt(i);
			switch (ch)
			{
				case '"': w.write("\\\""); break;
				case '\\': w.write("\\\\"); break;
				case '\b': w.write("\\b"); break;
				case '\f': w.write("\\f"); break;
				case '\n': w.write("\\n"); break;
				case '\r': w.write("\\r"); break;
				case '\t': w.write("\\t"); break;
				default:
					if (ch < 0x20 || ch == 0x2028 || ch == 0x2029)
						w.write(String.format("\\u%04x", (int) ch));
					else
						w.write(ch);
			}
		}
		w.write('"');
	}

	static String toText(Object value, boolean verbose) throws IOException
	{
		StringWriter sw = new StringWriter();
		write(sw, value, verbose, 0);
		return sw.toString();
	}

	/** Compact text of a value written to memory, where no I/O can fail. */
	static String compact(Object value)
	{
		try
		{
			return toText(value, false);
		}
		catch (IOException e)
		{
			throw new UncheckedIOException(e);
		}
	}

	static void toStream(OutputStream os, Object value, boolean verbose) throws IOException
	{
		Writer w = new OutputStreamWriter(os, "UTF-8");
		write(w, value, verbose, 0);
		w.flush();
	}
}
