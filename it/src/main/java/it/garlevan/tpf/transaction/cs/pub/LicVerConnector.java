package it.garlevan.tpf.transaction.cs.pub;

import it.garlevan.tpf.common.exceptions.TechException;

import java.util.Collection;
import java.util.List;

/**
 * The application supplies these methods to connect the verifier to local storage and the remote
 * verification service.
 */
public abstract class LicVerConnector {

	/**
	 * Get the record list residing on a local persistence device.
	 */
	public abstract List<LicVerDb> fetch() throws TechException;

	/**
	 * Update an existing, or create a new record with specified ID.
	 * 1) record exists, needs the encrLic and the encrStatus to be updated.
	 * 2) record does not exist, needs the encrLic and the encrStatus to be inserted.
	 * The verifier passes a null newEncrLic when only the status changes.
	 *
	 * @param id
	 * @param newEncrLic
	 * @param newEncrStatus
	 */
	public abstract void updateDb(String id, String newEncrLic, String newEncrStatus) throws TechException;


	/**
	 * Given a specific id (as input), retrieve the updated key.
	 * To be used for updates.
	 *
	 * @param id
	 */
	public abstract String fetchRemoteKey(String id) throws TechException;


	/**
	 * Given a collection of License IDs, verify if they are still allowed to work.
	 * Returns a list of result codes containing the id of the license and the error code returned.
	 * An error code lower than 10 means the license is OK.
	 * An error code of 503 - Service Unavailable - means the license is "pending verification".
	 * Any other error code disables the license.
	 *
	 * The returned list should have one entry for each input id, otherwise the ones not returned will
	 * be marked with 503. Throwing a TechException marks all of them with 503.
	 *
	 * @param ids
	 */
	public abstract List<VerStates> verifyRemoteKeys(Collection<String> ids) throws TechException;

	
	public static class LicVerDb {
		String id = "";
		String encrLic = "";
		String encrStatus = "";

		public boolean skipEvaluation() {
			return false;
		}
	}

	/**
	 * The result of one remote check. Codes 0 to 9 mean OK, 503 means pending, and any other code
	 * disables the license.
	 */
	public static class VerStates {
		String id = "";
		int errorCode = 0;

		boolean isOk() {
			// Negative codes count as OK too.
			return this.errorCode < 10;
		}

		boolean isPendingVerification() {
			return this.errorCode == 503;
		}
	}

}
