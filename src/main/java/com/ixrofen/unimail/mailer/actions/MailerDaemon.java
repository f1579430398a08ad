/*
 * Sends one mail per enabled, unsent, non-empty data row on a background thread, resolving the
 * template fields against each row. startSending takes a prepared MimeMessage from ConfigPanel,
 * disables the start action, enables stop and starts a new thread; stopSending sets a volatile
 * flag that the send loop and the pause wait both check. run checks the template and attachments,
 * counts the rows to send for the progress bar, then resolves and sends each row, reporting
 * success or error per row and optionally pausing after each batch of sent mails. One static
 * message object is reused for every recipient, so its recipients, sender, subject and content are
 * set again on each send.
 */
package com.ixrofen.unimail.mailer.actions;

import com.ixrofen.framework.ApplicationModel;
import com.ixrofen.framework.app.toolkit.Toolkit;
import com.ixrofen.framework.dialog.basic.TextDialog;
import com.ixrofen.framework.preferences.Preferences;
import com.ixrofen.p2.Manager;
import com.ixrofen.unimail.data.ui.DataPanel;
import com.ixrofen.unimail.history.ui.HistoryPanel;
import com.ixrofen.unimail.mailer.ui.MailerPanel;
import com.ixrofen.unimail.mailer.ui.SendPanel;
import com.ixrofen.unimail.model.EMailData;
import com.ixrofen.unimail.template.ui.AttachPanel;
import com.ixrofen.unimail.template.ui.TemplatePanel;
import com.ixrofen.unimail.ui.UniMailFactory;
import com.ixrofen.unimail.ui.UniMailFrame;
import com.ixrofen.unimailer.config.ui.ConfigPanel;

import java.io.File;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.swing.Action;
import javax.swing.ListModel;

