/*
 * Sends a map of string parameters to an HTTP endpoint and returns the reply body as text.
 * httpConnector URL-encodes the parameters and puts them in the query string for GET or in a UTF-8
 * body for POST. It then reads the reply line by line. httpPostToLines calls it with POST and
 * splits the reply into lines.
 */
package ch.garlevan.app.wombat.web.agents;

import ch.garlevan.app.wombat.tools.SrvTools;

import it.garlevan.tpf.Esc;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AgentsPopupHelper {

    /**
     * Sends the given parameters to a URL via GET or POST
     * and returns the response body, one line per row.
     * 
     * @param urldwonload
     * @param metodo
     * @param solapis
     * @return
     * @throws it.garlevan.tpf.common.exceptions.TechException
     */
    public static String httpConnector(String urldwonload, String metodo, HashMap solapis) throws TechException {

        StringBuffer cs = new StringBuffer();
        StringBuffer ps = new StringBuffer();

        Iterator i = solapis.entrySet().iterator();
        while (i.hasNext()) {
            // Keys and values are cast to String here, before the try block. A non-String entry
            // therefore throws ClassCastException directly rather than TechException.
            Map.Entry m = (Map.Entry) i.next();

            String nome = (String) m.getKey();
            String valore = (String) m.getValue();


            if (ps.length() > 0) {
                ps.append('&');
            }
            ps.append(Esc.urlencode(nome)).append('=').append(Esc.urlencode(valore));
        }

        String tutti = ps.toString();

        if (metodo.equalsIgnoreCase("GET")) {
            urldwonload += "?" + tutti;
            tutti = "";
        }




        try {

            URL url = new URL(urldwonload);
            HttpURLConnection connx = (HttpURLConnection) url.openConnection();

            // A method that is neither GET nor POST matches no branch. The connection keeps its
            // default GET, and the parameters are sent nowhere.
            if (metodo.equalsIgnoreCase("GET")) {
                connx.setRequestMethod("GET");
                connx.setDoOutput(false);
                connx.setDoInput(true);
            } else if (metodo.equalsIgnoreCase("POST")) {
                connx.setRequestProperty("Content-Length", String.valueOf(tutti.length()));
                connx.setRequestMethod("POST");
                connx.setDoOutput(true);
                connx.setDoInput(true);

                OutputStream os = connx.getOutputStream();
                byte[] ba = tutti.getBytes(SrvTools.UTF8);
                os.write(ba);
                os.close();
                os = null;
                ba = null;
            }


            InputStreamReader isr = new InputStreamReader(connx.getInputStream(), SrvTools.UTF8);
            BufferedReader in = new BufferedReader(isr);

            String inputLine = null;
            while ((inputLine = in.readLine()) != null) {
                // Each line is re-terminated with "\n", so a non-empty result always ends in a
                // newline.
                cs.append(inputLine).append("\n");
            }
            in.close();
            in = null;
            isr.close();
            isr = null;
            url = null;

        } catch (Exception e) {
            // Any connection, write or read failure is rethrown carrying only the exception's
            // toString text.
            throw new TechException(e.toString());
        }
        return cs.toString();
    }


    public static String[] httpPostToLines(String url, HashMap in) throws TechException {
        // "POSt" selects the POST branch because httpConnector compares ignoring case. A body
        // "\n\nOK\n12\n" loses its leading newlines and splits into ["OK","12"], since split drops
        // trailing empty strings.
        String res = httpConnector(url, "POSt", in);
        res = res.replaceAll("^\n+", "");
        String[] ll = res.split("\n");
        
        if ( ll.length == 0 ) {
            ll = new String [] {"ERR: NO LINES"};
        } 
        return ll;
    }
}
