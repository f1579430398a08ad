/*
 * Keeps a table of past operations, newest first, and saves it to and loads it from history.dat in
 * the application user folder. addInfo inserts a timestamped row for the current project at the
 * top through the static INSTANCE, so a panel must be constructed before any entry is added. read
 * replaces the table model with one built from the file, and write saves rows from the top, so the
 * newest entries are the ones kept.
 */
package com.ixrofen.unimail.history.ui;

import com.ixrofen.unimail.UniMailApplicationModel;
import com.ixrofen.unimail.model.IActionPanel;
import com.ixrofen.unimail.model.TitleListener;
import com.ixrofen.unimail.ui.UniMailFactory;
import com.ixrofen.unimail.ui.projects.ProjectPanel;

import java.awt.BorderLayout;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Date;
import java.util.StringTokenizer;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.DefaultTableModel;

public class HistoryPanel
		extends JPanel implements IActionPanel {

	/**
	 * The most recently constructed panel; addInfo writes only into this one.
	 */
	static public HistoryPanel INSTANCE;

	DefaultTableModel model;
	JTable t;

	public HistoryPanel() {
		ui();
		INSTANCE = this;
	}

	@Override
	public String getHelp() {
		return "history.html";
	}

	@Override
	public void setTitleListener(TitleListener l) {
	}

	private void ui() {
		// The column order Date, Group, Operation is the field order that read parses and write
		// joins with ';'.
		model = new DefaultTableModel(new String[]{"Date", "Group", "Operation"}, 0);
		t = new JTable(model);
		setLayout(new BorderLayout());
		add(new JScrollPane(t));
	}

	/**
	 * Inserting at row 0 keeps the newest entry first, so write's 100-row cap keeps the latest 100
	 * operations and read restores them in the same order.
	 */
	public static void addInfo(String info) {
		String group = ProjectPanel.INSTANCE.
				getCurrentProject();
		String date = new Date().toString();
		INSTANCE.model.insertRow(0, new String[]{
				date, group, info
		});
	}

	@Override
	public void activate() {

	}

	public String getIconPath() {
		return "images/history.png";
	}

	public String getName() {
		return "History";
	}

	public String getTitle() {
		return "Your last operations";
	}

	public String getToolbarId() {
		return null;
	}

	public JComponent getView() {
		return this;
	}

	public void read(File file) {
		// The path is always history.dat under the application user path; when the file is absent
		// the current rows are left as they are.
		File f = new File(UniMailApplicationModel.getAppUserPath(), "history.dat");
		if (f.exists()) {
			try {
				BufferedReader br = new BufferedReader(new FileReader(f));

				try {

					String line;
					String name;
					String date;
					String info;
					StringTokenizer st;

					// Rows go into a separate model that is installed only after the whole file is
					// read, so an IOException part way through leaves the shown history unchanged.
					DefaultTableModel newModel =
							new DefaultTableModel(new String[]{"Date", "Group", "Operation"}, 0);

					while ((line = br.readLine()) != null) {
						st = new StringTokenizer(line, ";");
						date = st.nextToken();
						name = st.nextToken();
						info = st.nextToken();
						newModel.addRow(new String[]{
								date, name, info
						});
					}

					// The field is reassigned together with the table so that later addInfo and
					// write calls act on the loaded rows.
					t.setModel(model = newModel);
					t.getSelectionModel().setSelectionInterval(0, 0);
				} finally {
					try {
						br.close();
					} catch (IOException ignored) {
					}
				}

			} catch (FileNotFoundException fe) {
			} catch (IOException e) {
			}
		}
	}

	/**
	 * Writes at most the first 100 rows as date;group;operation. Newlines go only between rows, so
	 * read() never sees a trailing empty line. A file that cannot be written is told in an error dialog.
	 */
	public void write(File file) {
		File f = new File(UniMailApplicationModel.getAppUserPath(), "history.dat");

			try {
				// FileWriter truncates any existing history.dat, so the file holds only this
				// write's rows.
				BufferedWriter bw = new BufferedWriter(new FileWriter(f));

				try {
					for (int i = 0; i < Math.min(model.getRowCount(), 100); i++) {
						if (i != 0) {
							bw.newLine();
						}
						bw.write(model.getValueAt(i, 0) + ";" + model.getValueAt(i, 1) + ";" + model.getValueAt(i, 2));
					}
					bw.flush();
				} finally {
					try {
						bw.close();
					} catch (IOException ignored) {
					}
				}
			} catch (IOException e) {
				UniMailFactory.buildAndShowErrorDialog("Cannot write the history : " + e.getMessage());
		}
	}
}
