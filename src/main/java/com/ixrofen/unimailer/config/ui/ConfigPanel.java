/*
 * Edits the SMTP and mailing settings as a grid of text fields and check boxes. Each row is tied
 * to a preference group and key and filled from the stored value. getSMTPMessage writes every
 * field back, then builds the message through MailerDaemon's getters, so those getters see the
 * values just entered. The pause check box is read directly, but the counts come from the
 * preferences and reflect the last getSMTPMessage call.
 */
package com.ixrofen.unimailer.config.ui;

import com.ixrofen.framework.preferences.Preferences;
import com.ixrofen.unimail.mailer.actions.MailerDaemon;

import java.awt.BorderLayout;
import java.awt.GridLayout;

import javax.mail.internet.MimeMessage;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.text.JTextComponent;

/**
 * The SMTP settings and the pause mode, kept in the preferences that MailerDaemon reads.
 */
public class ConfigPanel extends JPanel {

	public static ConfigPanel ACCESSOR;

	/**
	 * Each row is label, preference group and key. Indexes are fixed: 3 gets a password field and
	 * 4 the charset default.
	 */
	static final String[][] KEYS = {
			{"SMTP host", "smtp", "host"}, {"Port (0: default)", "smtp", "port"},
			{"User", "smtp-security", "user"}, {"Password", "smtp-security", "password"},
			{"Charset", "smtp", "charset"}, {"Pause after N mails", "mailing", "every"},
			{"Pause in minutes", "mailing", "minutes"}};
	/**
	 * Check box rows in the same form; hasPauseMode reads index 2.
	 */
	static final String[][] CHECKS = {
			{"Authenticate", "smtp-security", "authenticate"},
			{"STARTTLS", "smtp-security", "starttls"}, {"Pause mode", "mailing", "pauseMode"}};

	JTextComponent[] fields = new JTextComponent[KEYS.length];
	JCheckBox[] checks = new JCheckBox[CHECKS.length];

	public ConfigPanel() {
		super(new BorderLayout());
		JPanel grid = new JPanel(new GridLayout(0, 2));
		for (int i = 0; i < KEYS.length; i++) {
			fields[i] = i == 3 ? new JPasswordField() : new JTextField();
			// The charset starts as DEFAULT and the other fields start empty until something is
			// stored.
			fields[i].setText(Preferences.getPreference(KEYS[i][1], KEYS[i][2], i == 4 ? "DEFAULT" : ""));
			grid.add(new JLabel(KEYS[i][0]));
			grid.add(fields[i]);
		}
		for (int i = 0; i < CHECKS.length; i++) {
			checks[i] = new JCheckBox(CHECKS[i][0], Preferences.getPreference(CHECKS[i][1], CHECKS[i][2], false));
			grid.add(checks[i]);
		}
		add(grid, BorderLayout.NORTH);
		ACCESSOR = this;
	}

	/**
	 * Stores the settings and returns a message for them, or null when no host is set.
	 */
	public MimeMessage getSMTPMessage() {
		for (int i = 0; i < KEYS.length; i++)
			Preferences.setPreference(KEYS[i][1], KEYS[i][2], fields[i].getText().trim());
		for (int i = 0; i < CHECKS.length; i++)
			Preferences.setPreference(CHECKS[i][1], CHECKS[i][2], checks[i].isSelected());
		// Checked after storing, so an empty host still saves the other settings.
		if ("".equals(MailerDaemon.getSmtpHost()))
			return null;
		// The charset is read from the preference written just above, not from the field.
		return MailerDaemon.prepare(MailerDaemon.getSmtpHost(), MailerDaemon.getSmtpPort(),
				MailerDaemon.mustAuthenticate(), MailerDaemon.getSmtpUser(), MailerDaemon.getSmtpPassword(),
				Preferences.getPreference("smtp", "charset", "DEFAULT"));
	}

	public boolean hasPauseMode() {
		return checks[2].isSelected();
	}

	public int getEveryMessageForPause() {
		// getInt gives 0 when the stored text is empty or not a number, for example "abc".
		return Preferences.getPreference("mailing", "every", 0);
	}

	public int getPauseInMinutes() {
		return Preferences.getPreference("mailing", "minutes", 0);
	}
}
