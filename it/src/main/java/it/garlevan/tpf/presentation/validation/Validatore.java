package it.garlevan.tpf.presentation.validation;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/** Routine dedicate alla validazione dei dati di un form. */
public class Validatore
{
	/** Valida che siano stati scelti dei parametri */
	public static void validaData( LContext cntab, String stFld, String stErrore ) throws UserException
	{
		// Data
		int nYY = U.cint( cntab.getS(stFld+"_aa") );
		int nMM = U.cint( cntab.getS(stFld+"_mm") );
		int nDD = U.cint( cntab.getS(stFld+"_gg") );
		
		if( nYY == 0 || nMM == 0 || nDD == 0 || nMM > 12 )
		{
			throw new UserException( stErrore );
		}
		
		// IF (month == 4/6/9/11, >30) THEN error
		if( (nMM == 4 || nMM == 6 || nMM == 9 || nMM == 11) && nDD > 30 )
		{
			throw new UserException( stErrore );
		}
	
		// IF (month == 2, >28) THEN error
		if( nMM == 2 && (nYY%4 != 0 || (nYY%100 == 0 && nYY%400 != 0)) && nDD > 28 )
		{
			throw new UserException( stErrore );
		}
	
		// IF (month == 2, >29) THEN error
		if( nMM == 2 && nYY%4 == 0 && nDD > 29 )
		{
			throw new UserException( stErrore );
		}
		
		// IF (>31) THEN error
		if( nDD > 31 )
		{
			throw new UserException( stErrore  );
		}		
	}

	/** Valida il codice fiscale contenuto nel campo stFld */
	public static void validaCF( LContext cntab, String stFld ) throws UserException
	{
		String stErr = ControllaCF( cntab.getS( stFld ) );
		if( stErr.length() > 0 )
			throw new UserException( stErr );
	}

	/** Valida la partita iva contenuta nel campo stFld */
	public static void validaPI( LContext cntab, String stFld ) throws UserException
	{
		String stErr = ControllaPIVA( cntab.getS( stFld  ) );
		if( stErr.length() > 0 ) 
			throw new UserException( stErr );
	}

	// Controllo del CF
	private static String ControllaCF( String stCF )
	{
		int[] vDispDisp = {
		/*        A   B   C   D   E   F   G   H   I   J   K   L   M    */
					1,  0,  5,  7,  9, 13, 15, 17, 19, 21,  2,  4, 18,
		/*        N   O   P   Q   R   S   T   U   V   W   X   Y   Z    */
					20, 11,  3,  6,  8, 12, 14, 16, 10, 22, 25, 24, 23
		};
		
		// variabile per indivduare il valore ASCII di vari caratteri
		char c;

		if( stCF.length() == 0 ) return "";
	
		//se il codice fiscale e' diverso da 16 caratteri, esce
		if( stCF.length() != 16 )
		{
			return "La lunghezza del codice fiscale non è corretta: il codice fiscale deve essere lungo esattamente 16 caratteri.";
		}
	  
		String stCfUpper   = stCF.toUpperCase();
	   
		//verifichiamo che ogni carattere sia corretto
		for( int i=0; i<16; i++ )
		{
			c = stCfUpper.charAt(i);
			if( ( c < '0' || c > '9' ) && ( c < 'A' || c > 'Z' ) )
			{
				return "Il codice fiscale contiene caratteri non validi: i soli caratteri validi sono le lettere e le cifre.";
			}
		}
		
		//--------------------------------------------------------------------------------------
		//ORA CALCOLIAMO IL CODICE DI CONTROLLO
		//NB: il  calcolo è riferito ai caratteri della stringa dalla posizione 0 alla posizione 15,
		//cioè la prima, la seconda........... fino alla sedicesima.

		int nSomma = 0;
		//posizioni pari (indici dispari): valore diretto
		for( int i=1; i<=13; i+=2 )
		{
			c = stCfUpper.charAt(i);
			if( c >='0' && c <= '9' ) nSomma = nSomma + c - '0';	//e' un numero ?
			else nSomma = nSomma + c - 'A';	//e' una lettera
		}
		
		//posizioni dispari (indici pari): valore da tabella
		for( int i=0; i<=14; i+=2 )
		{
			int nModi;
			c = stCfUpper.charAt(i);
			if( c < '0' || c > '9' ) nModi = c;      //usiamo il valore Unicode, il caso di una lettera
			else //e' un numero: convertiamolo in lettere ed poi usiamo il valore Unicode
				nModi = c - '0' + 'A';
			nSomma = nSomma + vDispDisp[ nModi - (int) 'A' ];
		}
		
		//adesso calcoliamo il carattere di controllo		
		int nCaratFinale = nSomma % 26;
		//nCaratFinale contiene la posizione della lettera che cerchiamo.
		//Per ottenere il carattere corretto aggiungiamo a nCaratFinale il valore Unicode di 'A'

		if( nCaratFinale + 'A' != stCfUpper.charAt( 15 ) ) 
		{
			return "Il codice fiscale non è corretto: il codice di controllo non corrisponde.";
		}
		
		return "";
	}

