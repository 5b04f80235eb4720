package it.garlevan.tpf;

import it.garlevan.tpf.presentation.html.StringEncoder;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Escape routines legacy ;-)
 *
 * TODO: rivedere e migliorare questa classe
 */
public class Esc {
    // -----------------------------------------------------------
    /**
     * codifica la stringa passata con le regole con cui
     * sono codificati nelle richieste HTTP
     *
     * @param s stringa da codificare
     * @return stringa codificata
     */
    public static String urlencode(String s) {
        return Str.urlencode(s);
    }

    public static String urldecode(String s) {
        return Str.urldecode(s);
    }


    //
    // Reg-Ex legacy
    private static final String PAT_ORE = "^\\s*(\\d*\\d:\\d\\d)\\s*$";
    private static final String PAT_NUMERI = "^\\s*(0\\d+)\\s*$";
    //

    private static Pattern oPAT_ORE = Pattern.compile(PAT_ORE);
    /**
     * The pattern requires a leading zero and only digits, so "0123" matches but "123" or "0.5"
     * does not.
     */
    private static Pattern oPAT_NUMERI = Pattern.compile(PAT_NUMERI);


    public static String bonificaStringaCSV(String valore) {
        String aux5 = valore;
        // Double quotes become single quotes so they cannot end a CSV field early.
        aux5 = U.subst(aux5, "\"", "'");
        aux5 = U.subst(aux5, "&nbsp;", "");

        //
        // verifica le stringhe corrispondenti a delle ore e fissa l'eventuale
        // formattazione strana
        //
        Matcher m = oPAT_ORE.matcher(aux5);
        // A value that is only a time gets a zero hours part. "5:30" (4 characters) becomes
        // "00:05:30", and "12:30" becomes "00:12:30".
        if (m.matches()) {
            String ore_part = m.group(1);
            if (ore_part.length() == 4) {
                // ragionevole come funzionamento
                aux5 = "00:0" + ore_part;
            } else {
                aux5 = "00:" + ore_part;
            }
        }
        //
        // verifica le stringhe con numeri in prima posizione e proteggo il leading zero
        //
        m = oPAT_NUMERI.matcher(aux5);
        // This runs after the time fix, so a rewritten time never matches here. A leading
        // apostrophe keeps the zero, so "0123" becomes "'0123".
        if (m.matches()) {
            String ore_part = m.group(1);
            aux5 = "'" + ore_part;
        }

        return aux5;
    }


    /**
     * bonifica una stringa da rendere compatibile con il parser XML del browser
     */
    public static String bonificaXmlEntities(String descr) {
        String s = U.subst(descr, "&nbsp;", " ");
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < s.length(); ++i) {
            char c = s.charAt(i);
            // Every character outside printable ASCII, plus <, > and &, becomes a decimal
            // reference; for example "é" becomes "&#233;" and "<" becomes "&#60;". Surrogate pairs
            // are emitted as two separate references.
            if (c < 32 || c > 126 || c == '<' || c == '>' || c=='&') {
                b.append("&#").append((int) c).append(';');
            } else
                b.append(c);
        }
        return b.toString();
    }


    /**
     * The reluctant match with DOTALL removes each tag separately, even when a tag spans lines.
     * Any stray < or > that is left over is then removed by the second pattern.
     */
    private static final Pattern patStripHtml = Pattern.compile("<.+?>", Pattern.DOTALL);
    private static final Pattern patStripMajMin = Pattern.compile("[<>]");

    public static String stripHTMLTags(String in) {
        in = patStripHtml.matcher(in).replaceAll("");
        in = patStripMajMin.matcher(in).replaceAll("");
        in = in.replace("&nbsp;", "");
        return in;
    }

    /**
     * The encoders are built once and shared by every caller.
     */
    private static final StringEncoder seJavascriptParam = StringEncoder.asJavascriptParm();
    public static String asJSFnParameter(String in) {
        return seJavascriptParam.process(in);
    }

    private static final StringEncoder seHtmlParam = StringEncoder.quotedHtmlParameter();
    public static String asHtmlParameter(String in) { return seHtmlParam.process(in); }
}
