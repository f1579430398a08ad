/*
 * Builds a modal dialog with a two-row header above the content and a Close button below. The
 * header rows are an icon label and a description. The text constructor wraps the string in a
 * read-only scrolled text area and delegates to the component constructor, then sizes and centres
 * itself.
 */
package com.ixrofen.framework.dialog.basic;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;

import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * A modal dialog: header and description above the content, and a button that closes it.
 */
public class TextDialog extends JDialog {

	public TextDialog(Frame owner, String title, String header, String description, Icon icon,
			String text) {
		this(owner, title, header, description, icon, view(text));
		// The component constructor sets no size; DialogManager gives that form a fixed size
		// instead.
		pack();
		setLocationRelativeTo(owner);
	}

	private static JComponent view(String text) {
		JTextArea area = new JTextArea(text);
		area.setEditable(false);
		return new JScrollPane(area);
	}

	public TextDialog(Frame owner, String title, String header, String description, Icon icon,
			JComponent content) {
		super(owner, title, true);
		JPanel top = new JPanel(new GridLayout(2, 1));
		top.add(new JLabel(header, icon, JLabel.LEFT));
		top.add(new JLabel(description));
		JButton close = new JButton("Close");
		// dispose closes the dialog, which ends the blocking setVisible(true) of a modal dialog.
		close.addActionListener(e -> dispose());
		add(top, BorderLayout.NORTH);
		// Added with no constraint, so BorderLayout puts the content in the centre, where it takes
		// the remaining space.
		add(content);
		add(close, BorderLayout.SOUTH);
	}
}
