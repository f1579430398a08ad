package com.ixrofen.framework.app.toolkit;

import java.util.Hashtable;

public class Toolkit {

	/**
	 * Replaces each ${name} of text by its value. An unknown name or a '${' with no '}' throws.
	 */
	public static String resolve(Hashtable values, String text) throws Exception {
		StringBuffer sb = new StringBuffer();
		int last = 0, start;
		while ((start = text.indexOf("${", last)) != -1) {
			int end = text.indexOf('}', start);
			if (end == -1)
				throw new Exception("No '}' after '${' at " + start);
			String name = text.substring(start + 2, end);
			Object value = values.get(name);
			if (value == null)
				throw new Exception("Unknown field '" + name + "'");
			sb.append(text, last, start).append(value);
			last = end + 1;
		}
		return sb.append(text.substring(last)).toString();
	}
}
