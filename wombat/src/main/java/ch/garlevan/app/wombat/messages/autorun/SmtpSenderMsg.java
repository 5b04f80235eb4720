/*
 * Sends one email as an autorun message. buildNoPid stores the recipients, subject and text.
 * process() hands them to a new EasyTpfSmtpSender with null as the fourth argument and returns no
 * reply. A send failure propagates out of process() and is logged by processSafely.
 */
package ch.garlevan.app.wombat.messages.autorun;

import ch.garlevan.oss.slicedbread.messages.Msg;

import it.garlevan.tpf.transaction.mail.EasyTpfSmtpSender;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SmtpSenderMsg extends AutorunnableMessage {
    
    public List<String> recipients = new ArrayList<String>();
    public String subject = "";
    public String text = "";
    private static final Logger logger = LoggerFactory.getLogger(SmtpSenderMsg.class);
    
    @Override
    public String toString() {
        return super.toString() + " " + SmtpSenderMsg.class.getSimpleName();
    }
  
    @Override
    public Logger getLogger() {
        return logger; 
    }     
    
    // --- Helper builders
    
    public static SmtpSenderMsg buildNoPid(List<String> recipients, String subject, String text) {
        SmtpSenderMsg msg = new SmtpSenderMsg();
        // Stores the caller's list itself, not a copy, so later changes the caller makes to that
        // list affect this message.
        msg.recipients =  recipients;
        msg.subject = subject;
        msg.text = text;
        return msg;
    }

    @Override
    public Msg process() throws Exception {
        // A new sender is created on every run; no mailer state is kept between messages.
        EasyTpfSmtpSender mailer = new EasyTpfSmtpSender();
        mailer.send( recipients, subject, text, null );
        return null; 
    }

}
