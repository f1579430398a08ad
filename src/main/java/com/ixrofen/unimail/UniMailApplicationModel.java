/*
 * Starts the program by building and showing the main window on the event thread, and supplies the
 * per-user folder for the program's files.
 */
package com.ixrofen.unimail;

import com.ixrofen.framework.ApplicationModel;
import com.ixrofen.unimail.ui.UniMailFrame;

import java.io.File;

import javax.swing.SwingUtilities;

public class UniMailApplicationModel extends ApplicationModel {

	/**
	 * The program's folder under the user's home, made when missing.
	 */
	public static File getAppUserPath() {
		File f = new File(System.getProperty("user.home"), ".unimail");
		// mkdirs does nothing when the folder already exists, so each call can repeat it.
		f.mkdirs();
		return f;
	}

	public static void main(String[] args) {
		SwingUtilities.invokeLater(() -> new UniMailFrame().setVisible(true));
	}
}
