/*
 * Shows each recipient's address with its latest sending state, and forwards progress reports to
 * SendPanel and to the tab title. Rows come straight from DataPanel.ACCESSOR, so that panel must
 * exist before this table is shown. In each report method, row i is the index of the item there.
 * States are kept in a table keyed by the item objects, and each change fires a full data refresh.
 */
package com.ixrofen.unimail.mailer.ui;

import com.ixrofen.unimail.data.ui.DataPanel;
import com.ixrofen.unimail.model.EMailData;
import com.ixrofen.unimail.model.IActionPanel;
import com.ixrofen.unimail.model.TitleListener;

import java.awt.BorderLayout;
import java.util.Hashtable;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

/**
 * The Mailer tab: the send controls and the state of each recipient.
 */
public class MailerPanel extends JPanel implements IActionPanel {

	public static MailerPanel ACCESSOR;

	TitleListener titleListener;
	/**
	 * Keyed by EMailData objects, which use identity equality, so states from a previous load do
	 * not match reloaded items. Rows with no state show an empty cell.
	 */
	Hashtable status = new Hashtable();

	AbstractTableModel report = new AbstractTableModel() {
		public int getRowCount() {
			return DataPanel.ACCESSOR.getModelCount();
		}

		public int getColumnCount() {
			return 2;
		}

		public String getColumnName(int c) {
			return c == 0 ? "Email" : "State";
		}

		public Object getValueAt(int r, int c) {
			EMailData item = DataPanel.ACCESSOR.getModelItem(r);
			return c == 0 ? item.email : status.get(item);
		}
	};

	public MailerPanel() {
		super(new BorderLayout());
		add(new SendPanel(), BorderLayout.NORTH);
		add(new JScrollPane(new JTable(report)));
		ACCESSOR = this;
	}

	@Override
	public String getHelp() {
		return "mailer.html";
	}

	@Override
	public void setTitleListener(TitleListener l) {
		titleListener = l;
	}

	@Override
	public void activate() {
		// Refreshes when the tab comes to the front, since a new data file may have changed the
		// row count while the tab was hidden.
		report.fireTableDataChanged();
	}

	void setState(int i, String state) {
		status.put(DataPanel.ACCESSOR.getModelItem(i), state);
		report.fireTableDataChanged();
	}

	public void reportSending(int i, String message) {
		SendPanel.ACCESSOR.setMessage(message);
		setState(i, "Sending");
	}

	public void reportSent(int i, boolean ok) {
		// The sent flag is kept on the item shared with DataPanel, not in this table.
		DataPanel.ACCESSOR.getModelItem(i).sent = ok;
		setState(i, ok ? "Sent" : "Not sent");
	}

	public void reportError(int i, String text) {
		setState(i, text);
	}

	public void updateTitle(int count, int err) {
		// titleListener is null until setTitleListener runs; UniMailFrame sets it right after
		// building the tabs.
		titleListener.titleChanged(this, "Mailer (" + count + " sent, " + err + " error(s))");
	}
}
