/*
 * Keeps a list of files, added through a file chooser and removed by selection. Other classes read
 * the list model through getList on the static ACCESSOR.
 */
package com.ixrofen.unimail.template.ui;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

/**
 * The files attached to every mail.
 */
public class AttachPanel extends JPanel {

	public static AttachPanel ACCESSOR;

	DefaultListModel files = new DefaultListModel();
	JList list = new JList(files);

	public AttachPanel() {
		super(new BorderLayout());
		JButton add = new JButton("Add...");
		add.addActionListener(e -> {
			JFileChooser fc = new JFileChooser();
			// Nothing is added on cancel. The same file can be added twice, as DefaultListModel
			// allows duplicates.
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION)
				files.addElement(fc.getSelectedFile());
		});
		JButton remove = new JButton("Remove");
		// With no selection, getSelectedValue is null and removeElement finds nothing, so the
		// click does nothing.
		remove.addActionListener(e -> files.removeElement(list.getSelectedValue()));
		JPanel buttons = new JPanel(new GridLayout(2, 1));
		buttons.add(add);
		buttons.add(remove);
		add(new JScrollPane(list));
		add(buttons, BorderLayout.EAST);
		list.setVisibleRowCount(3);
		ACCESSOR = this;
	}

	public JList getList() {
		return list;
	}
}