	//Controllo partita IVA
	private static String ControllaPIVA( String PIVA )
	{
		if( PIVA.length() == 0 ) return "";
		
		if( PIVA.length() != 11 )
		{		
			return "La lunghezza della partita IVA non è corretta: la partita IVA deve essere lunga esattamente 11 caratteri.";
		}

		// E' un numero ?		
		for( int i = 0; i < 11; i++ )
		{
			if( PIVA.charAt( i ) < '0' || PIVA.charAt( i ) > '9' )
			{
				return "La partita IVA contiene caratteri non ammessi: la partita IVA deve contenere solo cifre. ";
			}
		}
	
		int nSomma = 0;
		int x = 0;
		
		for( int i = 0; i <= 9; i += 2 )
			nSomma += PIVA.charAt( i ) - '0';

		for( int  i = 1; i <= 9; i += 2 )
		{
			x = 2 * ( PIVA.charAt( i ) - '0' );
			if( x > 9 ) x = x - 9;
			nSomma = nSomma + x;
		}

		if( (10 - nSomma % 10) % 10 != PIVA.charAt( 10 ) - '0' )
			return "La partita IVA non è valida: il codice di controllo non corrisponde.";
		else
			return "";
	}

	/** Calcola un "pseudo" codice di validazione (simil-CIN) per una stringa */
	public static String computaPseudoCIN( String stIn )
	{
		int n = 0;
		String stDest = stIn.toUpperCase();
		for( int i=0; i<stDest.length(); i++ )
		{
			n = (n+stDest.charAt(i)*((i%9)+1))%10371;
		}
		return "" + (char)(65 + n%26);
	}

	/** Converti tutta la stringa in hex.  */
	public static String stampaStringaHex( String s )
	{
		return stampaStringaHex( s, 4, "-" );
	}
	
	/** Converti tutta la stringa in hex.
	 * @param s La stringa da decodificare
	 * @param n Quante lettere stampare prima di inserire nSeparatore
	 * @param nSeparatore Il separatore da mettere dopo ogni n numeri 
	 */
	public static String stampaStringaHex( String s, int n, String nSeparatore )
	{
		char c = 'c';
		StringBuilder sbOut = new StringBuilder();
		
		for( int i=0; i<s.length(); i++ )
		{
			if( (i%n) == 0 && sbOut.length() > 0 ) sbOut.append( nSeparatore );
			c = s.charAt(i);
			if( c >= 0x10 )
				sbOut.append( Integer.toHexString(c).toUpperCase() );
			else
				sbOut.append( '0' ).append( Integer.toHexString(c).toUpperCase() );
		}
		
		return sbOut.toString();
	}

	/** Decodifica da hex.  */
	public static String leggiStringaHex( String s ) throws TechException
	{
		StringBuilder sb = new StringBuilder();
		char c = 'c';
		String stTmp = "";

		try
		{
			for( int i=0; i<s.length(); i++ )
			{
				c = s.charAt(i);
				if( c == '-' ) continue;
				stTmp += c;
				if( stTmp.length() == 2 )
				{
					sb.append( (char) Integer.parseInt( stTmp, 16 ) );
					stTmp = "";
				}
			}
		}
		catch( Exception e )
		{
			throw new TechException( "Errore nella decodifica stringa esadecimale" );
		}
		
		return sb.toString();		
	}



	/** Chiave casuale dell'avvio corrente, con cui si firmano gli auth-code. */
	private static final byte[] AUTH_KEY = new byte[32];
	static { new SecureRandom().nextBytes( AUTH_KEY ); }

	/** versione rapida attuale per la generazione di un auth-code:
	 * ritorna in hex l'HMAC-SHA256 di dato, sessione e host, con la chiave di questo avvio.
	 */
	public static String getAuthCode( String dato, String stSession, String stHost  )
	{
		String result = "";
		String stKey = dato + "\n" + stSession + "\n" + stHost;
		
		try
		{
			Mac mac = Mac.getInstance( "HmacSHA256" );
			mac.init( new SecretKeySpec( AUTH_KEY, "HmacSHA256" ) );
			return stampaStringaHex( new String( mac.doFinal( stKey.getBytes( U.UTF8 ) ), StandardCharsets.ISO_8859_1 ) );
		}
		catch( GeneralSecurityException e )
		{
			throw new IllegalStateException( e );
		}
	}

	/** versione rapida attuale per la generazione di un auth-code BENE, che contiene 2 elementi del contesto */
	public static String getAuthCode( String dato, String stSession, String stElem1, String stElem2, String stHost  )
	{
		if( stElem1.length() == 0 ) stElem1 = "-";
		if( stSession.length() == 0 ) stSession = "-";
		if( stElem2.length() == 0 ) stElem2 = "-";
		return getAuthCode( dato, stElem1 + "#" + stElem2 + "#" + stSession, stHost );
	}	
}
