// A small replacement for the maker's utility library, which cannot be had: only what the admin tools call.
package com.infinitekind.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StreamTokenizer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A table of string keys. As text, a table is { "key" = value ... }, where a value is a quoted
 * string, a table, or a list [ value ... ]. Strings escape \", \\ and new lines as \n.
 */
public class StreamTable extends HashMap<String, Object> {

	public String getStr(String key, String defaultValue) {
		Object value = get(key);
		return value == null ? defaultValue : String.valueOf(value);
	}

	public long getLong(String key, long defaultValue) {
		String value = getStr(key, null);
		return value == null ? defaultValue : Long.parseLong(value.trim());
	}

	public int getInt(String key, int defaultValue) {
		String value = getStr(key, null);
		return value == null ? defaultValue : Integer.parseInt(value.trim());
	}

	/** Reads the one table that the UTF-8 file holds into this table, which is left as it was if the text is malformed. */
	public void readFromFile(File file) throws IOException, StringEncodingException {
		try (Reader in = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			StreamTokenizer tokens = new StreamTokenizer(in);
			tokens.resetSyntax();
			tokens.whitespaceChars(0, ' ');
			tokens.quoteChar('"');
			if (tokens.nextToken() != '{') {
				throw malformed(tokens);
			}
			StreamTable table = readTable(tokens);
			if (tokens.nextToken() != StreamTokenizer.TT_EOF) {
				throw malformed(tokens);
			}
			putAll(table);
		}
	}

	private static StreamTable readTable(StreamTokenizer tokens) throws IOException, StringEncodingException {
		StreamTable table = new StreamTable();
		while (tokens.nextToken() != '}') {
			if (tokens.ttype != '"') {
				throw malformed(tokens);
			}
			String key = tokens.sval;
			if (tokens.nextToken() != '=') {
				throw malformed(tokens);
			}
			table.put(key, readValue(tokens));
		}
		return table;
	}

	private static Object readValue(StreamTokenizer tokens) throws IOException, StringEncodingException {
		switch (tokens.nextToken()) {
			case '"':
				return tokens.sval;
			case '{':
				return readTable(tokens);
			case '[':
				StreamVector list = new StreamVector();
				while (tokens.nextToken() != ']') {
					tokens.pushBack();
					list.add(readValue(tokens));
				}
				return list;
			default:
				throw malformed(tokens);
		}
	}

	private static StringEncodingException malformed(StreamTokenizer tokens) {
		return new StringEncodingException("malformed table text: unexpected " + tokens);
	}

	/** Writes this table as UTF-8 text and flushes the stream, which is left open. */
	public void writeTo(OutputStream out) throws IOException {
		StringBuilder text = new StringBuilder();
		writeValue(text, this, "");
		text.append('\n');
		out.write(text.toString().getBytes(StandardCharsets.UTF_8));
		out.flush();
	}

	private static void writeValue(StringBuilder text, Object value, String indent) {
		if (value instanceof Map) {
			text.append("{\n");
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
				text.append(indent).append('\t');
				writeValue(text, entry.getKey(), indent + "\t");
				text.append(" = ");
				writeValue(text, entry.getValue(), indent + "\t");
				text.append('\n');
			}
			text.append(indent).append('}');
		}
		else if (value instanceof List) {
			text.append("[\n");
			for (Object item : (List<?>) value) {
				text.append(indent).append('\t');
				writeValue(text, item, indent + "\t");
				text.append('\n');
			}
			text.append(indent).append(']');
		}
		else {
			String str = String.valueOf(value);
			text.append('"').append(str.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n")).append('"');
		}
	}
}
