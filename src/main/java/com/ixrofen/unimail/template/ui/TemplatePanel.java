/*
 * Lays out labelled fields for sender, recipients and header, a message area and the attachment
 * list. Their current text is exposed through getters reached via the static ACCESSOR.
 */
package com.ixrofen.unimail.template.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

/**
 * The mail template: each ${name} is replaced by the recipient's value of name.
 */
public class TemplatePanel extends JPanel {

	public static TemplatePanel ACCESSOR;

	JTextField from = new JTextField(), to = new JTextField(), cc = new JTextField(),
			bcc = new JTextField(), header = new JTextField();
	JTextArea message = new JTextArea();

	public TemplatePanel() {
		super(new BorderLayout());
		// Zero rows with two columns lets the grid grow one row per label and field pair.
		JPanel fields = new JPanel(new GridLayout(0, 2));
		String[] labels = {"From", "To", "CC", "BCC", "Header"};
		JTextField[] values = {from, to, cc, bcc, header};
		// labels and values are parallel: label i describes field i.
		for (int i = 0; i < labels.length; i++) {
			fields.add(new JLabel(labels[i]));
			fields.add(values[i]);
		}
		add(fields, BorderLayout.NORTH);
		add(new JScrollPane(message));
		// Building the attachment panel here also sets AttachPanel.ACCESSOR.
		add(new AttachPanel(), BorderLayout.SOUTH);
		ACCESSOR = this;
	}

	public String getFrom() {
		return from.getText();
	}

	public String getTo() {
		return to.getText();
	}

	public String getCC() {
		return cc.getText();
	}

	public String getBCC() {
		return bcc.getText();
	}

	public String getHeader() {
		return header.getText();
	}

	public String getMessage() {
		return message.getText();
	}
}
