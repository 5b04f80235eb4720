package it.garlevan.tpf.transaction.cs.pub;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 *
 * This class is included in the source of the software it protects.
 * The caller must implement a LicVerConnector to collect the license records,
 * which contain all the necessary information to be able to verify them and
 * obtain a verification response as a list of LicEntry instances containing
 * a state value (NONE, INVALID, FUTURE, EXPIRED, DISABLED, REVOKED, ACTIVE_P and ACTIVE).
 * Based upon that the caller can decide whether or not to grant access to sensitive parts of the code.
 *
 */
public class LicVer {

	/**
	 * DER-encoded RSA public key used by assertSignatureOk to check every license.
	 */
	public static final byte[] PUB = new byte[]{48, -126, 1, 34, 48, 13, 6, 9, 42, -122, 72, -122, -9, 13, 1, 1, 1, 5, 0, 3, -126, 1, 15, 0, 48, -126, 1, 10, 2, -126, 1, 1, 0, -68, -103, 44, -17, 87, 89, -28, 60, 57, -118, -34, -41, -126, -32, 110, -19, 91, -54, -103, -51, -116, 57, -3, -102, -37, -53, 12, -13, -4, -123, 81, -24, -34, -83, -45, 56, 121, -113, -111, 14, 98, 34, -51, -126, -104, 114, -31, 103, 4, 108, 11, 117, 6, 59, -78, -36, 68, -27, -110, 76, 35, 38, -126, -84, 101, 31, -42, 54, 36, 94, 97, 38, -116, 33, 10, 90, 26, 77, 31, -101, -2, -117, 123, -121, -67, 43, 58, -83, 25, -87, -57, 14, -25, 35, 113, 68, -43, -100, -78, -20, 0, 58, -104, 6, -1, 100, 98, -8, 119, -58, -1, 93, 3, 100, 77, 29, 102, 3, 88, -92, 96, 41, -67, 122, -37, 97, -88, 75, 1, 71, -127, -103, -71, 7, -86, 22, 93, -115, 59, -92, 38, 112, 7, -122, 104, -17, 58, 79, 112, 93, 89, 57, 30, 94, -117, -35, -71, 40, 54, 13, -10, -124, 116, -23, -113, 41, -69, 61, -60, -92, -68, -41, -51, -33, -102, 16, 100, -8, -101, 46, 113, -123, -70, -13, -74, 112, -126, -51, 82, -81, -80, -75, 3, 47, 108, 80, 18, -96, -94, -47, 82, -4, 42, 27, -55, 25, -60, 8, -86, -19, 69, -80, -71, -57, -78, 106, -80, 90, -44, -53, -42, -58, -12, 11, 118, -86, -66, 120, 22, 50, 37, -26, -103, 102, 46, -26, -50, 28, -72, -50, 101, 69, 125, 114, -98, 87, -67, 35, -76, -31, -71, 86, 108, 13, -123, 21, 2, 3, 1, 0, 1};
	/**
	 * Separates the signed license text from its encoded signature inside the decompressed
	 * payload.
	 */
	public static final String SEPARATORE = "//&&//";
	public static final String KEY_FAMILY = "RSA";
	public static final String ALG_SIGN = "SHA1withRSA";
	public static final int KEY_SIZE = 2048;
	public static final int PENDING_FOR_DAYS = 10;
	private LicVerConnector licenseConnector = null;

	private static byte[] encToBytes(String encoded) {
		// Base-34 text is read as a signed BigInteger. Its toByteArray can add a leading zero byte
		// or drop leading zeros, so the length is not fixed.
		return new BigInteger(encoded, 34).toByteArray();
	}

	/**
	 * Adjusts the decoded bytes to exactly size bytes. Shorter input is left-padded with zeros;
	 * for example, 255 bytes become 256 with one leading 0. Longer input is rejected.
	 */
	public static byte[] encToBytesFixedSize(String encoded, int size) {
		byte[] decoded = encToBytes(encoded);
		int length = decoded.length;
		byte[] result;
		if (length < size) {
			// Left-pad with zeroes up to the requested size.
			result = new byte[size];
			System.arraycopy(decoded, 0, result, size - length, length);
		} else if (length == size) {
			result = decoded;
		} else {
			throw new IllegalArgumentException("Decoding to fixed array of " + size + " but src = " + length + " bytes");
		}
		return result;
	}

	public static String bytesToEnc(byte[] bytes) {
		return (new BigInteger(bytes)).toString(34).toUpperCase();
	}

