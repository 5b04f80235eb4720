/*
 * Maps JSON call-record requests to CallRecordDto_PtoeMsg editor messages. decodeDto reads a
 * CallRecordDto, and listing, updating and deleting each set a mode on a message that buildMsg
 * prepares under the "numberId-" prefix. As a dependent adaptor it can also build a view that ties
 * records to one call list.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallRecordDto;
import ch.garlevan.app.wombat.ui.shared.msg.CallRecordDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseDependentJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ListRecordAdaptor extends BaseDependentJsonAdaptor {

    @Override
    public DTO decodeDto(ObjectMapper om, String json) throws IOException {
        return om.readValue(json, CallRecordDto.class);
    }

    @Override
    public PtObjectEditorMsg forListing() {
        CallRecordDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.FETCH_RECORDS;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forEditing() {
        CallRecordDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.UPDATE_RECORD;
        // Unlike the list adaptor, no query is set here, so only the row to commit travels with
        // the message.
        msg.commitRow = input;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forDeleting() {
        CallRecordDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.DELETE_RECORD;
        msg.commitRow = input;
        return msg;
    }

    private CallRecordDto_PtoeMsg buildMsg() {
        CallRecordDto_PtoeMsg msg = new CallRecordDto_PtoeMsg();
        setupMessageDefaults(msg, "numberId-");
        return msg;
    }

    @Override
    public PtObjectEditorMsg forMoving(boolean asc) {
        throw new UnsupportedOperationException("Moving up/down not supported");
    }

    @Override
    public DTO buildDependentView(int listId) {
        CallListDto li = new CallListDto();
        li.setListId(listId);
        CallRecordDto rc = new CallRecordDto();
        rc.setListId(li);
        return rc;
    }
   
}
