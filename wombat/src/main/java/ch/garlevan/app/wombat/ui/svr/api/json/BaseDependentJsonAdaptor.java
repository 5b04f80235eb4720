/*
 * Makes subclass adaptors reject any call whose parent id parses to zero.
 */
package ch.garlevan.app.wombat.ui.svr.api.json;

public abstract class BaseDependentJsonAdaptor extends BaseJsonAdaptor {

	@Override
	public boolean parentIdRequired() {
		return true;
	}
	
}
