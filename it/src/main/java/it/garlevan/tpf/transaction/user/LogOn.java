package it.garlevan.tpf.transaction.user;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.LogonException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages the LOGON of a user. 
 * This is important because we need to know if the user can, or not, access the application. 
 * We look into the DB table <code>arch_users</code> to get user and password, and the
 * ability flag.
 */
public class LogOn {
	static final Logger logger = LoggerFactory.getLogger(LogOn.class);
	public static final int PASSWD_LVL_PLAINTEXT = 1;
	public static final int PASSWD_LVL_SHA256  = 2;
	
	public String fixedSalt = null;
	
	
	Connection conn = null;

	/** Name of the table used for the user credentials */
	final String stTabellaUtente;
	
	/** Name of the table used for the user classes */
	final String stTabellaClassi;

	final int minLogonPasswdLevel;
	final int passwdLevelWhenUpdating;

	int idUltimoUtenteCreato = 0;
	String stPassUltimoUtenteCreato = "";
	String stTokenUltimoUtenteCreato = "";
	
	// Error strings (in English) 
	public String stErrUserNotFound   = "User not found";
	public String stErrMoreThanOne    = "More than one user exists with same login";
	public String stErrUserDisabled   = "The user cannot login";
	public String stErrWrongPassword  = "Wrong password";
	public String stErrAlreadyPresent = "This logon is already present in the database";
	public String stErrClassNotFound  = "Class not found";
	public String stErrNotFound       = "User not found";
	public String stErrWrongToken     = "Wrong token";
	public String stErrXmlForbidden   = "The supplied set of credentials is not valid.";
	public String stErrXmlRPC         = "Problems contacting the XML-RPC auth source.";
	public String stErrEmptyLoginPass = "Empty login or password";
	
	

	/**
	 * Costruttore con indicazione personalizzata dei nomi delle tabelle
	 * IT: Costruttore con indicazione personalizzata dei nomi delle tabelle
	 * @param pConn
	 * @param stNomeTabellaUtenti
	 * @param stNomeTabellaClassi
	 */
	public LogOn( Connection pConn, String stNomeTabellaUtenti, String stNomeTabellaClassi, int minLogonPasswdLevel, int passwdLevelWhenUpdating ) {
		conn = pConn;
		stTabellaUtente = stNomeTabellaUtenti;
		stTabellaClassi = stNomeTabellaClassi;
		
		if (!isValidLevel(minLogonPasswdLevel)) {
			throw new IllegalArgumentException("Invalid minLogonPasswdLevel: " + minLogonPasswdLevel);
		}

		if (!isValidLevel(passwdLevelWhenUpdating)) {
			throw new IllegalArgumentException("Invalid passwdLevelWhenUpdating: " + passwdLevelWhenUpdating);
		}

		this.minLogonPasswdLevel = minLogonPasswdLevel;
		this.passwdLevelWhenUpdating = passwdLevelWhenUpdating;
		
		if (this.minLogonPasswdLevel > this.passwdLevelWhenUpdating) {
			throw new IllegalArgumentException("Updating passwords to level " + passwdLevelWhenUpdating + " but minimum required is " + minLogonPasswdLevel);
		}
	}
	

	public LogOn( Connection pConn, int minLogonPasswdLevel, int passwdLevelWhenUpdating ) {
		this( pConn, "arch_users", "arch_classes", minLogonPasswdLevel, passwdLevelWhenUpdating );
	}

	public LogOn(Connection conn) {
		this(conn, PASSWD_LVL_PLAINTEXT, PASSWD_LVL_PLAINTEXT);
	}
	
	private boolean isValidLevel(int level) {
		switch(level) {
		case PASSWD_LVL_PLAINTEXT:
		case PASSWD_LVL_SHA256:
			return true;
			
		default:
			return false;
		}
	}
	
	private String sha256(String salt, String password) {
		return U.sha256(Str.str(salt, password));
	}

	
	/**
	 * Checks the password and updates the number of logons.
	 * 
	 * @return Restituisce il LUser, se e' tutto OK. 
	 * @throws LogonException 
	 * @see #autenticaUser(String, String, boolean, boolean)
	 */
	public LUser autenticaUser(String stLogin, String stPassword) throws LogonException, TechException {
		return autenticaUser(stLogin, stPassword, true, true);
	}
	

