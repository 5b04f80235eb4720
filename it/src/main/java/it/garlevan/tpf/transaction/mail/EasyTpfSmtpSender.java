/*
 * Sends plain-text e-mail, optionally with one attachment, over SMTP or SMTPS through JavaMail.
 * The constructor takes its settings from SysProps, and init can replace all of them from an
 * LProperties. send then builds a fresh Session from whatever values are current. A non-empty user
 * name switches on authentication through EmailAuth, and OutputStreamDataSource lets an in-memory
 * buffer serve as the attachment.
 */
package it.garlevan.tpf.transaction.mail;

import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.transaction.cs.pub.SysProps;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EasyTpfSmtpSender {

  String stSmtpHost = "", stSmtpPort = "", stSmtpUser = "", stSmtpPass = "", stSmtpFrom = "";
  boolean smtpUseSSL = false, debugMail = false;

  protected static final Logger logger = LoggerFactory.getLogger(EasyTpfSmtpSender.class);

  /**
   * When SMTP authentication is off, user and password are cleared, which later makes send skip
   * authentication entirely.
   */
  public EasyTpfSmtpSender() {
    SysProps.TpfInfo tpfInfo = SysProps.getInstance().getTpfInfo();

    stSmtpHost = tpfInfo.smtpHost;

    if (tpfInfo.smtpAuth) {
      stSmtpUser = tpfInfo.smtpUser;
      stSmtpPass = tpfInfo.smtpPass;
    }
    else {
      stSmtpUser = "";
      stSmtpPass = "";
    }

    // Kept as a string because it goes straight into the JavaMail Properties.
    stSmtpPort = Integer.toString(tpfInfo.smtpPort);
    stSmtpFrom = tpfInfo.smtpFrom;
    smtpUseSSL = tpfInfo.smtpUseSsl;
    debugMail = tpfInfo.smtpDebug;
  }

  /**
   * Overwrites every setting read by the constructor; the port defaults to "25" and the SSL and
   * debug flags to false when their keys are absent.
   */
  public void init(LProperties properties) {
    stSmtpHost = properties.getS("default.smtphost");
    stSmtpPort = properties.getS("default.smtpport", "25");
    stSmtpUser = properties.getS("default.smtpuser");
    stSmtpPass = properties.getS("default.smtpassword");
    stSmtpFrom = properties.getS("default.smtpfrom");
    smtpUseSSL = stringToBoolean(properties.getS("default.smtpssl", "false"));
    debugMail = stringToBoolean(properties.getS("default.smtpDebug", "false"));
  }

  /**
   * Case-insensitive: "TRUE", "1", "Yes" and "on" give true, and anything else, such as "no" or
   * "2", gives false.
   */
  private boolean stringToBoolean(String sVal) {
    if (sVal.compareToIgnoreCase("true") == 0) return true;
    if (sVal.compareToIgnoreCase("1") == 0) return true;
    if (sVal.compareToIgnoreCase("yes") == 0) return true;
    if (sVal.compareToIgnoreCase("on") == 0) return true;
    return false;
  }

  /**
   * This should support both smtps and smtp connections.
   *
   * @param listTo
   * @param sSubject
   * @param sBody
   * @param any
   * @throws MessagingException
   */
  public void send(List<String> listTo, String sSubject, String sBody, DataSource any) throws MessagingException {
    // No host means no send: this only logs and returns, without throwing, as do the checks for a
    // null or empty recipient list below.
    if (stSmtpHost.length() == 0) {
      logger.info("No SMTP Host Specified. We could not send any e-mail");
      return;
    }

    if (listTo==null){
      return;
    }

    if (listTo.size() == 0)
      return;

    ArrayList<InternetAddress> staTo = new ArrayList<InternetAddress>();
    for(String mail : listTo) {
      // Empty entries are skipped. A malformed address makes the InternetAddress constructor throw
      // AddressException, which leaves the method as a MessagingException.
      if ( mail.length() == 0) {
        continue;
      }

      staTo.add(new InternetAddress(mail));
    }

    Properties oP = new Properties();
    oP.put("mail.smtp.host", stSmtpHost);
    oP.put("mail.smtp.port", stSmtpPort);

    EmailAuth authenticator = null;
    if (stSmtpUser.length() > 0) {
      // With SSL the socket is opened through an SSL socket factory on the same port (implicit
      // TLS); without it the plain connection is upgraded with STARTTLS. Both paths turn on SMTP
      // authentication.
      if (smtpUseSSL) {
        oP.put("mail.smtp.socketFactory.port", stSmtpPort);
        oP.put("mail.smtp.socketFactory.class",
            "javax.net.ssl.SSLSocketFactory");
        oP.put("mail.smtp.auth", "true");
      } else {
        oP.put("mail.smtp.auth", "true");
        oP.put("mail.smtp.starttls.enable", "true");
      }
      authenticator = new EmailAuth(stSmtpUser, stSmtpPass);
    }

    Session session = Session.getInstance(oP, authenticator);
    if (debugMail)
      session.setDebug(true);

    MimeMessage message = new MimeMessage(session);
    InternetAddress ia = new javax.mail.internet.InternetAddress(stSmtpFrom);
    message.setFrom(ia);
    message.addRecipients(Message.RecipientType.TO, staTo.toArray(new InternetAddress[staTo.size()]));
    message.setSubject(sSubject);
    message.setSentDate(new Date());

    MimeBodyPart messageBodyPart = new MimeBodyPart();
    messageBodyPart.setText(sBody);
    Multipart multipart = new MimeMultipart();
    multipart.addBodyPart(messageBodyPart);

    message.setContent(multipart);

    // The attachment is appended to the same Multipart already set as content, so it still ends up
    // in the message; its file name comes from the DataSource.
    if (any != null) {
      messageBodyPart = new MimeBodyPart();
      messageBodyPart.setDataHandler(new DataHandler(any));
      messageBodyPart.setFileName(any.getName());
      multipart.addBodyPart(messageBodyPart);
    }

    Transport.send(message);
  }

  static class EmailAuth extends javax.mail.Authenticator {

    String sUsername = null, sPassword = null;

    public EmailAuth(String sUser, String sPass) {
      super();
      this.sUsername = sUser;
      this.sPassword = sPass;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
      return new PasswordAuthentication(sUsername, sPassword);
    }
  }

  /**
   * DataSource over an in-memory buffer: each getInputStream call copies the bytes written so far,
   * and getOutputStream hands back the buffer itself, so later writes show in later reads.
   */
  public static class OutputStreamDataSource implements DataSource {

    private ByteArrayOutputStream baos;
    private String contentType;
    private String name;

    private OutputStreamDataSource() {
    }

    public OutputStreamDataSource(ByteArrayOutputStream baos, String contentType, String name) {
      this.baos = baos;
      this.contentType = contentType;
      this.name = name;
    }

    public InputStream getInputStream() throws IOException {
      return new ByteArrayInputStream(baos.toByteArray());
    }

    public OutputStream getOutputStream() throws IOException {
      return baos;
    }

    public String getContentType() {
      return contentType;
    }

    public String getName() {
      return name;
    }
  }
}