public class MailerDaemon
        extends Thread {

    /**
     * Replaced by every startSending call, so stopSending acts on the most recently started
     * daemon.
     */
    static MailerDaemon INSTANCE = null;

    static Properties props;

    /**
     * The actions handed to startSending; run's finally block flips them back when the thread
     * ends.
     */
    static Action START_SOURCE = null;
    static Action STOP_SOURCE = null;

    // Display a global counter
    static int mailCounter = 0;

    /**
     * Builds a new Session from these settings and returns an empty message bound to it. A port of
     * 0 or less leaves the port unset so the JavaMail default applies, an empty user adds no user
     * property, STARTTLS follows the preference, and the charset value "DEFAULT" sets no
     * mail.mime.charset. The authenticator is attached only when useAuthentication is true.
     */
    public static MimeMessage prepare(String smtpHost, int smtpPort,
                                      boolean useAuthentication, String smtpUser, String smtpPassword,
                                      String charset) {

        props = new Properties();

        props.put("mail.smtp.host", smtpHost);
        if (smtpPort > 0)
            props.put("mail.smtp.port", "" + smtpPort);
        if (!"".equals(smtpUser))
            props.put("mail.smtp.user", smtpUser);
        if (mustEnabledStarttls()) {            
            props.put("mail.smtp.starttls.enable", "true");
        }

        Authenticator auth = null;
        if (useAuthentication) {
            props.put("mail.smtp.auth", "true");
            auth = new SMTPAuthenticator(smtpUser, smtpPassword);
        }

        if (!"DEFAULT".equals(charset))
            props.put("mail.mime.charset", charset);

        Session sess;

        if (auth == null) {
            sess = Session.getInstance(props, null);
        } else
            sess = Session.getInstance(props, auth);

        sess.setDebug(false);

        return new MimeMessage(sess);
    }
    /**
     * Defaults are an empty host and port 0, which prepare treats as no explicit port.
     */
    public static String getSmtpHost() {
    	return Preferences.getPreference("smtp", "host", "");
    }
    public static int getSmtpPort() {
    	return Preferences.getPreference("smtp", "port", 0);
    }
    public static String getSmtpUser() {
    	return Preferences.getPreference("smtp-security","user","");
    }
    public static String getSmtpPassword() {
    	return Preferences.getPreference("smtp-security","password","");
    }
    public static boolean mustAuthenticate() {
    	return Preferences.getPreference("smtp-security", "authenticate", false);
    }
    public static boolean mustEnabledStarttls() {
    	return Preferences.getPreference("smtp-security", "starttls", false);
    }

    /**
     * Created only through startSending, which starts the thread right after.
     */
    private MailerDaemon() {
        INSTANCE = this;
    }

    /**
     * Waits in one-second steps so a stop request ends the wait within about a second; a delay of
     * 5 minutes gives 300 steps. An interrupt also ends the wait early, and pause mode is switched
     * off in either case.
     */
    public void pause( int delayInMinutes ) {
    	SendPanel.ACCESSOR.setPauseMode( true, delayInMinutes );
    	int delay = delayInMinutes * 60;
    	try {
    		while( !stopping && delay>0 ) {
    			Thread.sleep( 1000 );
    			delay--;
    		}
    	}
    	catch( InterruptedException ex ) {
    	}
    	SendPanel.ACCESSOR.setPauseMode( false, delayInMinutes );    	
    }
    
    public void run() {

        // Add a small pause to detect warning
        int smallPause = Preferences.getPreference( "mailing", "pause", 0 );

        try {

            // Each template check below shows an error, opens the template tab and returns before
            // anything is sent; the finally block still restores the start and stop actions.
            String from = TemplatePanel.ACCESSOR.getFrom();
            if (from == null || "".equals(from)) {
                UniMailFactory.buildAndShowErrorDialog( "No 'From' value inside the template ?" );
                UniMailFrame.ACCESSOR.selectTabFromComponent(TemplatePanel.ACCESSOR);
                return;
            }

            String to = TemplatePanel.ACCESSOR.getTo();
            if (to == null || "".equals(to)) {
                UniMailFactory.buildAndShowErrorDialog( "No 'To' value inside the template ?" );
                UniMailFrame.ACCESSOR.selectTabFromComponent(TemplatePanel.ACCESSOR);
                return;
            }

            String message = TemplatePanel.ACCESSOR.getMessage();
            if (message == null || "".equals(message)) {
                UniMailFactory.buildAndShowErrorDialog( "No Template defined ?" );
                UniMailFrame.ACCESSOR.selectTabFromComponent(TemplatePanel.ACCESSOR);
                return;
            }

            // Any "<html" anywhere in the message, in any case, makes every body text/html;
            // "<HTML>" counts, for example.
            boolean isHTML = message.toLowerCase().indexOf("<html") != -1;

            String header = TemplatePanel.ACCESSOR.getHeader();
            if (header == null || "".equals(header)) {
                UniMailFactory.buildAndShowErrorDialog( "No 'Header' value inside the template ?" );
                UniMailFrame.ACCESSOR.selectTabFromComponent(TemplatePanel.ACCESSOR);
                return;
            }

            String cc = TemplatePanel.ACCESSOR.getCC();
            String bcc = TemplatePanel.ACCESSOR.getBCC();

            // Check is some attachments
            ArrayList<File> attachments = null;
            // attachments stays null when the list is empty, which sendTo takes as a single-part
            // body. A missing file aborts the run before any mail goes out.
            ListModel listModel = AttachPanel.ACCESSOR.getList().getModel();
            for (int i = 0; i < listModel.getSize(); i++) {
                if (attachments == null)
                    attachments = new ArrayList();
                File currentFile = (File) listModel.getElementAt(i);
                attachments.add(currentFile);
                if (!currentFile.exists()) {
                    UniMailFactory.buildAndShowErrorDialog( "Cannot find the attachment " + currentFile );
                    return;
                }
            }

            // Initial condition

            int count = 0;
            int err = 0;
            int limit = 0;

            // Uses the same filters as the send loop (non-empty, enabled, not yet sent), so the
            // progress bar maximum equals the number of rows that will be attempted, each of which
            // advances the bar once whether it succeeds or fails.
            for ( int i = 0; !stopping && i < DataPanel.ACCESSOR.getModelCount(); i++) {

                EMailData item = DataPanel.ACCESSOR.getModelItem(i);

                // No data, nothing to do ...
                if ( item.empty() )
                    continue;

                if ( item.enabled && !item.sent )
                    limit++;
            }

            SendPanel.ACCESSOR.initProgressBar(limit);

            Manager.hasValidRegisteredFile();

            // Check if we share mails each xx item ...

            boolean pauseOn = ConfigPanel.ACCESSOR.hasPauseMode();

            int mailsBeforePause = 0;
            int sleepIntervalBetweenSending = 0;
            int pausedAt = 0;
            // The batch size and pause length are read only when pause mode is on; otherwise both
            // stay 0 and batchPause is false.
            if ( pauseOn ) {
            	mailsBeforePause = ConfigPanel.ACCESSOR.getEveryMessageForPause();
            	sleepIntervalBetweenSending = ConfigPanel.ACCESSOR.getPauseInMinutes();
            }
            // Pausing needs all three settings. A zero mailsBeforePause is excluded here, so the modulo
            // below never divides by zero.
            boolean batchPause = pauseOn && mailsBeforePause > 0 && sleepIntervalBetweenSending > 0;
            
            // Sending 
                       
            try {
                for ( int i = 0; !stopping && i < DataPanel.ACCESSOR.getModelCount(); i++) {                    

                    // count grows only on success. With mailsBeforePause 50, the pause comes once before
                    // the next item when 50, 100, ... mails have actually been sent.
                    if ( batchPause && count>pausedAt && (count % mailsBeforePause==0)) {
                    	// Recording the count stops a second pause while count stays at, say, 50,
                    	// as it does when the rows after a pause are skipped or fail.
                    	pausedAt = count;
                    	pause( sleepIntervalBetweenSending );
                    	// A stop during the pause leaves the loop before the next send, and the
                    	// end-of-mailing summary is still shown.
                    	if ( stopping )
                    		break;
                    }                    
                    
                    EMailData item = DataPanel.ACCESSOR.getModelItem(i);

                    // No data, nothing to do ...
                    if ( item.empty() )
                        continue;

                    // Rows already sent or disabled are skipped without touching the counters, so
                    // a rerun only attempts rows not yet sent.
                    if ( !item.enabled || item.sent )
                        continue;

                    // Local resolving ...
                    Exception errParsing = null;
                    String errorField = null;
                    String localTo = null, localHeader = null, localMessage = null, localCC = null, localBCC = null;

                    // Fields are resolved in the order TO, CC, BCC, Header, Message; the first
                    // failure skips the rest and errorField names it.
                    Hashtable h = MailCheckAction.getHashtableForTemplate(item);
                    try {
                        localTo = Toolkit.resolve(h, to);
                    } catch (Exception ex) {
                        errParsing = ex;
                        errorField = "TO";
                    }
                    if (errParsing == null) {
                        try {
                            localCC = Toolkit.resolve(h, cc);
                        } catch (Exception ex) {
                            errParsing = ex;
                            errorField = "CC";
                        }
                    }
                    if (errParsing == null) {
                        try {
                            localBCC = Toolkit.resolve(h, bcc);
                        } catch (Exception ex) {
                            errParsing = ex;
                            errorField = "BCC";
                        }
                    }

                    if (errParsing == null) {
                        try {
                            localHeader = Toolkit.resolve(h, header);
                        } catch (Exception ex) {
                            errParsing = ex;
                            errorField = "Header";
                        }
                    }

                    if (errParsing == null) {
                        try {
                            localMessage = Toolkit.resolve(h, message);
                        } catch (Exception ex) {
                            errParsing = ex;
                            errorField = "Message";
                        }
                    }

                    // Crash when parsing ...
                    if ( errParsing!=null ) {
                        // A resolution error ends the whole run at this row, without a history
                        // entry or summary dialog; rows before it keep their sent or error
                        // reports.
                        UniMailFactory.buildAndShowErrorDialog( "Error in the " + errorField +
                       		" field, go to the template : " +
                       		errParsing.getMessage() );
                        return;
                    }

                    // The row is reported as sending before the sleep; an interrupt during the
                    // sleep leaves through the InterruptedException catch, which skips the
                    // summary.
                    MailerPanel.ACCESSOR.reportSending(i, localMessage);
                    Thread.sleep( 10 + smallPause );
                    try {
                        // For animation in case of multiple warning ...
                        SendPanel.ACCESSOR.setProcessBarErrorMode(false);
                        sendTo(from, localTo, localCC, localBCC, localHeader, localMessage, attachments, isHTML);
                        MailerPanel.ACCESSOR.reportSent(i, true);
                        // Only a successful send raises count, which drives both the batch pause
                        // and the final summary.
                        count++;
                        // For diplaying a global counter
                        mailCounter++;
                    } catch (Throwable ex) {
                        // Any Throwable, runtime errors included, counts as one error for this row
                        // and the loop goes on to the next row.
                        err++;
                        
                        ApplicationModel.debug(ex);
                        ex.printStackTrace();

                        // The nested exception usually holds the real cause; a send failure
                        // wrapping an UnknownHostException, for example, is reported as a wrong
                        // host.
                        if (ex instanceof MessagingException) {
                            MessagingException mex = (MessagingException) ex;
                            if (mex.getNextException() != null)
                                ex = mex.getNextException();
                        }

                        // Get message from the SMTP, not like java.net.UnknownHostException
                        if (ex instanceof UnknownHostException) {
                            MailerPanel.ACCESSOR.reportError(i, "Wrong host / Check your SMTP server : " + ex.getMessage());
                        } else
                            MailerPanel.ACCESSOR.reportError(i, ex.getMessage() + " ?");

                        SendPanel.ACCESSOR.setProcessBarErrorMode(true);
                    }

                    MailerPanel.ACCESSOR.updateTitle(count, err);
                    // Successes plus failures give the number of rows attempted so far, measured
                    // against the limit counted earlier.
                    SendPanel.ACCESSOR.progress(count + err);
                }
                // Reached when the loop runs out of rows or the stop flag ends it.
                notifyEndMailing(count, err);
            } catch (InterruptedException ignored) {
                // send has been stopped ...
            }
        } finally {
            // Runs on every exit from run, including the early returns, so the start action is
            // always re-enabled and the progress bar reset.
            START_SOURCE.setEnabled(true);
            STOP_SOURCE.setEnabled(false);
            SendPanel.ACCESSOR.progress(0);
        }

    }

    /**
     * Always adds a history entry. Any error shows the detailed dialog; otherwise a count of 0, as
     * when a stop comes before the first send or every row was already sent, shows "No mail sent".
     */
    private void notifyEndMailing( int count, int err ) {
        HistoryPanel.addInfo("Mailing with " + count + " message(s) sent and " + err + " error(s) found");
        if (err > 0) {            
            String m = "The mailer has detected " + err + " error(s)\n\n" +
                    "Please look at the error message part for resolving each problem\n\n" +
                    "* Note that some internet providers limit the number of mails for a delay\n"+
                    "and you may have to retry several times\n\n" +
                    "If you meet 100% of error, check if your SMTP parameters are correct\n" +
                    "go to the config panel";

            TextDialog td = new TextDialog(UniMailFrame.ACCESSOR,
                    "Error(s) found",
                    "Error(s) found while sending",
                    "Please check and retry",
                    null,
                    m);
            td.setVisible(true);
        } else {
            if (count == 0)
                UniMailFactory.buildAndShowInformationDialog( "No mail sent" );
            else
                UniMailFactory.buildAndShowInformationDialog( "" + count + " mail(s) sent" );
        }
    }

    /**
     * TO, CC and BCC each get a single InternetAddress built from the resolved string; a string
     * that does not parse as an address throws, and run reports that as an error for the row.
     */
    private void sendTo(String from, String to, String cc,
                        String bcc, String header, String message,
                        ArrayList attachments, boolean isHTML) throws Throwable {

        // TO Sending

        InternetAddress[] address;

        address = new InternetAddress[1];
        address[0] = new InternetAddress(to);
        msg.setRecipients(Message.RecipientType.TO, address);

        // CC
        if (cc != null && !"".equals(cc)) {
            address = new InternetAddress[1];
            address[0] = new InternetAddress(cc);
            msg.setRecipients(Message.RecipientType.CC, address);
        } else {
            // The message is shared, drop the CC of a previous recipient
            msg.setRecipients(Message.RecipientType.CC, (InternetAddress[]) null);
        }

        // BCC
        if (bcc != null && !"".equals(bcc)) {
            address = new InternetAddress[1];
            address[0] = new InternetAddress(bcc);
            msg.setRecipients(Message.RecipientType.BCC, address);
        } else {
            // The message is shared, drop the BCC of a previous recipient
            msg.setRecipients(Message.RecipientType.BCC, (InternetAddress[]) null);
        }

        // FROM
        msg.setFrom(new InternetAddress(from));
        // Mail Header
        msg.setSubject(header);

        // Mail Body
        if (attachments == null) {
            // Without attachments the resolved message becomes the whole body with the content
            // type chosen in run.
            msg.setContent(message, isHTML ? "text/html" : "text/plain");
        } else {
            // The text body is the first part, followed by one part per file, each named after the
            // file and read through a FileDataSource.
            Multipart mp = new MimeMultipart();
            MimeBodyPart body = new MimeBodyPart();

            body.setContent(message, isHTML ? "text/html" : "text/plain");
            mp.addBodyPart(body);

            File f;
            for (int i = 0; i < attachments.size(); i++) {
                f = (File) attachments.get(i);
                MimeBodyPart attach = new MimeBodyPart();
                FileDataSource fds = new FileDataSource(f);
                attach.setDataHandler(
                        new DataHandler(fds));
                attach.setFileName(f.getName());
                mp.addBodyPart(attach);
            }

            msg.setContent(mp);
        }

        // Uses the session the shared message was created with; a failure surfaces as an exception
        // that run records for this row.
        Transport.send(msg);
    }

    /**
     * Set by startSending and reused for every mail of a run.
     */
    private static MimeMessage msg = null;

    public static void startSending(Action start, Action stop) {

        msg = ConfigPanel.ACCESSOR.getSMTPMessage();

        // A null message from ConfigPanel means no usable SMTP setup: a warning is shown, the
        // config panel is selected and no thread starts.
        if ( msg==null  ) {
            UniMailFactory.buildAndShowWarningDialog( "Please set your SMTP server before sending" );
            UniMailFrame.ACCESSOR.select( ConfigPanel.ACCESSOR );
        } else {
            START_SOURCE = start;
            START_SOURCE.setEnabled(false);
            STOP_SOURCE = stop;
            STOP_SOURCE.setEnabled(true);

            INSTANCE = new MailerDaemon();
            INSTANCE.start();
        }
    }

    /**
     * volatile so the sending thread sees a stop requested from another thread.
     */
    private volatile boolean stopping = false;

    public static void stopSending() {
        INSTANCE.stopping = true;
    }

    /**
     * Sends a single plain-text test mail through a default Session with debug output on, using
     * fixed values and none of the preferences.
     */
    public static void main(String[] arg) throws Exception {

    	props = new Properties();

        props.put( "mail.smtp.host", "smtp.free.fr" );
        Session session = Session.getDefaultInstance(props, null);
        session.setDebug(true);
        MimeMessage testMsg = new MimeMessage(session);
        testMsg.setContent( "TEST OK", "text/plain" );
        testMsg.setFrom( new InternetAddress("sender@mailer.example") );
        testMsg.setSubject( "TEST JAVAMAIL" );
        InternetAddress[] address = {
                new InternetAddress("sender@mailer.example")
        };
        testMsg.setRecipients(Message.RecipientType.TO, address);
        Transport.send(testMsg);

    }

    /**
     * Hands JavaMail the user and password stored by prepare when the session asks for
     * credentials.
     */
    static class SMTPAuthenticator extends Authenticator {
        private String user, password;

        SMTPAuthenticator() {
        }

        SMTPAuthenticator(String user, String password) {
            this();
            this.user = user;
            this.password = password;
        }

        public PasswordAuthentication getPasswordAuthentication() {
            return new PasswordAuthentication(this.user, this.password);
        }
    }
}
