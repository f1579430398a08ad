/*
 * Shows modal message boxes of three kinds. Each is centred on the main window held in
 * UniMailFrame.ACCESSOR, or on a default frame while that is still null.
 */
package com.ixrofen.unimail.ui;

import javax.swing.JOptionPane;

/**
 * Message boxes over the main window.
 */
public class UniMailFactory {

	public static void buildAndShowErrorDialog(String message) {
		JOptionPane.showMessageDialog(UniMailFrame.ACCESSOR, message, "Error", JOptionPane.ERROR_MESSAGE);
	}

	public static void buildAndShowWarningDialog(String message) {
		JOptionPane.showMessageDialog(UniMailFrame.ACCESSOR, message, "Warning", JOptionPane.WARNING_MESSAGE);
	}

	public static void buildAndShowInformationDialog(String message) {
		JOptionPane.showMessageDialog(UniMailFrame.ACCESSOR, message, "Information", JOptionPane.INFORMATION_MESSAGE);
	}
}
