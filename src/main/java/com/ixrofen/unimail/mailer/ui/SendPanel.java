/*
 * Holds the Start and Stop actions that hand off to MailerDaemon, a Check button, a progress bar
 * and a read-only area for a mail's text. Start passes both actions to MailerDaemon.startSending,
 * and Stop begins disabled. The other methods, reached through the static ACCESSOR, are hooks for
 * progress, error colouring, pause labelling and message display.
 */
package com.ixrofen.unimail.mailer.ui;

import com.ixrofen.unimail.mailer.actions.MailCheckAction;
import com.ixrofen.unimail.mailer.actions.MailerDaemon;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * Starts and stops the mailing, shows its progress and the full text of a mail.
 */
public class SendPanel extends JPanel {

	public static SendPanel ACCESSOR;

	JProgressBar bar = new JProgressBar();
	/**
	 * The look-and-feel colour captured at construction, restored when error mode is turned off.
	 */
	Color barColor = bar.getForeground();
	JTextArea text = new JTextArea(8, 40);

	Action stop = new AbstractAction("Stop") {
		public void actionPerformed(ActionEvent e) {
			MailerDaemon.stopSending();
		}
	};

	Action start = new AbstractAction("Start") {
		public void actionPerformed(ActionEvent e) {
			MailerDaemon.startSending(start, stop);
		}
	};

	public SendPanel() {
		super(new BorderLayout());
		JButton check = new JButton("Check");
		check.addActionListener(new MailCheckAction());
		// Disabled at first, as no run has started.
		stop.setEnabled(false);
		JPanel buttons = new JPanel();
		buttons.add(new JButton(start));
		buttons.add(new JButton(stop));
		buttons.add(check);
		buttons.add(bar);
		// A painted string shows the percentage by default, or the pause text once setPauseMode
		// sets one.
		bar.setStringPainted(true);
		text.setEditable(false);
		add(buttons, BorderLayout.NORTH);
		add(new JScrollPane(text));
		ACCESSOR = this;
	}

	public void initProgressBar(int max) {
		bar.setMaximum(max);
		bar.setValue(0);
	}

	public void progress(int n) {
		bar.setValue(n);
	}

	public void setProcessBarErrorMode(boolean error) {
		bar.setForeground(error ? Color.RED : barColor);
	}

	public void setPauseMode(boolean on, int minutes) {
		// A null string brings back the percentage text; while paused the bar reads, for example,
		// "Pause of 5 minute(s)".
		bar.setString(on ? "Pause of " + minutes + " minute(s)" : null);
	}

	public void setMessage(String message) {
		text.setText(message);
	}
}
