package ch.garlevan.tpf.gwt.shared.text;

import ch.garlevan.tpf.gwt.shared.text.transformers.LocalizerTransformer;
import ch.garlevan.tpf.gwt.shared.text.transformers.LowercaseTransformer;
import ch.garlevan.tpf.gwt.shared.text.transformers.PlainTransformer;
import ch.garlevan.tpf.gwt.shared.text.transformers.UppercaseTransformer;

import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;

import java.util.HashMap;
import java.util.Map;

/**
 *
 * Replaces token such as:
 *
 * ${TEXT:ciao} ==> returns "oracle(ciao)". It is the same as ${ciao};
 *
 * ${LC:CIAO} ==> returns "oracle(CIAO).toLowerCase();
 * ${UC:ciao} ==> returns "oracle(ciao).toUpperCase();
 *
 */
public class TextLocalizer {

    final TextLocalizerOracle oracle;
    /**
     * Lazy ".+?" stops at the first closing brace, so "${a}${b}" gives two tokens and "${}" is not
     * a token at all.
     */
    RegExp rx = RegExp.compile("\\$\\{(.+?)\\}", "gim");
    /**
     * Lazy first group splits at the first colon: "UC:a:b" gives type "UC" and key "a:b".
     */
    RegExp rxTok = RegExp.compile("(^.+?):(.+)", "i");
    /**
     * Keyed by getToken(); registering a second transformer with the same token replaces the
     * first.
     */
    Map<String, LocalizerTransformer> transformers = new HashMap<String, LocalizerTransformer>();

    public TextLocalizer(TextLocalizerOracle oracle){
        this.oracle = oracle;
        register(new PlainTransformer());
        register(new UppercaseTransformer());
        register(new LowercaseTransformer());
    }

    private void register(LocalizerTransformer t) {
        transformers.put(t.getToken(), t);
    }

    /**
     * Processes the input and replaces the tokens
     * @param input
     * @return the localized text
     */
    public String localize(String input) {
        // With the global flag, each exec continues from the RegExp's lastIndex, so the loop walks
        // forward through every match.
        int initialIndex = 0;
        MatchResult mr = rx.exec(input);
        StringBuilder sb = new StringBuilder();
        while (mr != null) {
            int startMatch = mr.getIndex();
            sb.append(input.substring(initialIndex, startMatch));
            String token = mr.getGroup(1);
            String wholeGroup = mr.getGroup(0);
            processToken(sb, token);
            // Text copied next starts right after the whole "${...}" match, so the placeholder
            // itself is dropped from the output.
            initialIndex = startMatch + wholeGroup.length();
            mr = rx.exec(input);
        }
        // Trailing text after the last token, or the whole input when nothing matched.
        sb.append(input.substring(initialIndex));
        return sb.toString();
    }

    // finds the token and analyzes it
    private void processToken(StringBuilder sb, String token) {

        MatchResult mr = rxTok.exec(token);
        // A token with no colon is looked up as plain text, so "${ciao}" behaves like
        // "${TEXT:ciao}".
        if (mr == null)
            processToken(sb,PlainTransformer.TOKEN, token);
        else processToken(sb, mr.getGroup(1), mr.getGroup(2));


    }

    /**
     * Process a token based on type and computes it
     * @param sb
     * @param type
     * @param token
     */
    private void processToken(StringBuilder sb, String type, String token) {
        // Type lookup is case-sensitive, so "uc:x" is reported as an unknown type although the
        // rxTok pattern has the "i" flag.
        if (transformers.containsKey(type)) {
            LocalizerTransformer t = transformers.get(type);
            t.append(sb, token, oracle);
        } else sb.append("-#Unknown type: ").append(type).append("#-");


    }
}
