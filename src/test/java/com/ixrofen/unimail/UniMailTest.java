/*
 * Runs the real main window in each test, with a GreenMail SMTP server on a test port collecting
 * the mails. The tests drive it through the panels' static accessors, reflection on their fields
 * and simulated clicks. Each test starts from cleared preferences and a new frame, and ends by
 * disposing every window. Helpers find components by type and button text, poll for conditions for
 * about ten seconds, and read a dialog's text. One helper clicks a button, then closes the dialog
 * it raises and waits until Start is enabled again. The tests cover a full mailing, the checks
 * before sending, Stop during a pause, the SMTP session settings, the Check preview, history
 * trimming and field resolution.
 */
package com.ixrofen.unimail;

import static org.junit.Assert.*;

import com.icegreen.greenmail.junit.GreenMailRule;
import com.icegreen.greenmail.util.ServerSetupTest;
import com.ixrofen.framework.app.toolkit.Toolkit;
import com.ixrofen.unimail.data.ui.DataPanel;
import com.ixrofen.unimail.history.ui.HistoryPanel;
import com.ixrofen.unimail.mailer.ui.MailerPanel;
import com.ixrofen.unimail.mailer.ui.SendPanel;
import com.ixrofen.unimail.template.ui.AttachPanel;
import com.ixrofen.unimail.template.ui.TemplatePanel;
import com.ixrofen.unimail.ui.UniMailFrame;
import com.ixrofen.unimailer.config.ui.ConfigPanel;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Hashtable;
import java.util.function.BooleanSupplier;

import javax.mail.Session;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.*;
import javax.swing.table.TableModel;
import javax.swing.text.JTextComponent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;

/**
 * Drives the started program: its frame and panels, against an SMTP server on loopback.
 */
public class UniMailTest {

	@Rule
	public GreenMailRule smtp = new GreenMailRule(ServerSetupTest.SMTP);

	File dir = new File("target/test-data");

	@Before
	public void start() throws Exception {
		dir.mkdirs();
		// Removes the whole unimail preferences tree so ConfigPanel starts from defaults. Settings
		// stored by an earlier test or run would change the results.
		java.util.prefs.Preferences.userRoot().node("unimail").removeNode();
		// invokeAndWait returns only after the frame is built, so every ACCESSOR is set before the
		// test body runs.
		SwingUtilities.invokeAndWait(() -> new UniMailFrame().setVisible(true));
	}

	@After
	public void close() {
		// Disposes any dialog a failed test left open, as well as the frame.
		for (Window w : Window.getWindows())
			w.dispose();
	}

	static Object get(Object o, String name) throws Exception {
		// getDeclaredField searches only the runtime class itself, so the field must be declared
		// there, not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(o);
	}

