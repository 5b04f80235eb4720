/*
 * Serves a paged list or record-editor request by loading the PagedTransactor subclass named in
 * the message and running it against the user's context, connection, user, decoder and properties.
 * process creates the transactor, sets its environment, then calls processList for list verbs or
 * processRecord for any other verb. Both paths exchange data with the transactor only through the
 * shared LContext: they write a mode and inputs, run the transactor, then copy results from the
 * context back into the same message, which getResponseMessages returns. Technical, user and lock
 * exceptions become ERROR, ALERT and ERROR_OPTILOCK statuses instead of propagating.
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
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LProperties;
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

/**
 * Base processor for handling PagedTransactor / PagedTransactorEditor
 *
 */
public class PTEditorProcessor extends TpfGwtProcessor {

    public static final Logger logger = Logger.getLogger( PTEditorProcessor.class.toString() );

    /**
     * The incoming message also serves as the reply and is filled in place.
     */
    PTEditorMsg request = null;
    /**
     * Replaced by a fresh instance on each process call.
     */
    PagedTransactor pt = null;
    

    public ProcessorNeeds getNeeds() {
        ProcessorNeeds pn = ProcessorNeeds.buildDefault();
        // process reads the user context, connection and user from resourceConsole, so a logged-in
        // session is required.
        pn.requiresUserSession = true;
        pn.userMustBeloggedIn = true;

        return pn;
    }


    public List<TpfMsg> getResponseMessages() {
        return msgAsList(request);
    }


    public void setMessage(TpfMsg svcRequest) {
        request = (PTEditorMsg)svcRequest;
    }
    

    public void process() throws TpfGwtException {
        LContext lc = resourceConsole.userContext;
        Connection conn = resourceConsole.dbConnection;
        LUser lU = resourceConsole.getLUser();
        LDecoder oDec = resourceConsole.decoder;
        LProperties props = resourceConsole.props;

        // instantiate;
        createPtServer();

        // Must come before processList or processEditor, which read and write lc through the
        // transactor.
        pt.PTSetEnvironment(lc, conn, lU, oDec, props);

        try {
            if(PTVerb.isList( request.mode )) {
                processList(lc, request);
            } else {
                processRecord(lc, request);
            }
        } catch (TechException t) {
            request.responseStatus = SvcStatus.ERROR;
            request.responseMessage = U.stringifyException(t);
        } catch (UserException t) {
            request.responseStatus = SvcStatus.ALERT;
            request.responseMessage = t.toString();
        } catch (OptiLockException t) {
            request.responseStatus = SvcStatus.ERROR_OPTILOCK;
            request.responseMessage = "** DB lock violation **";
        }

    }




    public void processList(LContext lc, PTEditorMsg request) throws TechException, UserException {
        // TPF_XPAR1 is the context key that carries the mode code to the transactor; the search
        // text goes under the key the transactor itself reports.
        String rmode = "TPF_XPAR1";
        String qry   = pt.getCtxtLabelQuery();

        switch (request.mode) {
            // Each listed case writes both keys, overwriting whatever an earlier request left in
            // the context; the default case leaves them unchanged.
            case LIST:
                lc.putS( rmode, "");
                lc.putS( qry  , "");
                break;

            case LIST_SEARCH:
                lc.putS( rmode, "WithQuery" );
                lc.putS( qry  , request.searchQuery);
                break;

            case LIST_NEWSORT:
                // The sort mode is S followed by the sort order, so a sortOrder of 3 becomes S3.
                lc.putS( rmode, "S" + request.sortOrder);
                lc.putS( qry  , "");
                break;

            case LIST_PREV:
                lc.putS( rmode, "P");
                lc.putS( qry  , "");
                break;

            case LIST_NEXT:
                lc.putS( rmode, "N");
                lc.putS( qry  , "");
                break;
 
            case LIST_REDISPLAY_LAST:
                lc.putS( rmode, "E");
                lc.putS( qry  , "");
                break;
            
            default: // nothing
        }

        // Set before processList so the query is paged with the requested size.
        pt.setPageSizeForQuery( request.pageSize);
        pt.processList();
        
        // The result table is read from the context under the label the transactor names.
        LTable ltAns = lc.getLt( pt.getCtxtLabelLTable() );
        
        request.results = srotolaLTable ( ltAns );
        request.totPages = ltAns.getNPagineTotaliQuery();
        request.currPage = ltAns.getPaginaCorrenteQuery();
        request.nRowsFound = ltAns.getNRigheTotaliQuery();
        // Overwrites the requested page size with the value the table actually used.
        request.pageSize = ltAns.getNRighePerPaginaQuery();

        request.responseStatus = SvcStatus.OK; 
    }



