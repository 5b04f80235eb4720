package it.garlevan.tpf;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * semplice utility class per semplificare l'uso delle Regular Expressions
 *
 * Se bisogna fare qualcosa di complesso e' comunque meglio utilizzare Pattern e Matcher direttamente ;-)
 */
public class Rxp {

    /**
     * compilo al volo una Pattern contenente un controllo base per una stringa vuota (anche con caratteri di controllo)
     */
    public static final Pattern EMPTY = Pattern.compile("^\\s*$",Pattern.CASE_INSENSITIVE);

    /**
     * pattern attuale in uso
     */
    private Pattern px = null;

    /**
     * matcher attuale in uso
     */
    private Matcher mx = null;

    /**
     * indica se il pattern e' stato trovato
     */
    boolean found = false;

    /**
     * imposto una pattern da utilizzare
     */
    public void setPattern(Pattern px) {
        // Setting a new pattern does not reset the previous matcher or found flag, so getGroup
        // still reports the last match until matches is called again.
        this.px = px;
    }

    /**
     * verifica se la pattern si puo' applicare alla stringa passata
     */
    public boolean matches(String s) {
        // find looks for the pattern anywhere in s, not across the whole string, so anchors must
        // be in the pattern itself when a full match is needed.
        mx = px.matcher(s);
        found = mx.find();
        return found;
    }

    /**
     * ritorna il testo catturato da un gruppo della regexpr (gruppo 'zero' e' il pattern completo)
     * Nota: se il gruppo e' richiesto e non presente si ritorna ""
     * @param gruppo 0=l'insieme 1=primo gruppo
     */
    public String getGroup(int gruppo) {
        // Instead of throwing, this returns "" when nothing was found or the group number is above
        // groupCount. A group that exists but took no part in the match still returns null.
        if (found && gruppo <= mx.groupCount()) return mx.group(gruppo);
        else
            return "";
    }

    public int getGroupI(int gruppo) {
        // The group text goes through U.cint, so a missing group is converted from "".
        return U.cint(getGroup(gruppo));
    }

    // - CLASSIC LOADS ----------------------------------------------------------------------------------------------

    public static Rxp build(Pattern p) {
        Rxp r = new Rxp();
        r.setPattern(p);
        return r;
    }

    public static Rxp build(String p) {
        // The flag value 0 means no options, so a pattern built from a string is case sensitive,
        // unlike EMPTY.
        return build(Pattern.compile(p,0));
    }

}
