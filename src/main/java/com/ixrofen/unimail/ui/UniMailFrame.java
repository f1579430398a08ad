/*
 * Builds the main window: a group field on top and tabs for data, template, config, mailer and
 * history, each panel setting its own static ACCESSOR as it is built. The history is loaded at
 * start and written when the window is closing. The Mailer tab is renamed through titleChanged,
 * and activate is called on any IActionPanel tab brought to the front.
 */
package com.ixrofen.unimail.ui;

import com.ixrofen.unimail.data.ui.DataPanel;
import com.ixrofen.unimail.history.ui.HistoryPanel;
import com.ixrofen.unimail.mailer.ui.MailerPanel;
import com.ixrofen.unimail.model.IActionPanel;
import com.ixrofen.unimail.model.TitleListener;
import com.ixrofen.unimail.template.ui.TemplatePanel;
import com.ixrofen.unimail.ui.projects.ProjectPanel;
import com.ixrofen.unimailer.config.ui.ConfigPanel;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

/**
 * The main window, a tab a panel, and the owner of every dialog.
 */
public class UniMailFrame extends JFrame implements TitleListener {

	public static UniMailFrame ACCESSOR;

	JTabbedPane tabs = new JTabbedPane();

	public UniMailFrame() {
		super("UniMail");
		// Set first, so dialogs raised while the panels are built already have their owner.
		ACCESSOR = this;
		add(new ProjectPanel(), BorderLayout.NORTH);
		add(tabs);
		tabs.add("Data", new DataPanel());
		tabs.add("Template", new TemplatePanel());
		tabs.add("Config", new ConfigPanel());
		tabs.add("Mailer", new MailerPanel());
		HistoryPanel history = new HistoryPanel();
		tabs.add(history.getName(), history);
		history.read(null);
		// Needs MailerPanel.ACCESSOR, which the Mailer panel set in its constructor above.
		MailerPanel.ACCESSOR.setTitleListener(this);
		tabs.addChangeListener(e -> {
			if (tabs.getSelectedComponent() instanceof IActionPanel)
				((IActionPanel) tabs.getSelectedComponent()).activate();
		});
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				// Only a close request fires windowClosing; calling dispose alone does not, so the
				// history is written only on a close through the window.
				history.write(null);
			}
		});
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setSize(800, 600);
	}

	public void select(Component c) {
		selectTabFromComponent(c);
	}

	/**
	 * Brings the tab holding c to the front.
	 */
	public void selectTabFromComponent(Component c) {
		// Loops over every tab; if c lies in several, the last match wins.
		for (int i = 0; i < tabs.getTabCount(); i++)
			if (SwingUtilities.isDescendingFrom(c, tabs.getComponentAt(i)))
				tabs.setSelectedIndex(i);
	}

	public void titleChanged(Component panel, String title) {
		// indexOfComponent gives -1 for a component that is not a tab, and setTitleAt then throws.
		tabs.setTitleAt(tabs.indexOfComponent(panel), title);
	}
}