	public static PublicKey getPubK(byte[] keyBytes) {
		PublicKey publicKey = null;
		try {
			X509EncodedKeySpec keySpec = new X509EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FAMILY);
			publicKey = keyFactory.generatePublic(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return publicKey;
	}

	public static PrivateKey getPvtK(byte[] keyBytes) {
		PrivateKey privateKey = null;
		try {
			PKCS8EncodedKeySpec keySpec = new PKCS8EncodedKeySpec(keyBytes);
			KeyFactory keyFactory = KeyFactory.getInstance(KEY_FAMILY);
			privateKey = keyFactory.generatePrivate(keySpec);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return privateKey;
	}

	/**
	 * This method will verify the crypto signature of the encrypted string
	 * (by means of the embedded public PUB key) coming from the LicEntry.toString()
	 * method in input and then generate the instance from the signed text.
	 *
	 * @param encryptedStr
	 * @throws IllegalArgumentException 400 no separator, 401 bad key spec, 402 bad algo, 403 signature error, 404 signature failed so tampering, 405 base 34 problem, 406 gunzip problem
	 */
	public LicEntry decodeLicEntry(String encryptedStr) {

		String origi = null;
		byte[] encr = null;
		LicEntry licEntry = null;

		try {
			// Each decoding stage maps its failure to its own code. checkExpiredFutureInvalid
			// turns that code into the INVALID entry's error code.
			encr = encToBytes(encryptedStr);
		} catch (Throwable t) {
			throw new IllegalArgumentException("405");
		}
		try {
			origi = U.gunzipText(encr);
		} catch (Throwable t) {
			throw new IllegalArgumentException("406");
		}

		int idxSep = origi.indexOf(SEPARATORE);
		if (idxSep == -1) {
			throw new IllegalArgumentException("400");
		}
		// Only the text before the first separator is signed and parsed. Everything after it is
		// the signature.
		String origMin = origi.substring(0, idxSep);
		String origSig = origi.substring(idxSep + SEPARATORE.length());

		try {
			this.assertSignatureOk(origMin, origSig);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("401");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalArgumentException("402");
		} catch (SignatureException e) {
			throw new IllegalArgumentException("403");
		}

		licEntry = LicEntry.builder(origMin);

		return licEntry;

	}

	/**
	 * Verifies the encoded signature of the given text against the embedded
	 * public key; throws an IllegalArgumentException "404" if it does not match.
	 */
	public void assertSignatureOk(String orig, String sign) throws InvalidKeyException, NoSuchAlgorithmException, SignatureException, IllegalArgumentException {
		PublicKey publicKey = null;
		Signature sig = null;
		boolean verifyOK = false;

		byte[] origB = orig.getBytes(U.utf8());
		// 256 bytes is the length of a 2048-bit RSA signature (KEY_SIZE / 8).
		byte[] signG = LicVer.encToBytesFixedSize(sign, 256);
		publicKey = LicVer.getPubK(LicVer.PUB);

		sig = Signature.getInstance(LicVer.ALG_SIGN);
		sig.initVerify(publicKey);
		sig.update(origB, 0, origB.length);
		verifyOK = sig.verify(signG);
		if (!verifyOK) {
			throw new IllegalArgumentException("404");
		}
	}

	public void setConnector(LicVerConnector licenseConnector) {
		this.licenseConnector = licenseConnector;
	}


	/**
	 * Processing order: decode and check the dates, renew expired entries, verify the NONE entries
	 * remotely, apply revocations from active entries, then persist every state.
	 */
	public List<LicEntry> check() throws TechException {

		LicEntry tmpE = null;

		// Database info holder, contains the database ID of the record, plus the state, plus the encrypted key.
		List<LicVerConnector.LicVerDb> dbps = this.licenseConnector.fetch();

		// The Map key is the SAME as LicEntry.id so we can find it quick if needed.
		Map<String, LicEntry> klist = new HashMap<String, LicEntry>();

		for (LicVerConnector.LicVerDb licPip : dbps) {
			// A blank local key is fetched remotely first. If that fails, the entry decodes as
			// INVALID.
			if (licPip.encrLic.trim().length() == 0) {
				licPip.encrLic = this.fetchEncryptedKey(licPip.id);
			}
			tmpE = this.checkExpiredFutureInvalid(licPip);
			// Renewal is tried only for expired, auto-renewable entries. An empty fetch keeps the
			// EXPIRED result.
			if (tmpE.isExpired() && tmpE.isAutoRenewable()) {
				String vn = this.fetchEncryptedKey(tmpE.getId());
				if (vn.length() > 0) {
					licPip.encrLic = vn;
					tmpE = this.checkExpiredFutureInvalid(licPip);
				}
			}
			// Entries are keyed by the id inside the license (or the record id when invalid), so a
			// later record with the same id replaces an earlier one.
			klist.put(tmpE.getId(), tmpE);
		}
		// Only entries that passed the date checks are still NONE; the others already hold a final
		// state.
		List<String> pendingOnes = this.getIdsOfLicensesInState(klist, LicState.NONE);
		List<LicVerConnector.VerStates> verifiedOnes = this.verifyRemoteKeys(pendingOnes);
		for (LicVerConnector.VerStates check : verifiedOnes) {
			if (check.isOk() == true) {
				/**
				 * From NONE to ACTIVE
				 */
				this.updateLicenseState(klist, check.id, LicState.ACTIVE, 0);
			} else if (check.isPendingVerification() == true) {
				/**
				 * From NONE to ACTIVE_P, grace time is N days.
				 */
				Date expiresOn = U.addDays(new Date(), PENDING_FOR_DAYS);
				// The grace deadline replaces the signed expiry in memory only. It is counted from
				// now, so the deadline moves with each check.
				this.updateLicenseState(klist, check.id, LicState.ACTIVE_P, 0, expiresOn);
			} else {
				/**
				 * From NONE to DISABLED, because remotely confirmed as being not allowed to work.
				 */
				this.updateLicenseState(klist, check.id, LicState.DISABLED, check.errorCode);
			}
		}
		/*
		* Wrap up the final steps.
		* Each license in ACTIVE/ACTIVE_P state marks as REVOKED the licenses it lists.
		* An entry starting with "^" revokes all licenses carrying that tag which were
		* created before the revoking one. Can be used for replacement.
		*/
		List<String> actives = this.getIdsOfLicensesActive(klist);
		// Revocation runs after all states are set, so only licenses already active can revoke.
		// One that was revoked earlier in this loop still keeps its own revokes list.
		for (String act : actives) {
			tmpE = klist.get(act);
			for (String revk : tmpE.getRevokes()) {
				if (revk.startsWith("^")) {
					String tag = revk.substring(1);
					// Error 600 marks a revocation by tag, and 601 marks a revocation by explicit
					// id.
					this.updateLicenseStateByTag(tmpE.getCreationDate(), klist, tag, LicState.REVOKED, 600);
				} else {
					this.updateLicenseState(klist, revk, LicState.REVOKED, 601);
				}
			}
		}

		List<LicEntry> ret = new ArrayList<>(klist.values());
		this.updateDbStates(ret);
		return ret;

	}


	private void updateDbStates(List<LicEntry> licenses) throws TechException {
		for (LicEntry lic : licenses) {
			// A null key tells the connector that only the status changes. The status is stored as
			// "STATE/code", for example "DISABLED/403".
			this.licenseConnector.updateDb(lic.getId(), null, lic.getState().name() + "/" + lic.getErrorCode());
		}
	}


	private LicEntry checkExpiredFutureInvalid(LicVerConnector.LicVerDb licPip) {
		LicEntry tmpE = null;
		try {
			tmpE = this.decodeLicEntry(licPip.encrLic);
			if (tmpE.isFuture()) {
				tmpE = tmpE.updateState(LicState.FUTURE);
			} else if (tmpE.isExpired()) {
				tmpE = tmpE.updateState(LicState.EXPIRED);
			}
		} catch (Throwable t) {
			// Any failure while decoding gives a placeholder INVALID entry. Its error code comes
			// from the exception message (for example "404"); it is 0 if the message is not
			// numeric.
			tmpE = LicEntry.builder(licPip.id, "", "", "", new Date(), new Date(), new HashMap<>(), new TreeSet<>(), "", "", null)
					.updateState(LicState.INVALID, U.cint(t.getMessage()));
		}
		return tmpE;
	}


	/**
	 * Replaces the license with the given id by a copy in the new state,
	 * optionally with a new expiry date.
	 *
	 * @param klist
	 * @param id
	 * @param nState
	 * @param errCode
	 * @param expiresOn
	 */
	private void updateLicenseState(Map<String, LicEntry> klist, String id, LicState nState, int errCode, Date expiresOn) {
		LicEntry tmpE = null;
		// An unknown id, such as a revoke target that is not installed, is ignored.
		if (klist.containsKey(id)) {
			tmpE = klist.get(id).updateState(nState, errCode);
			if (expiresOn != null) {
				tmpE = tmpE.updateExpiryDate(expiresOn);
			}
			klist.put(id, tmpE);
		}
	}

	private void updateLicenseState(Map<String, LicEntry> klist, String id, LicState nState, int errCode) {
		this.updateLicenseState(klist, id, nState, errCode, null);
	}


	/**
	 * Given a tag name and a date, updates all licenses that have the selected tag and
	 * were created BEFORE the given date.
	 * For example when a new version of the software or an upgraded protection algorithm
	 * is guaranteed being an update to another (legacy) version, you can issue a new
	 * activation key (which revokes the old one) and then disable all licenses marked with
	 * the tag "legacy" which were issued before this day.
	 *
	 * @param knownCreationDate
	 * @param klist
	 * @param tag
	 * @param nState
	 * @param errCode
	 */
	private void updateLicenseStateByTag(String knownCreationDate, Map<String, LicEntry> klist, String tag, LicState nState, int errCode) {
		LicEntry tmpE = null;
		// Make a copy so we can modify the map during iteration.
		List<LicEntry> licenses = new ArrayList<>(klist.values());
		for (LicEntry lic : licenses) {
			// Creation dates are compared as strings, so this matches by time only when both use
			// the same sortable format. An empty date sorts before every non-empty one.
			if (lic.getCreationDate().compareTo(knownCreationDate) < 0 && lic.getTags().contains(tag)) {
				tmpE = lic.updateState(nState, errCode);
				klist.put(tmpE.getId(), tmpE);
			}
		}
	}


	private List<String> getIdsOfLicensesInState(Map<String, LicEntry> lics, LicState targ) {

		// The list can be modified, as it is a shallow copy of the map values.
		List<LicEntry> lentries = new ArrayList<>(lics.values());

		// Order the values by creation date, so earlier ones are tested first.
		Collections.sort(lentries, new Comparator<LicEntry>() {
			@Override
			public int compare(LicEntry o1, LicEntry o2) {
				// Creation dates are compared as text, ignoring case.
				return o1.getCreationDate().compareToIgnoreCase(o2.getCreationDate());
			}
		});

		List<String> ret = new ArrayList<String>();
		for (LicEntry e : lentries) {
			if (e.getState() == targ) {
				ret.add(e.getId());
			}
		}
		return ret;
	}


	private List<String> getIdsOfLicensesActive(Map<String, LicEntry> lics) {

		// The list can be modified, as it is a shallow copy of the map values.
		List<LicEntry> lentries = new ArrayList<>(lics.values());

		// Order the values by creation date, so earlier ones are tested first.
		Collections.sort(lentries, new Comparator<LicEntry>() {
			@Override
			public int compare(LicEntry o1, LicEntry o2) {
				return o1.getCreationDate().compareToIgnoreCase(o2.getCreationDate());
			}
		});

		List<String> ret = new ArrayList<String>();
		for (LicEntry e : lentries) {
			if (e.getState().isActive == true) {
				ret.add(e.getId());
			}
		}
		return ret;
	}


	/**
	 * Ask the app if a remote key exists for this specific id.
	 * If exists, update internal db. Returns an empty string on any error.
	 */
	private String fetchEncryptedKey(String id) {
		String vn = "";
		try {
			vn = this.licenseConnector.fetchRemoteKey(id);
			// Replies of 10 characters or fewer are not saved locally, but they are still returned
			// to the caller.
			if (vn.length() > 10) {
				this.licenseConnector.updateDb(id, vn, "");
			}
		} catch (Throwable t) {
			vn = "";
		}
		return vn;
	}


	/**
	 * A service can be down: every id that gets no answer is marked with error 503.
	 *
	 * @param allIds
	 */
	private List<LicVerConnector.VerStates> verifyRemoteKeys(List<String> allIds) {
		List<LicVerConnector.VerStates> vlist = new ArrayList<>();
		try {
			vlist = this.licenseConnector.verifyRemoteKeys(allIds);
		} catch (TechException e) {
			// A TechException leaves vlist empty, so every id below gets 503.
			System.out.println("ALL LICS GOING 503");
		}
		Set<String> xlist = new TreeSet<>(allIds);
		Set<String> ylist = new TreeSet<>();
		for (LicVerConnector.VerStates s : vlist) {
			ylist.add(s.id);
		}
		// Ids the connector did not answer for are left here. Each gets a 503 entry, which makes
		// it ACTIVE_P rather than DISABLED.
		xlist.removeAll(ylist);
		/**
		 * Now xlist = unverified keys, we need to generate and add n entries to vlist.
		 */
		vlist.addAll(this.createErrorKeys(xlist));
		return vlist;
	}


	private List<LicVerConnector.VerStates> createErrorKeys(Set<String> ids) {
		List<LicVerConnector.VerStates> vlist = new ArrayList<>();
		for (String id : ids) {
			LicVerConnector.VerStates vv = new LicVerConnector.VerStates();
			vv.id = id;
			vv.errorCode = 503;
			vlist.add(vv);
		}
		return vlist;
	}

}
