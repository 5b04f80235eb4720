/*
 * Serializable title and text pair created through build. toHtml renders a list of these pairs as
 * one h3 heading and one pre block per item.
 */
package ch.garlevan.app.wombat.ui.shared.msg.rep;

import java.io.Serializable;
import java.util.List;

public class DebugItem implements Serializable {
    String title  = "";
    String text   = "";

    public static DebugItem build(String title, String text) {
        DebugItem dbi = new DebugItem();
        dbi.title = title;
        dbi.text = text;
        return dbi;
    }

    public static String toHtml(List<DebugItem> lItems) {
        StringBuilder sb = new StringBuilder();
        for (DebugItem inf : lItems) {
            // Items are emitted in list order, and an empty list yields an empty string. The
            // fields are package-private, so only same-package code can read them.
            sb.append("<h3>").append(inf.title).append("</h3>");
            sb.append("<pre>").append(inf.text).append("</pre>");
        }

        return sb.toString();
    }
}
