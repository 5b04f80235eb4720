/*
 * Fires one HTTP request as an autorun message. buildNoPid stores the method flag, URL and body,
 * and process() sends either a POST that writes the body or a GET that ignores it. Both paths send
 * the fixed User-Agent and read the whole response as UTF-8. They log the response only when the
 * status is 400 or above, return nothing and never open the inherited JDBC connection.
 */
package ch.garlevan.app.wombat.messages.autorun;

import ch.garlevan.app.wombat.tools.SrvTools;
import ch.garlevan.oss.slicedbread.messages.Msg;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpGetPostMsg extends AutorunnableMessage {
    private static final Logger logger = LoggerFactory.getLogger(HttpGetPostMsg.class);    
    
    /**
     * Sent as the User-Agent header on both GET and POST.
     */
    private static final String USER_AGENT = "WombatDialer/0.4.0";
    
    /**
     * Defaults to POST; buildNoPid overwrites all three fields.
     */
    boolean isPost = true;
    String url = "";
    String body = "";
    
    
    @Override
    public String toString() {
        return super.toString() + " " + HttpGetPostMsg.class.getSimpleName();
    }
  
    @Override
    public Logger getLogger() {
        return logger; 
    }     
    
    // --- Helper builders
    
    public static HttpGetPostMsg buildNoPid(boolean isPost, String url, String body) {
        // Sets no sender or recipients, unlike builders that call setRecipients.
        HttpGetPostMsg msg = new HttpGetPostMsg();
        msg.isPost = isPost;
        msg.url = url;
        msg.body = body;
        return msg;
    }

    @Override
    public Msg process() throws Exception {
    	if( isPost) {
    		sendPost(this.url, this.body);
    	} else {
    		sendGet(this.url);
    	}
    	// The outcome is only logged, so processSafely always yields null for this message.
    	return null; 
    } 
    
    // HTTP GET request
    private void sendGet(String url) throws Exception {
    	URL obj = new URL(url);
    	HttpURLConnection con = (HttpURLConnection) obj.openConnection();
 
    	// optional default is GET
    	con.setRequestMethod("GET");
 
    	//add request header
    	con.setRequestProperty("User-Agent", USER_AGENT);
 
    	// HttpURLConnection connects and sends the request here if that has not already happened,
    	// and it blocks until the status line arrives.
    	int responseCode = con.getResponseCode();

    	BufferedReader in = new BufferedReader(
    	        new InputStreamReader(con.getInputStream(),SrvTools.UTF8));
    	String inputLine;
    	// readLine strips line endings, so a multi-line response body is joined into one line.
    	StringBuilder response = new StringBuilder();
 
    	while ((inputLine = in.readLine()) != null) {
    		response.append(inputLine);
    	}
    	in.close();
 
    	//check if HTTP error code in 4xx or 5xx
    	if (responseCode >= 400) { //400+ is error in HTTP
    		// The error goes to the log only; process() still returns normally.
    		logger.error( "HTTP GET call to '" + url +  "' returned code: " + responseCode );
    		logger.warn( "Response with error: " + response );
    	}
    }
    
    // HTTP POST request
    private void sendPost(String url, String urlParameters) throws Exception {

    	URL obj = new URL(url);
    	HttpURLConnection con = (HttpURLConnection) obj.openConnection();

    	//add request header
    	con.setRequestMethod("POST");
    	con.setRequestProperty("User-Agent", USER_AGENT);
 
    	// Send post request
    	con.setDoOutput(true);
    	// The body is encoded as UTF-8 before it is written.
    	DataOutputStream wr = new DataOutputStream(con.getOutputStream());
    	wr.write(urlParameters.getBytes(SrvTools.UTF8));
    	wr.flush();
    	// Closing the stream completes the request body before the status is requested.
    	wr.close();
 
    	// Waits for the server's reply to the body just written.
    	int responseCode = con.getResponseCode();

    	BufferedReader in = new BufferedReader(
    	        new InputStreamReader(con.getInputStream(), SrvTools.UTF8));
    	String inputLine;
    	StringBuilder response = new StringBuilder();
 
    	while ((inputLine = in.readLine()) != null) {
    		response.append(inputLine);
    	}
    	in.close();
    	
    	//check if HTTP error code in 4xx or 5xx
    	if (responseCode >= 400) { //400+ is error in HTTP
    		// Same reporting as the GET path: status and body are logged, with no retry and no
    		// exception.
    		logger.error( "HTTP POST call to '" + url +  "' returned code: " + responseCode );
    		logger.warn( "Response with error: " + response );
    	}
    }    
}
