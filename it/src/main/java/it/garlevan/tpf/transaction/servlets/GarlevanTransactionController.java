package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.Web;
import it.garlevan.tpf.common.containers.LBlob;
import it.garlevan.tpf.common.containers.LChecks;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LErrors;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.containers.LVerb;
import it.garlevan.tpf.common.containers.LVerbChosen;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.RedirectingException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.common.interfaces.TpfProcessorInterface;
import it.garlevan.tpf.presentation.html.XssFilter;
import it.garlevan.tpf.transaction.servlets.common.ServletEnvironment;
import it.garlevan.tpf.transaction.servlets.svc.TpfSvcExecutor;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The GarlevanTransactionController is the default controller.
 * The main method is serveRequest.
 * 
 * There are two main flows:
 * - Classic flow: synchronize on session. Parse "VERB" in request, execute, do things, return.
 * - WebService flow: synchronize on session only if the verb requires it. Do whatever is dictated 
 *                    by the WebService based on the URL (the request is parsed to understand what to do).
 * 
 */
public class GarlevanTransactionController extends HttpServlet
{
   final ServletEnvironment     ENV    = new ServletEnvironment();
   final static Logger          logger = LoggerFactory.getLogger(GarlevanTransactionController.class);
   
   // =========================================================================
   // == Init/destroy
   // =========================================================================
   
   @Override
   public void init() throws ServletException
   {
      ENV.init(this);
      setupOrDestroyContext(true, getServletContext());
   } // init
   
   @Override
   public void destroy()
   {
      ENV.destroy(this);
      setupOrDestroyContext(false, getServletContext());
   } // destroy
   
   // =========================================================================
   // == Request Management
   // =========================================================================