    public void processRecord(LContext lc, PTEditorMsg request) throws TechException, UserException, OptiLockException {
        String mode = "TPF_XPAR1";
        // Form values are copied first, so for the listed verbs the mode written below wins over
        // any TPF_XPAR1 entry in the input.
        requestToContext( request.userInput, lc);

        switch (request.mode) {
            case EDIT_THIS_RECORD:
                // Here the mode value is the primary key of the record to load, not a one-letter
                // code.
                lc.putS( mode, request.pkLoad);
                break;

            case EDIT_SAVE_SELECTED:
                lc.putS( mode, "S");
                break;

            case EDIT_NEW_RECORD:
                lc.putS( mode, "N");
                break;
            
            case EDIT_DELETE_SELECTED:
                lc.putS( mode, "D");
                break;

            case EDIT_CLONE_SELECTED:
                lc.putS( mode, "C");
                break;

            default: // nothing
        }

        pt.processEditor();

        // The reply holds only context entries whose keys start with the transactor's table
        // prefix.
        request.serverRecord = contextToRequest(lc, pt.getTablePrefix());
        request.responseStatus = SvcStatus.OK;
        
    }



    //-------------------------------------------------------------
    //                  P R I V A T E S
    //-------------------------------------------------------------

    /**
     * Unroll LTable in a collection of strings
     * @param lt the table to unroll
     * @return one list of cell values per row
     */
    private List<List<String>> srotolaLTable(LTable lt) {
        List<List<String>> table = new ArrayList<List<String>>();
        int nCols = lt.nCols();

        // The column count is read once; a table with no rows gives an empty list, and each row
        // list has exactly nCols cells.
        for ( int r=0; r< lt.numRows(); r++) {
            List<String> row = new ArrayList<String>( nCols );

            for (int c=0; c< nCols; c++) {
                row.add(lt.getS(r, c));
            }

            table.add(row);
        }

        return table;
    }


    private void requestToContext(Map<String, String> req, LContext lC) {
        // A null map leaves the context untouched; otherwise each entry overwrites any existing
        // value under the same key.
        if (req != null)
            for (String k : req.keySet()) {
                String v = req.get(k);
                lC.putS(k, v);
            }
    }


    private Map<String,String> contextToRequest(LContext lC, String prefix ) {
        Map<String,String> ans = new HashMap<String, String>();
        // Every context key is scanned; for example, with prefix CUS_ the key CUS_NAME is kept and
        // TPF_XPAR1 is dropped.
        for (String k: lC.keySet()) {
            if (k.startsWith( prefix )) {
                ans.put(k, lC.getS(k));
            }
        }

        return ans;
    }


    private void createPtServer() throws TpfGwtException {
        TpfGwtProcessor rp = null;

        try {
            // The class is loaded without running its static initialisers; asSubclass fails if it
            // is not a PagedTransactor, and newInstance needs an accessible no-argument
            // constructor.
            Class<? extends PagedTransactor> ptClass = Class.forName(request.ptEditorServerClass, false,
                    PTEditorProcessor.class.getClassLoader()).asSubclass(PagedTransactor.class);
            pt = ptClass.newInstance();
        } catch (Throwable e) {
            String realException = U.stringifyException( e );
            logger.warning(realException);

            JavaError je = new JavaError();
            je.setErr("Processor Factory for '"+ request.ptEditorServerClass +"'", realException);
            throw je;
        }


    }


}
