package it.garlevan.tpf.presentation.templates;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;

import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** 
 * Gestione re-interpolazione, e di massima la gestione dei templates, questo è un oggetto dove poter gestire i templates.
 */
public class LTemplates
{
	final static Logger logger = LoggerFactory.getLogger( LTemplates.class );
	
	String stDirectory = "", stS = "", stPrefissoContesto = "";
	
	public LTemplates( ServletContext ctx )
	{
		stDirectory = ctx.getRealPath("/WEB-INF/LTempl/");		
		if( !stDirectory.endsWith("/") ) stDirectory += "/";
	}
	
	/** Per un uso non collegato al file system */
	public LTemplates()
	{
		stDirectory = "##DONT-USE-THE-FILESYSTEM##";
	}

	public String interpolate( LContext cntab, String s )
	{
		stS = s;
		return interpolate( cntab );
	}
	
	/** Carica un template da un file del template-pool */ 
	public void loadFile( String stNomeFile )  throws TechException 
	{
		String stPercorsoFile = stDirectory + stNomeFile;
		
		String st ="";
		FileInputStream stream = null;
		InputStreamReader rd = null;
		BufferedReader fr = null;
		try
		{
			stream = new FileInputStream( stPercorsoFile );
			rd = new InputStreamReader( stream, U.UTF8 );
			fr = new BufferedReader( rd );
			while( (st = fr.readLine()) != null ) stS += st + "\n";
			U.close( fr );
		}
		catch( Exception e )
		{
			throw new TechException("File: '" + stPercorsoFile + "'  - " + e.toString() );
		}
		finally
		{
			U.close( fr );
			U.close( rd );
			U.close( stream );
			fr = null;
			rd = null;
			stream = null;
		}
	}

	// Interpolazione
	private static String MK_INIZIO = "${";
	private static String MK_FINE   = "}";
	private static String MK_SEPAR  = "|";
	public String interpolate( LContext c1 )
	{
		int nIniziio = stS.indexOf( MK_INIZIO );
		int nFine    = stS.indexOf( MK_FINE, nIniziio );
		
		if( nFine > -1 && nIniziio > -1 && nFine > nIniziio ) {}
		else return stS;	// Non ho nulla da sostituire

		// Ripete finché trova marcatori da sostituire
		int loop = 0;
		int nPos = 0;
		String stIdent = "";
		String stValore = "";
		String stFormat = "";
		while( true )
		{
			nIniziio = stS.indexOf( MK_INIZIO, nPos );
			nFine    = stS.indexOf( MK_FINE, nIniziio );
			if( nFine > -1 && nIniziio > -1 && nFine > nIniziio ) {}
			else break;	// Ciao ciao!
		
			stIdent = stS.substring( nIniziio + MK_INIZIO.length(), nFine );
			int nSepar = stIdent.indexOf( MK_SEPAR );
			if( nSepar > -1 )
			{
				stFormat = stIdent.substring( nSepar + MK_SEPAR.length() );
				stIdent = stIdent.substring( 0, nSepar );
			}
			else
			{
				stFormat = "";
			}
			
			// Posso dichiarare interpolazioni di tipo: prefisso-contesto +
			//    nome-etichetta + (eventuale formato)
			// la sintassi è: ${nometag|formato}
			logger.warn( "Label [" + stIdent + "] " );
			stValore = c1.getS( stPrefissoContesto + stIdent );
			stValore = formatString( stValore, stFormat );
	
			stS = stS.substring( 0, nIniziio ) + stValore + stS.substring( nFine + MK_FINE.length() );
			nPos = nIniziio + String.valueOf( stValore ).length();
		}
		
		return stS;
	}
	
	private String formatString( String stS, String stFormat )
	{
		// Il formato non viene ancora applicato.
		return stS;
	}

	public void setPrefissoContesto( String st )
	{
		this.stPrefissoContesto = st;
	}
}
