package it.garlevan.tpf.presentation.html.st;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.presentation.html.DateTimeLocalizer;
import it.garlevan.tpf.presentation.html.StringEncoder;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Classe base per le regole di ordinamento di uno STable.
 * Ogni istanza della classe rappresenta una regola di ordinamento che nasce per un ordinamento determinato
 * al momento di un render.
 *
 */
public abstract class STableSortRule implements Serializable, Comparator<Integer>
{
	final static Logger logger = LoggerFactory.getLogger( STableSortRule.class );
	public boolean	ascending = false;
	public ColumnProcessor cp = null;
	public ColumnInfo ci = null;
	public DateTimeLocalizer dtl = null;
	
	// Per convenienza
	public List<Integer> rows = Collections.EMPTY_LIST;
	public LTable dataTable = null;
	
	/**
	 * Costruisci una regola di ordinamento.
	 * In base ai metadati forniti dalla tabella di setup (sui quali si aggreffa e applica le proprie regole di interpretazione),
	 * viene generato un elaboratore specifico con un comportamento definito esattamente per la colonna in oggetto.
	 *
	 * @param recipe La ricetta (definita dall'utente) per rendere la vista.
	 * @param cfi Le info sulla colonna (la singola colonna per la quale si vuole ottenere un elaboratore
	 * 		opportunamente customizzato)
	 */
	public static STableSortRule build( DateTimeLocalizer dtl, STableFilteringRecipe recipe, STableColumnFullInfo cfi )
	{
		STableSortRule strule = null; 
		switch( cfi.info.sortBy )
		{
		case "Nt": strule = new OnRenderedTDNumericText(); break;
		case "N": strule = new OnRenderedTDNumericValue(); break;
		
		case "H": case "T":	strule = new OnRenderedTDContents(); break;
		case "!i": case "Ds": strule = new OnIntValue(); break;
		case "!s": strule = new OnStringValue(); break;
		case "!si": strule = new OnStringValueCaseInsensitive(); break;
		
		default: strule = new DontSort();
		}
		
		strule.setup( recipe, cfi );
		strule.dtl = dtl;
		return strule;
	}
	
	/** Setup di alcune informazioni necessarie per l'ordinamento: colonna di riferimento, ordine */
	public STableSortRule setup( STableFilteringRecipe recipe, STableColumnFullInfo cfi )
	{
		this.ascending = recipe.sortAsc;
		this.cp = cfi.proc;
		this.ci = cfi.info;
		return this;
	}
	
	/** Ordina le righe ora specificate (dopo aver eventualmente preelaborato i dati), ritorna la tabella di righe ordinata */
	public List<Integer> sortInPlace()
	{
		precompute();
		Collections.sort( rows, this );
		return rows;
	}
	
	/**
	 * Fisso un ordinamento di tipo crescente, ma poi inverto il risultato se serve un ordinamento discendente.
	 * In questo modo le classi che estendono questa classe base possono ignorare l'ascendente o discendente, e pensare
	 * solo a produrre numeri in ordine crescente, sta qua la gestione dell'inversione. Per cui l'ordinamento di una colonna
	 * numerica ad esempio è un semplice arrNumeri[i]-arrNumeri[j].
	 */
	@Override
	public int compare( Integer righe1, Integer righe2 )
	{
		int p = compareAscending( righe1, righe2 );
		if( !ascending ) p = -p;
		return p;
	}
	
	/**
	 * Confronta due righe in ordine crescente. I parametri passati sono i numeri assoluti delle righe, non i relativi,
	 * quindi: non devono essere rispetto all'ordinamento, bensì come sono nella tabella dati.
	 *
	 * @param riga1 (0-based), identifica la riga del dato 1
	 * @param riga2 (0-based), identifica la riga del dato 2
	 * @return int, come da contract della classe Comparator (negativo, 0, positivo)
	 */
	public abstract int compareAscending( int riga1, int riga2 );

	/** Se necessario (un esempio è OnRenderedContents), è utile prima del compare, eseguire dei conteggi
	 * per ottenere maggiore velocità.
	 */
	public void precompute(){}
	
