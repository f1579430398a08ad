/*
 * Holds one recipient row: the address from the Email column, the other columns as a name-to-value
 * table, and the enabled and sent flags set by the table and the mailer.
 */
package com.ixrofen.unimail.model;

import java.util.Hashtable;

/**
 * One recipient: the column "Email" is its address, the others its data.
 */
public class EMailData {

	public String email;
	public boolean enabled = true;
	public boolean sent;
	Hashtable data = new Hashtable();

	public EMailData(String[] names, String[] values) {
		// Stops at the shorter array, so missing trailing values are left out and extra values are
		// ignored.
		for (int i = 0; i < names.length && i < values.length; i++) {
			if ("Email".equals(names[i]))
				email = values[i];
			else
				data.put(names[i], values[i]);
		}
	}

	public String getData(String name) {
		return (String) data.get(name);
	}

	public boolean empty() {
		return (email == null || "".equals(email)) && data.values().stream().allMatch(""::equals);
	}
}