	/**
	 * Try to identify a user based on login/password. 
	 * There are actually two ways to select the user: using the USER LOGIN or the USER e-MAIL.
	 * 
	 * @return Restituisce il LUser, se e' tutto OK. 
	 * @throws LogonException 
	 * @see #autenticaUser(String, String, boolean, boolean)
	 */
	public LUser autenticaUser(String stLogin, String stPassword, boolean pCheckPassword, boolean pAggiornaNLogon) throws LogonException, TechException {
		

		// A volte, se chiami una form da un'altra, hai gli spazi in coda
		String stLoginTrim = stLogin.trim();
		String stPasswordTrim = stPassword.trim();

		
		if (stLoginTrim.isEmpty()) {
			throw new LogonException(this.stErrEmptyLoginPass);
		}

		
		// If we are going to check the password, it cannot be empty
		if ( stPasswordTrim.isEmpty() && pCheckPassword ) {
			throw new LogonException(this.stErrEmptyLoginPass);
		}
		

		return readUserFromDb(stLoginTrim, stPasswordTrim,
				"U.login = " + SQL.qq(stLoginTrim) + " OR U.email = " + SQL.qq(stLoginTrim)
				, pCheckPassword, pAggiornaNLogon);
	}
	
	
	
	/**
	 * Try to identify a user using his <code>user_id</code> reference.
	 * In this case we don't ask you the password, because it is like setting an "autologon"
	 * using our internal code to identify the user.
	 * 
	 * @return Restituisce il LUser, se e' tutto OK. 
	 * @throws LogonException 
	 */
	public LUser autenticaUserById( int user_id ) throws LogonException, TechException {

		if (user_id == 0) {
			logger.error("User-Id cannot be set to zero");
			throw new LogonException(this.stErrEmptyLoginPass);
		}

		return readUserFromDb("#" + user_id, "", "U.user_id = " + user_id, false, false);
	}

