/*
 * Message carrying a recipient list, a subject and a text. It can send them itself as a text
 * e-mail through EasyTpfSmtpSender.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import it.garlevan.tpf.transaction.mail.EasyTpfSmtpSender;

import java.util.ArrayList;
import java.util.List;

import javax.mail.MessagingException;

/**
 * Sends a text e-mail with the given subject to a list of recipients.
 *
 */
public class MsgSendEmail extends MsgCustom {

    @Override
    public String toString() {
        return super.toString() + " MsgSendEmail  S:" + subject;
    }

    public List<String> recipients = new ArrayList<String>();
    public String subject = "";
    public String text = "";

    public static MsgSendEmail build(PID fromPid, PID toPid, List<String> recipients, String subject, String text) {
        MsgSendEmail s = new MsgSendEmail();
        s.setRecipients(fromPid, toPid);
        // The list is stored by reference, so changes the caller makes to it after build change
        // who is mailed.
        s.recipients = recipients;
        s.subject = subject;
        s.text = text;

        return s;
    }

    /**
     * Creates a new sender on each call and passes null as the fourth argument. Send failures
     * surface as MessagingException.
     */
    public void send() throws MessagingException {
        EasyTpfSmtpSender x = new EasyTpfSmtpSender();
        x.send(recipients, subject, text, null);
    }


}
