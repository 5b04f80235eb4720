package it.garlevan.tpf.transaction.cs.pub;

/**
 * The License State ENUM.
 *
 */
public enum LicState {

	// NONE is the status of an instance of LicEntry that has no validation related info.
	// Note: when the remote verification service is down, the unchecked licenses will be ACTIVATED anyway (ACTIVE_P) !
	NONE(false),
	// Bad encoding / tampering / broken license.
	INVALID(false),
	// Valid license could become active in a future date.
	FUTURE(false),
	// Expired because the expiration date has been reached.
	EXPIRED(false),
	// If the remote verification fails and the reason is not the Service unavailable (503) (to support offline operation).
	// To prevent offline mode (in case, for example, of a leak of the private key) the server must send back any error
	// different than 503, for example if a harmless Bad Requests (400).
	DISABLED(false),
	// If the key has been revoked explicitly by another active license.
	REVOKED(false),
	// Valid, inside activation time window, remotely valid.
	ACTIVE(true),
	// Valid, inside activation time window, remote verification not yet performed, will expire
	// after a predefined number of days (max grace time).
	ACTIVE_P(true);

	/**
	 * Tells which states count as usable. Callers sum attributes and apply revocations only for
	 * these states.
	 */
	public final boolean isActive;

	LicState(boolean isActive) {
		this.isActive = isActive;
	}

}