	/**
	 * Read the SQL DB.
	 * @param lookupLogin String used for the logging and for the OTP check. 
	 * @return
	 * @throws LogonException
	 */
	private LUser readUserFromDb(String lookupLogin, String password, String whereSql, boolean checkPassword, boolean updateLogons) throws LogonException, TechException {

		String stSelectSQL = "SELECT " +
				" U.`user_id`, U.`login`, U.`real_name`, U.`abilitato`, U.`email`, U.`masterkey`, U.`classe`, " +
				" U.`chiavi_utente`, U.`n_logon`, U.`commento`, U.`token`, U.`ultimo_logon`, " +
				" U.`sys_dt_creazione`, U.`sys_user_creazione`, U.`sys_dt_modifica`, U.`sys_user_modifica`, U.`sys_optilock`, " +

				" C.`id_classe`, C.`nome_classe`, C.`des_classe`, C.`chiavi`, " +
				extraFieldsToRead() +
				" U.`PASSWORD`, U.`pversion`, U.`psalt` " + 
				"   FROM " + stTabellaUtente + " AS U   " +
				" JOIN  " + stTabellaClassi + " AS C ON U.classe = C.id_classe " +
				extraTablesToLeftJoin() + " " +
				" WHERE ( " + whereSql + ") " + 
				extraWhereConditions();
		

		LTitledTable user = SQL.selectLtt(conn, stSelectSQL);

		if ( user.numRows() == 0 ) {
			throw new LogonException(this.stErrUserNotFound + ": '" + lookupLogin + "'");
		}

		if ( user.numRows() > 1 ) {
			throw new LogonException(this.stErrMoreThanOne + ": '" + lookupLogin + "'");
			
		}


		//
		// Check password
		//
		PasswdCheck pwdCheck = checkPasswordFromDb(
				user.getS(0, "PASSWORD"),
				user.getI(0, "pversion"),
				user.getS(0, "psalt"),
				password
				);
		
		LUser u = createLUser();
		u.setUserId(         user.getS(0, "user_id") );
		u.setLogin(          user.getS(0, "login") );
		u.setPassword(       "---" );
		u.setRealName(       user.getS(0, "real_name") );
		u.setAbilitato(      user.getS(0, "abilitato") );
		u.setEmail(          user.getS(0, "email") );
		u.setMasterkey(      user.getS(0, "masterkey") );
		u.setClasse(         user.getS(0, "classe") );
		u.setChiaviUtente(   user.getS(0, "chiavi_utente") );
		u.setNLogon(         user.getS(0, "n_logon") );
		u.setCommento(       user.getS(0, "commento") );
		u.setToken(          user.getS(0, "token") );
		u.setSysDtCreazione( user.getS(0, "sys_dt_creazione") );
		u.setSysUserCreazione( user.getS(0, "sys_user_creazione") );
		u.setSysDtModifica(  user.getS(0, "sys_dt_modifica") );
		u.setSysUserModifica( user.getS(0, "sys_user_modifica") );
		u.setSysOptilock(    user.getS(0, "sys_optilock") );
		
		//
		// Dati di user + classi
		//
		u.setIdClasse(   user.getS(0, "id_classe") );
		u.setNomeClasse( user.getS(0, "nome_classe") );
		u.setDesClasse(  user.getS(0, "des_classe") );
		u.setChiavi(     user.getS(0, "chiavi") );
		
		u.setLastLogon(  user.getS(0, "ultimo_logon") );


		//
		// Other checks
		//
		
		if (checkPassword) {

			// Check if the user is enabled to log on
			if ( ! u.getAbilitato().equalsIgnoreCase("1") ) {
				throw new LogonException(this.stErrUserDisabled + ": '" + lookupLogin + "'");
			}
			
			if (pwdCheck == PasswdCheck.LEVEL_NOT_ALLOWED) {
				logger.error("Trying to log on to user " + lookupLogin + " who has an incorrect password level.");
				throw new LogonException(this.stErrUserDisabled + ": '" + lookupLogin + "'");
			}
			
			// Check if the user is trying to log on via One Time Password
			if (SecretOTP.getInstance().isValid(lookupLogin, password)) {
				logger.info("Log-on allowed via OTP for user: '" + lookupLogin + "'");
				u.setLoggedOnViaOTP(true);
			}
			else {

				// Check password comparison
				if (pwdCheck != PasswdCheck.OK) {
					throw new LogonException(this.stErrWrongPassword);
				}

				u.setLoggedOnViaOTP(false);
			}
		}
		
		// Extra
		LUser uExtra = extraLUserProcessing(u, user);
		
		
		//
		// Tutto ok... aggiorno anche n_logon e ultimo logon
		//
		if (updateLogons) {
			updateNLogons(uExtra);
		}
		

		return uExtra;
	}
	
	
	private String passwdCheckClause(String password) {
		return Str.str(
				" CASE ",
				passwdCheckClausePlaintext(password),
				passwdCheckClauseSha256(password),
				"   ELSE -1 ",
				" END as passwd_ok "
				);
	}
	
	private String passwdCheckClausePlaintext(String password) {
		if (minLogonPasswdLevel <= PASSWD_LVL_PLAINTEXT) {
			return Str.str(" WHEN pversion=" + PASSWD_LVL_PLAINTEXT + " THEN `PASSWORD`=", SQL.qq(password));
		}
		else {
			// Invalid: plaintext forbidden by minLogonPasswdLevel
			return "";
		}
	}
	
