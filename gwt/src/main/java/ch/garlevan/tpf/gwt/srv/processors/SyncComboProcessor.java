/*
 * Builds a ComboSet from a table kept in the user's context under the label the message names,
 * taking each row's code and description from the columns the message specifies. setMessage must
 * come before process, which puts the combo into the stored message that getResponseMessages
 * returns with an OK status.
 */
package ch.garlevan.tpf.gwt.srv.processors;

import ch.garlevan.tpf.gwt.shared.containers.ComboEntry;
import ch.garlevan.tpf.gwt.shared.containers.ComboSet;
import ch.garlevan.tpf.gwt.shared.exceptions.TpfGwtException;
import ch.garlevan.tpf.gwt.shared.messages.SvcStatus;
import ch.garlevan.tpf.gwt.shared.messages.SyncComboMsg;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;
import ch.garlevan.tpf.gwt.srv.containers.ProcessorNeeds;
import ch.garlevan.tpf.gwt.srv.servlets.TpfGwtProcessor;

import it.garlevan.tpf.common.containers.LTable;

import java.util.List;

/**
 * Service to load a ComboSet from LTable.
 * An LTable is just sent as a definition of code / values
 */
public class SyncComboProcessor extends TpfGwtProcessor {

    SyncComboMsg request = null;

    public ProcessorNeeds getNeeds() {
        return ProcessorNeeds.buildDefault();
    }

    
    public List<TpfMsg> getResponseMessages() {
        return msgAsList(request);
    }

   
    public void setMessage(TpfMsg svcRequest) {
        this.request = (SyncComboMsg)svcRequest;
    }

   
    public void process() throws TpfGwtException {
        LTable ltD = resourceConsole.userContext.getLt(request.contextLabel);

        ComboSet c = new ComboSet();
        c.comboName = request.contextLabel;
        c.defaultValue = "";

        // One entry is added per row, in table row order; an empty table gives a combo with no
        // entries and an empty default.
        for (int r=0; r< ltD.numRows(); r++) {
            String k = ltD.getS(r, request.codeColumn);
            String v = ltD.getS(r, request.descrColumn);
            c.addEntry(ComboEntry.build(k, v));
        }

        request.combo = c;

        request.responseMessage = "OK";
        request.responseStatus = SvcStatus.OK;
    }



}
