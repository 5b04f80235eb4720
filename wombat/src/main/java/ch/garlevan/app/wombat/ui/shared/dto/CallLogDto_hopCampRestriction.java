/*
 * Adds to a call log entry a public Integer list, initially empty, that callers fill and read
 * directly.
 */
package ch.garlevan.app.wombat.ui.shared.dto;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class CallLogDto_hopCampRestriction extends CallLogDto implements IsSerializable {
  public List<Integer> lHopperCampaignIds = new ArrayList<Integer>();
}