	private String passwdCheckClauseSha256(String password) {
		if (minLogonPasswdLevel <= PASSWD_LVL_SHA256) {

			// TODO: transform in prepared statement and bind password
			return Str.str(
					" WHEN pversion=" + PASSWD_LVL_SHA256 + " THEN `password`=sha2(concat(psalt,", SQL.qq(password), "),256)" 
					);
		}
		else {
			// Invalid: sha256 forbidden by minLogonPasswdLevel
			return "";
		}
	}
	
	
	/**
	 * Used when inserting a new password, or updating the current password of a user.
	 * If you need to compare a password, use {@link #checkPasswordFromDb}.
	 * 
	 * @param password Cleartext password supplied by the user
	 * @return
	 */
	public UpdateInsertPasswordSql updateClause(String password) {
		switch(passwdLevelWhenUpdating) {
			case PASSWD_LVL_PLAINTEXT: {
				return updateClausePlaintext(password);
			}
			case PASSWD_LVL_SHA256: {
				return updateClauseSha256(password);
			}
			default: {
				throw new IllegalArgumentException("Cannot create update clause for password level:" + passwdLevelWhenUpdating);
			}
		}
	}
	
	
	private UpdateInsertPasswordSql updateClausePlaintext(String password) {
		return new UpdateInsertPasswordSql(
				SQL.qq(password),
				SQL.qq(""),
				SQL.qq(PASSWD_LVL_PLAINTEXT + "")
				);
	}
	
	private UpdateInsertPasswordSql updateClauseSha256(String password) {
		String salt = getSalt();
		return new UpdateInsertPasswordSql(
				SQL.qq(sha256(salt, password)),
				SQL.qq(salt),
				SQL.qq(PASSWD_LVL_SHA256 + "")
				);
	}
	
	
	/**
	 * Generate a random 15-char salt used in passwords 
	 * when setting {@link #PASSWD_LVL_SHA256}.
	 * 
	 * @return
	 */
	private String getSalt() {
		if (fixedSalt != null) {
			return fixedSalt;
		}
		
		return U.getRandomString(15);
	}
	

	public static class UpdateInsertPasswordSql {
		public UpdateInsertPasswordSql(String escapedPassword, String escapedSalt, String escapedVersion) {
			this.password = escapedPassword;
			this.pversion = escapedVersion;
			this.psalt = escapedSalt;
		}
		
		
		public static final String passwordField = SQL.qfld("PASSWORD");
		public static final String psaltField = SQL.qfld("psalt");
		public static final String pversionField = SQL.qfld("pversion");
		
		
		public final String password, psalt, pversion;
		
		public String insertFieldsSql() {
			return Str.str(
					passwordField,
					",",
					psaltField,
					",",
					pversionField
					);
		}
		

		public String insertValsSql() {
			return Str.str(
					" ",
					password,
					", ",
					psalt,
					", ",
					pversion,
					" "
					);
		}
		
		

		public String updateValsSql() {
			return Str.str(
					passwordField, "=", this.password,
					",",
					psaltField, "=", this.psalt,
					",",
					pversionField, "=", this.pversion,
					" "
					);
		}
		
	}
	

	/**
	 * Returns the base object or sub-class of a user, which must
	 * extend the {@link LUser}.
	 * 
	 * @return
	 */
	public LUser createLUser() {
		return new LUser();
	}
	
	/**
	 * Returns a string of comma-terminated fields which will automatically
	 * be inserted in the list of fields read by {@link #readUserFromDb(String, String, String, boolean, boolean)}.
	 * <p>
	 * Their values can be read in {@link #extraLUserProcessing(LUser, LTitledTable)}.
	 * 
	 * @return Fields to read extracted from your LEFT JOINed tables. 
	 */
	public String extraFieldsToRead() { return ""; }
	
	/**
	 * Use this method to specify additional tables to be JOINed in 
	 * {@link #readUserFromDb(String, String, String, boolean, boolean)}.
	 * 
	 * @return Something like: " LEFT JOIN SCHEMA.XY AS XY ON XY.x = C.x "
	 */
	public String extraTablesToLeftJoin() { return ""; }

	/**
	 * Specify additional conditions to limit the results in the default {@link #readUserFromDb(String, String, String, boolean, boolean)} method.
	 * 
	 * @return Something like AND SCHEMA.x = 123
	 */
	public String extraWhereConditions() { return ""; }


	public LUser extraLUserProcessing(LUser uIn, LTitledTable lttUser) {
		return uIn;
	}
	
	/**
	 * Updates the number of logons and also the last logon (now).
	 * @param u User
	 * @throws TechException
	 */
	private void updateNLogons(LUser u) throws TechException {
		String sql = "UPDATE " + stTabellaUtente + "   SET n_logon = n_logon + 1, ultimo_logon =  " + SQL.now() 
				+ " WHERE user_id = '" + u.getUserId() + "' ";
		
		try {
			SQL.execSql(conn, sql);
		} catch (Exception e) {
			e.printStackTrace();
			throw new TechException("SQL Update: " + e.toString());
		}

		return;
	}



