/*
 * Converts JSON trunk requests into TrunkDto_PtoeMsg editor messages. decodeDto reads a TrunkDto,
 * and buildMsg applies the shared defaults under the "trunkId-" prefix. Listing and deleting set
 * only a mode, editing validates the trunk first and puts its name in query, and moving is
 * refused.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.TrunkDto;
import ch.garlevan.app.wombat.ui.shared.msg.TrunkDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class TrunkAdaptor extends BaseJsonAdaptor {

    @Override
    public DTO decodeDto(ObjectMapper om, String json) throws IOException {
        return om.readValue(json, TrunkDto.class);
    }

    @Override
    public PtObjectEditorMsg forListing() {
        TrunkDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.FETCH_RECORDS;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forEditing() {
        TrunkDto dto = (TrunkDto) input;

        // Any non-empty text from validate aborts the edit with IllegalArgumentException, so an
        // invalid trunk never reaches an UPDATE_RECORD message; validate must not return null.
        String err = dto.validate();
        if (err.length() > 0) {
            throw new IllegalArgumentException("Validation error: "+err);
        }

        TrunkDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.UPDATE_RECORD;
        msg.commitRow = input;
        msg.query = dto.getName();
        return msg;
    }

    @Override
    public PtObjectEditorMsg forDeleting() {
        TrunkDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.DELETE_RECORD;
        // No validation on delete: the row is sent exactly as decoded.
        msg.commitRow = input;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forMoving(boolean asc) {
        throw new UnsupportedOperationException("Moving up/down not supported");
    }

    private TrunkDto_PtoeMsg buildMsg() {
        TrunkDto_PtoeMsg msg = new TrunkDto_PtoeMsg();
        setupMessageDefaults(msg, "trunkId-");
        return msg;
    }
   
}
