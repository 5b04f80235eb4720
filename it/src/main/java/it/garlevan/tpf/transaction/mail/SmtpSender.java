/*
 * Sends a single plain-text e-mail over SMTP, with the host and optional credentials read once
 * from servlet context attributes in the constructor. simpleSend logs the message, then builds a
 * Session with or without JAuthenticate depending on the auth flag. It converts every JavaMail
 * failure into a UserException.
 */
package it.garlevan.tpf.transaction.mail;

import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.util.Date;
import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.PasswordAuthentication;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeMessage;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implementa un client SMTP molto semplice e diretto.
 *
 * Viene utilizzata per spedire email in modo breve.
 */

public class SmtpSender {

  static final Logger logger = LoggerFactory.getLogger(SmtpSender.class);

  private String stSmtpHost      = "";
  private boolean boSmtpAuth     = false;
  private String stSmtpUser      = "";
  private String stSmtpPass      = "";
  /**
   * Costruttore
   */
  public SmtpSender( ServletContext oCont ) {
    String sUserPass = "";
    stSmtpHost = (String) oCont.getAttribute("SMTP_HOST");
    String sAuth = (String) oCont.getAttribute("SMTP_AUTH");
    // Any case of "true" enables authentication and reads SMTP_USER and SMTP_PASSWORD; every other
    // value leaves both empty.
    if (sAuth.equalsIgnoreCase("true"))
    {
      boSmtpAuth = true;
      stSmtpUser = (String) oCont.getAttribute("SMTP_USER");
      stSmtpPass = (String) oCont.getAttribute("SMTP_PASSWORD");
    } else {
      boSmtpAuth = false;
      stSmtpUser = "";
      stSmtpPass = "";
    }

  }

  /**
   * Supplies the fixed user and password to the Session whenever the server asks for
   * authentication.
   */
  static class JAuthenticate extends Authenticator {
    String sUsername = null, sPassword = null;
    public JAuthenticate(String sUsername, String sPassword) {
      super();
      this.sUsername = sUsername;
      this.sPassword = sPassword;
    }
    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(sUsername, sPassword);
    }
  }

  public void simpleSend(String from,
                         String to,
                         String subj,
                         String body ) throws UserException, TechException
  {
    // The sender, recipient, subject and full body are written to the log at warn level before any
    // sending is tried.
    logger.warn("Mail from: " + from);
    logger.warn("Mail to: " + to);
    logger.warn("Mail subj: " + subj);
    logger.warn("------------------------");
    logger.warn(body);
    logger.warn("------------------------");

    try {
      InternetAddress ifrom = new InternetAddress(from);
      InternetAddress ito = new InternetAddress(to);

      Properties oProp = new Properties();
      JAuthenticate auth = null;

      // Only the host is set, so JavaMail uses its default SMTP port with no TLS.
      oProp.put("mail.smtp.host", stSmtpHost);
      Session oSess = null;

      if (boSmtpAuth)
      {
        oProp.put("mail.smtp.auth", "true");
        oSess = Session.getInstance(oProp, new JAuthenticate(stSmtpUser, stSmtpPass));
      } else {
        oSess = Session.getInstance(oProp, null);
      }

      MimeMessage oMsg = new MimeMessage(oSess);
      oMsg.setFrom(ifrom);
      oMsg.addRecipient(Message.RecipientType.TO, ito);
      // Reply-To and Return-Receipt-To both point at the sender address, so replies and receipt
      // requests go back to it.
      oMsg.addHeader("Reply-To", ifrom.getAddress());
      oMsg.addHeader("Return-Receipt-To", ifrom.getAddress());
      oMsg.addHeader("X-Mailer", "JavaMail API");
      oMsg.setSentDate(new Date());
      oMsg.setSubject(subj);
      oMsg.setText(body);

      Transport.send(oMsg);
    }
    catch (AddressException e){
      throw new UserException("Errore indirizzo e-mail: " + e.toString());
    } catch (MessagingException e) {
      throw new UserException("Impossibile inviare la mail: " + e.toString());
    }
  }


}
