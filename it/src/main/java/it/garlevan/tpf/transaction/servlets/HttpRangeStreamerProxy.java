package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Examples:
 * 
 *  HttpRangeStreamerProxy.build(url).withHeader("Range", "bytes=0-").stream(req, resp)
 *  HttpRangeStreamerProxy.build(url).withHeader("Range", "bytes=6001-11996").stream(req, resp)
 * 
 */
public class HttpRangeStreamerProxy {
	private static final Logger logger = LoggerFactory.getLogger(HttpRangeStreamerProxy.class);
	URL url = null;
	String filename = null;
	Map<String, String> headers = new HashMap<String, String>();
	/**
	 * Stays -1 until a response code is read; stream sets it to bad gateway when opening
	 * failed.
	 */
	public int status = -1;
	public long bytesThrough = 0L;
	public int chunksThrough = 0;
	/**
	 * Starts true and is cleared only on a 2xx-300 status, so an unreached or failed connection
	 * still reads as an error.
	 */
	public boolean connectionError = true;
	public boolean streamingError = false;
	public Map<String,List<String>> responseHeaders = new HashMap<String,List<String>>();
	public long startedAt = 0L;
	public long connectedAt = 0L;
	public long finishedAt = 0L;
	
	public HttpRangeStreamerProxy() {
		
	}
	
	
	/**
	 * Builder
	 * @param url
	 * @return A new proxy
	 */
	public static HttpRangeStreamerProxy build(URL url) {
		HttpRangeStreamerProxy ret = new HttpRangeStreamerProxy();
		if (url != null) {
			ret.url = url;
		} else {
			// A malformed string URL from build(String) ends here too, after being logged.
			throw new IllegalArgumentException("URL cannot be null");
		}
		return ret;
	}
	
	/**
	 * Builder
	 * @param url
	 * @return A new proxy
	 */
	public static HttpRangeStreamerProxy build(String url) {
		URL loc = null;
		try {
			loc = new URL(url);
		} catch (MalformedURLException e) {
			logger.error("Malformed URL: '" + url + "'");
		}
		return HttpRangeStreamerProxy.build(loc);
	}

	public HttpRangeStreamerProxy withFilename(String filename) {
		this.filename = filename;
		return this;
	}

	public HttpRangeStreamerProxy withHeader(String name, String value) {
		// A HashMap keeps one value per name, so a repeated header keeps only its last value.
		headers.put(name, value);
		return this;
	}
	
