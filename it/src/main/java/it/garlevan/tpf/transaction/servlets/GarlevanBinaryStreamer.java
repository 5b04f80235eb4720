package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LBlob;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Servlet MIME BINARY STREAMER.
 * <p>
 * Shares the LBlob of a LContext with a browser.<br>
 * 
 * In order to use, in the servlet XML definition file, make sure to have the following lines:<br>
 * <pre>
 *  &lt;servlet&gt;
 *    &lt;servlet-name&gt;GarlevanBinaryStreamer&lt;/servlet-name&gt;
 *    &lt;servlet-class&gt;it.garlevan.tpf.transaction.servlets.GarlevanBinaryStreamer&lt;/servlet-class&gt;
 *    &lt;load-on-startup&gt;0&lt;/load-on-startup&gt;
 *  &lt;/servlet&gt;
 *  
 *  &lt;servlet-mapping&gt;
 *   &lt;servlet-name&gt;GarlevanBinaryStreamer&lt;/servlet-name&gt;
 *   &lt;url-pattern&gt;/servlet/GarlevanBinaryStreamer&lt;/url-pattern&gt;
 *  &lt;/servlet-mapping&gt;
 * </pre>
 */
public class GarlevanBinaryStreamer extends HttpServlet {
	// //////////////////////////////////////////////////////////// 
	// COSTANTI
	// //////////////////////////////////////////////////////////// 
	static final Logger logger = LoggerFactory.getLogger(GarlevanBinaryStreamer.class);
	private static final int DEFAULT_BUFFER_SIZE = 10240; // ..bytes = 10KB.
	private static final long DEFAULT_EXPIRE_TIME = 604800000L; // ..ms = 1 week.
	private static final String MULTIPART_BOUNDARY = "__ACME_TPF_MULTIPART__";

	
	// //////////////////////////////////////////////////////////// 
	// OVERRIDE 
	// //////////////////////////////////////////////////////////// 
	public void init() throws ServletException {
		return;
	}
	
	/** Handle "GET" method requests from HTTP clients */ 
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException  {
		serveRequest("GET", request, response);
	}
	