	static <T> T find(Component c, Class<T> k, String text) {
		// Depth-first, returning the first match. A non-null text is compared through a cast to
		// AbstractButton, so text is used only with button types.
		if (k.isInstance(c) && (text == null || text.equals(((AbstractButton) c).getText())))
			return k.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T t = find(child, k, text);
				if (t != null)
					return t;
			}
		return null;
	}

	static void waitFor(BooleanSupplier done) throws Exception {
		// Polls up to 200 times at 50 ms, about ten seconds, then asserts once more so that a
		// timeout fails the test.
		for (int i = 0; i < 200 && !done.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(done.getAsBoolean());
	}

	static String text(Component c) {
		// Concatenates label and text area text through the whole tree, which is enough for the
		// message checks done with contains.
		String s = c instanceof JLabel ? ((JLabel) c).getText() : c instanceof JTextArea ? ((JTextArea) c).getText() : "";
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents())
				s += text(child);
		return s;
	}

	static JDialog dialog() throws Exception {
		JDialog[] d = new JDialog[1];
		// Keeps the last showing dialog in getWindows order; the one-element array lets the lambda
		// hand back its result.
		waitFor(() -> {
			for (Window w : Window.getWindows())
				if (w instanceof JDialog && w.isShowing())
					d[0] = (JDialog) w;
			return d[0] != null;
		});
		return d[0];
	}

	/** Clicks a button of the frame, closes the dialog that follows and returns its text */
	static String click(String button) throws Exception {
		JButton b = find(UniMailFrame.ACCESSOR, JButton.class, button);
		// invokeLater, not invokeAndWait, because a modal dialog opened by the click would block
		// until it is closed.
		SwingUtilities.invokeLater(b::doClick);
		JDialog d = dialog();
		String s = text(d);
		JButton start = find(UniMailFrame.ACCESSOR, JButton.class, "Start");
		// Disposed again till the run ends: a dialog shown off the event thread can miss one
		waitFor(() -> {
			d.dispose();
			return start.isEnabled();
		});
		return s;
	}

	void setUp(String host, String data, String header, String message) throws Exception {
		// Config fields 0 and 1 are host and port, in the order of ConfigPanel.KEYS.
		JTextComponent[] config = (JTextComponent[]) get(ConfigPanel.ACCESSOR, "fields");
		config[0].setText(host);
		config[1].setText("" + ServerSetupTest.SMTP.getPort());
		File f = new File(dir, "data.txt");
		// The file is written and then loaded directly, bypassing the file chooser.
		Files.writeString(f.toPath(), data);
		DataPanel.ACCESSOR.load(f);
		String[] fields = {"from", "to", "header", "message"};
		// The To field is "${Email}", so each mail goes to its own row's address.
		String[] values = {"me@x.test", "${Email}", header, message};
		for (int i = 0; i < fields.length; i++)
			((JTextComponent) get(TemplatePanel.ACCESSOR, fields[i])).setText(values[i]);
	}

	@Test
	public void sendsMailing() throws Exception {
		setUp("127.0.0.1", "Email;Name\na@x.test;Ann\nbad@@x;Bad\n;\nb@x.test;Bob\nc@x.test;Cy", "Hi ${Name}",
				"<html>Dear ${Name}</html>");
		// Rows are Ann, bad, empty, Bob and Cy, and row 4, Cy, is unticked. Without the empty row,
		// Ann, bad and Bob remain, so the bar maximum is 3, two mails arrive and one error is
		// reported.
		DataPanel.ACCESSOR.getModel().setValueAt(false, 4, 0);
		File attached = new File(dir, "a.txt");
		Files.writeString(attached.toPath(), "attached");
		((DefaultListModel) AttachPanel.ACCESSOR.getList().getModel()).addElement(attached);

		assertTrue(click("Start").contains("detected 1 error(s)"));
		MimeMessage[] got = smtp.getReceivedMessages();
		assertEquals(2, got.length);
		assertEquals("Hi Ann", got[0].getSubject());
		assertEquals("b@x.test", got[1].getAllRecipients()[0].toString());
		MimeMultipart parts = (MimeMultipart) got[0].getContent();
		assertTrue(parts.getBodyPart(0).getContentType().startsWith("text/html"));
		assertEquals("<html>Dear Ann</html>", parts.getBodyPart(0).getContent());
		assertEquals("a.txt", parts.getBodyPart(1).getFileName());
		assertEquals(3, ((JProgressBar) get(SendPanel.ACCESSOR, "bar")).getMaximum());
		TableModel report = find(MailerPanel.ACCESSOR, JTable.class, null).getModel();
		assertEquals("Sent", report.getValueAt(0, 1));
		// Row 1 shows the error text for the bad address in place of a state.
		assertEquals("Domain contains illegal character ?", report.getValueAt(1, 1));
		// History row 0 is the newest entry, and its column 2 holds the operation text.
		assertEquals("Mailing with 2 message(s) sent and 1 error(s) found",
				find(HistoryPanel.INSTANCE, JTable.class, null).getValueAt(0, 2));

		// The rows sent are skipped, the bad one fails again
		assertTrue(click("Start").contains("detected 1 error(s)"));
		assertEquals(2, smtp.getReceivedMessages().length);
	}

	@Test
	public void stopsBeforeAnyMail() throws Exception {
		// Each step removes the previous cause, so the next check is reached: empty host, then
		// empty message, then an unknown header field, then a missing attachment.
		setUp("", "Email;Name\na@x.test;Ann", "Hi ${Nope}", "Dear ${Name}");
		assertTrue(click("Start").contains("Please set your SMTP server"));
		// After the host message, the Config tab is brought to the front.
		waitFor(ConfigPanel.ACCESSOR::isShowing);

		setUp("127.0.0.1", "Email;Name\na@x.test;Ann", "Hi ${Nope}", "");
		assertTrue(click("Start").contains("No Template defined"));
		waitFor(TemplatePanel.ACCESSOR::isShowing);

		setUp("127.0.0.1", "Email;Name\na@x.test;Ann", "Hi ${Nope}", "Dear ${Name}");
		assertTrue(click("Start").contains("Error in the Header field, go to the template : Unknown field 'Nope'"));

		((DefaultListModel) AttachPanel.ACCESSOR.getList().getModel()).addElement(new File(dir, "gone.txt"));
		assertTrue(click("Start").contains("Cannot find the attachment"));
		// None of these failures sends a mail.
		assertEquals(0, smtp.getReceivedMessages().length);
	}

	@Test
	public void stopsDuringPause() throws Exception {
		setUp("127.0.0.1", "Email;Name\na@x.test;Ann\nb@x.test;Bob\nc@x.test;Cy\nd@x.test;Dan", "Hi", "Dear ${Name}");
		// Bob is unticked, so Ann, Cy and Dan are to be sent, with a one-minute pause after each
		// mail.
		DataPanel.ACCESSOR.getModel().setValueAt(false, 1, 0);
		JTextComponent[] config = (JTextComponent[]) get(ConfigPanel.ACCESSOR, "fields");
		config[5].setText("1");
		config[6].setText("1");
		((JCheckBox[]) get(ConfigPanel.ACCESSOR, "checks"))[2].setSelected(true);
		SwingUtilities.invokeLater(find(UniMailFrame.ACCESSOR, JButton.class, "Start")::doClick);
		JProgressBar bar = (JProgressBar) get(SendPanel.ACCESSOR, "bar");
		waitFor(() -> "Pause of 1 minute(s)".equals(bar.getString()));
		// Ends the pause early, as its minute would; the unticked row must not pause again
		for (Thread t : Thread.getAllStackTraces().keySet())
			if (t.getClass().getSimpleName().equals("MailerDaemon"))
				t.interrupt();
		// The second mail is Cy's, and the second pause follows it.
		waitFor(() -> smtp.getReceivedMessages().length == 2);
		waitFor(() -> "Pause of 1 minute(s)".equals(bar.getString()));
		// Stop must end the run during the pause, well before its minute: within 3 seconds.
		long stop = System.currentTimeMillis();
		assertTrue(click("Stop").contains("2 mail(s) sent"));
		assertTrue(System.currentTimeMillis() - stop < 3000);
		assertEquals(2, smtp.getReceivedMessages().length);
		// Dan, row 3, was never sent.
		assertFalse(DataPanel.ACCESSOR.getModelItem(3).sent);
	}

	@Test
	public void configReachesSession() throws Exception {
		JTextComponent[] config = (JTextComponent[]) get(ConfigPanel.ACCESSOR, "fields");
		// Port "x" is not a number, so it reads as 0 and the session gets no port property.
		String[] values = {"smtp.x.test", "x", "u", "p", "UTF-8"};
		for (int i = 0; i < values.length; i++)
			config[i].setText(values[i]);
		for (JCheckBox c : (JCheckBox[]) get(ConfigPanel.ACCESSOR, "checks"))
			c.setSelected(true);
		// getSMTPMessage also stores these fields before building the session.
		Session session = ConfigPanel.ACCESSOR.getSMTPMessage().getSession();
		java.util.Properties props = session.getProperties();
		assertEquals("smtp.x.test", props.get("mail.smtp.host"));
		assertNull(props.get("mail.smtp.port"));
		assertEquals("u", props.get("mail.smtp.user"));
		assertEquals("true", props.get("mail.smtp.auth"));
		assertEquals("true", props.get("mail.smtp.starttls.enable"));
		assertEquals("UTF-8", props.get("mail.mime.charset"));
		// The password is checked through the session's authentication request.
		assertEquals("p", session.requestPasswordAuthentication(null, 0, "smtp", null, null).getPassword());
	}

	@Test
	public void checksMails() throws Exception {
		setUp("127.0.0.1", "Email;Name\na@x.test;Ann\nb@x.test;Bob", "Hi", "Dear ${Name}");
		SwingUtilities.invokeLater(find(UniMailFrame.ACCESSOR, JButton.class, "Check")::doClick);
		// The Check dialog shows a table of rows; selecting one previews that row's mail in
		// SendPanel's text area.
		JTable rows = find(dialog(), JTable.class, null);
		JTextArea view = (JTextArea) get(SendPanel.ACCESSOR, "text");
		// The selection is changed on the event thread and waited for, so the preview is set
		// before the assertion.
		SwingUtilities.invokeAndWait(() -> rows.setRowSelectionInterval(1, 1));
		assertEquals("Dear Bob", view.getText());
		((JTextArea) get(TemplatePanel.ACCESSOR, "message")).setText("Dear ${Nope}");
		SwingUtilities.invokeAndWait(() -> rows.setRowSelectionInterval(0, 0));
		assertEquals("Unknown field 'Nope'", view.getText());
	}

	@Test
	public void keepsHistory() throws Exception {
		// Deletes the stored history so that only the entries added here are read back.
		new File(UniMailApplicationModel.getAppUserPath(), "history.dat").delete();
		// This adds 101 entries, op 0 to op 100. The read-back keeps 100, newest first, so op 0 is
		// gone.
		for (int i = 0; i <= 100; i++)
			HistoryPanel.addInfo("op " + i);
		// A closing event, not dispose, is what makes the frame write the history.
		SwingUtilities.invokeAndWait(() -> UniMailFrame.ACCESSOR.dispatchEvent(
				new WindowEvent(UniMailFrame.ACCESSOR, WindowEvent.WINDOW_CLOSING)));
		// A second frame reads the file just written.
		start();
		TableModel rows = find(HistoryPanel.INSTANCE, JTable.class, null).getModel();
		assertEquals(100, rows.getRowCount());
		assertEquals("op 100", rows.getValueAt(0, 2));
		assertEquals("op 1", rows.getValueAt(99, 2));
		// Column 1 is the group, Default from ProjectPanel.
		assertEquals("Default", rows.getValueAt(0, 1));
	}

	@Test
	public void resolvesFields() throws Exception {
		Hashtable h = new Hashtable();
		h.put("Name", "Ann");
		// Each occurrence is replaced, repeats included.
		assertEquals("Hi Ann, Ann!", Toolkit.resolve(h, "Hi ${Name}, ${Name}!"));
		// Text with no "${" is returned unchanged, the empty string included.
		assertEquals("", Toolkit.resolve(h, ""));
		for (String bad : new String[]{"${Nope}", "Hi ${Name"}) {
			try {
				Toolkit.resolve(h, bad);
				fail(bad);
			} catch (Exception e) {
				// An unknown name appears in the message; an unclosed "${" reports the missing
				// '}'.
				assertTrue(e.getMessage(), e.getMessage().contains(bad.startsWith("$") ? "Nope" : "'}'"));
			}
		}
	}
}
