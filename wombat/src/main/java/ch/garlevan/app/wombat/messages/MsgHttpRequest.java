/*
 * Message that holds a target URI and a map of string parameters, and can perform the HTTP
 * exchange itself. The build factory sets the PIDs and the URI, and setParameter adds pairs.
 * runHttpTransaction posts the pairs form-encoded as UTF-8, logs each line of the response body at
 * info level and returns the status code. The call blocks on the network, so the caller decides
 * which thread it runs on.
 */
package ch.garlevan.app.wombat.messages;

import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.oss.slicedbread.containers.PID;
import ch.garlevan.oss.slicedbread.messages.MsgCustom;

import it.garlevan.tpf.Esc;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * POSTs the URL-encoded parameters to the given URI and logs the response body.
 *
 */
public class MsgHttpRequest extends MsgCustom {

    private static final Logger logger = LoggerFactory.getLogger(MsgHttpRequest.class);
    @Override
    public String toString() {
        return super.toString() + " MsgHttp ";
    }


    /**
     * HashMap keeps no key order, so parameter order in the body can change between runs. A
     * repeated key keeps only its last value.
     */
    Map<String, String> parms = new HashMap<String, String> ();
    String uri = "";

    public static MsgHttpRequest build(PID fromPid, PID toPid, String uri) {
        MsgHttpRequest ret = new MsgHttpRequest();
        ret.setRecipients(fromPid, toPid);
        ret.uri = uri;

        return ret;
    }

    public void setParameter(String key, String value) {
        this.parms.put(key, value);
    }

    public int runHttpTransaction() throws Exception {

            StringBuilder data = new StringBuilder();
            int i = 0;

            // Joins the pairs as key=value with '&' between them and none before the first, giving
            // for example a=1&b=2, with each key and value passed through Esc.urlencode. An empty
            // map sends an empty body.
            for(String key : parms.keySet()) {
                if (i>0) {
                    data.append("&");
                }
                data.append(Esc.urlencode(key)).append("=").append(Esc.urlencode(parms.get(key)));
                i++;
            }

            URL url = new URL(uri);
            HttpURLConnection conn = (HttpURLConnection)url.openConnection();

            conn.setDoOutput(true);
            // Only the connect timeout is set, to 3000 ms; reading the response has no timeout set
            // here.
            conn.setConnectTimeout(3000);
            conn.setRequestMethod("POST");
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream(), SrvTools.UTF8);
            wr.write(data.toString());
            wr.close();

            // HttpURLConnection's getInputStream throws an IOException for status codes of 400 and
            // above, so in those cases the method throws rather than returning the code.
            BufferedReader rd = new BufferedReader(
                new InputStreamReader(conn.getInputStream(), SrvTools.UTF8));
            String line;
            while((line = rd.readLine()) != null) {
                logger.info(line);
            }
            rd.close();
            return conn.getResponseCode();

    }

}