   @Override
   public void doGet (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      serveRequestWrapper("GET", request, response);
   }
   @Override
   public void doPost (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      serveRequestWrapper("POST", request, response);
   }
   @Override
   public void doPut (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      serveRequestWrapper("PUT", request, response);
   }
   @Override
   public void doDelete (HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
   {
      serveRequestWrapper("DELETE", request, response);
   }
   
   // =========================================================================
   // == Transaction runner
   // =========================================================================

   /**
    * Core verb-runner for a verb.
    * 
    * This will instantiate TpfProcessorInterface classes and run doRun.
    * 
    * If something goes wrong, it will be intercepted and the processing resolved properly.
    * 
    * May return a url (e.g. if a RedirectingException is thrown or if a UserException is thrown). 
    * Other exceptions will ALSO be honoured and a destination url (redirect url) will be computed.
    */
   public String runVerb (LVerb verb, HttpServletRequest request, ServletContext context, Connection connection, HttpSession session)
   {
      List classi = verb.getClassi();

// ==============================================================================
// EXECUTION BLOCK
// ==============================================================================
      long t1 = 0;
      for (int i = 0; i < classi.size(); i++)
      {
         String  className = (String) classi.get(i);
         myLog(request, "Instantiating class", className);
         boolean isInstantiated = false;
         try
         {
            TpfProcessorInterface tpi = (TpfProcessorInterface) U.newInstance(className);
            isInstantiated = true;
            t1 = System.currentTimeMillis();
            tpi.doRun(request, context, connection);
            long ms = System.currentTimeMillis() - t1;
            myLog(request, "Class '"+className+"' runs in "+ms+"  ms");
         }
         catch (ClassCastException e)
         {
            String errMsg = "";
            if (isInstantiated)
               errMsg = "Class cast exception '"+className+"' - "+U.stringifyException(e);
            else
               errMsg = "The class '"+className+"' does not implement TpfProcessorInterface.";
            
            raiseErr(session, request, errMsg);
            return tpfErrorPageOrRestart();
         }
         catch (OptiLockException e1)
         {
            raiseErr(session, request, "Error: optilock violation in class  '"+className+"'. "+e1.toString());
            long ms = System.currentTimeMillis() - t1;
            myLog(request, "Class '"+className+"' runs in "+ms+"  ms");
            return tpfErrorPage();
         }
         catch (TechException e1)
         {
            raiseErr(session, request, "Error (tech) in class '"+className+"'. "+U.stringifyException(e1));
            long ms = System.currentTimeMillis() - t1;
            myLog(request, "Class '"+className+"' runs  in "+ms+"  ms");
            return tpfErrorPage();
         }
         catch (NullPointerException e1)
         {
            raiseErr(session, request, "Error (null) in class '"+className+"'. "+U.stringifyException(e1));
            long ms = System.currentTimeMillis() - t1;
            myLog(request, "Class '"+className+"' runs in "+ms+"  ms");
            return tpfErrorPage();
         }
         catch (RedirectingException reEx)
         {
            long ms = System.currentTimeMillis() - t1;
            myLog(request, "Class '"+className+"' runs in  "+ms+"  ms");
            myLog(request, "Redirect asked: -> "+reEx.getUrl());
            return reEx.getUrl();
         }
         catch (UserException userEx)
         {
            String errSingola = userEx.asLocalizedMsg(session == null ? null : (LDecoder) session.getAttribute("TPF_DECODER"));
            myLog(request, "UserException", errSingola);
            raiseErr(session, request, errSingola);
            if (session == null)
               return tpfErrorPage();

            // Ritorna alla pagina precedente
            String s = Str.s(XssFilter.getHeader(request, "referer"));
            if (s.indexOf(".jsp")>0)
            {
               myLog(request, "Previous page: local jsp.");
               return s;
            }
            else
            {
               myLog(request, "Previous page: non local jsp.");
               s = (String) session.getAttribute("TPF_LAST_PAGE");
               if (s==null)
               {
                  s = verb.getDefaultPrevPage();
                  if (s.length() == 0)
                  {
                     myLog(request, "Missing prev page: restarting.");
                     raiseErr(session, request, "No previous page for:"+errSingola);
                     s = ENV.stTransazioneDiPartenza+".do";
                  }
               }
               return s;
            }
         }
         catch (Throwable e)
         {
            raiseErr(session, request, "Error (Throwable) in class '"+className+"'. "+U.stringifyException(e));
            long ms = System.currentTimeMillis() - t1;
            myLog(request, "Class '"+className+"' runs  in "+ms+"  ms");
            return tpfErrorPage();
         }
      }
      return "";
// ==============================================================================
   }

   // =========================================================================
   // == Main business methods
   // =========================================================================
   
   /**
    * Wrapper for serveRequest - will catch exceptions and redirect to $WEBAPP/sys_errore.jsp.
    * @param method the HTTP method ("GET", "POST" etc)
    * @param request the http request
    * @param response the http response
    */
   public void serveRequestWrapper (String method, HttpServletRequest request, HttpServletResponse response)
   {
      try {  serveRequest(method, request, response); } 
      catch (Throwable e)
      {
         String x = U.stringifyException(e);
         if (request!=null)
         {
            try {
               raiseErr(request.getSession(true), request, x);
               String redir = risolviDestinazione("$WEBAPP/sys_errore.jsp", request, false);
               response.sendRedirect(redir); 
            } 
            catch (Throwable e1)
            {
               logger.error(" ============ serveRequestWrapper: redirect error - original error ======\n" + x + 
                     "\n ============ serveRequestWrapper: redirect error - redirect error ======\n" + U.stringifyException(e1) + "\n ============ end serveRequestWrapper: redirect error   ======");
            }
         }
         else
         {
            logger.error(" ============ serveRequestWrapper: request is null!!! ======\n" + x + "\n ============ end serveRequestWrapper   ======");
         }
      }
   }
   
   /**
    * The main method to serve a servlet request.
    * @param method the HTTP method ("GET", "POST" etc)
    * @param request the http request
    * @param response the http response
    */
   public void serveRequest (String method, HttpServletRequest request, HttpServletResponse response) 
   {
      // Get the ServletContext anyway.
      ServletContext context = getServletContext();

      // Encoding di default della request
      try { request.setCharacterEncoding(ENV.stEncodingRequest); } 
      catch (UnsupportedEncodingException e)
      {
         // Non dovrebbe succedere - solo log
         logger.error(U.stringifyException(e));
      }
      
      // Chiedi verbo
      LVerbChosen verboEParam = getVerboEParam(request);
      String verbo = verboEParam.getVerbo();
      LVerb currentVerb = (LVerb) ENV.hmVerbi.get(verbo);

      // ======================================================================
      // Richiesta di Web Service
      // ======================================================================
      // - isWebService viene testato prima di isSynchronized.
      if (currentVerb != null && currentVerb.getIsWebservice())
      {
         // Se richiesto, crea una sessione
         HttpSession session = null;
         if (currentVerb.getRequiresSession())
            session = request.getSession(true);
         
         // Synchronized...
         if (currentVerb.getIsSynchronized() && session!=null)
         {
            String objLock = Str.s(session.getId()).intern();
            long t0 = System.currentTimeMillis();
            
            synchronized (objLock)
            {
               logIfLockedTooLong(t0, verboEParam, objLock);
               TpfSvcExecutor.runService(currentVerb, request, response, session, context, ENV.stJdbcDriver, ENV.stJdbcUrl);
            }
         }
         else 
            TpfSvcExecutor.runService(currentVerb, request, response, session, context, ENV.stJdbcDriver, ENV.stJdbcUrl);
      }
      else
      {
         // ======================================================================
         // Chiamata normale: Sincronizza sulla sessione
         // ======================================================================
         HttpSession session = request.getSession(true);
         String objLock = session.getId().intern();
         long t0 = System.currentTimeMillis();
         
         synchronized (objLock)
         {
            logIfLockedTooLong(t0, verboEParam, objLock);
            processClassicSynchronizedRequest(request, session, verboEParam, context, response);
         }
      }
   }
   
   /**
    * Raises an error message if the time necessary to get the synchronized object is too long
    * @param startingTime starting time (used to compute elapsed time)
    * @return elapsed time
    */
   private long logIfLockedTooLong(long startingTime, LVerbChosen verboEParam, String objLock)
   {
      long t1 = System.currentTimeMillis() - startingTime;
      if (t1 > 100)
      {
         String verbo = verboEParam.getVerbo();
         logger.error("Request '"+verbo+"' waited "+t1+"ms on session "+objLock);
      }
      return t1;
   }
   
   /**
    * Process a classic (that is, NON WebService) request.
    */
   private void processClassicSynchronizedRequest(HttpServletRequest request, HttpSession session, 
         LVerbChosen verboEParam, ServletContext context, HttpServletResponse response)
   {
      long t1 = System.currentTimeMillis();
      Connection connection = null;
      int        isNewSession = 0;
      String     destinazione = "";
      logInvocazioneServlet(request, session);

      // Get context from session...
      LContext contesto = (LContext) session.getAttribute("TPF_CONTESTO");

      if (contesto == null)
      {
         // Crea
         contesto  = new LContext();
         session.setAttribute("TPF_CONTESTO", contesto);
         isNewSession = 1;
      }

      // Ogni singolo giro, potrebbe cambiare la licenza: la fissa.
      contesto.putS("SYS_LIC_appl", ENV.stLicAppl);
      contesto.putS("SYS_LIC_user", ENV.stLicUtente);
      contesto.putS("SYS_LIC_keys", ENV.stLicChiavi);
      contesto.putS("SYS_LIC_scad", ENV.stLicDataScad);
      contesto.putS("SYS_LIC_plex", ENV.stPlexId);
      
      LUser    lu = (LUser) session.getAttribute("TPF_USER");
      if (lu == null)
      {
         // Crea
         lu = new LUser();
         session.setAttribute("TPF_USER", lu);
      }
      
      // Azzera l'errore della precedente esecuzione
      session.removeAttribute("TPF_ERRORI");

      String verbo = verboEParam.getVerbo();
      contesto.putS("TPF_VERBO", verbo);
      contesto.putS("TPF_XPAR1", verboEParam.getReqParam());
      contesto.putS("SYS_URL_CHIAMATA", verboEParam.getUrlChiamata());
      myLog(request, "Asked for verb", verbo);

      // Cerca verbo in memoria.
      LVerb currentVerb = (LVerb) ENV.hmVerbi.get(verbo);
      
      // Se il verbo non è stato trovato, vai in errore.
      if (currentVerb == null)
      {
         raiseErr(session, request, "The verb '"+verbo+"' was not found.");
         destinazione = tpfErrorPageOrRestart();
      }
      else
      {
         boolean verboConsentito = true;
         
         // Verifica se il verbo è un verbo di avvio e se la sessione è nuova, nel qual caso err.
         if (!currentVerb.getEstVerboAvvio()  &&  (isNewSession == 1))
         {
            raiseErr(session, request, "The verb '"+verbo+"' does not allow the creation of a new session.");
            destinazione = tpfErrorPageOrRestart();
            verboConsentito = false;
         }
         
         // Verifica se il verbo richiede una chiave.
         if (currentVerb.getChiaveRichiesta().length() > 0  &&  (!lu.hasKey(currentVerb.getChiaveRichiesta()) ))
         {
            raiseErr(session, request, "The verb '"+verbo+"' requires a key that the current user does not hold.");
            myLog(request, "[ERR] Requested key not found", currentVerb.getChiaveRichiesta());
            destinazione = tpfErrorPageOrRestart();
            verboConsentito = false;
         }

         // JDBC (la password eventualmente presente nell'URL non viene loggata)
         myLog(request, "JDBC Driver", ENV.stJdbcDriver);
         String jdbcUrlLog = ENV.stJdbcUrl == null ? null : ENV.stJdbcUrl.replaceAll("(?i)(password=)[^&;]*", "$1***");
         myLog(request, "JDBC URL", jdbcUrlLog);
         
         long t3 = System.currentTimeMillis();
         try
         {
            connection = SQL.openConnection(ENV.stJdbcDriver, ENV.stJdbcUrl);
         }
         catch (Throwable e)
         {
            raiseErr(session, request, "Error JDBC:"+e.toString());
            destinazione = "$WEBAPP/sys_errore.jsp";
         }
         long t4 = System.currentTimeMillis();         
         myLog(request, "JDBC startup (ms)", ""+(t4-t3));
         myLog(request, "Before JDBC (ms)", ""+(t3-t1));
         if (verboConsentito)
         {
            pulisceChiavi(contesto, currentVerb.getListaPrefissiDaPulire());
            riceviDaRequest(contesto, request, currentVerb);
         }
         
         // === verb executor ============
         if (destinazione.length() == 0)
            destinazione = runVerb(currentVerb, request, context, connection, session);
         // ==============================
      }

// ==============================================================================
// CHIUDE JDBC
// ==============================================================================
      SQL.closeConnection(connection);
      
// ==============================================================================
// DETERMINA LA PAGINA DI DESTINAZIONE
// ==============================================================================
      if (destinazione.length() == 0)
      {
         // Risolve la destinazione.
         String paginaChiave = contesto.getS("SYS_DESTINAZIONE");
         if (paginaChiave.trim().length()==0)
            paginaChiave = "DEFAULT";
         if (currentVerb!=null)
            destinazione = currentVerb.getPaginaDestinazione(paginaChiave);
         else
            logger.error("Verb appears to be null trying to set destination page.");
         contesto.putS("SYS_DESTINAZIONE", "");
         if (destinazione == null)
         {
            raiseErr(session, request, "Missing destination page for key '"+paginaChiave+"' with verb '"+verbo+"'");
            destinazione = tpfErrorPageOrRestart();
         }
      }
      
// ==============================================================================
// ESEGUE IL RINVIO
// ==============================================================================
      try
      {
         myLog(request, "Destination page", destinazione);
         
         // Forward se richiesto + nessun errore
         boolean estForward = false;
         if (currentVerb != null)
         {
            Object o = session.getAttribute("TPF_ERRORI");
            if (o == null)
            {
               estForward = currentVerb.getEstForward();
            }
         }
         session.setAttribute("TPF_LAST_PAGE", destinazione);
         String baseUrl = risolviDestinazione(destinazione, request, estForward);

         boolean sessioneAbbandonata = contesto.defined("SYS_SESSION_ABANDON");
         String directPrint = contesto.getS("SYS_DIRECT_PRINT");
         int    directPrintRcode = contesto.getI("SYS_DIRECT_PRINT_RCODE");
         
         String filePrint = contesto.getS("SYS_FILE_PRINT");
         String dtp_mimeType = contesto.getS("SYS_MIME_TYPE");
         String dtp_encoding = contesto.getS("SYS_ENCODING");
         String fp_filePrintFilename = contesto.getS("SYS_FILE_PRINT_FILENAME");
         String fp_filePrintFilter = contesto.getS("SYS_FILE_PRINT_FILTER");
         String dtp_directPrintFilename = contesto.getS("SYS_DIRECT_PRINT_FILENAME");
         
         long currentTime = System.currentTimeMillis();
         logExecTime(request, verbo, currentTime, t1);
         
         if (directPrint.length()>0) 
            doDirectPrintSafely(request, response, contesto, directPrint, directPrintRcode, dtp_mimeType, dtp_encoding, dtp_directPrintFilename);
         else if (filePrint.length()>0)
            doFilePrintSafely(request, response, contesto, filePrint, dtp_mimeType, fp_filePrintFilename, fp_filePrintFilter);
         else
            redirectOrForward(estForward, baseUrl, request, response);
            
         if (sessioneAbbandonata)
         {
            myLog(request, "Abandon current session.");
            session.invalidate();
         }
      } 
      catch (Exception e)
      {
         logger.error("Fwd exception", e);
      }
   }

   /** 
    * Sends a dynamic page a client (printing immediately). May be dangerous for large files.
    * This will also write any "catch all" exceptions to the log.
    */
   private void doDirectPrintSafely(HttpServletRequest request, HttpServletResponse response, LContext contesto, String directPrint,
         int directPrintRcode, String dtp_mimeType, String dtp_encoding, String dtp_directPrintFilename) throws IOException
   {
      try { streamHtmlContext(dtp_mimeType, directPrintRcode, dtp_encoding, request, directPrint, dtp_directPrintFilename, response); } 
      catch (Throwable e1)
      {
         logger.error("Error while streaming HTML contents: "+e1.getMessage());
         logger.info("Actual error occurred while streaming: "+U.stringifyException(e1));
      }
      
      // Pulisce
      cleanupFileStreamingVars(contesto);
   }
   
   /**
    * Sends a file from disk to a client. May be dangerous for large files.
    */
   private void doFilePrintSafely(HttpServletRequest request, HttpServletResponse response, LContext contesto, String filePrint, String dtp_mimeType, String fp_filePrintFilename, String fp_filePrintFilter)
   {
      try { streamFileFromDisk(dtp_mimeType, request, filePrint, fp_filePrintFilename, fp_filePrintFilter, response); }
      catch (Throwable e1) 
      {
         logger.error("Error while streaming HTML contents: "+e1.getMessage());
         logger.info("Actual error occurred while streaming: "+U.stringifyException(e1));
      }
      
      // Pulisce
      cleanupFileStreamingVars(contesto);
   }

   /**
    * Logs verb execution time. This will use myLogWarn if the routine took too long.
    * The threshold for myLogWarn is hardcoded at 1 second.
    */
   private void logExecTime(HttpServletRequest request, String verbo, long t2, long t1)
   {
      long timeMs = t2 - t1;
      if (timeMs < 1000)
         myLog(request, gtCurrDateShort() + " Total run time for verb '"+verbo+"': "+(timeMs)+" ms");
      else
         myLogWarn(request, gtCurrDateShort() + " Total run time for verb '"+verbo+"': "+(timeMs)+" ms");
   }

   /**
    * Executes a redirect or a forward.
    */
   private void redirectOrForward(boolean  estForward, String baseUrl, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException
   {
      if (estForward)
         getServletConfig().getServletContext().getRequestDispatcher(baseUrl).forward(request, response); 
      else 
         response.sendRedirect(baseUrl);
   }
   
   /**
    * Streams a file from disk (given its complete path).
    */
   private void streamFileFromDisk(String dtp_mimeType, HttpServletRequest request, String filePrint, String fp_filePrintFilename, String fp_filePrintFilter, HttpServletResponse response)
   {
      if (dtp_mimeType.length() == 0)
         dtp_mimeType = "text/html";
      myLog(request, "File Print: tipo:'"+dtp_mimeType+"' - File: '"+filePrint+"'");
      
      LBlob b = new LBlob();
      b.setFile(filePrint);
      b.setParms(fp_filePrintFilename, dtp_mimeType);
      b.setExecutableFilter(fp_filePrintFilter);
      
      GarlevanBinaryStreamer.sendDiskFile(b, request, response);
   }
   
   
   /**
    * Streams an HTML string.
    */
   private void streamHtmlContext(String dtp_mimeType, int directPrintRcode, String dtp_encoding, HttpServletRequest request, String directPrint, String dtp_directPrintFilename, HttpServletResponse response) throws IOException
   {
      if (dtp_mimeType.length() == 0)
         dtp_mimeType = "text/html";
      
      byte[] b = directPrint.getBytes(dtp_encoding);
      GarlevanBinaryStreamer.setHeadersMimeFilenameSize(response, directPrintRcode, dtp_mimeType, dtp_encoding, dtp_directPrintFilename, b.length);
      response.getOutputStream().write(b);
   }
   
   /**
    * Clears all file streaming variables from context
    */
   private void cleanupFileStreamingVars(LContext contesto)
   {
      contesto.putS("SYS_FILE_PRINT", "");
      contesto.putS("SYS_FILE_PRINT_FILENAME", "");
      contesto.putS("SYS_FILE_PRINT_FILTER", "");
      contesto.putS("SYS_DIRECT_PRINT", "");
      contesto.putS("SYS_DIRECT_PRINT_RCODE", "");
      contesto.putS("SYS_DIRECT_PRINT_FILENAME", "");
   }
   
   /**
    * Returns the session id from request ("-" without request, "--" without session), 
    * or "-DEAD-" if it cannot be recovered.
    */
   private String getHttpSessionId(HttpServletRequest request)
   {
      String id = "-";
      try
      {
         if (request == null)
            return "-";
         HttpSession session = request.getSession(false);
         if (session == null)
            id = "--";
         else
            id = session.getId();
         return id;
      } catch (IllegalStateException e) {
         logger.error("(Recovered) Dead res/sess ", e);
         return "-DEAD-";
      }
   }
   
   /**
    * Logger: Error + Session id
    */
   private void myLogErr (HttpServletRequest request, String text)
   {
      myLogErr(request, text, "");
   }
   /**
    * Logger: Error + Session id + Msg
    */
   private void myLogErr (HttpServletRequest request, String text, String msg)
   {
      logger.error("[{}] {} {}", new Object[]{getHttpSessionId(request), text, msg});
   }
   
   /**
    * Logger: Info + Session id
    */
   private void myLog (HttpServletRequest request, String text)
   {
      myLog(request, text, "");
   }
   /**
    * Logger: Info + Session id + Msg
    */
   private void myLog (HttpServletRequest request, String text, String msg)
   {
      logger.info("[{}] {} {}", new Object[]{getHttpSessionId(request), text, msg});
   }
   
   /**
    * Logger: Warn + Session id
    */
   private void myLogWarn (HttpServletRequest request, String text)
   {
      myLogWarn(request, text, "");
   }   
   /**
    * Logger: Warn + Session id + Msg
    */
   private void myLogWarn (HttpServletRequest request, String text, String msg)
   {
      logger.warn("[{}] {} {}", new Object[]{getHttpSessionId(request), text, msg});
   }   

   /**
    * Adds an error to the session object.
    */
   private void raiseErr (HttpSession session, HttpServletRequest request, String text)
   {
      LErrors err = new LErrors();
      err.setError(text);
      err.setCurrentUserLicence(ENV.stLicUtente + "/" + ENV.stLicChiavi);
      err.setCurrentPlexId(ENV.stPlexId);
      try { if (session != null) session.setAttribute("TPF_ERRORI", err); } 
      catch (IllegalStateException e1) { myLogErr(request, "Session appears to be invalidated - won't write error to it"); }
      myLogErr(request, text);
   }
   
   /**
    * Resolves the target page.
    * On forward, $WEBAPP is removed; otherwise $WEBAPP is replaced with the web application 
    * and $REFERER with the referer header.
    */
   private String risolviDestinazione(String baseUrl, HttpServletRequest request, boolean estForward)
   {
      String s;
      
      if (estForward)
         s = U.subst(baseUrl, "$WEBAPP", "");
      else
         s = U.subst(U.subst(baseUrl, "$WEBAPP", Web.getWebApp(request)), "$REFERER", XssFilter.getHeader(request, "referer"));
      return s;
   }
   
// ==============================================================================
// Metodi relativi a context e verbi
// ==============================================================================
   
   /**
    * Removes all entries in the context that begin with a particular prefix.
    */
   private int pulisceChiavi (LContext contesto, List<String> lista)
   {
      int rimossi = 0;
      for (int i = 0; i < lista.size(); i++)
         rimossi += contesto.eliminaPrefisso(lista.get(i));
      return rimossi;
   }

   /**
    * Reads the request parameters and stores them to context after checking them against parameters in verb.
    *
    * Enforces "special cases" of parameter starting with "#_".
    */
   private int riceviDaRequest (LContext contesto, HttpServletRequest request, LVerb currentVerb)
   {
      int    n = 0;
      String paramName;
      String paramVal;
      
      // Elenco delle liste di check che sono state pulite
      HashMap hmListePulite = new HashMap();
      
      Enumeration names = request.getParameterNames();
      while (names.hasMoreElements())
      {
         paramName = (String) names.nextElement();
         paramVal  = XssFilter.getParameter(request, paramName);
         
         // Caso speciale dei parametri LC (che hanno #_<nome>;m valore)  
         // (per la gestione dei Check.java senza dover necessariamente appendere .checkXXXX a ogni parametro)
         if (paramName.startsWith("#_"))
         {
            String   argName = paramName.substring(2, paramName.lastIndexOf(";"));
            if (currentVerb.isValidInput(argName))
            {
               if ((String) hmListePulite.get(argName) == null)
               {
                  myLog(request, "Reset check: '"+argName+"' ");
                  contesto.putLc(argName, new LChecks());
                  hmListePulite.put(argName, "OK");
               }
               LChecks lc = contesto.getLc(argName);
               if (paramVal.length()>0) 
               {
                  lc.check(paramVal);
                  myLog(request, "value: '"+paramVal+"' ");
               }
               ++n;
            }
         }
         // Stesso trattamento dei parametri non-LC
         else if (currentVerb.isValidInput(paramName))
         {
            contesto.putS(paramName, paramVal);
            ++n;
         }
      }
      
      return n;
   }

   // =========================================================================
   // == Small logging helpers
   // =========================================================================

   private void logInvocazioneServlet(HttpServletRequest request, HttpSession session)
   {
      // IP e VERBO
      String ipServer  = request.getServerName();
      String ipClient  = Web.getRealRemoteIp(request);
      String verbo     = XssFilter.getParameter(request, "TPF_VERBO");
      String xpar1     = XssFilter.getParameter(request, "TPF_XPAR1");
      
      // Referer (pagina di provenienza)
      String referer   = XssFilter.getHeader(request, "referer");
      
      // LUser
      String iduser = ""; String loguser="";
      String timestamp = U.gtDataOdierna("yyyy-MM-dd.HH:mm:ss");
      LUser lu = (LUser) session.getAttribute("TPF_USER");
      if (lu!=null)
      {
         iduser   = lu.getUserId();
         loguser  = lu.getLogin();
      }

      myLog(request, Str.str("Tst:[", timestamp, "] ", 
            "ServIP:[", ipServer, "] ", 
            "CliIP:[", ipClient, "] ", 
            "Verbo:[", verbo, "] ", 
            "Param:[", xpar1, "] ", 
            "Refer:[", referer, "] ", 
            "User:[", loguser, "]/[", iduser, "]"));

      Runtime r = Runtime.getRuntime();
      long f =   r.freeMemory();
      long m =   r.maxMemory();
      long t =   r.totalMemory();
      
      myLog(request," Free memory: "+f+" Max: "+m+" Tot: "+t); 
   }
   
   // =========================================================================
   // == Verb parsing
   // =========================================================================
   
   /**
    * Returns the verb given a URI. If none is found, returns null.
    * This DOES NOT interact with the request object.
    * @param requestURI
    * @return
    */
   private String getVerboDaURI(String requestURI)
   {
      String verbo = null;
      int i = requestURI.lastIndexOf(".do");
      if (i>0)
      {
         String s = requestURI.substring(0, i);
         verbo = s.substring(s.lastIndexOf("/")+1);
      }
      return verbo;
   }
   
   /**
    * Chooses verb from request.
    * 1. If there's an explicit TPF_VERBO parameter, it's used.
    * 2. Otherwise, the verb is chosen from the request URL. If none is found there, the  
    * starting transaction will be used.
    */
   private LVerbChosen getVerboEParam(HttpServletRequest request)
   {
      LVerbChosen lvc  = new LVerbChosen();
      
      // Ottiene il verbo dal parametro 
      String verbo = XssFilter.getParameter(request, "TPF_VERBO");
      if (verbo != null)
      {
         lvc.setVerbo(verbo);
         lvc.setReqParam(XssFilter.getParameter(request, "TPF_XPAR1"));
      }
      // Altrimenti ottiene il verbo dall'URL
      else
      {
         verbo = XssFilter.decodePossibleXss( getVerboDaURI(request.getRequestURI()) );
         if (verbo == null)
            verbo = ENV.stTransazioneDiPartenza;

         // Ottiene il parametro dalla query. Controlla se è strutturato, altrimenti lo copia senza modifiche.
         String parametro = request.getQueryString();
         boolean trovatoParametroStrutturato = false;
         int indexVirgola = verbo.indexOf(",");
         if (indexVirgola > 0)
         {
            String appo = verbo;
            verbo = appo.substring(0, indexVirgola);
            
            // URL strutturato come "verbo,parametro" e poi eventuale query string. 
            // In questo caso, usiamo come parametro quanto segue la ",".
            // Il parametro viene poi UrlDecoded.
            parametro = appo.substring(indexVirgola+1);
            trovatoParametroStrutturato = true;
         }
            
         lvc.setVerbo(verbo);
         lvc.setReqParam( U.urlDecode(parametro) );
         String urlChiamata = request.getQueryString();
         if (urlChiamata == null)
            urlChiamata = "";
         else
            urlChiamata = "?"+urlChiamata;
         
         // Se viene trovato un parametro strutturato, NON aggiungiamo la query string all'url chiamata!
         lvc.setUrlChiamata( request.getRequestURI() + (trovatoParametroStrutturato? "" : urlChiamata) );
      }
      return lvc;
   }
   
   // =========================================================================
   // == Utilities
   // =========================================================================
   
   public static String gtCurrDateShort()
   {
      // Piccola routine per ottenere una data current chiave aaaammddhhmm
      Calendar d = new GregorianCalendar();
      
      /* We'll solve overflows this way */
      int year = d.get(Calendar.YEAR);
      long data = year * 100;
      data = data * 100;
      data = data + (d.get(Calendar.MONTH) + 1) * 100;
      data = data + d.get(Calendar.DAY_OF_MONTH);
      data = data * 10000;
      data = data + (d.get(Calendar.HOUR_OF_DAY) * 100) + d.get(Calendar.MINUTE);
      return "" + data;
   }
   
   /**
    * Runs "startup" or "close" classes for every verb that needs to do something.
    */
   private void setupOrDestroyContext(boolean useStartupClasses, ServletContext context)
   {
      context.setAttribute("TpfServletStatus", useStartupClasses? "Starting" : "Closing");
      
      // Get all verbs and check if there is "context setup" class.
      Set set = ENV.hmVerbi.keySet();
      for (Object o : set)
      {
         String s = (String) o;
         LVerb v = ENV.hmVerbi.get(s);
         if (v.getContextSetp() == true)
         {
            // Esegui la singola transazione, senza request, connessione e sessione.
            runVerb(v, null, context, null, null);
         }
      }
      context.removeAttribute("TpfServletStatus");
   }

   /**
    * Returns an error page: 
    * - Either a "restart" url (the starting transaction)
    * - Or the actual error page 
    */
   private String tpfErrorPageOrRestart()
   {
      if (ENV.stTransazioneDiPartenza.length() > 0)
         return ENV.stTransazioneDiPartenza+".do";
      else
         return tpfErrorPage();
   }
   
   private String tpfErrorPage()
   {
      return "$WEBAPP/sys_errore.jsp";
   }

   // =========================================================================
   // == Licence state
   // =========================================================================
   
   /**
    * Returns the "current licence" info.
    */
   public String getCurrLState()
   {
      return ENV.getCurrLState();
   }
}