	public LUser autenticaUserRpc(String stLogin, String stPassword, String firma, LProperties pDbConnectParms)
			throws LogonException, TechException {

		ExternalAuthSource.AuthModule xml = ExternalAuthSource.factory(pDbConnectParms);
		
		ExternalAuthSource.Result result = null;

		if (xml == null) {
			return autenticaUser(stLogin, stPassword, true, true);
		}
		
		// Call the XML-RPC server
		long startStamp = System.currentTimeMillis();
		try {
			result = xml.authOverRpc(stLogin, stPassword, firma);
		} catch (Exception e) {
			logger.error("Error querying user '{}' on {}: {}", stLogin, xml.toString(), e);
			throw new TechException(stErrXmlRPC);
		}

		long stopStamp = System.currentTimeMillis();
		
		logger.info("{} -> {} - took {} ms", xml.toString(), result, (stopStamp - startStamp));


		LUser u = null;
		String lookupLogin = result.login; // Let's shortcut this
		
		switch (result.type) {
		case RESPONSE_AUTHORITATIVE_OK:
			// The user is ok and we say so.
			censisciUtenteRpcSeNecessario(result);

			// Read the user from our database
			u = autenticaUser(lookupLogin, "", false, true);
			break;


		case RESPONSE_SUCCESS_OK:
			// The user is recognized but it doesn't have an authoritative source
			
			// Read the user from our database
			// Do not check password
			u = autenticaUser(lookupLogin, "", false, true);
			break;

		case RESPONSE_FORBIDDEN_KO:
			// Tried RPC authentication but the source says no
			throw new LogonException(stErrXmlForbidden);
			
		case RESPONSE_DELEGATE_KO:
			// This domain is not serviced by us 
			// Try local authentication
			u = autenticaUser(lookupLogin, stPassword, true, true);
			
			break;
			
		default:
			throw new TechException("Unknown result.type: " + result);
			
		}

		return u;
	}

	

	/**
	 * Add a new user. 
	 * 
	 * @param stLogin Login
	 * @param stPassword Password; if empty, the generated token is used.
	 * @param stRealName Real name
	 * @param stEmail Email
	 * @param stClasse Class of the user
	 * @param creatoUtente Users that created this record
	 * @param lunghezzaToken Length of token
	 * @return new id of the user so you can access it as {@link #getIdNuovoUtente()}.
	 * @throws LogonException
	 * @throws TechException
	 */
	public int creaNuovoUtente(String stLogin, String stPassword, String stRealName, String stEmail,
			String stClasse, LUser creatoUtente, int lunghezzaToken) 
					throws LogonException, TechException {
		  

		String stWhere = "";
		String stSql = "";
		String stSelectSql = "";
		String stInsertFields = "";
		String stInsertValues = "";


		// Controllo se e' gia presente utente
		stSelectSql = 
				"SELECT COUNT(*) FROM " + stTabellaUtente  + " WHERE login = '" + SQL.quoteString(stLogin) + "'";

		if ( U.cint( SQL.selectScalare(conn, stSelectSql) ) > 0 ) {
			throw new LogonException( this.stErrAlreadyPresent );
		}


		// Controllo se esiste la classe (o 0 altrimenti)
		stSelectSql = "SELECT id_classe FROM " + stTabellaClassi + " WHERE nome_classe = '" + SQL.quoteString(stClasse) + "'";

		String stIdClasse = SQL.selectScalare( conn, stSelectSql );
		if ( U.cint(stIdClasse) == 0 ) {
			throw new TechException( this.stErrClassNotFound + " '" + stClasse + "." );
		}

		// creo un token per la verifica
		String stToken = U.getRandomString(lunghezzaToken);


		// Assegna UNA password se non ne arriva una
		if ( stPassword.length() == 0 ) {
			stPassword = stToken;
		}

		// Inserisco il nuovo utente, non abilitato
		UpdateInsertPasswordSql pwdSql = updateClause(stPassword);
		stInsertFields =  "login, " + pwdSql.insertFieldsSql() + ", real_name, abilitato, email, masterkey, " +
				" classe, chiavi_utente, n_logon, commento, token, " +
		" #INS_COLS# ";

		stInsertValues = "'" + SQL.quoteString(stLogin) + "', " +
				pwdSql.insertValsSql() + ", " +
				"'" + SQL.quoteString(stRealName) + "', " +
				" '0', " +
				"'" + SQL.quoteString(stEmail) + "', " +
				" '0', " +
				" '" + SQL.quoteString(stIdClasse) + "', " +
				" '', 0, '', '" + SQL.quoteString(stToken) + "', " + 
				" #INS_VALS# ";
		

		String stSqlForErrors = "";
		String newId = "";
		try {
			stSql = " INSERT INTO " + stTabellaUtente + " ( " + stInsertFields + " ) VALUES ( " + stInsertValues + " ) ";
			newId = SQL.insertSql( conn, stSql, creatoUtente );
		} 
		catch ( OptiLockException e ) {
			throw new TechException( "Insert SQL: " + stSql );
		}

		// Memorizzo i dati dell'ultimo utente creato
		idUltimoUtenteCreato = U.cint( newId );
 
		this.stPassUltimoUtenteCreato = stPassword;

		this.stTokenUltimoUtenteCreato = stToken;

		return idUltimoUtenteCreato;
	}


