package ch.garlevan.tpf.gwt.srv.processors.PTEditor;

import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srvHib.processors.Hibernate_BaseProcessor;

import java.util.ArrayList;
import java.util.List;

/**
 * POJO processor for handling PagedTransactor / PagedTransactorEditor
 * on POJO.
 */
public abstract class PtObjectEditorAbstractProcessor extends Hibernate_BaseProcessor {

    PtObjectEditorMsg request = null;
    private List<TpfMsg> additionalResponse = new ArrayList<TpfMsg>();

    @Override
    public ProcessorNeeds getNeeds() {
        return ProcessorNeeds.buildDefault();
    }


    @Override
    public List<TpfMsg> getResponseMessages() {
        additionalResponse.add(request);
        return additionalResponse;
    }

    
    @Override
    public void setMessage(TpfMsg svcRequest) {
        request = (PtObjectEditorMsg)svcRequest;
    }


    @Override
    public void process() throws TpfGwtException {

        switch ( request.mode ) {
            case FETCH_RECORDS:
                request.list = fetchData(request.query, request.sortOn, request.startRecord, request.nRecords);
                request.nResults = getApproxRecordCount(request.query, request.sortOn);
                break;

            case UPDATE_RECORD:
                commitRecord(request.commitRow);
                request.list = fetchData(request.query, request.sortOn, request.startRecord, request.nRecords);
                request.nResults = getApproxRecordCount(request.query, request.sortOn);
                break;

            case DELETE_RECORD:
                deleteRecord(request.commitRow);
                request.list = fetchData(request.query, request.sortOn, request.startRecord, request.nRecords);
                request.nResults = getApproxRecordCount(request.query, request.sortOn);
                break;

            case MOVE_RECORD_BEFORE:
                moveRecord(request.commitRow, -1);
                request.list = fetchData(request.query, request.sortOn, request.startRecord, request.nRecords);
                request.nResults = getApproxRecordCount(request.query, request.sortOn);
                break;

            case MOVE_RECORD_AFTER:
                moveRecord(request.commitRow, +1);
                request.list = fetchData(request.query, request.sortOn, request.startRecord, request.nRecords);
                request.nResults = getApproxRecordCount(request.query, request.sortOn);
                break;

        }

        request.responseMessage = "";
        request.responseStatus = SvcStatus.OK;
    }



    /**
     * Abstract method to fetch data
     * @param query
     * @param sortOrder
     * @param startRecord
     * @param nRecords
     *
     * @return table of data as DTO
     * @throws TpfGwtException
     */
    public abstract List<DTO> fetchData(String query, String sortOrder, int startRecord, int nRecords) throws TpfGwtException;


    /**
     * Abstract method for Commit / Save / New
     * @param record
     * @throws TpfGwtException
     */
    public abstract void commitRecord(DTO record ) throws TpfGwtException;


    /**
     * Abstract method for Delete
     * @param record
     * @throws TpfGwtException
     */
    public abstract void deleteRecord(DTO record ) throws TpfGwtException;


    /**
     * Abstract method to get record count
     * @param query
     * @param sort
     * @return approximate number of records
     * @throws TpfGwtException
     */
    public abstract int getApproxRecordCount(String query, String sort) throws TpfGwtException;



    /**
     * Move a record up (-1) or down (+1) sortOrder
     * @param record
     * @param offset
     * @throws TpfGwtException
     */
    public void moveRecord(DTO record, int offset) throws TpfGwtException {
        throw TpfGwtException.raise( SvcStatus.ERROR_JAVA, "Method MoveRecord not implemented", "");
    }


    public void addAdditionalResponse(TpfMsg m) {
        if (m.toPanel.length() == 0) {
            m.asReplyTo( request );
        }

        additionalResponse.add( m );
    }


    public PtObjectEditorMsg getRequest() {
        return request;
    }


    public DTO getDependentView() {
        if (request != null && request.dependentView != null) {
            return request.dependentView;
        }
        
        return null;
    }


    /**
     * This method is called once before the fetching
     */
    public void setupEnvironment() {
    }

    /**
     * This method is called once after fetching and error handling
     * ( either after a valid query or when an exception was thrown )
     *
     * @param inException true if in an exception
     */
    public void shutdownEnvironment( boolean inException ) {
    }
}
