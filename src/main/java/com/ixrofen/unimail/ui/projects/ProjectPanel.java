package com.ixrofen.unimail.ui.projects;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * The current group, which the history writes beside each operation.
 */
public class ProjectPanel extends JPanel {

	public static ProjectPanel INSTANCE;

	JTextField name = new JTextField("Default", 20);

	public ProjectPanel() {
		add(new JLabel("Group"));
		add(name);
		INSTANCE = this;
	}

	/**
	 * Never empty, since each history line needs a group.
	 */
	public String getCurrentProject() {
		String s = name.getText().trim();
		return "".equals(s) ? "Default" : s;
	}
}
