/*
 * Carries key/value parameters in and generated output (body, content type, file name) back in one
 * serializable message; addParm appends pairs to input in order, and getParm scans that list for a
 * key.
 */
package ch.garlevan.tpf.gwt.shared.messages;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("serial")
public class JspMessage extends TpfMsg implements IsSerializable {

    public List<JspParm> input= new ArrayList<JspParm>();
    public String htmlOut= "";
    public String contentType= "";
    public String fileName= "";

    
    // ------------------------------------------------------------------------

    public void addParm(String k, String v) {
        JspParm jp= new JspParm();
        jp.key= k;
        jp.val= v;
        input.add(jp);
    }
    
    public String getParm(String k) {
        for (JspParm jp: input) {
            // Duplicate keys are kept and the earliest one added wins; a missing key yields an
            // empty string, not null.
            if (jp.key.equals(k)) {
                return jp.val;
            }
        }
        return "";
    }
    
    // ------------------------------------------------------------------------

    public static class JspParm implements IsSerializable {
        String key= "";
        String val= "";
    } // of class JspParm

} // of class JspMessage
