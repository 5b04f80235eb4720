/*
 * Sends plain-text mail through one SMTP host that is set on the instance with chainable setters.
 * simpleSend builds a JavaMail session, authenticated through JAuthenticate only when a user name
 * is set, and wraps the body in a one-part multipart message for Transport. interpolate replaces
 * ##key## placeholders from a map, and interpolateAndSend applies it before sending. Failures are
 * logged and returned as false, not thrown.
 */
package it.garlevan.tpf.web;

import it.garlevan.tpf.U;

import java.util.Date;
import java.util.Map;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility to send a mail through an SMTP server.
 */
public class EmailSender {

    private static final Logger logger = LoggerFactory.getLogger(EmailSender.class);

    /**
     * Charset written into the body part's Content-Type; UTF-8 unless setCharset changes it.
     */
    String emailEncoding = "UTF-8";
    String smtpHost = "";
    /**
     * An empty user name makes simpleSend open the session without authentication; a non-empty one
     * turns on mail.smtp.auth.
     */
    String stmpUser = "";
    String smtpPass = "";

    public EmailSender()  {
    }

    /**
     * Returns this so setup can be chained; passing an empty user disables authentication.
     */
    public EmailSender setSmtpServer(String sHost, String sUser, String sPassword)  {
        smtpHost = sHost ;
        stmpUser = sUser ;
        smtpPass = sPassword ;
        return this ;
    }

    public EmailSender setCharset(String sC) {
        emailEncoding = sC ;
        return this ;
    }

    /**
     * Invia una mail.
     *
     * @param sFrom
     * @param sTo
     * @param sSubject
     * @param sBodyText
     *
     * @return
     */
    public boolean simpleSend (String sFrom, String sTo, String sSubject, String sBodyText) {

        // The whole body is logged at info level before any address is parsed, so it is logged
        // even when sending then fails.
        logger.info("Mail from: " + sFrom);
        logger.info("Mail to: " + sTo);
        logger.info("Mail subj: " + sSubject);
        logger.info("------------------------");
        logger.info(sBodyText);
        logger.info("------------------------");

        Message message = null;
        Session mailSession = null;

        try {

            // Indirizzo di partenza
            InternetAddress addressFrom = new InternetAddress(sFrom);
            // Indirizzo di arrivo
            InternetAddress addressTo = new InternetAddress(sTo);

            // Properties and Session are rebuilt on every call, so a later setSmtpServer takes
            // effect on the next send.
            Properties props = new Properties();
            Authenticator auth = null;
            // Host per la spedizione
            props.put("mail.smtp.host", smtpHost);
            if (stmpUser.length() > 0) {
                // Aggiungo autenticazione
                props.put("mail.smtp.auth", "true");
                auth = new it.garlevan.tpf.web.EmailSender.JAuthenticate (stmpUser, smtpPass);
                mailSession = Session.getInstance (props, auth);
            } else {
                // Niente autenticazione
                mailSession = Session.getInstance (props, null);
            }

            // crea messaggip
            message = new MimeMessage (mailSession);
            // mittente
            message.setFrom (addressFrom);
            // destinatario
            message.addRecipient (Message.RecipientType.TO, addressTo);
            // mittente per eventuali risposte
            message.addHeader ("Reply-To", addressFrom.getAddress());
            // address di ritorno o per conferma di lettura
            message.addHeader ("Return-Receipt-To", addressFrom.getAddress());
            // mailer
            message.addHeader ("X-Mailer", "JavaMail API - TPF 362p/P");
            // Imposto data
            message.setSentDate (new Date());
            // Oggetto
            message.setSubject (sSubject);
            // Cuerpo del mensaje
            MimeBodyPart mbp = new MimeBodyPart();
            // The configured charset goes both into the part header and into the content type
            // passed to setContent.
            MimeMultipart mmp = new MimeMultipart();
            mmp.addBodyPart (mbp);
            mbp.setHeader ("Content-Type", "text/plain; charset=\"" + emailEncoding + "\"");
            mbp.setHeader ("Content-Transfer-Encoding", "quoted-printable");
            mbp.setContent (sBodyText, "text/plain; charset="+ emailEncoding);
            message.setContent (mmp);

            // Spedisco
            Transport.send (message);

            // true means only that Transport.send returned without an exception.
            return true;

        } catch (javax.mail.internet.AddressException ae) {
            // AddressException is a subclass of MessagingException, so this catch must come first
            // to log malformed addresses apart from transport errors.
            logger.error("Errore indirizzo", ae );
            return false;
        } catch (javax.mail.MessagingException me) {
            logger.error("Errore invio", me );
            return false;
        }
    }

    /**
     * Validity is whatever the InternetAddress constructor accepts; any exception it throws gives
     * false.
     */
    public boolean checkEmailAddress(String indirizzoMail) {
        try {
            // Indirizzo di partenza
            InternetAddress addressFrom = new InternetAddress(indirizzoMail);
            return true;
        } catch(Exception e) {
            return false ;
        }
    }

    /**
     *  Interpola la stringa sostituendo tutte le ##valore## con il valore presente nella map.
     *
     * @param text
     * @param localizations
     * @return
     */
    public String interpolate( String text, Map<String,String> localizations ) {
        // Each key becomes a ##key## placeholder handed to U.subst; for example "Order ##id##"
        // with {id=42} gives "Order 42". Keys are visited in the map's own iteration order.
        for( String key : localizations.keySet() )
            text = U.subst( text, "##"+key+"##", localizations.get(key) );
        return text ;
    }

    /**
     *
     * @param sMittente
     * @param sDestinatario
     * @param sOggetto
     * @param testoMail
     * @param params
     * @return
     */
    public boolean interpolateAndSend (String sMittente, String sDestinatario, String sOggetto, String testoMail, Map<String,String> params) {
        // Only subject and body are interpolated; both addresses pass through unchanged.
        sOggetto = interpolate( sOggetto, params );
        testoMail = interpolate( testoMail, params );
        return simpleSend( sMittente, sDestinatario, sOggetto, testoMail);
    }

    //////////////////////////////////////////////////
    // Inner class per autenticazione
    //////////////////////////////////////////////////
    static class JAuthenticate extends Authenticator {
        /**
         * Credentials returned to the mail session through getPasswordAuthentication when the SMTP
         * server asks for login.
         */
        String sUsername = null;
        String sPassword = null;

        public JAuthenticate(String username, String password) {
            sUsername = username ;
            sPassword = password ;
        }

        protected PasswordAuthentication getPasswordAuthentication(){
            return new PasswordAuthentication(sUsername, sPassword);
        }
    }

}
