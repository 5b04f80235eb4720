/*
 * Prepares an HTTP GET or POST message for an action. build fills ${name} placeholders in the URL
 * and body with URL-encoded values and keeps the resulting message for getThreadMessage.
 */
package ch.garlevan.app.wombat.dialer.containers.dspActs;

import ch.garlevan.app.wombat.messages.autorun.HttpGetPostMsg;
import ch.garlevan.oss.slicedbread.messages.Msg;

import it.garlevan.tpf.Esc;

import java.util.Map;

public class HttpDisposition extends ThreadDispositionAction {

    @Override
    public Action getType() {
        return Action.HTTP;
    }

    Msg msg = null;

    @Override
    public Msg getThreadMessage() {
        return msg;
    }

    static public HttpDisposition build(boolean aPost, String aUrl, String aBody, Map<String, String> aReplace) {

        HttpDisposition dsp = new HttpDisposition();

        // do the replaces in here
        String url = urlReplace(aReplace, aUrl);
        String body = urlReplace(aReplace, aBody);

        dsp.msg = HttpGetPostMsg.buildNoPid(aPost, url, body);

        return dsp;
    }



    static public String urlReplace(Map<String, String> aMap, String src) {
        // An empty source returns empty before the map is read. Otherwise each entry replaces
        // every literal ${key}, with no regex involved, by its value passed through Esc.urlencode.
        if (src.isEmpty())
            return "";

        for (Map.Entry<String, String> entry : aMap.entrySet()) {
            String var = entry.getKey();
            String val = entry.getValue();
            src = src.replace("${" + var + "}", Esc.urlencode(val));
        }

        return src;
    }

}
