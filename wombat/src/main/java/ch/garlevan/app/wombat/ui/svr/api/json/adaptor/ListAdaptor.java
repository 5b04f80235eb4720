/*
 * Turns JSON call-list requests into editor messages. decodeDto reads the JSON into a CallListDto,
 * and the for* methods wrap the current input in a CallListDto_PtoeMsg whose mode selects fetch,
 * update or delete. Every message gets its defaults from setupMessageDefaults under the "listId-"
 * prefix by way of buildMsg, and moving rows is refused.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.msg.CallListDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class ListAdaptor extends BaseJsonAdaptor {

    @Override
    public DTO decodeDto(ObjectMapper om, String json) throws IOException {
        return om.readValue(json, CallListDto.class);
    }

    @Override
    public PtObjectEditorMsg forListing() {
        CallListDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.FETCH_RECORDS;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forEditing() {
        // The cast requires input to hold a CallListDto, as decodeDto produces, and the list name
        // travels as query next to the committed row.
        CallListDto li = (CallListDto) input;
        CallListDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.UPDATE_RECORD;
        msg.commitRow = input;
        msg.query = li.getName();
        return msg;
    }

    @Override
    public PtObjectEditorMsg forDeleting() {
        CallListDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.DELETE_RECORD;
        msg.commitRow = input;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forMoving(boolean asc) {
        throw new UnsupportedOperationException("Moving up/down not supported");
    }

    private CallListDto_PtoeMsg buildMsg() {
        CallListDto_PtoeMsg msg = new CallListDto_PtoeMsg();
        setupMessageDefaults(msg, "listId-");
        return msg;
    }
   
}
