/*
 * Turns the raw string parameters of an API call into one editor message for a concrete subclass.
 * getActionMsg parses the paging, query and parent values into instance fields and decodes the
 * optional JSON body through the subclass's decodeDto. It then dispatches on the mode to an
 * abstract builder. Those builders are expected to call setupMessageDefaults, which copies the
 * stored fields onto the message.
 */
package ch.garlevan.app.wombat.ui.svr.api.json;

import ch.garlevan.app.wombat.ui.shared.TU;
import ch.garlevan.tpf.gwt.shared.containers.DTO;
import ch.garlevan.tpf.gwt.shared.messages.PtObjectEditorMsg;
import ch.garlevan.tpf.gwt.shared.messages.TpfMsg;

import com.fasterxml.jackson.databind.ObjectMapper;

import it.garlevan.tpf.U;
import it.garlevan.tpf.transaction.db.json.GarlevanJsonSerializer;

import java.io.IOException;

/**
 * This class is used by other "JsonAdaptor" classes to make them properly understand
 * the API requests.
 */
public abstract class BaseJsonAdaptor {

	public DTO input = null;
	/**
	 * Defaults apply only until a call supplies a value: later calls on the same instance keep
	 * earlier non-empty settings.
	 */
	public int parentId = 0, fromItem = 0, numResults = 100;
	public String query = "";
	
	
	/**
	 * The parent check runs before the body is decoded, so a dependent call with no parent fails
	 * without touching the JSON. Modes are case-insensitive: "" or "l" list, "e" edit, "d" delete,
	 * "mu" and "md" move up and down, and anything else throws.
	 */
	public TpfMsg getActionMsg(String mode, String sParentId, String rawData, String from, String items, String query) {
		parentId = U.cint(sParentId);
		if (parentIdRequired() && parentId == 0)
			throw new IllegalArgumentException("You are accessing a dependent object: you need a parent id");
		
		input = readDTO(rawData);
		
		if (from.length() > 0) {
			fromItem = TU.cint(from);
		}
		if (items.length() > 0) {
			numResults = TU.cint(items);
		}
		if (query.length() > 0) {
			this.query = query;
		}
		
		if (mode.equalsIgnoreCase("") || mode.equalsIgnoreCase("l")) {
			return forListing();
		} else if (mode.equalsIgnoreCase("e")) {
			return forEditing();
		} else if (mode.equalsIgnoreCase("d")) {
			return forDeleting();
		} else if (mode.equalsIgnoreCase("mu")) {
			return forMoving(true);
		} else if (mode.equalsIgnoreCase("md")) {
			return forMoving(false);
		} else {
			throw new IllegalArgumentException("Unknown editor mode:" + mode);
		}
	}
	
	/**
	 * An empty body yields null rather than an error. Any decoding failure, including unchecked
	 * ones, is rethrown as IllegalArgumentException with the cause's text.
	 */
	private DTO readDTO(String json) {
		DTO dto = null;
		if (json.length() > 0) {
			try {
				dto = decodeDto(GarlevanJsonSerializer.getMapper(), json);
			} catch (Throwable e) {
				throw new IllegalArgumentException("Wrong JSON\n" + U.stringifyException(e));
			}
		}
		return dto;		
	}
	
	public abstract DTO decodeDto(ObjectMapper mapper, String json) throws IOException;
	
	public abstract PtObjectEditorMsg forListing();
	public abstract PtObjectEditorMsg forEditing();
	public abstract PtObjectEditorMsg forDeleting();
	public abstract PtObjectEditorMsg forMoving(boolean up);
	
	public DTO buildDependentView(int dependentId) {
		return null;
	}
	
	/**
	 * Mode is cleared so the builder sets it. A dependent view is attached only for a positive
	 * parent id.
	 */
	public void setupMessageDefaults(PtObjectEditorMsg msg, String sortOn) {
		msg.mode = null;
		msg.query = this.query;
		msg.sortOn = sortOn;
		msg.startRecord = this.fromItem;
		msg.nRecords = this.numResults;
		
		if (parentId > 0) {
			msg.dependentView = buildDependentView(parentId);
		}
	}
	
	public boolean parentIdRequired() {
		return false;
	}
}
