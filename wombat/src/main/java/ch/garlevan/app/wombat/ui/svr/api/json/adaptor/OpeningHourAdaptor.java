/*
 * Converts JSON opening-hour requests into OpeningHourDto_PtoeMsg editor messages, with buildMsg
 * applying the shared defaults under the "openingHourId-" prefix. Listing and deleting only set
 * the mode. Editing first validates the decoded OpeningHourDto and rejects it before any message
 * exists. Moving rows is not supported.
 */
package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.OpeningHourDto;
import ch.garlevan.app.wombat.ui.shared.msg.OpeningHourDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

public class OpeningHourAdaptor extends BaseJsonAdaptor {

    @Override
    public DTO decodeDto(ObjectMapper om, String json) throws IOException {
        return om.readValue(json, OpeningHourDto.class);
    }

    @Override
    public PtObjectEditorMsg forListing() {
        OpeningHourDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.FETCH_RECORDS;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forEditing() {
        OpeningHourDto dto = (OpeningHourDto) input;

        // validate must return a non-null string; any non-empty text counts as an error, so only
        // an empty string lets the edit through.
        String err = dto.validate();
        if (err.length() > 0) {
            throw new IllegalArgumentException("Validation error: "+err);
        }

        OpeningHourDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.UPDATE_RECORD;
        msg.commitRow = input;
        msg.query = dto.getName();
        return msg;
    }

    @Override
    public PtObjectEditorMsg forDeleting() {
        OpeningHourDto_PtoeMsg msg = buildMsg();
        msg.mode = PtObjectEditorMsg.Mode.DELETE_RECORD;
        // Deletion skips validation, so a row that would fail validate can still be removed.
        msg.commitRow = input;
        return msg;
    }

    @Override
    public PtObjectEditorMsg forMoving(boolean asc) {
        throw new UnsupportedOperationException("Moving up/down not supported");
    }

    private OpeningHourDto_PtoeMsg buildMsg() {
        OpeningHourDto_PtoeMsg msg = new OpeningHourDto_PtoeMsg();
        setupMessageDefaults(msg, "openingHourId-");
        return msg;
    }
   
}