	/** La riga è rendered: la renderizzo nel formato richiesto, elaboro, poi confronto. */
	public static abstract class OnRenderedContents extends STableSortRule		
	{
		/** Quando precomputo, pre-renderizzo la tabella (pre-cachando) */
		protected List<String> renderedRows = null;
		@Override public void precompute()
		{
			super.precompute();
			List<String> lst = new ArrayList<String>( dataTable.numRows() );
			for( int riga : dataTable.range() )
			{
				Cell cell = renderedCell(riga);
				String s = cell.toLocalizedValue(this.dtl);
				lst.add( rewriteHtml( s ) );
			}
			this.renderedRows = lst;
		}
		
		/** Rimodella l'html come richiesto dall'elaboratore, per tenere solo il testo rilevante */
		public abstract String rewriteHtml( String htmlSorgente );
		
		/** Renderizza il contenuto della cella nello stile previsto dal programma; in caso di errore ritorna "?" */
		protected Cell renderedCell( int nriga )
		{
			try
			{
				return cp.decorate( dataTable, nriga, ci );
			}
			catch( TechException e )
			{
				logger.error( "Cannot render cell: " +cp + " Row:" + nriga + " col: " + ci );
				return Cell.asPlainTextValue("?");				
			}
		}
		
		@Override public int compareAscending( int riga1, int riga2 )
		{
			String v1 = renderedRows.get( riga1 );
			String v2 = renderedRows.get( riga2 );
			return v1.compareTo(v2);
		}
	}


	/** La regola di base è basata sull'HTML della riga renderizzato, lower case */
	public static class OnRenderedTDContents extends OnRenderedContents
	{
		@Override public String rewriteHtml( String original )
		{
			return lc( original );	// L'HTML così com'è
		}
	}

	public static class OnRenderedTDNumericText extends OnRenderedContents
	{
		// Solo numeri
		private static StringEncoder justNumbers = StringEncoder.removeNotIncluded("0123456789");
		@Override public String rewriteHtml( String original )
		{
			return justNumbers.process( original );
		}
	}

	/** Regola basata sul valore numerico del contenuto renderizzato della riga */
	public static class OnRenderedTDNumericValue extends OnRenderedContents
	{
		// Solo numeri e simboli numerici "compresibili"
		private static StringEncoder justNumbersAndDots = StringEncoder.removeNotIncluded("0123456789.,-");
		
		@Override public String rewriteHtml( String original )
		{
			return justNumbersAndDots.process( original );
		}
		
		/** Compare le due colonne numericamente, in modo più preciso del classico confronto dell'html */
		@Override public int compareAscending( int riga1, int riga2 )
		{
			String v1 = renderedRows.get( riga1 );
			String v2 = renderedRows.get( riga2 );
			float delta = U.cfloat(v1) - U.cfloat(v2);
			return Math.abs(delta) > 0.0000001 ? ( delta > 0 ? 1 : -1 ) : 0;
		}
	}
	
	/** Comparazione su UN colonna di tipo int */
	public static class OnIntValue extends STableSortRule
	{
		@Override public int compareAscending( int rowidx1, int rowidx2 )
		{
			int ncol = this.ci.columnNumber;
			int x1 = this.dataTable.getI( rowidx1, ncol );
			int x2 = this.dataTable.getI( rowidx2, ncol );
			return x1-x2;
		}
	}
	
	/** Comparazione su UN colonna di tipo String */
	public static class OnStringValue extends STableSortRule
	{
		@Override public int compareAscending( int rowidx1, int rowidx2 )
		{
			int ncol = this.ci.columnNumber;
			String s1 = this.dataTable.getS( rowidx1, ncol );
			String s2 = this.dataTable.getS( rowidx2, ncol );
			return s1.compareTo(s2);
		}
	}
	
	/** Comparazione case-insensitive su UN colonna di tipo String */
	public static class OnStringValueCaseInsensitive extends STableSortRule
	{
		@Override public int compareAscending( int rowidx1, int rowidx2 )
		{
			int ncol = this.ci.columnNumber;
			String s1 = this.dataTable.getS( rowidx1, ncol );
			String s2 = this.dataTable.getS( rowidx2, ncol );
			return lc(s1).compareTo(lc(s2));
		}
	}
	

	/** Se non è specificato un sort, non viene applicato */
	public static class DontSort extends STableSortRule
	{
		@Override public int compareAscending( int rowidx1, int rowidx2 )
		{
			return 0;
		}
	}
		
	/** Mutua il lower case dal localizzatore */
	protected String lc( String s )
	{
		Locale loc = dtl == null ? Locale.ENGLISH : dtl.getLDecoder().getLocale();
		return s.toLowerCase( loc );
	}

	
}
