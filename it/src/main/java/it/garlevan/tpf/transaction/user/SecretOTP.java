package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SecretOTP {
	private Map<String, Long> secrets;
	
	int nSecrets = 0;
	
	private String mkSecretKey(String login, String secret) {
		return Str.str(login, ":", secret);
	}
	
	public synchronized String getNewSecret(String login, long validPeriodMs) {
		if (login == null || login.isEmpty()) {
			throw new IllegalArgumentException("Login missing ior empty: " + login);
		}
		
		// Create new random string
		String secret = U.getRandomString(64);
		
		// Map login:secret to timestamp
		String key = mkSecretKey(login, secret);
		long validityMs = System.currentTimeMillis() + validPeriodMs;
		secrets.put(key, validityMs);
		nSecrets++;
		
		// Do we need to clean some keys?
		if (nSecrets % 100 == 0) {
			cleanupStaleSecrets();
		}

		
		return secret;
	}
	
	public String getNewSecret(String login) {
		// 5 mins
		return getNewSecret(login, 5 * 60 * 1000);
	}

	/**
	 * Checks the login:secret pair, then deletes 
	 * the pair to mean it has been already used.
	 *  
	 * @param login
	 * @param secret
	 * @return True if the secret is valid, false otherwise.
	 */
	public synchronized boolean isValid(String login, String secret) {
		String key = mkSecretKey(login, secret);
		
		if (! secrets.containsKey(key)) {
			return false;
		}

		long validityStamp = secrets.get(key);
		// Regardless of the validity of this secret, we remove it
		secrets.remove(key);
		return validityStamp > System.currentTimeMillis();
	}

	/**
	 * Like {@link #isValid(String, String)} 
	 * but with no side effect: 
	 * the credential is not deleted and kept as is.
	 * <p>
	 * Use this when you need to hold on this for
	 * a time and you don't want to use it now.
	 * 
	 * @param login
	 * @param secret
	 * @return
	 */
	public synchronized boolean peek(String login, String secret) {
		String key = mkSecretKey(login, secret);
		Long validityStamp = secrets.get(key);
		return validityStamp != null && validityStamp > System.currentTimeMillis();
	}
	
	private void cleanupStaleSecrets() {
		long now = System.currentTimeMillis();
		
		List<String> staleSecrets = new ArrayList<>(0);
		
		for (Map.Entry<String, Long> es : this.secrets.entrySet()) {
			if (es.getValue() < now) {
				// Stale! Let's add it to the list;
				staleSecrets.add(es.getKey());
			}
		}
		
		for (String ss : staleSecrets) {
			this.secrets.remove(ss);
		}
	}
	
	protected SecretOTP() {
		this.secrets = new HashMap<>();
	}
	
	private static SecretOTP instance = new SecretOTP();
	public static SecretOTP getInstance() {
		return instance;
	}
}
