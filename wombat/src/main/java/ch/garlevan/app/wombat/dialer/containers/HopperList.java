/*
 * Holds one call list with its enabled and finished flags, an id and a high-water mark, all set
 * through plain accessors. build creates a holder that is enabled and not finished, with mark 0;
 * the id stays 0 until it is set.
 */
package ch.garlevan.app.wombat.dialer.containers;

public class HopperList {
	
	private int hopListId = 0;
	private boolean enabled = false;
	private CallList list = null;
	private	int highWaterMark = 0;
	private boolean finished = false;
	
	public static HopperList build(CallList list) {
		HopperList hl = new HopperList();
		hl.enabled = true;
		hl.list = list;
		hl.highWaterMark = 0 ;
		hl.finished = false;
		
		return hl;
	}


	public int getHopListId() {
		return hopListId;
	}
	public void setHopListId(int hopListId) {
		this.hopListId = hopListId;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public boolean isFinished() {
		return finished;
	}
	public void setFinished(boolean finished) {
		this.finished = finished;
	}

	
	public CallList getList() {
		return list;
	}

	public void setList(CallList list) {
		this.list = list;
	}

	public int getHighWaterMark() {
		return highWaterMark;
	}

	public void setHighWaterMark(int highWaterMark) {
		this.highWaterMark = highWaterMark;
	}
}