	/**
	 * Ritorna al chiamate l'id dell'ultimo utente creato, utile 
	 * quando inseriamo utenti nel DB per configurare l'applicazione.
	 */
	public int getIdNuovoUtente() {
		return this.idUltimoUtenteCreato;
	}

	/**
	 * Ritorna la password dell'ultimo utente creato.
	 * @return password dell'ultimo utente creato.
	 */
	public String getPasswordNuovoUtente() {
		return this.stPassUltimoUtenteCreato;
	}


	/**
	 * Ritorna il token dell'ultimo utente creato.
	 * @return token dell'ultimo utente creato.
	 */
	public String getTokenNuovoUtente() {
		return this.stTokenUltimoUtenteCreato;
	}


	/**
	 * Il gestore abilita un nuovo utente per l'utilizzo del sistema.
	 * @param stLogin
	 * @param stToken
	 * @param creatoUtente
	 * @throws LogonException
	 * @throws TechException
	 */
	public void approvaUtente(String stLogin, String stToken, LUser creatoUtente) 
			throws LogonException, TechException {


		String stSql = "";
		String stWhere = "";
		String stSelectSql = "";

		// Controllo se e' gia' presente utente
		stSelectSql = "SELECT COUNT(*) FROM " + stTabellaUtente + " WHERE login = '" + SQL.quoteString(stLogin) + "' ";
		if ( U.cint( SQL.selectScalare(conn, stSelectSql) ) != 1 ) {
			throw new LogonException( this.stErrNotFound );
		}

		// Abilito l'utente
		stSql = "UPDATE " + stTabellaUtente + " SET abilitato = '1' " +
				" WHERE login = '" + SQL.quoteString(stLogin) + "' AND token = '" + SQL.quoteString(stToken) + "' AND abilitato = '0' ";

		try {
			SQL.updateSql( conn, stSql, creatoUtente, "" );
		} 
		catch ( OptiLockException e ) {
			throw new LogonException( this.stErrWrongToken );
		}
	}

	/**
	 * Call {@link #censisciUtenteRpcSeNecessario(String, String, String, String, String) censisciUtenteRpcSeNecessario()} by unpacking the {@link ExternalAuthSource.Result} object.
	 * 
	 * @param result
	 * @throws LogonException
	 * @throws TechException
	 */
	public void censisciUtenteRpcSeNecessario(ExternalAuthSource.Result result)
			throws LogonException, TechException {
		
		censisciUtenteRpcSeNecessario(
				result.login,
				result.realName,
				result.email,
				result.userClass,
				result.userKeys
				);
	}
	
	

