/*
 * Prepares an email message for an action. build fills ${name} placeholders in the body with the
 * raw values, splits the recipients, takes the subject from a Subject: line in the body, and keeps
 * the resulting message for getThreadMessage.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

import ch.garlevan.app.wombat.messages.autorun.SmtpSenderMsg;
import ch.garlevan.oss.slicedbread.messages.Msg;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SmtpDisposition extends ThreadDispositionAction {

    @Override
    public Action getType() {
        return Action.SMTP;
    }

    Msg msg = null;

    @Override
    public Msg getThreadMessage() {
        return msg;
    }

    final static Pattern SUBJECT_PATTERN = Pattern.compile("^Subject: (.+)$", Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);

    static public SmtpDisposition build(String aTo, String aBody, Map<String, String> aReplace) {

        SmtpDisposition dsp = new SmtpDisposition();

        // do the replaces in here
        String body = replace(aReplace, aBody);
        // Splitting happens only when a plain space is present, and it splits on each single
        // whitespace character: two recipients separated by one space give two entries.
        List<String> to = new ArrayList<>();

        // If we have one or more spaces in the recipient list,
        // split the email addresses into a list.
        if (aTo.contains(" ")) {
            to.addAll( Arrays.asList(aTo.split("\\s")) );
        } else {
            to.add(aTo);
        }

        String subject = "Email from WombatDialer";

        // perform the subject search
        Matcher m = SUBJECT_PATTERN.matcher(body);
        if (m.find()) {
            subject = m.group(1);
            body = m.replaceFirst("");      // remove the first subject line.
        }

        dsp.msg = SmtpSenderMsg.buildNoPid(to, subject, body);

        return dsp;
    }





    static public String replace(Map<String, String> aMap, String src) {
        if (src.isEmpty())
            return "";

        for (Map.Entry<String, String> entry : aMap.entrySet()) {
            String var = entry.getKey();
            String val = entry.getValue();
            src = src.replace("${" + var + "}", val);
        }

        return src;
    }

}