	/** Handle "POST" method requests from HTTP clients */
	public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
		serveRequest("POST", request, response);
	}
	
	// //////////////////////////////////////////////////////////// 
	// REQUESTS 
	// //////////////////////////////////////////////////////////// 
	public void serveRequest(String stHttpMethod, HttpServletRequest request, HttpServletResponse response) {
		long lStart = System.currentTimeMillis();
		HttpSession session 	= request.getSession(true);
		String stNomeChiave		= request.getQueryString();
		
		LContext ctx 			= (LContext)session.getAttribute("TPF_CONTESTO");
		LBlob blob 				= (LBlob)ctx.get(stNomeChiave);

		if (blob.isFile())
			sendDiskFile(blob, request, response);
		else
			sendByteStream(blob, request, response);

		long lEnd = System.currentTimeMillis();

		myLog(request, "File sent in: " + (lEnd - lStart) + " ms ");
		return;
	}
	
	private void sendByteStream(LBlob blob, HttpServletRequest request, HttpServletResponse response) {
		BufferedOutputStream boStrm = null;

		myLog(request, "Streaming RAM-backed file: '" + blob.getNomeOggetto() + "' -  type : '" + blob.getMimeType() + "'");
		try {
			setHeadersMimeFilenameSize(
					response, HttpServletResponse.SC_OK, 
					blob.getMimeType(),"",blob.getNomeOggetto(),blob.getBlobSize());										
			
			OutputStream outStrm = response.getOutputStream();
			boStrm = new BufferedOutputStream(outStrm);			
			boStrm.write(blob.getBlob(), 0, blob.getBlobSize());			
			
			U.close(boStrm);
			
		} catch (Exception exception) {
			myLogErr(request, U.stringifyException(exception));
		}

		myLog(request, "File sent");
		
		return;
	}
	
	// /////////////////////////////////////////////////////////////// 
	// JavaBlobServlet
	// /////////////////////////////////////////////////////////////// 
	/**
	 * Serve Disk Files.
	 */	
	public static void sendDiskFile(LBlob blob, HttpServletRequest request, HttpServletResponse response) {
		String stMimeType 		= blob.getMimeType();
		String stFilePath 		= blob.getFile();
		String stOggetto 		= blob.getNomeOggetto();		
		String stFiltro 		= blob.getExecutableFilter();
		
		try {
			if (!stFiltro.isEmpty())
				sendDiskFile_classic(blob, request, response);
			else
				sendDiskFile_range(request, response, stFilePath, stMimeType, stOggetto);
		} catch (IOException exception) {
			logger.error("Error processing file:"+stFilePath, exception);
		}
		return;
	}
	

	
	/**
	 * Serve a file in the default mode, optionally passing it through an executable filter.
	 * @param blob The blob describing the file to send
	 * @param request The original request
	 * @param response The servlet response
	 */	
	
	public static void sendDiskFile_classic(LBlob blob, HttpServletRequest request, HttpServletResponse response) {
		InputStream inStrm = null;
		BufferedInputStream bufStrm = null;
		BufferedOutputStream boStrm = null;
		OutputStream outStrm = null;

		String stMimeType 		= blob.getMimeType();
		String stFilePath 		= blob.getFile();
		String stOggetto 		= blob.getNomeOggetto();
		String stFiltro 		= blob.getExecutableFilter();
		
		myLog(request, "Sending file: '" + stFilePath + "' - Under the name: '" + stOggetto + "' - Filtered with: '" + stFiltro + "'");
				
		try {
			// ---------------------------
			// Usare il filtro o no?
			// ---------------------------
			if (blob.usesExecutableFilter()) 
				inStrm = getInputStreamFromFilter(stFiltro, stFilePath);
			else
				inStrm = getInputStreamFromFile(stFilePath);
			
			bufStrm = new BufferedInputStream(inStrm);
			outStrm = response.getOutputStream();
			boStrm = new BufferedOutputStream(outStrm);

			int nBytesLetti = 0;
			int nLunghezzaContenuto = 0;

			myLog(request, "Now sending: Mime: '" + stMimeType + "'");

			setHeadersMimeFilenameSize(
					response, HttpServletResponse.SC_OK, 
					stMimeType,"",stOggetto,-1);

			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];
			while (-1 != (nBytesLetti = bufStrm.read(buffer, 0, buffer.length))) {
				boStrm.write(buffer, 0, nBytesLetti);
				nLunghezzaContenuto += nBytesLetti;
			}
			
			myLog(request, "All sent. Content length: " + nLunghezzaContenuto  + " bytes");
			
		} catch (Exception exception) {
			if (! U.stringifyException(exception).contains("ClientAbortException:"))
				myLogErr(request, U.stringifyException(exception));
		} finally {
			U.close(inStrm);
			U.close(bufStrm);
			U.close(boStrm);
		}
		
		return;
	}
	
	public static InputStream getInputStreamFromFile(String stFile) throws FileNotFoundException {
		return new FileInputStream(stFile);
	}
	
	public static InputStream getInputStreamFromFilter(String stFiltro, String stFile) throws TechException {
		Process pro = null;
		OutputStream outStrm = null;
		InputStream inStrm = null;
		InputStream errStrm = null;
			
		try {
			String[] saCmd = new String[] { stFiltro, stFile };
			pro = Runtime.getRuntime().exec(saCmd);
			outStrm = pro.getOutputStream();
			errStrm = pro.getErrorStream();
			inStrm = pro.getInputStream();
			return inStrm;
		} catch (Throwable th) {
			U.close(inStrm);
			throw new TechException(U.stringifyException(th));
		} finally {
			U.close(outStrm);
			U.close(errStrm);
		}
	}
	
	public static void setHeadersMimeFilenameSize(HttpServletResponse response, int nHttpStatus, String stMIME, String stEncoding, String stFilename, int nSize) {
		
		String result = stMIME;

		if (stEncoding.length() > 0) {
			result = result + "; charset=\""+stEncoding+"\"";
		}
		if (stFilename.length() > 0) {
			result = result + "; name=\""+stFilename+"\"";
		}
		
		response.setContentType(result);
				
		if (nSize > 0) {
			response.setContentLength(nSize);
		}
		

		if (stFilename.length() > 0) {
			response.setHeader("Content-Location", stFilename);
			response.setHeader("Content-disposition", "inline; filename=\"" + stFilename + "\"");
		}
				
		if (nHttpStatus == 0) {
			nHttpStatus = HttpServletResponse.SC_OK;
		}		
		response.setStatus(nHttpStatus);
		
		return;
	}
	
	// /////////////////////////////////////////
	// STANDARD TOOLS
	// /////////////////////////////////////////

	private static void myLogErr(HttpServletRequest request, String stMsg) {
		myLogErr(request, stMsg,"");
	}

	private static void myLogErr(HttpServletRequest request, String stMsg, String stDettagli) {
		logger.error("[{}] {} {}", (request == null ? "-" : request.getSession(false).getId()), stMsg, stDettagli);
		return;
	}

	private static void myLog(HttpServletRequest request, String stMsg) {
		myLog(request, stMsg,"");
	}

	// Debug logging is disabled.
	private static void myLog(HttpServletRequest request, String stMsg, String stDettagli) {
	}
	
	// /////////////////////////////////////////
		// MIME STREAMING DI SUPPORTO
		// /////////////////////////////////////////
		protected static class ByteRange {

			long start;
			long end;
			long length;
			long total;

			public ByteRange(long start, long end, long total) {
				this.start = start;
				this.end = end;
				this.length = end - start + 1;
				this.total = total;
			}

			
		}
		
		
		private static void sendDiskFile_range(HttpServletRequest request, HttpServletResponse response, String stFilename, String stMimeType, String stOggetto) throws IOException {
			
			myLog(request, "Streaming disk file: '" + stFilename + "' - Under the name: '" + stOggetto + "' ");

			// Validate and open File -----------------------------------------------------
			File file = new File(stFilename);
			if (!file.exists()) {
				response.sendError(HttpServletResponse.SC_NOT_FOUND);
				return;
			}
			
			String filename = stOggetto;
			if (filename.isEmpty()) {
				filename = file.getName();
			}
			long length = file.length();
			long lastModified = file.lastModified();
			String eTag = filename + "_" + length + "_" + lastModified;
			
			// Validate request headers caching -------------------------------------------
			// If-None-Match header should contain "*" or ETag. If so, then return 304.
			String ifNoneMatch = request.getHeader("If-None-Match");
			if (ifNoneMatch != null && matches(ifNoneMatch, eTag)) {
				response.setHeader("ETag", eTag); // Required in 304.
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			
			// If-Modified-Since header should be greater than LastModified. If so, then return 304.
			// This header is ignored if any If-None-Match header is specified.
			long ifModifiedSince = request.getDateHeader("If-Modified-Since");
			if (ifNoneMatch == null && ifModifiedSince != -1 && ifModifiedSince + 1000 > lastModified) {
				response.setHeader("ETag", eTag); // Required in 304.
				response.sendError(HttpServletResponse.SC_NOT_MODIFIED);
				return;
			}
			
			// Validate request headers for resume ----------------------------------------
			// If-Match header should contain "*" or ETag. If not, then return 412.
			String ifMatch = request.getHeader("If-Match");
			if (ifMatch != null && !matches(ifMatch, eTag)) {
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
				return;
			}
			
			// If-Unmodified-Since header should be greater than LastModified. If not, then return 412.
			long ifUnmodifiedSince = request.getDateHeader("If-Unmodified-Since");
			if (ifUnmodifiedSince != -1 && ifUnmodifiedSince + 1000 <= lastModified) {
				response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED);
				return;
			}
			
			// Validate and process range -------------------------------------------------
			// Prepare some variables. The full Range represents the complete file.
			ByteRange full = new ByteRange(0, length - 1, length);
			List<ByteRange> ranges = new ArrayList<ByteRange>();
			
			// Validate and process Range and If-Range headers.
			String range = request.getHeader("Range");
			if (range != null) {

				// Range header should match format "bytes=n-n,n-n,n-n...". If not, then return 416.
				if (!range.matches("^bytes=\\d*-\\d*(,\\d*-\\d*)*$")) {
					response.setHeader("Content-Range", "bytes */" + length); // Required in 416.
					response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
					return;
				}
			
				// If-Range header should either match ETag or be greater then LastModified. If not,
				// then return full file.
				String ifRange = request.getHeader("If-Range");
				if (ifRange != null && !ifRange.equals(eTag)) {
					try {
						long ifRangeTime = request.getDateHeader("If-Range"); // Throws IAE if invalid.
						if (ifRangeTime != -1 && ifRangeTime + 1000 < lastModified) {
							ranges.add(full);
						}
					} catch (IllegalArgumentException ignore) {
						ranges.add(full);
					}
				}

				// If any valid If-Range header, then process each part of byte range.
				if (ranges.isEmpty()) {
					for (String part : range.substring(6).split(",")) {
						// Assuming a file with length of 100, the following examples returns bytes at:
						// 50-80 (50 to 80), 40- (40 to length=100), -20 (length-20=80 to length=100).
						long start = sublong(part, 0, part.indexOf("-"));
						long end = sublong(part, part.indexOf("-") + 1, part.length());

						if (start == -1) {
							start = length - end;
							end = length - 1;
						} else if (end == -1 || end > length - 1) {
							end = length - 1;
						}

						// Check if Range is syntactically valid. If not, then return 416.
						if (start > end) {
							response.setHeader("Content-Range", "bytes */" + length); // Required in 416.
							response.sendError(HttpServletResponse.SC_REQUESTED_RANGE_NOT_SATISFIABLE);
							return;
						}

						// Add range.
						ranges.add(new ByteRange(start, end, length));
					}
				}
			}
			
			// Prepare and initialize response --------------------------------------------
			// Get content type from the blob and set default GZIP support and content disposition.
			String contentType = stMimeType;
			boolean acceptsGzip = false;
			String disposition = "inline";
			
			// If content type is unknown, then set the default value.
			if (contentType == null) {
				contentType= "application/octet-stream";
			}
			
			// If content type is text, then determine whether GZIP content encoding is supported by
			// the browser and expand content type with the one and right character encoding.
			if (contentType.startsWith("text")) {
				String acceptEncoding = request.getHeader("Accept-Encoding");
				acceptsGzip = acceptEncoding != null && accepts(acceptEncoding, "gzip");
				contentType += ";charset=UTF-8";
			} 
			
			// Else, expect for images, determine content disposition. If content type is supported by
			// the browser, then set to inline, else attachment which will pop a 'save as' dialogue.
			else if (!contentType.startsWith("image")) {
				String accept = request.getHeader("Accept");
				disposition = accept != null && accepts(accept, contentType) ? "inline" : "attachment";
			}
			
			// Initialize response.
			response.reset();
			response.setBufferSize(DEFAULT_BUFFER_SIZE);
			response.setHeader("Content-Disposition", disposition + ";filename=\"" + filename + "\"");
			response.setHeader("Accept-Ranges", "bytes");
			response.setHeader("ETag", eTag);
			response.setDateHeader("Last-Modified", lastModified);
			response.setDateHeader("Expires", System.currentTimeMillis() + DEFAULT_EXPIRE_TIME);
			
			// Send requested file (part(s)) to client ------------------------------------
			// Prepare streams.
			RandomAccessFile input = null;
			OutputStream output = null;
			
			try {
				// Open streams.
				input = new RandomAccessFile(file, "r");
				output = response.getOutputStream();
				
				if (ranges.isEmpty() || ranges.get(0) == full) {
					
					// Return full file.
					ByteRange r = full;
					response.setContentType(contentType);
					response.setHeader("Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
	
					if (acceptsGzip) {
						// The browser accepts GZIP, so GZIP the content.
						response.setHeader("Content-Encoding", "gzip");
						output = new GZIPOutputStream(output, DEFAULT_BUFFER_SIZE);
					} else {
						// Content length is not directly predictable in case of GZIP.
						// So only add it if there is no means of GZIP, else browser will hang.
						response.setHeader("Content-Length", String.valueOf(r.length));
					}
	
					// Copy full range.
					copy(input, output, r.start, r.length);
					
				} else if (ranges.size() == 1) {

					// Return single part of file.
					ByteRange r = ranges.get(0);
					response.setContentType(contentType);
					response.setHeader("Content-Range", "bytes " + r.start + "-" + r.end + "/" + r.total);
					response.setHeader("Content-Length", String.valueOf(r.length));
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206.
	
					// Copy singel part range.
					copy(input, output, r.start, r.length);
					
				} else {
					
					// Return multiple parts of file.
					response.setContentType("multipart/byteranges; boundary=" + MULTIPART_BOUNDARY);
					response.setStatus(HttpServletResponse.SC_PARTIAL_CONTENT); // 206.
					
					// Cast back to ServletOutputStream to get the easy println methods.
					ServletOutputStream sos = (ServletOutputStream)output;

					// Copy multi part range.
					for (ByteRange r : ranges) {
						// Add multipart boundary and header fields for every range.
						sos.println();
						sos.println("--" + MULTIPART_BOUNDARY);
						sos.println("Content-Type: " + contentType);
						sos.println("Content-Range: bytes " + r.start + "-" + r.end + "/" + r.total);

						// Copy single part range of multi part range.
						copy(input, output, r.start, r.length);
					}

					// End with multipart boundary.
					sos.println();
					sos.println("--" + MULTIPART_BOUNDARY + "--");
				}
			} finally {
				U.close(output);
				U.close(input);
			}
		}

		/**
		 * Returns true if the given accept header accepts the given value.
		 * @param acceptHeader The accept header.
		 * @param toAccept The value to be accepted.
		 * @return True if the given accept header accepts the given value.
		 */
		private static boolean accepts(String acceptHeader, String toAccept) {
			String[] acceptValues = acceptHeader.split("\\s*([,;])\\s*");
			Arrays.sort(acceptValues);
			return Arrays.binarySearch(acceptValues, toAccept) > -1
				|| Arrays.binarySearch(acceptValues, toAccept.replaceAll("/.*$", "/*")) > -1
				|| Arrays.binarySearch(acceptValues, "*/*") > -1;
		}

		/**
		 * Returns true if the given match header matches the given value.
		 * @param matchHeader The match header.
		 * @param toMatch The value to be matched.
		 * @return True if the given match header matches the given value.
		 */
		private static boolean matches(String matchHeader, String toMatch) {
			String[] matchValues = matchHeader.split("\\s*,\\s*");
			Arrays.sort(matchValues);
			return Arrays.binarySearch(matchValues, toMatch) > -1
				|| Arrays.binarySearch(matchValues, "*") > -1;
		}

		/**
		 * Returns a substring of the given string value from the given begin index to the given end
		 * index as a long. If the substring is empty, then -1 will be returned
		 * @param value The string value to return a substring as long for.
		 * @param beginIndex The begin index of the substring to be returned as long.
		 * @param endIndex The end index of the substring to be returned as long.
		 * @return A substring of the given string value as long or -1 if substring is empty.
		 */
		private static long sublong(String value, int beginIndex, int endIndex) {
			String substring = value.substring(beginIndex, endIndex);
			return (substring.length() > 0) ? Long.parseLong(substring) : -1;
		}

		/**
		 * Copy the given byte range of the given input to the given output.
		 * @param input The input to copy the given range to the given output for.
		 * @param output The output to copy the given range from the given input for.
		 * @param start Start of the byte range.
		 * @param length Length of the byte range.
		 * @throws IOException If something fails at I/O level.
		 */
		private static void copy(RandomAccessFile input, OutputStream output, long start, long length) throws IOException {
			int bytesRead;
			byte[] buffer = new byte[DEFAULT_BUFFER_SIZE];

			if (input.length() == length) {
				// Write full range.
				while ((bytesRead = input.read(buffer)) > 0) {
					output.write(buffer, 0, bytesRead);
				}
			} else {
				// Write partial range.
				input.seek(start);
				long toRead = length;

				while ((bytesRead = input.read(buffer)) > 0) {
					if ((toRead -= bytesRead) > 0) {
						output.write(buffer, 0, bytesRead);
					} else {
						output.write(buffer, 0, (int) toRead + bytesRead);
						break;
					}
				}
			}
		}


}
