package ch.garlevan.app.wombat.ui.svr.api.json.adaptor;

import ch.garlevan.app.wombat.ui.shared.dto.CallListDto;
import ch.garlevan.app.wombat.ui.shared.dto.CallLogDto;
import ch.garlevan.app.wombat.ui.shared.msg.CallLogDto_PtoeMsg;
import ch.garlevan.app.wombat.ui.svr.api.json.BaseJsonAdaptor;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg.Mode;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Call logs are read-only here: listing and filtering by call list work, while edit, delete and
 * move always throw.
 */
public class CallLogByListAdaptor extends BaseJsonAdaptor {

  @Override
  public DTO decodeDto(ObjectMapper mpp, String json) throws IOException {
    return mpp.readValue(json, CallLogDto.class);
  }

  @Override
  public PtObjectEditorMsg forListing() {
    CallLogDto_PtoeMsg pmsg = buildMsg();
    pmsg.mode = Mode.FETCH_RECORDS;
    return pmsg;
  }

  @Override
  public PtObjectEditorMsg forEditing() {
    throw new UnsupportedOperationException("Cannot update call logs");
  }

  @Override
  public PtObjectEditorMsg forDeleting() {
    throw new UnsupportedOperationException("Cannot delete call logs");
  }

  private CallLogDto_PtoeMsg buildMsg() {
    CallLogDto_PtoeMsg pMsg = new CallLogDto_PtoeMsg();
    // Call logs use no key prefix.
    this.setupMessageDefaults(pMsg, "");
    return pMsg;
  }

  @Override
  public PtObjectEditorMsg forMoving(boolean up) {
    throw new UnsupportedOperationException("Moving up/down not supported");
  }
  
  /**
   * This method gives the adapter an opportunity to set a value 
   * in the DTO.
   * In some cases, a dependent component might want 
   * to say to the DTO "Filter by this value",
   * "Set this value as the default when saving",
   * etc.
   *
   * @param value the id of the parent call list
   * @return DTO A value that should be set in the object.
   */  
  @Override
  public DTO buildDependentView(int value) {
    // The parent list id is wrapped in a CallListDto because CallLogDto refers to its list as an
    // object, not as a plain int.
    CallListDto t = new CallListDto();
    t.setListId(value);

    // The returned log carries only the list reference, so it acts as a filter or default for that
    // list.
    CallLogDto r = new CallLogDto();
    r.setListId(t);
    return r;
  }
}
