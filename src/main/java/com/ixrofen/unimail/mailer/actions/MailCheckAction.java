/*
 * Opens a dialog listing the data rows and, as the user selects one, fills the send panel's text
 * with the template message resolved against that row's values. getHashtableForTemplate builds the
 * name-to-value map for that resolution and is also used by MailerDaemon when sending. The
 * selection listener is added before the dialog is shown and removed on the line after showDialog.
 */
package com.ixrofen.unimail.mailer.actions;

import com.ixrofen.framework.app.toolkit.Toolkit;
import com.ixrofen.framework.dialog.DialogManager;
import com.ixrofen.unimail.data.ui.DataPanel;
import com.ixrofen.unimail.mailer.ui.SendPanel;
import com.ixrofen.unimail.model.EMailData;
import com.ixrofen.unimail.template.ui.TemplatePanel;
import com.ixrofen.unimail.ui.UniMailFrame;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.util.Hashtable;

import javax.swing.AbstractAction;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class MailCheckAction
  extends AbstractAction
  implements ListSelectionListener {

  private JTable t = null;

  public void actionPerformed(ActionEvent e) {
    // The table shares DataPanel's model and sets no sorter, so a selected view row is the same
    // index passed to getModelItem.
    t = new JTable(DataPanel.ACCESSOR.getModel()) {
      public boolean isCellEditable(int row, int column) {
        return false;
      }
    };
    t.setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
    t.getSelectionModel().addListSelectionListener(this);
    DialogManager.showDialog(
        UniMailFrame.ACCESSOR,
        "Mail check",
        "Mail check",
        "Select a line in the table and check the mail result in the full text view",
        null,
        new JScrollPane(t),
        new Dimension(450, 300)
    );
    t.getSelectionModel().removeListSelectionListener(this);
  }

  public void valueChanged(ListSelectionEvent e) {
    int row = t.getSelectedRow();
    // A cleared selection gives -1 and leaves the send panel text as it was.
    if (row < 0)
      return;

    Hashtable h = MailCheckAction.getHashtableForTemplate( DataPanel.ACCESSOR.getModelItem(row) );

    String template = TemplatePanel.ACCESSOR.getMessage();
    String result;

    try {
      // A resolution failure puts the exception message in the view instead of a result, so
      // template errors appear where the output would.
      result = Toolkit.resolve( h, template );
    } catch (Exception ex ) {
      result = ex.getMessage();
    }

    SendPanel.ACCESSOR.setMessage( result );
  }

  /**
   * Maps every data name to the item's value, with a missing value stored as "". The "Email" key
   * is put last, so when item.email is set it replaces any data column named Email; with a null
   * email a column of that name keeps its own value.
   */
  public static Hashtable getHashtableForTemplate( EMailData item ) {
    Hashtable h = new Hashtable();
    // Standard data ...
    for (int i=0;i<DataPanel.ACCESSOR.getDataNameCount();i++) {
      String n = DataPanel.ACCESSOR.getDataName(i);
      String v = item.getData(n);
      if (v==null)
        v = "";
      h.put( n,  v );
    }
    // Special columns ...
    if (item.email!=null)
      h.put( "Email", item.email );
    return h;
  }
}
