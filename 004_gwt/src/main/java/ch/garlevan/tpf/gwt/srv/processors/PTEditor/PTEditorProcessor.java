/*
 * Serves a paged table editor request: it creates the PagedTransactor subclass named in the
 * PTEditorMsg, gives it the user context, DB connection and user from resourceConsole, then runs
 * either a list or a record action. It talks to the transactor only through LContext entries: it
 * writes a command code under "TPF_XPAR1" and, for lists, a query under the transactor's label,
 * then reads back an LTable or the prefixed record fields. Results and status are written into the
 * same request message, which is also the response, so setMessage must be called before process.
 */
package ch.garlevan.tpf.gwt.srv.processors.PTEditor;

import ch.garlevan.tpf.gwt.cli.component.PTEditor.PTVerb;
import ch.garlevan.tpf.gwt.shared.exceptions.JavaError;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.PTEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.transaction.db.PagedTransactor;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

public class PTEditorProcessor
extends TpfGwtProcessor {

  // ---  Constants
  public static final Logger logger =
          Logger.getLogger(PTEditorProcessor.class.toString());

  // ---  Requests and responses
  PTEditorMsg request = null;

  // --- PagedTransactor
  PagedTransactor pt = null;

  // --------------------------------------------------------------------
  // ---
  // ---   Public methods
  // ---
  // --------------------------------------------------------------------

  @Override
  public ProcessorNeeds getNeeds() {
    // I need a session
    ProcessorNeeds pn = ProcessorNeeds.buildDefault();
    // Requests are accepted only with an HTTP session and a logged-in user.
    pn.requiresUserSession  = true;
    pn.userMustBeloggedIn   = true;
    return pn;
  }

  @Override
  public List<TpfMsg> getResponseMessages() {
    // process mutates the request in place, so the response list contains that same message.
    return msgAsList(this.request);
  }

  @Override
  public void setMessage(TpfMsg svcRequest) {
    // Any message other than a PTEditorMsg fails here with a ClassCastException.
    request = (PTEditorMsg)svcRequest;
  }

  @Override
  public void process()
      throws TpfGwtException {

    // The resourceConsole must already hold the session context, connection and session user
    // before process is called.
    LContext lc = resourceConsole.userContext;
    Connection conn = resourceConsole.dbConnection;
    LUser lU = resourceConsole.getLUser();

    // Build the correct PagedTransactor
    createPtServer();

    // Set up environment
    pt.PTSetEnvironment(lc, conn, lU);

    // A failure in createPtServer happens before this try and propagates as a JavaError; only the
    // three exception types below are turned into a response status.
    try {
      // Process
      if (PTVerb.isList(request.mode)) {
        processList(lc, request);
      }
      else{
        processRecord(lc, request);
      }
    } catch (TechException t) {
      // Technical errors return the full stringified exception, user errors their toString, and
      // lock conflicts a fixed text.
      request.responseStatus  = SvcStatus.ERROR;
      request.responseMessage = U.stringifyException(t);
    } catch (UserException t)    {
      request.responseStatus  = SvcStatus.ALERT;
      request.responseMessage = t.toString();
    } catch (OptiLockException t) {
      request.responseStatus  = SvcStatus.ERROR_OPTILOCK;
      request.responseMessage = "** DB lock violation **";
    }
  } // End process

  // --------------------------------------------------------------------
  // ---
  // ---   LIST management
  // ---
  // --------------------------------------------------------------------

  /* Process LIST action */
  public void processList(LContext lc, PTEditorMsg request)
    throws TechException, UserException {
    // The transactor reads its command from this context key; the query goes under a label the
    // transactor supplies itself.
    String rmode = "TPF_XPAR1";
    String qry   = pt.getCtxtLabelQuery();

    // Command codes: "" for a fresh list, "WithQuery" for search, "S" plus the sort order for a
    // new sort (sortOrder 3 gives "S3"), and "P", "N" or "E" for paging and redisplay. The query
    // is cleared in each case except search. A list mode not matched here leaves the previous
    // context values in place.
    switch (request.mode) {

        case LIST:
            lc.putS(rmode, "");
            lc.putS(qry, "");
            break;

        case LIST_SEARCH:
            lc.putS(rmode,  "WithQuery");
            lc.putS(qry, request.searchQuery);
            break;

        case LIST_NEWSORT:
            lc.putS(rmode,  "S"+request.sortOrder);
            lc.putS(qry,    "");
            break;

        case LIST_PREV:
            lc.putS(rmode,  "P");
            lc.putS(qry,    "");
            break;

        case LIST_NEXT:
            lc.putS(rmode,  "N");
            lc.putS(qry,    "");
            break;

        case LIST_REDISPLAY_LAST:
            lc.putS(rmode,  "E");
            lc.putS(qry,    "");
            break;
    } // End switch

    // The page size must be set before processList so that the query is paged with it.
    pt.setPageSizeForQuery(request.pageSize);
    pt.processList();

    // --- Build answer

    LTable ltAns = lc.getLt(pt.getCtxtLabelLTable());
    // The transactor leaves its page in the context under its own label, and the page figures are
    // copied from that table; pageSize is overwritten with the rows per page the table actually
    // used.
    request.results     = srotolaLTable(ltAns);
    request.totPages    = ltAns.getNPagineTotaliQuery();
    request.currPage    = ltAns.getPaginaCorrenteQuery();
    request.nRowsFound  = ltAns.getNRigheTotaliQuery();
    request.pageSize    = ltAns.getNRighePerPaginaQuery();

    // -- OK

    request.responseStatus = SvcStatus.OK;

  } // End process List


  // --------------------------------------------------------------------
  // ---
  // ---   EDITOR management
  // ---
  // --------------------------------------------------------------------

  public void processRecord(LContext lc, PTEditorMsg request)
    throws TechException, UserException, OptiLockException {
    String mode   = "TPF_XPAR1";

    // The user's edited fields are copied into the context before the command, so processEditor
    // sees both.
    requestToContext(request.userInput, lc);

    switch (request.mode) {
      case EDIT_THIS_RECORD:
          // For editing a given record, the primary key itself is the command value; the other
          // actions use one-letter codes.
          lc.putS(mode, request.pkLoad);
          break;
      case EDIT_SAVE_SELECTED:
          lc.putS(mode, "S");
          break;
      case EDIT_NEW_RECORD:
          lc.putS(mode, "N");
          break;
      case EDIT_DELETE_SELECTED:
          lc.putS(mode, "D");
          break;
      case EDIT_CLONE_SELECTED:
          lc.putS(mode, "C");
          break;
    }

    pt.processEditor();
    // Only context entries whose keys start with the transactor's table prefix are sent back as
    // the record.
    request.serverRecord = contextToRequest(lc,pt.getTablePrefix());
    request.responseStatus = SvcStatus.OK;
  } // End EDITOR


  // ====================================================================
  // ===
  // ===    Utility functions
  // ===
  // ====================================================================

  /**
   * Convert an LTable into a list of lists of strings
   */
  private List<List<String>> srotolaLTable(LTable lt) {
    List<List<String>> table = new ArrayList<List<String>>();
    // The column count is read once, so each row list gets exactly that many cells, taken by row
    // and column index.
    int nCols = lt.nCols();

    for (int r = 0; r < lt.numRows(); r++) {
      List<String> row = new ArrayList<String>(nCols);
      for (int c = 0; c < nCols; c++) {
        row.add(lt.getS(r, c));
      }
      table.add(row);
    }

    return table;
  }


  /**
   * Injects values into context
   */
  private void requestToContext(Map<String,String> req, LContext lC) {
    // A null input map adds nothing to the context.
    if (req!=null) {
      for (String k : req.keySet()) {
        String v = req.get(k);
        lC.putS(k, v);
      } // End for
    }
  } // End

  /**
   * Extract values from context
   */
  private Map<String,String> contextToRequest(LContext lC, String prefix) {
    Map<String,String> ans = new HashMap<String, String>();
    for (String k : lC.keySet()) {
      if (k.startsWith(prefix)) {
        ans.put(k, lC.getS(k));
      }
    }
    return ans;
  } // End

  /**
   * Create the right Paged Transactor
   */
  private void createPtServer()
      throws TpfGwtException {
    TpfGwtProcessor rp = null;

    // Try to use the engine
    try {
      // The class is loaded without being initialized, through this class's loader; asSubclass
      // rejects a class that is not a PagedTransactor, and newInstance needs an accessible
      // no-argument constructor.
      Class<? extends PagedTransactor> ptClass =
          Class.forName(request.ptEditorServerClass, false,
                        PTEditorProcessor.class.getClassLoader())
               .asSubclass(PagedTransactor.class);
      this.pt = ptClass.newInstance();
    } catch (Throwable e) {
      String realException = U.stringifyException(e);
      logger.warning(realException);
      JavaError je = new JavaError();
      je.setErr("Processor Factory for '"+request.ptEditorServerClass+"'",
                realException);
      throw je;
    }

  } // End createServer

} // End class
