/*
 * Exports call log facts for one or more runs as a CSV download. process splits the
 * comma-separated runId parameter into integers and passes them to buildList. buildList loads
 * every LogFact whose dimensions match any of those run ids through a Hibernate Criteria and
 * writes a header line plus one quoted line per fact. process also sets fileName and responseType,
 * which getResponseMessages copies onto the request when it is a JspMessage, with htmlOut holding
 * the CSV text.
 */
package ch.garlevan.app.wombat.ui.svr.api;

import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.ui.shared.BO.CsvParser;
import ch.garlevan.app.wombat.ui.shared.msg.api.RunExportMsg;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.JspMessage;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;

import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RunExportProcessor extends BaseApiProcessor {

    Logger logger = LoggerFactory.getLogger(RunExportProcessor.class);

    RunExportMsg request = null;

    @Override
    public TpfMsg getResponseMsg() {
        return request;
    }

    @Override
    public ProcessorNeeds getNeeds() {
        return processorWithDbNoSession();
    }

    @Override
    public void setMessage(TpfMsg msg) {
        request = (RunExportMsg) msg;
    }

    /**
     * Filled by process and read later by getResponseMessages, so process must run first for the
     * download headers to be set.
     */
    String responseType = "";
    String fileName = "";

    @Override
    public void process() throws TpfGwtException {
        // Each comma-separated piece becomes one run id, e.g. "3,7" gives [3, 7] and then the
        // restriction runId = 3 OR runId = 7.
        String[] runIdS = request.getParm( "runId" ).split( "," );
        List<Integer> runId = new ArrayList<>();
        for ( String s : runIdS ) {
            runId.add( U.cint( s ) );
        }

        if ( runId.size() > 0 ) {
            setResponseOK( buildList( runId ) );
            // The file name carries the current time in milliseconds, so repeated exports get
            // different names.
            this.fileName = "Export_" + System.currentTimeMillis() + ".csv";
            this.responseType = "text/csv";
        } else {
            setResponseKO( "Unknown operation: zero msg " );
        }
    }

    private String buildList( List<Integer> lst ) {

        Criteria lfCrit = hibSess.createCriteria( LogFact.class );
        // The alias joins the dimensions association so the restrictions below can filter on
        // dimensions_.runId.
        lfCrit.createAlias( "dimensions", "dimensions_" );


        // A disjunction ORs one equality per run id, so a fact matches if it belongs to any
        // requested run.
        Disjunction dis = Restrictions.disjunction();
        for ( Integer i : lst ) {
            logger.info( "Restriction: dimensions_.runId = {}", i );
            dis.add( Restrictions.eq( "dimensions_.runId", i ) );
        }
        lfCrit.add( dis );

        List<LogFact> lista = lfCrit.list();

        CsvParser csv = new CsvParser();
        StringBuilder sb = new StringBuilder();
        // Header columns must stay in the same order as the row cells below; changing one without
        // the other shifts every column.
        csv.appendQuotedCsvCellAndComma( sb, "ID" );

        csv.appendQuotedCsvCellAndComma( sb, "RUN" );
        csv.appendQuotedCsvCellAndComma( sb, "CAMPAIGN" );
        csv.appendQuotedCsvCellAndComma( sb, "SERVER" );

        csv.appendQuotedCsvCellAndComma( sb, "TRUNK" );
        csv.appendQuotedCsvCellAndComma( sb, "ENDPOINT" );
        csv.appendQuotedCsvCellAndComma( sb, "LIST" );

        csv.appendQuotedCsvCellAndComma( sb, "ATTEMPTED" );
        csv.appendQuotedCsvCellAndComma( sb, "WAITPRE" );
        csv.appendQuotedCsvCellAndComma( sb, "WAITAFTER" );
        csv.appendQuotedCsvCellAndComma( sb, "TALK" );

        csv.appendQuotedCsvCellAndComma( sb, "STATE" );
        csv.appendQuotedCsvCellAndComma( sb, "EXTSTATE" );

        csv.appendQuotedCsvCellAndComma( sb, "NUMBER" );
        csv.appendQuotedCsvCellAndComma( sb, "N_DIALED" );
        csv.appendQuotedCsvCellAndComma( sb, "SUBEP" );
        csv.appendQuotedCsvCellAndComma( sb, "NRETRY" );
        csv.appendQuotedCsvCellAndComma( sb, "NEXTRETRY" );

        csv.appendQuotedCsvCellAndComma( sb, "UNIQUEID" );
        csv.appendQuotedCsvCellAndComma( sb, "ASTERISKID" );
        // The last cell in each line is written without a trailing comma, then the line ends with
        // "\n".
        csv.appendQuotedCsvCell( sb, "ATTRIBUTES" );

        sb.append( "\n" );

        for ( LogFact f : lista ) {
            csv.appendQuotedCsvCellAndComma( sb, f.getWombatId() );

            csv.appendQuotedCsvCellAndComma( sb, f.getDimensions().getRunName() );
            csv.appendQuotedCsvCellAndComma( sb, f.getDimensions().getCampName() );
            csv.appendQuotedCsvCellAndComma( sb, f.getDimensions().getAstName() );

            csv.appendQuotedCsvCellAndComma( sb, f.getDimensions().getTrunkName() );
            csv.appendQuotedCsvCellAndComma( sb, f.getDimensions().getEpName() );
            csv.appendQuotedCsvCellAndComma( sb, f.getDimensions().getListName() );

            // The attempted value is written as its toString text.
            csv.appendQuotedCsvCellAndComma( sb, f.getAttempted().toString() );
            // Wait, talk, retry count and next retry are written with the int-specific append
            // method; the other cells go through the string version.
            csv.appendQuotedIntCellAndComma( sb, f.getWaitPre() );
            csv.appendQuotedIntCellAndComma( sb, f.getWaitAfter() );
            csv.appendQuotedIntCellAndComma( sb, f.getTalk() );

            csv.appendQuotedCsvCellAndComma( sb, f.getStatusCode() );
            csv.appendQuotedCsvCellAndComma( sb, f.getStatusExt() );

            csv.appendQuotedCsvCellAndComma( sb, f.getCallNumber() );
            csv.appendQuotedCsvCellAndComma( sb, f.getNumberDialed() );
            csv.appendQuotedCsvCellAndComma( sb, f.getSubEp() );
            csv.appendQuotedIntCellAndComma( sb, f.getnRetry() );
            csv.appendQuotedIntCellAndComma( sb, f.getNextRetry() );

            csv.appendQuotedCsvCellAndComma( sb, f.getAstUnique() );
            csv.appendQuotedCsvCellAndComma( sb, f.getAstChannel() );
            csv.appendQuotedCsvCell( sb, f.getAttributes() );

            sb.append( "\n" );
        }

        return sb.toString();
    }

    /**
     * Copies the stored response text and status onto the request object. For a JspMessage it also
     * sets htmlOut to the same CSV text, plus the content type and file name from process. The
     * message is then added to the response list that is returned.
     */
    @Override
    public List<TpfMsg> getResponseMessages() {
        TpfMsg msg = getResponseMsg();
        msg.responseMessage = resp_descr;
        msg.responseStatus = resp_svcStatus;
        if ( msg instanceof JspMessage ) {
            JspMessage j = (JspMessage)msg;
            j.htmlOut = this.resp_descr;
            j.contentType = this.responseType;
            j.fileName = this.fileName;
        }
        response.add( msg );
        return response;
    }
}
