package com.ixrofen.framework.dialog;

import com.ixrofen.framework.dialog.basic.TextDialog;

import java.awt.Dimension;
import java.awt.Frame;

import javax.swing.Icon;
import javax.swing.JComponent;

public class DialogManager {

	/**
	 * Shows a modal dialog around the content and returns once it is closed.
	 */
	public static void showDialog(Frame owner, String title, String header, String description,
			Icon icon, JComponent content, Dimension size) {
		TextDialog d = new TextDialog(owner, title, header, description, icon, content);
		d.setSize(size);
		d.setLocationRelativeTo(owner);
		d.setVisible(true);
	}
}
