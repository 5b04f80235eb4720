/*
 * Makes one HTTP GET or POST per connect call through HttpURLConnection, using the URL, headers,
 * form parameters and timeouts set beforehand by chainable setters. encodedParms URL-encodes the
 * parameters, which go into the query string for GET or the form body for POST. connect stores the
 * status code, body and elapsed time in fields read back by getHttpStatusCode and getHttpResult,
 * so an instance holds only its latest outcome. Headers and parameters persist between calls until
 * replaced or cleared.
 */
package it.garlevan.tpf.web;

import it.garlevan.tpf.Esc;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GarlevanHttpClient {

    public static String HEADER_ACCEPT = "Accept";
    public static String HEADER_ACCEPT_CHARSET = "Accept-Charset";
    public static String HEADER_USER_AGENT = "User-Agent";
    public static String HEADER_AUTHORIZATION = "Authorization";

    private static final Logger logger = LoggerFactory.getLogger(GarlevanHttpClient.class);

    // questo è il mio httpClient

    public GarlevanHttpClient() {
        // Defaults go through the same setters callers use, so Accept and User-Agent live in
        // httpHeaders and are replaced by setting the same name again.
        setEncoding( U.UTF8.name() ); // Default encoding use UTF
        setAccept( "*/*" );
        setUA( "TPF 362p - 2023.11.20-17:52 - 8e97dffb1e1@master" );
    }

    ///////////////////////// FIELDS ////////////////////////

    String encoding = "";
    String url = "";
    Request mode = Request.GET;
    boolean verbose = false ;
    List<HttpParm> parameters = new ArrayList<>();
    Map<String,String> httpHeaders = new HashMap<>();
    boolean abortOnErrors = false ;
    /**
     * Milliseconds, seeded from the JVM-wide properties with 30000 and 120000 as fallbacks;
     * setTimeouts overrides them per instance.
     */
    int connectTimeout = U.cint( System.getProperty("sun.net.client.defaultConnectTimeout", "30000") );
    int readTimeout = U.cint( System.getProperty("sun.net.client.defaultReadTimeout", "120000") );

    /**
     * transactiontime is set even when connect throws, while status and result keep earlier values
     * if the failure comes before they are assigned.
     */
    long transactiontime = 0;
    String result = "";
    int status = 0;

    ///////////////////////// METHODS ////////////////////////


    public enum Request {
        GET, POST
    }

    /**
     * The list keeps insertion order and allows repeated names, so one parameter can be sent
     * several times.
     */
    private static class HttpParm {
        public final String name ;
        public final String value ;

        public HttpParm(final String name, final String value) {
            this.name = name;
            this.value = value;
        }

        @Override
        public String toString() {
            return "HttpParm{" +
                    "name='" + name + '\'' +
                    ", value='" + value + '\'' +
                    '}';
        }
    }

    /**
     * Clears only parameters; headers, URL and the last result remain.
     */
    public void clearParams() {
        parameters.clear();
    }

    public GarlevanHttpClient setUrl(String url, Request mode ) {
        this.url = url ;
        this.mode = mode ;
        return this ;
    }

    public GarlevanHttpClient setTimeouts(int connect, int read ) {
        this.connectTimeout = connect;
        this.readTimeout = read;
        return this ;
    }

    public GarlevanHttpClient setUA( String sUA ) {
        return this.setHeader( HEADER_USER_AGENT, sUA );
    }

    public GarlevanHttpClient setVerbose(boolean verbose) {
        this.verbose = verbose;
        return this ;
    }

    public GarlevanHttpClient setAccept( String sAccept ) {
        return this.setHeader( HEADER_ACCEPT, sAccept );
    }

    /**
     * Writes Authorization just as setBasicAuth does, so the last of the two called wins.
     */
    public GarlevanHttpClient setBearerToken( String sToken) {
        return this.setHeader( HEADER_AUTHORIZATION, Str.str("Bearer ", sToken) );
    }

    public GarlevanHttpClient setBasicAuth( String sUsername, String sPassword) {
        // Value is "Basic " followed by Str.b64encodeStr of "user:password".
        String sTmp = Str.str("Basic ", Str.b64encodeStr( Str.str (sUsername,":",sPassword) ) );
        return this.setHeader( HEADER_AUTHORIZATION, sTmp );
    }

    public GarlevanHttpClient setHeader( String sHeaderName, String sHeader ) {
        httpHeaders.put( sHeaderName, sHeader );
        return this ;
    }

    public GarlevanHttpClient setEncoding(String sTxt) {
        this.encoding = sTxt;
        return this ;
    }

    public GarlevanHttpClient addParm(String sName, String sVal) {
        HttpParm cParm = new HttpParm( sName, sVal );
        parameters.add(cParm);
        return this ;
    }

    // Esegue la connessione
    public String connect() throws TechException {
        long startTime = System.currentTimeMillis();

        final String parms = encodedParms("");
        HttpURLConnection connection = null;
        InputStream response = null;
        OutputStreamWriter writer = null;

        String urlStr = this.url;
        if (mode == Request.GET) {
            urlStr += (urlStr.indexOf("?") > 0 ? "&" : "?") + parms;
        }

        try {
            final URL url = new URL(urlStr);
            connection = (HttpURLConnection) url.openConnection();
            connection.setReadTimeout(readTimeout);
            connection.setConnectTimeout(connectTimeout);
            // Set before the custom headers, so an Accept-Charset entry in httpHeaders overrides
            // it.
            connection.setRequestProperty(HEADER_ACCEPT_CHARSET, encoding);

            // Applico header
            for (Map.Entry<String, String> entry : httpHeaders.entrySet()) {
                connection.setRequestProperty(entry.getKey(), entry.getValue());
            }

            if (mode == Request.POST) {
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded;charset=" + encoding);
                // Content-Type declares the encoding field, while this writer encodes the body
                // with U.UTF8.
                writer = new OutputStreamWriter(connection.getOutputStream(), U.UTF8);
                // Scrivo parametri !
                writer.write(parms);
                writer.flush();
            }

            status = connection.getResponseCode();
            // Only status 200 reads a body; any other status leaves result empty,
            // and the caller must check getHttpStatusCode.
            if (status == 200) {
                response = connection.getInputStream();
                // The \A delimiter matches only the start of input, so next() returns the whole
                // body decoded with encoding; an empty body gives "".
                Scanner s = new Scanner(response, encoding).useDelimiter("\\A");
                result = s.hasNext() ? s.next() : "";
            } else {
                result = "";
            }
        } catch (Throwable ex) {
            // Any failure, such as a malformed URL, timeout or I/O error, is logged with the URL
            // and rethrown as a TechException carrying only a message.
            logger.error("Error accessing " + urlStr, ex);
            throw new TechException("Error accessing HTTP URL");
        } finally {
            U.close(writer);
            U.close(response);
            transactiontime = System.currentTimeMillis() - startTime;
        }

        if (verbose) {
            // The verbose summary is logged at error level.
            logger.error("Request " + urlStr + " (" + mode + ") Status:" + status + " Resp:" + result.length() + " Took:" + transactiontime + "ms");
        }

        return result;
    }

    protected String encodedParms(String sPrepend) {
        // An empty list returns "" without sPrepend; otherwise sPrepend then name=value pairs
        // joined by "&", both sides through Esc.urlencode. connect passes "", so no prefix appears
        // there.
        if (parameters.isEmpty()) {
            return "";
        }
        int i = 0;
        StringBuilder query = new StringBuilder();
        query.append(sPrepend);
        for (HttpParm qs : parameters) {
            if (i > 0) {
                query.append("&");
            }
            query.append(Esc.urlencode(qs.name)).append("=").append(Esc.urlencode(qs.value));
            i++;
        }
        return query.toString();
    }

    public int getHttpStatusCode() {
        return status ;
    }

    public String getHttpResult() {
        return result ;
    }

    @Override
    public String toString() {
        return "GarlevanHttpClient{" +
                "encoding='" + encoding + '\'' +
                ", url='" + url + '\'' +
                ", mode=" + mode +
                ", verbose=" + verbose +
                ", parameters=" + parameters +
                ", httpHeaders=" + httpHeaders +
                ", abortOnErrors=" + abortOnErrors +
                ", connectTimeout=" + connectTimeout +
                ", readTimeout=" + readTimeout +
                ", transactiontime=" + transactiontime +
                ", result='" + result + '\'' +
                ", status=" + status +
                '}';
    }
}