	/**
	 * We enroll a user that passed the authoritative source. 
	 * <p>
	 * We first try to update the user <code>WHERE</code> clause=<code>login</code>. If the update fails we
	 * then INSERT the user.
	 * 
	 * @param userLogin 
	 * @param realName User-friendly name of the user
	 * @param email E-mail of the user
	 * @param userClass Class of the user
	 * @param userKeys Keys of the user
	 * @throws LogonException
	 * @throws TechException
	 */
	public void censisciUtenteRpcSeNecessario(String userLogin, String realName, String email, String userClass, String userKeys) throws LogonException, TechException {
		
		int idClasse = getClassIdByName(userClass);

		String updateSql = "UPDATE " + stTabellaUtente + " SET password = '" + U.randomNumber(1, 999999999) + "', "
				+ "     abilitato = 0, masterkey='0', sys_optilock = sys_optilock+1, "
				+ "     commento='RPC auth', "
				+ "     real_name = '" + SQL.quoteString(realName) + "', " 
				+ "     email = '" + SQL.quoteString(email) + "', " 
				+ "     chiavi_utente = '" + SQL.quoteString(userKeys) + "', " 
				+ "     classe = '" + idClasse + "' " 
				+ " WHERE login = '" + SQL.quoteString(userLogin) + "'";

		// Insert fields
		String insFields = "login, password, real_name, abilitato, email, masterkey, classe, chiavi_utente, "
				+ "   commento, sys_dt_creazione";
		
		String insVals = " '" + SQL.quoteString(userLogin) + "',  '" + U.randomNumber(1, 999999999) + "',  '"
				+ SQL.quoteString(realName) + "', 0, '" + SQL.quoteString(email) + 
				"',  0, " + idClasse + ", '" + SQL.quoteString(userKeys) + "', 'RPC auth', " + "  " + SQL.now();

		
		String insertSql = "INSERT INTO " + stTabellaUtente + " (" + insFields + ") VALUES ( " + insVals + " ) ";
		
		////////////////////////
		// Try UPDATE
		////////////////////////
		try {
			// Empty User is OK: the UPDATE clause is WHERE-ed
			SQL.updateSql(conn, updateSql, new LUser(), "0");
		} catch (OptiLockException e1) {
			
			
			////////////////////////
			// Try INSERT
			////////////////////////
			SQL.execSql(conn, insertSql);
		}
	}


	private int getClassIdByName(String className) throws LogonException, TechException {
		// Trasformo il nome classe in id classe
		String getClassIdSql = "SELECT max(id_classe) AS ID "
				+ "  FROM  " + stTabellaClassi
				+ " WHERE nome_classe=" + SQL.qq(className);

		int idClasse = U.cint( SQL.selectScalare(conn, getClassIdSql) );
		if ( idClasse == 0 ) {
			throw new LogonException( this.stErrClassNotFound );
		}
		
		return idClasse;
	}
	
	public PasswdCheck checkPasswordFromDb(String dbPassword, int pversion, String pSalt, String clearPassword) {
		
		if (pversion < this.minLogonPasswdLevel) {
			return PasswdCheck.LEVEL_NOT_ALLOWED;
		}
		
		switch(pversion) {
			case LogOn.PASSWD_LVL_PLAINTEXT:
				return checkPwdPlaintext(dbPassword, clearPassword);

			case LogOn.PASSWD_LVL_SHA256: 
				return checkPwdSha256(dbPassword, pSalt, clearPassword);

			default:
				return PasswdCheck.LEVEL_NOT_ALLOWED;
		}
	}
	
	private PasswdCheck checkPwdPlaintext(String dbPassword, String clearPassword) {
		if(dbPassword.equals(clearPassword)) {
			return PasswdCheck.OK;
		}
		return PasswdCheck.KO;
	}
	
	
	private PasswdCheck checkPwdSha256(String dbPassword, String pSalt, String clearPassword) {
		if (dbPassword.equalsIgnoreCase(sha256(pSalt, clearPassword))) {
			return PasswdCheck.OK;
		}
		
		return PasswdCheck.KO;
	}
	
	public enum PasswdCheck {
		LEVEL_NOT_ALLOWED, // Password level is not handled
		OK, // Password check OK
		KO  // Password check KO
	}

}