	/**
	 * Streams the remote resource into the response
	 * @param request
	 * @param response
	 * @return Bytes streamed
	 */
	public long stream(HttpServletRequest request, HttpServletResponse response) {
		startedAt = System.currentTimeMillis();
		HttpURLConnection conn = null;
		try {
			// 1. Copy headers from req to proxy
			this.transferRequestHeaders(request, "Accept", "Range", "If-Range");
			// 2. Open client connection, do connect
			conn = openConnection();
			if (conn == null) {
				status = HttpServletResponse.SC_BAD_GATEWAY;
			}
			// 3. Copy headers and data back to back
			connectedAt = System.currentTimeMillis();
			// If openConnection returned null, status is bad gateway; setStatus runs
			// before the range check.
			response.setStatus(status);
			// Includes 300 but not other 3xx; redirects are normally followed before the code is
			// read.
			if (status >= 200 && status<=300) {
				connectionError = false;
				this.transferResponseHeaders(
						response,
						"Accept-Ranges", 
						"Content-Range", 
						"Content-Length", 
						"Transfer-Encoding",
						"Cache-Control",
						"Content-Type");
				// The filename is quoted as is; a quote inside it would split the header value.
				if (filename != null) {
					response.setHeader("Content-Location", filename);
					response.setHeader("Content-disposition", "inline; filename=\"" + filename + "\"");
				}
				// Pipe it all from remote cnx to response
				this.copyDataBackToBack(conn, response);
				
			} else {
				connectionError = true;
			}
		} catch (Throwable e) {
			logger.error("Unexpected error in main loop", e);
		} finally {
			if (conn != null) {
				try {
					conn.disconnect();	
				} catch (Throwable e) {
					logger.error("When closing connection", e);
				}
			}
		}
		return bytesThrough;
	}
	
	
	/**
	 * Opens the GET connection and reads status and response headers
	 * @return The connection, or null on error
	 */
	protected HttpURLConnection openConnection() {
		HttpURLConnection ret = null;
		try {
			ret = (HttpURLConnection)url.openConnection();
			ret.setInstanceFollowRedirects(true);
			ret.setRequestMethod("GET");
			for (Map.Entry<String,String> kvp : headers.entrySet()) {
				ret.setRequestProperty(kvp.getKey(), kvp.getValue());
			}
			ret.setDoOutput(false);
			ret.setDoInput(true);
			// getResponseCode performs the request, so all request properties must be set before
			// this line.
			status = ret.getResponseCode();
			responseHeaders = ret.getHeaderFields();
		} catch (IOException e) {
			streamingError = true;
			logger.error("Error opening stream", e);
			return null;
		}
		return ret;
	}
	
	
	/**
	 * Headers copy from remote response -> response
	 * @param response
	 * @param headers
	 */
	protected void transferResponseHeaders(HttpServletResponse response, String... headers) {
		for (String h : headers) {
			if (responseHeaders.containsKey(h)) {
				// setHeader replaces earlier values, so only the last value of a multi-valued
				// header survives.
				for (String v : responseHeaders.get(h)) {
					response.setHeader(h, v);
				}
			}
		}
	}
	
	
	/**
	 * Headers copy from request -> proxy
	 * @param request
	 * @param headers
	 */
	protected void transferRequestHeaders(HttpServletRequest request, String... headers) {
		for (String h : headers) {
			Enumeration<String> headerValues = request.getHeaders(h);
			// Request headers absent from the client request yield an empty list and add nothing.
			List<String> res = Collections.list(headerValues);
			for (String v : res) {
				this.withHeader(h, v);
			}
		}
	}
	
	
	
	/**
	 * Pipe from connection to response
	 * @param cnx
	 * @param response
	 */
	protected void copyDataBackToBack(HttpURLConnection cnx, HttpServletResponse response) {
		streamingError = false;
		InputStream in = null, brin = null;
		OutputStream out = null;
		try {
		    in = cnx.getInputStream();
		    brin = new BufferedInputStream(in);
		    out = response.getOutputStream();
		    int bytesRead  = -1;
		    byte[] buffer = new byte[4096];
		    // Reads 4096-byte chunks until end of stream; chunksThrough counts reads, not network
		    // packets.
		    while ((bytesRead = brin.read(buffer)) != -1) {
		    	bytesThrough += bytesRead;
		    	chunksThrough++;
		        out.write(buffer, 0, bytesRead);
		    }
		    out.flush();
		} 
		catch (IOException e) {
			streamingError = true;
			String errTxt = U.stringifyException(e);
			// A broken pipe is logged briefly without a stack trace, as it usually means the
			// client went away mid-download.
			if (errTxt.contains("Broken pipe")) {
				logger.error("Client aborted transfer");
			} else {
				logger.error("Back2back", e);
			}
		} finally {
		    U.close(brin);
		    U.close(in);
		    U.close(out);
		}
		// Only set here, so the streaming time in report is negative when no data copy took place.
		finishedAt = System.currentTimeMillis();
	}

	
	
	public String report() {
		return Str.str(
				"HTTP Status: " +status, 
				" Downloaded:",
				bytesThrough+"",
				" bytes in ",
				chunksThrough + "",
				" chunks\n",
				"Errors: ",
				""+connectionError,
				" Broken dl:"+streamingError,
				"\n",
				"Took: "+(connectedAt - startedAt),"ms connection - ",  (finishedAt - connectedAt) + "ms streaming"
				);
	}

}
