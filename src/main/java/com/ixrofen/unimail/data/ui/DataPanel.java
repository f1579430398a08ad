/*
 * Loads recipients from a semicolon-separated file into EMailData items and shows them in a table.
 * The first column is an editable Enabled check box and the other columns follow the file's
 * header. The static ACCESSOR gives MailerPanel and the tests the last panel built, through which
 * they read the items and the non-Email column names. Reloading replaces the items in place and
 * fires a structure change, so the table rebuilds its columns.
 */
package com.ixrofen.unimail.data.ui;

import com.ixrofen.unimail.model.EMailData;
import com.ixrofen.unimail.ui.UniMailFactory;

import java.awt.BorderLayout;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableModel;

/**
 * The recipients, loaded from a text file: first line the column names separated by ';', then a
 * row a line.
 */
public class DataPanel extends JPanel {

	public static DataPanel ACCESSOR;

	/**
	 * Column names from the file's first line. This stays empty until a file is loaded, leaving
	 * only the Enabled column.
	 */
	String[] names = new String[0];
	ArrayList<EMailData> items = new ArrayList();
	/**
	 * The header names except Email, in file order: the data fields of each item.
	 */
	ArrayList<String> dataNames = new ArrayList();

	AbstractTableModel model = new AbstractTableModel() {
		public int getRowCount() {
			return items.size();
		}

		public int getColumnCount() {
			return names.length + 1;
		}

		public String getColumnName(int c) {
			return c == 0 ? "Enabled" : names[c - 1];
		}

		public Class getColumnClass(int c) {
			return c == 0 ? Boolean.class : String.class;
		}

		public boolean isCellEditable(int r, int c) {
			return c == 0;
		}

		public Object getValueAt(int r, int c) {
			EMailData item = items.get(r);
			// Column c maps to names[c - 1]. The Email column reads the item's address and any
			// other column reads its data, which is null when the row had fewer values than the
			// header.
			return c == 0 ? item.enabled : "Email".equals(names[c - 1]) ? item.email : item.getData(names[c - 1]);
		}

		public void setValueAt(Object v, int r, int c) {
			// Only column 0 is editable, so v is always the Boolean from the check box.
			items.get(r).enabled = (Boolean) v;
		}
	};

	public DataPanel() {
		super(new BorderLayout());
		JButton load = new JButton("Load...");
		load.addActionListener(e -> {
			JFileChooser fc = new JFileChooser();
			if (fc.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
				try {
					load(fc.getSelectedFile());
				} catch (IOException ex) {
					UniMailFactory.buildAndShowErrorDialog("Cannot read " + fc.getSelectedFile() + " : " + ex);
				}
			}
		});
		add(load, BorderLayout.NORTH);
		add(new JScrollPane(new JTable(model)));
		// Set last so the static refers to a fully built panel; a second panel replaces the first.
		ACCESSOR = this;
	}

	public void load(File f) throws IOException {
		List<String> lines = Files.readAllLines(f.toPath());
		// An empty file gives no columns and no rows. The plain split drops trailing empty names,
		// so "Email;Name;" gives two.
		names = lines.isEmpty() ? new String[0] : lines.get(0).split(";");
		items.clear();
		dataNames.clear();
		for (String n : names)
			if (!"Email".equals(n))
				dataNames.add(n);
		for (int i = 1; i < lines.size(); i++)
			items.add(new EMailData(names, lines.get(i).split(";", -1)));
		model.fireTableStructureChanged();
	}

	public TableModel getModel() {
		return model;
	}

	public int getModelCount() {
		return items.size();
	}

	public EMailData getModelItem(int i) {
		return items.get(i);
	}

	public int getDataNameCount() {
		return dataNames.size();
	}

	public String getDataName(int i) {
		return dataNames.get(i);
	}
}
