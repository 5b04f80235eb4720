/*
 * Turns an LTable into HTML, CSV, XML, Office XML, Java collections or a JsTable. Columns are
 * registered first; each becomes a STableColumnFullInfo that pairs a ColumnInfo with a
 * ColumnProcessor and an optional RecapProcessor. Every output walks the table's rows and asks
 * each column's processor for a Cell, adding a totals row from the recap processors when any
 * column has one. CSV, XML and the collection outputs all derive from renderLT, which flattens
 * cells to localized, tag-stripped strings, while HTML, Office XML and JsTable consume Cells
 * directly. Call setDecoder before adding columns, because processors receive the decoder only
 * when their column is added.
 */
package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.Esc;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LChecks;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LFilteredTable;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;
import it.garlevan.tpf.common.interfaces.TpfIntldDecoratorInterface;
import it.garlevan.tpf.presentation.html.decorators.standardRowDecor;
import it.garlevan.tpf.presentation.html.st.Cell;
import it.garlevan.tpf.presentation.html.st.ColumnInfo;
import it.garlevan.tpf.presentation.html.st.ColumnProcessor;
import it.garlevan.tpf.presentation.html.st.DecoratorAdapter;
import it.garlevan.tpf.presentation.html.st.RecapProcessor;
import it.garlevan.tpf.presentation.html.st.RenderAsCollection;
import it.garlevan.tpf.presentation.html.st.RenderAsString;
import it.garlevan.tpf.presentation.html.st.STableColumnFullInfo;
import it.garlevan.tpf.presentation.html.st.STableFilteringRecipe;
import it.garlevan.tpf.presentation.html.st.STableSortRule;
import it.garlevan.tpf.transaction.db.PagedQuery;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Renders an LTable as HTML, CSV, XML, Office XML, collections or a JsTable.
 * 
 * Typical usage:
 * 
 * 1. new SmartTable
 * 2. addColumn / withCol for each column
 * 3. setDecoder - date/time localization (optional)
 * 4. withCaption, withTableClass, ... (optional)
 * 5. One of: render, renderLT, renderCSV, ...
 */
@SuppressWarnings({ "rawtypes", "unchecked" }) // LTable is used too much, unchecked.
public class SmartTable {
	
	final static Logger logger = LoggerFactory.getLogger ( SmartTable.class);
	
	
	// ===============================================================================================	
	// FIELDS

	/**
	 * Cells containing this marker are exported as empty strings
	 */
	public static final String DO_NOT_EXPORT = "__DO_NOT_EXPORT__";
	public static final String TITLE_MADE_UNIQUE = "___UNQ___";
	
	// A sort code starting with this prefix is read as request|button|label and produces a
	// server-side startTransaction link instead of a client-side sort; for example "-:REQ|3|Sort"
	// calls startTransaction("REQ", "S3").
	public static final String PREFIX_VERB_SORTABLE = "-:";
	
	// The four row classes below are handed to standardRowDecor.build when render creates the
	// default row decorator.
	public final static String DEFAULT_CLASS_TABLE     = "ST"; 
	public final static String DEFAULT_CLASS_ROW_TITLE ="ST_TRH";
	public final static String DEFAULT_CLASS_ROW_TOTAL ="ST_TOT";
	public final static String DEFAULT_CLASS_ROW_EVEN  ="ST_TR0";
	public final static String DEFAULT_CLASS_ROW_ODD   ="ST_TR1";
	
	// Source of every record row; numRows and the paging getters delegate straight to it.
	LTable lt = null;
	LChecks obCk = null;
	String stName 			 ="";    // Table name - da usare nella transazione
	// When boCheck is set, every output row gets a leading checkbox column; inChiaveCheck is the
	// LTable column whose value becomes the checkbox value and the key looked up in obCk, and a
	// non-empty stTransazione adds an onclick to each checkbox.
	boolean boCheck      =false;
	String stTransazione ="";
	int inChiaveCheck=0;
	
	
	// List order is output column order, and makeSortableColumn, makeSortableTitle and
	// addToolTipOnColumn index into it; withCol keeps titleId unique within it.
	List<STableColumnFullInfo> columns = new ArrayList<STableColumnFullInfo>(); 
	
	
	/**
	 * Default: standardRowDecor
	 */
	TpfCellDecoratorInterface dcRowDecorator=null;

	String tableClass = DEFAULT_CLASS_TABLE;
 	String headerClass= DEFAULT_CLASS_ROW_TITLE;
 	String evenRowClass=      DEFAULT_CLASS_ROW_EVEN;
 	String oddRowClass=       DEFAULT_CLASS_ROW_ODD;
 	String totalClass=        DEFAULT_CLASS_ROW_TOTAL; 
 	
 	// When empty, no caption element is written.
 	String caption="";
    
    /**
     * Optional, used to convert dates and times 
     */
    DateTimeLocalizer dtl=null;
    
    
    // ======================================================================================================
    // Sort methods, rendered to HTML as the column's sortMethod
	public static final String SORT_NONE			= "";
	// These codes are written into the header span's sortMethod attribute for client-side sorting.
	public static final String SORT_TEXT_CI			= "T";
	public static final String SORT_NUMBER			= "N";
	public static final String SORT_NUM_TEXT		= "Nt";
	public static final String SORT_DATE_SH			= "Ds";
	public static final String SORT_HTML_CODE		= "H";
	
	// Sort methods on the underlying LTable, not rendered to HTML
	public static final String SORT_LTABLE_INT 			= "!i";
	// The three "!" codes are blanked by getSortMethodForHtmlRendering, so headers using them
	// render as plain, non-link titles.
	public static final String SORT_LTABLE_STRING 		= "!s";
	public static final String SORT_LTABLE_STRING_CI 	= "!si";
	
	
	// Pseudo row numbers passed where a record row index is otherwise expected: RIGA_TITOLO asks
	// the row decorator for the header row, RIGA_TOTALI selects recap processors in renderCells.
	public static final int RIGA_TITOLO =-1;
	public static final int RIGA_TOTALI =-2;
	
	// ===============================================================================================	
	// METHODS
	
		  
	
	public SmartTable ( String stName, 
			            LTable lt ) {
		// stName serves as the HTML name and id of the table and as the prefix of checkbox names
		// and ids.
		this.lt = lt;		
		this.stName=stName;		
	}
	
	
	/**
	 * Optional
	 */
	public SmartTable withCaption( String s ) {
		this.caption=Str.s(s);
		return this;
	}
	
	public SmartTable withTableClass( String s ) {
		this.tableClass=Str.s(s);
		return this;
	}
	
	public SmartTable withHeaderClass( String s ) {
		this.headerClass=Str.s(s);
		return this;
	}
	
	public SmartTable withTotalClass( String s ) {
		this.totalClass=Str.s(s);
		return this;
	}
	
	// Applied only if set before the first render, because the default row decorator is built once
	// and then reused.
	public SmartTable withEvenOddClass( String evenClass, String oddClass) {
		this.evenRowClass=Str.s(evenClass);
		this.oddRowClass =Str.s(oddClass);
		return this;
	}
	
	public void setDecoder( LDecoder decoder) {
		// Also used at render time to localize cells; columns added before this call keep
		// uninitialized processors.
		this.dtl = new DateTimeLocalizer( decoder);
	}
	
	
	public void addColumn( String sTitle, int nCol, String sWidth, TpfCellDecoratorInterface dcDecorator) {
		// An empty sort code makes the column non-sortable.
		addSortableColumn( sTitle, nCol, sWidth, dcDecorator, "");
		
	}
	
	/**
	 * Default: BasicDecorator, not sortable
	 */
	public void addColumn( String sTitle, int nCol, String sWidth ) {
		addColumn( sTitle, nCol, sWidth, new BasicDecorator());
	}

	/**
	 * 
	 * @param sTitle
	 * @param nCol
	 * @param sWidth
	 * @param dcDecorator
	 * @param cSortBy  one of SmartTable.SORT_X
	 */
	public void addSortableColumn( String sTitle, int nCol, String sWidth, TpfCellDecoratorInterface dcDecorator, String cSortBy){
		// Decorators that accept a decoder receive it only if setDecoder already ran; a
		// TechException is logged and the column is still added.
		if ( dcDecorator instanceof TpfIntldDecoratorInterface && this.dtl != null) {
			try {
				((TpfIntldDecoratorInterface) dcDecorator).setDecoder( this.dtl.getLDecoder());
			} catch (TechException e) {
				logger.warn( U.stringifyException(e));
			}
		}
		// The old-style decorator is adapted into a ColumnProcessor carrying the sort code; the
		// positional id follows registration order, so the third column added this way gets "#2".
		ColumnProcessor proc = DecoratorAdapter.wrap( dcDecorator,cSortBy);
		RecapProcessor prec = null;
		withCol( "#"+columns.size(), sTitle, nCol, sWidth, proc, prec);
	}
	
	public void addSortableColumn( String sTitle, int nCol, String sWidth, String cSortBy) {
		 addSortableColumn( sTitle, nCol, sWidth, new BasicDecorator(), cSortBy);
	}
	
	
	/***
	 * @param nCol
	 * @param cSortBy
	 */
	public void makeSortableColumn( int nCol , String cSortBy) {
		// nCol is the position in columns, not the column number on the LTable.
		columns.get( nCol).info.sortBy=cSortBy;
	}
	
	
	public void makeSortableTitle(int nCol , String cSortBy) {
		if ( nCol >= columns.size()) {
			logger.error( "Invalid column: " + nCol + " trying to set sortable as  "+ cSortBy + "'");			
		}
		columns.get( nCol).info.sortBy=cSortBy;
	}
	
	
	public void addToolTipOnColumn(int nCol , String cTooltip) {
		if ( nCol >= columns.size()) {
			logger.error( "Invalid column: " + nCol + " trying to set tooltip  as  '"+ cTooltip + "'");			
		}
		// The tooltip is written as-is into the header cell's title attribute.
		columns.get( nCol).info.tooltip=cTooltip;
	}
	
	
	// ============================================================================================================
	
	@SuppressWarnings("javadoc")public void withCol( String titleId, String sTitle,
            int nColOnLTable,
            String sWidth, 
            ColumnProcessor processor,
            RecapProcessor rProcessor ) {
		
		// Only the processor is mandatory; a null recap processor makes this column contribute an
		// empty cell to the totals row.
		if ( processor==null) {
			throw new IllegalArgumentException( "You must pass an existing ColumnProcessor");
		}
		
		// initialize fields
		ColumnInfo ci = new ColumnInfo();
		ci.titleId=titleId;
        ci.title 		 = sTitle;
        ci.tooltip		= "";
        ci.columnNumber = nColOnLTable;
        ci.width = sWidth;
        // The initial sort code comes from the processor; makeSortableColumn can overwrite it
        // later.
        ci.sortBy= processor.sortAs();
        
        // Processors are initialized only when a decoder is present.
        if ( dtl !=null) {
        	processor.init( dtl.getLDecoder());
        	if ( rProcessor !=null) {
        		rProcessor.init( dtl.getLDecoder());
        	}
        }
        // Linear scan over existing ids; the exception is thrown before add, so the list is
        // unchanged when a duplicate is rejected.
        for ( STableColumnFullInfo col : columns) {
        	if ( col.info.titleId.equals( ci.titleId)) {
        		throw new IllegalArgumentException( "Column Id '" + ci.titleId + "' was already present in " + col.info + " - Cannot add twice with same ID");
        	}
        }
        columns.add( STableColumnFullInfo.build(ci, processor, rProcessor));		

	}
	
	
	
	@SuppressWarnings("javadoc")
	public void withCol( 	String sTitle,
			int nColOnLTable,
			String sWidth, 
			ColumnProcessor processor,
			RecapProcessor rProcessor ) {
		
		if ( dtl==null) {
			throw new IllegalArgumentException( "Cannot decode column label '" + sTitle + "' as oDec is null");
		}
		// The raw label becomes the column id (first argument of the six-argument withCol) and the
		// decoder's k() result becomes the displayed title.
		String id = dtl.getLDecoder().k( sTitle);
		withCol( sTitle, id, nColOnLTable, sWidth,  processor, rProcessor);
	}
	
	@SuppressWarnings("javadoc")
	public void withCol( 	String title,
			int nColOnLTable,
			String sWidth, 
			ColumnProcessor processor
			) { 
		// A null recap processor means this column shows an empty totals cell.
		RecapProcessor rProcessor = null;
		withCol( title, nColOnLTable, sWidth,  processor, rProcessor);
	}
	
	
	// A custom decorator replaces the standard one, so the header, total and even/odd class fields
	// no longer apply.
	public void setCustomRowDecorator( TpfCellDecoratorInterface dcRowDecorator) {
		this.dcRowDecorator=dcRowDecorator;
	}
	
	
	public int numRows() {
		return lt.numRows();
	}

	// These values come from the paging metadata of the underlying LTable query.
	public int getNRigheTotaliQuery() {
		return lt.getNRigheTotaliQuery();
	}
    
	public int getPaginaCorrenteQuery() {
		return lt.getPaginaCorrenteQuery();
	}

	public int getNPagineTotaliQuery() {
		return lt.getNPagineTotaliQuery();
	}

	public boolean hasPreviousPage() {
		return PagedQuery.hasPreviousPage( lt);
	}
	
	public boolean hasNextPage() {
		return PagedQuery.hasNextPage( lt);
	}
	

	// Multi-check mode: boxes are pre-checked according to obCk, and no onclick is added because
	// stTransazione is cleared.
	public void enableCheck( int inChiaveCheck, LChecks obCk ) {
		boCheck = true;
		stTransazione="";
		this.inChiaveCheck=inChiaveCheck;
		this.obCk = obCk;
	}
	
	/** 
	 * Checkboxes that start the given transaction when clicked
	 */
	public void enableSingleCheck( int inChiaveCheck, String stTransazione ) {
		// Single-check mode: obCk is cleared so no box starts checked, and each click starts
		// stTransazione with the row key.
		this.boCheck=true;
		this.stTransazione=stTransazione; 
		this.inChiaveCheck=inChiaveCheck;
		this.obCk=null;
	}
	

	
	
	// Produces a full table element: header row, one body row per record and a tfoot totals row
	// only when some column has a recap; each row is opened by the row decorator, then the
	// optional checkbox cell, then one TD per column.
	public String render() {
		if ( dcRowDecorator== null) {
			dcRowDecorator=standardRowDecor.build( headerClass, totalClass, evenRowClass, oddRowClass);			
		}
	    StringBuilder sbResult = new StringBuilder();
    	StringBuilder sb = new StringBuilder();
	    
	    sbResult.append( "\n\n<!-- SmartTable: " + stName + " -->\n");	    
	    sbResult.append( "<table class=\"" + tableClass + "\" name='"+stName +"' id='"+stName+"'>\n");
	    
	    if ( boCheck  ) {
	        // The hidden field name shares the "#_<name>;" prefix of the checkbox names, so table
	        // "T" yields "#_T;H" next to checkboxes "#_T;0", "#_T;1".
	        sbResult.append( "<input type='hidden' name='#_" + stName + ";H' value=''>\n" ); 	       	    	
	    }
	    
	    if ( this.caption.isEmpty() == false ) {
	    	sbResult.append( "<caption>" + this.caption+ "</caption>\n");
	    }
	    

	    
	    sbResult.append( "<thead>\n");
	    // Title
	    sbResult.append( getLeadingTR(lt,RIGA_TITOLO));
	    // An empty header cell keeps titles aligned with the checkbox column below.
	    if ( boCheck){
	    	sbResult.append( "<th></th>");    	
	    }
	    for ( STableColumnFullInfo ci : columns) {    		
	        String sTitle= ci.info.title;
	        // An empty result, including for LTable-only sort codes, makes the title plain text.
	        String sortAs = getSortMethodForHtmlRendering( ci.info );
	        	        
	        String tooltip = ci.info.tooltip;
	        sbResult.append( "  <th title=\"" + tooltip + "\">" );
	        if ( sortAs.length() > 0){
	        	makeSortableTitle( sbResult, sTitle, sortAs);	        		        		        	
	        }
	        else {
	        	sbResult.append(sTitle);
	        }
	        sbResult.append( "</th>\n" );
	    }
	    sbResult.append( "</tr>\n</thead>\n\n");
	    
	    sb.append( "<tbody>\n");
	    for ( int nRow : lt.range() ) {


			sb.append(getLeadingTR(lt, nRow));

	      if ( boCheck) {
	    	  buildHtmlCheckbox( sb,nRow);
	      }

	      renderCellsToHtmlTDs(sb, nRow);

	      sb.append("</tr>\n");
	    }
	    
	    
	    sb.append( "</tbody>\n");
	    
	    
	    // The tfoot is written only when at least one column has a recap processor.
	    if ( hasRecaps()) {
	    	sb.append( "<tfoot>\n");
	    	
            sb.append(getLeadingTR(lt, RIGA_TOTALI));

            if ( boCheck) {        	
                // An empty cell keeps the totals aligned under the checkbox column.
                sb.append(Cell.empty().toHtmlTD(dtl));
            }

            renderCellsToHtmlTDs(sb, RIGA_TOTALI);

            sb.append("</tr>\n");	    	
	    	
	    	sb.append( "</tfoot>\n");
	    }
	    
	    
	    
	    sbResult.append( sb);
	    
	    
	    
	    sbResult.append( "</table>\n<!-- /SmartTable -->\n\n");
		return sbResult.toString();		
		
	}
	
	// Returns the column's sort code for client-side use, for example "N" stays "N" while "!i"
	// becomes "".
	private String getSortMethodForHtmlRendering(ColumnInfo ci) {
		String sortAs = Str.s( ci.sortBy);
		
		// LTable sorts are not rendered on the client side
		if ( 
            ( sortAs.equals( SORT_LTABLE_INT))
            ||
            ( sortAs.equals( SORT_LTABLE_STRING))
            ||
            ( sortAs.equals( SORT_LTABLE_STRING_CI) )   
			){
			sortAs="";			
		}
		
		return sortAs;
	}
	
	
	private void makeSortableTitle( StringBuilder sbResult, String sTitle, String cSortMethod) {
		
		if ( cSortMethod.startsWith( PREFIX_VERB_SORTABLE )) { // request|button|label
			// The remainder is split on "|" and positions 0, 1 and 2 are read as request, button
			// number and arrow label.
			ArrayList<String> as = U.split( cSortMethod.substring( PREFIX_VERB_SORTABLE.length()),"|");
			String stRequest = as.get(0);
			String nButton   = as.get(1);
			String stTooltip = as.get(2);
			sbResult.append("<a href='#' class='sortheader' onclick='startTransaction( \"" + stRequest + "\", \"S" + nButton +  "\" );return false;'>" 
					        + sTitle			       
			                + "<span class='sortarrow'>&nbsp;&nbsp;" + stTooltip + "</span>" 
					        + "</a>"  );
		} else {
			// Client-side sort: the sortMethod attribute on the arrow span carries the code.
			sbResult.append( "<a href='#' class='sortheader' onclick='ts_resortTable(this);return false;'>" 
			    + sTitle + "<span class='sortarrow' " );
			sbResult.append( "sortMethod='" + cSortMethod + "'>&nbsp;&nbsp;&nbsp;</span></a>"  );
		}
		
	}
	
	

	private void buildHtmlCheckbox(StringBuilder sb, int nRow) {
		// The key is read as a string from column inChiaveCheck and used both as the checkbox
		// value and as the lookup in obCk.
		String chiaveCheck = lt.getS(nRow, inChiaveCheck);
		String sChecked ="";
		if ( obCk != null && obCk.isChecked( chiaveCheck)) {
			sChecked="CHECKED";			
		}
		sb.append( "<td> <input type='checkbox' " + sChecked + " \n" +
				   "      name='" + getCheckName( stName, nRow) + "' \n" +
				   "      value='" + chiaveCheck + "' \n" +
				   "      id='" + getCheckRowId( stName, nRow) + "' ");
				   // Only single-check mode leaves stTransazione non-empty.
				   if ( stTransazione.length() > 0) {
					   sb.append ( " onclick=\"startTransaction('" +stTransazione + "', '" + chiaveCheck + "' )\" \n" );					   
				   }
				   sb.append ( "      > \n</td>\n");
	}

	
	/**
	 * Live data, no date/number localization.
	 * @param nRow        either a record row, or one of special negative numbers
	 * @param columnList  the columns to render
	 */
	private List<Cell> renderCells( LTable lt, List<STableColumnFullInfo> columnList, int nRow) {
		// Returns one Cell per column in list order; any Throwable from a processor is logged and
		// replaced by Cell.error, so one failing column does not abort the row.
		List<Cell> resultCells = new ArrayList<Cell>(columnList.size()+1);
		
	    for ( STableColumnFullInfo ci : columnList) {
	    	
		    Cell cell;		    
	    	try {
				// For the totals row the recap processor receives the whole table rather than a
				// single row.
				if ( nRow== RIGA_TOTALI) {
					RecapProcessor recap = ci.recap;
					if ( recap == null) {
		    			cell = Cell.empty();
		    		}
					else {
						cell = recap.decorate( lt, ci.info);
					}
				}
				else {
		    		cell = ci.proc.decorate( lt, nRow, ci.info);
		    	}				    			    		
			} catch (Throwable t) {
				logger.error( "Could not render row "+ nRow + " of " + ci.info.toString() +": "+U.stringifyException(t));
				cell = Cell.error();
			}
	    	
	    	resultCells.add( cell);
	    
	    }
	    
	    return resultCells;
	}
	
	/**
	 * @see SmartTable#renderCells(LTable, List, int) which is used under the hood
	 */
	private List<Cell> renderCells(int nRow) {
		// Uses the full table and every registered column; renderJsTable calls the three-argument
		// form instead, passing a page table and the included columns.
		return this.renderCells( this.lt, this.columns, nRow);
	}
	
	
	/**
	 * @see SmartTable#renderCells(int)
	 */
	private void renderCellsToHtmlTDs(StringBuilder result, int nRow) {
		for (Cell cell : renderCells(nRow)) {
			// Each Cell formats its own TD, localized through dtl.
			result.append(cell.toHtmlTD(dtl));
		}
	}
	
	/**
	 * @see SmartTable#renderCells(int) to get the result
	 */
	private List<String> renderCellsToLocalizedValues(int nRow) {
		List<Cell> cells = renderCells(nRow);
		List<String> r =      new ArrayList<String>(cells.size());
		
		for (Cell cell : cells) {
			// Gives the plain localized text of each cell, in column order, for renderLT.
			r.add(cell.toLocalizedValue(dtl));
		}
		return r;
	}

	// True as soon as any registered column has a recap processor.
	private boolean hasRecaps() {
	    for ( STableColumnFullInfo ci : columns) {			
	    	if ( ci.recap!=null) {
	    		return true;
	    	}
	    }
	    return false;
	}
	
	
	/**
	 * Renders the contents of the table as text contents to a new LTable
	 * The purpose is to produce a 'derived' LTable "forgetting" all the formatting work done to produce Excel, Csv, etc
	 * 
	 * Localization is applied.
	 */
	public LTable renderLT() {
		
		// Row 0 holds titles, record row n is written to row n+1, and totals follow the last
		// written row; with records 0 to 2 the data land in rows 1 to 3 and totals in row 4.
		LTable lts = new LTable();

		// 1: Titles
		int i = 0;
		for (STableColumnFullInfo ci : columns) {
			// Titles are stripped too, so markup in a title does not reach CSV, XML or the
			// collections.
			lts.putS(0, i++, stripHtml( ci.info.title));			
		}
		
		// 2: Data straight from LTable
		for ( int nRow : lt.range() ) {
			i = 0;

			
			List<String> rows = renderCellsToLocalizedValues(nRow);
			for (String value : rows) {
				lts.putS(nRow+1, i++, stripHtml(value));
			}
		}

		// Recaps - if any:
		if ( this.hasRecaps()) {
			List<String> totals = renderCellsToLocalizedValues(RIGA_TOTALI);
			i=0;
			// Read after the data rows are written, so the totals row is appended right after
			// them.
			int nn = lts.numRows();
			for (String recap : totals) {
				lts.putS(nn, i++, stripHtml(recap));
			}			
		}
		
		return lts;
	}
	
	
    /**
     * Strip the tags.
     * Cells marked with DO_NOT_EXPORT become empty.
     * 
     * @param s not null
     * @return not null too
     */
	private String stripHtml( String s) {
		// Checked before stripping, so the marker blanks the whole cell.
		if ( s.contains( DO_NOT_EXPORT)) {
			return "";
		} else { 
		  return Esc.stripHTMLTags( s).trim();
		}
	}
	
		
	/**
	 * Renders the output of renderLT() as semicolon-separated CSV
	 */
	public String renderCSV() {
		StringBuilder sb = new StringBuilder();
		
		// Every value is quoted and followed by a semicolon, including the last column, and rows
		// end with CRLF; values "a" and "b" give "a";"b"; then CRLF.
		LTable lts = renderLT();
		for (int r = 0; r < lts.numRows(); r++) {
			for (int col =0; col < lts.nCols(); col++) {
				String cs = Esc.bonificaStringaCSV( lts.getS(r, col));
				sb
				  .append( '"')
				  .append( cs)
				  .append( "\";");						
			}
			sb.append( "\r\n");
		}
		return sb.toString();
	}
	

	
	/**
	 * Renders the output of renderLT() as a simple XML document,
	 * one row element per row and one td element per column.
	 */
	public String renderXML() {
		
		StringBuilder sb = new StringBuilder();		
		LTable lts = renderLT();
		int inRow = 0;
		int inCol = 0;		
		sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append( "<data>\n");
		
		for (int r = 0; r < lts.numRows(); r++) {
			sb.append( "<row>\n");
			for (int col = 0; col < lts.nCols(); col++) {
				// Values are escaped with bonificaXmlEntities before being wrapped in td elements.
				String cs = Esc.bonificaXmlEntities( lts.getS(r, col));
				sb.append ("  <td>").append( cs ).append( "</td>\n");
			}
			sb.append( "</row>\n");			
		}
		sb.append( "</data>\n\n");
		return sb.toString();
	}
	
	private String getCheckName(String sName, int inRecord) {
		// For table "T" and record 3 this yields "#_T;3".
		return "#_" + sName  + ";" + inRecord;
	}

	private String getCheckRowId(String sName, int inRecord) {
		// For table "T" and record 3 this yields "T_riga_3".
		return sName  + "_riga_" + inRecord;
	}
	
	
	/**
	 * 
	 * Build the opening TR through the row decorator.
	 * @param lt
	 * @param nRow either a record or RIGA_TITOLO or RIGA_TOTALI
	 */
	private String getLeadingTR(LTable lt, int nRow) {
		String stResult;
		try {
			// The row decorator is called with column 0 and a null style; only a TechException is
			// caught, and it yields a row with class ERR.
			stResult = dcRowDecorator.decorate( lt, nRow, 0, null);
		} catch (TechException e) {
			stResult = "<tr class='ERR'>";
		}			
		return stResult;
	}

	
	@Deprecated
    public ArrayList renderToAoA  (  ) {
		// Legacy wrapper around renderTo in ARRAY_OF_ARRAYS mode.
		return (ArrayList) renderTo( RenderAsCollection.ARRAY_OF_ARRAYS);
	}
	
	
	/**
	 * Renders the output of renderLT() to a list of structures:
	 * ARRAY_OF_ARRAYS gives a list of rows (titles included),
	 * JSON_OBJECTS gives a list of maps keyed by column name (titles excluded).
	 */
	public List renderTo(RenderAsCollection renderMode, RewriteRenderedCell rewriteCell) {
		
		LTable lts = renderLT();		
		
		List result = new ArrayList( lts.numRows());
		
		int inRow = 0;
		int inCol = 0;		
		switch ( renderMode) {

		case ARRAY_OF_ARRAYS:
			
			for (int r = 0; r < lts.numRows(); r++) {
				ArrayList riga = new ArrayList( lts.nCols());			
				for (int col = 0; col < lts.nCols(); col++) {
					// The rewriter is applied to every cell, title row included.
					riga.add( rewriteCell.rewrite( lts.getS( r, col)));
				}
				result.add( riga);
			}
			
			break;
		
		case JSON_OBJECTS:
			// Names come from row 0, which is therefore skipped by the loop below; a totals row,
			// if present, becomes one more map.
			List<String> cNames = computeColumnNames(lts);			
			for (int r = 1; r < lts.numRows(); r++) {  // First row is titles
				Map<String, String > riga = new HashMap<String,String>(  );			
				for (int col = 0; col < lts.nCols(); col++) {
					String data = rewriteCell.rewrite( lts.getS( r, col));
					// HashMap keeps no column order, so consumers must look values up by name.
					riga.put( cNames.get(col), data);
				}
				result.add( riga);
			}			
			
			break;
		default:		
			throw new IllegalArgumentException( "Unknown render mode: " + renderMode);
		}
		
		return result;
		                   
			
	}
	
	
    public List renderTo(RenderAsCollection renderMode) {
		// Values pass through unchanged.
		return renderTo( renderMode, PASS_TROUGH_REWRITER);
	}
	
	
	
	
	
	
    /**
     * Obtains column names from the first row of the LTable.
     * Empty names become "#col", duplicates get "_col" appended.
     * 
     * @param lts
     */
	protected List<String> computeColumnNames(LTable lts) {
		List<String> result;
		
		// An empty table yields an empty, unmodifiable list.
		if ( lts.isEmpty()) {
			result=Collections.emptyList();
		} else {
			result = new ArrayList<String>();
			
			for (int col=0; col < lts.nCols(); col++) {
				String cellTitle = lts.getS(0, col);
				// Titles are cleansed first; for titles "Name", "" and "Name" the result is
				// "Name", "#1" and "Name_2".
				String f = CLEANSE_CELL.rewrite( cellTitle);
				if ( f.isEmpty()) {
					f="#"+col;
				}
				if ( result.contains( f)) {
					f=f+"_"+col;
				}
				result.add( f);
			}
			
		}
		
		return result;
	}



	// ========================================================================================================
	// STRING RENDER MODES
	
	/**
	 * Renders many kinds of output, uses dynamic dispatches
	 * @returns a string
	 */
	public String renderTo( RenderAsString renderMode) {
		
		// Dispatches to the string renderer for each mode; any other value raises
		// IllegalArgumentException.
		switch ( renderMode) {
		case HTML:
			return render();
			
		case CSV:
			return renderCSV();
		
		case OFFICE_XML:
			return renderOfficeXML();

		case XML:
			return renderXML();
		
		default:
			throw new IllegalArgumentException( "Unknown render mode: " + renderMode);
		}
		
	}
	
	
	// Builds a SpreadsheetML workbook with one sheet: a bold title row, one row per record and an
	// optional totals row. Cells come straight from renderCells, so DO_NOT_EXPORT and tag
	// stripping do not apply here.
	public String renderOfficeXML( ) {
		
		StringBuilder sb = new StringBuilder();		
		
		sb.append( "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		sb.append( "<ss:Workbook xmlns:ss=\"urn:schemas-microsoft-com:office:spreadsheet\">\n");
		sb.append( "    <ss:Styles>\n");
		sb.append( "        <ss:Style ss:ID=\"TITLE\">\n");
		sb.append( "            <ss:Font ss:Bold=\"1\"/>\n"); 
		sb.append( "        </ss:Style>\n");
		sb.append( "    </ss:Styles>\n");		
		sb.append( "    <ss:Worksheet ss:Name=\"Sheet1\">\n");
		sb.append( "        <ss:Table>\n");
		sb.append( "\n");
		
		sb.append( "<ss:Row>\n");
		for ( STableColumnFullInfo ci : columns) {		
			Cell cc = Cell.asPlainTextValue( ci.info.title);
			appendOfficeXMLCell( sb,cc, true);
		}
		sb.append( "</ss:Row>\n");
		
		
		
		for ( int nRow : lt.range() ) {
		
			sb.append( "<ss:Row>\n"); 		
		
			List<Cell> rowCells = renderCells( nRow);
			for( Cell cell : rowCells) {
				appendOfficeXMLCell( sb, cell, false);				
			}
			sb.append( "</ss:Row>\n");
		
			
		}
		if ( hasRecaps()) {
			sb.append( "<ss:Row>\n"); 					
			for ( Cell cell : renderCells( RIGA_TOTALI)) {
				appendOfficeXMLCell( sb, cell, false);				
			}
			sb.append( "</ss:Row>\n");			
		}

		sb.append( "        \n");

        sb.append( "        </ss:Table>\n" );
        sb.append( "    </ss:Worksheet>\n" );
        sb.append( "</ss:Workbook>\n" );		
		
		return sb.toString();
	}
	
		
	
	
	
	
	/**
                <ss:Cell>
                    <ss:Data ss:Type="String">Hello</ss:Data>
                </ss:Cell>
     * @param sb
     * @param cc
     * @param isTitle if true, boldface
	 */
	private void appendOfficeXMLCell(StringBuilder sb, Cell cc, boolean isTitle) {
		// The localized value is escaped before insertion into the Data element.
		String cells = cc.toLocalizedValue( dtl);
		cells = Esc.bonificaXmlEntities( cells);
		
		String stApex="String";
		String stAtt="";
		// NUMBER and FLOAT cells are typed as Number; every other content type is written as
		// String.
		switch ( cc.contents) {
		case NUMBER:
		case FLOAT:
			stApex="Number";
			break;
		default:
			stApex="String";
		}
		if ( isTitle ){
			stAtt= " ss:StyleID=\"TITLE\" ";
		}

		sb.append( "<ss:Cell" + stAtt +">\n");
	    sb.append( "  <ss:Data ss:Type=\"" + stApex + "\">");
	    sb.append( cells );
	    sb.append( "</ss:Data>\n");
	    sb.append( "</ss:Cell>\n");
	}
	
	
	
    // ================================================================================================================
    // DEFAULT CELL DECORATOR
	
    public static class BasicDecorator implements TpfCellDecoratorInterface {
    	
		/**
		 * Renders the cell as a complete TD with the given width
		 */
		@Override
		public String decorate( LTable lt, int nRow , int nColonna, String stStyle )  throws it.garlevan.tpf.common.exceptions.TechException {
		    // Blank or whitespace-only values become a non-breaking space, and the stStyle
		    // argument is written as the CSS width value.
		    String dati = lt.getS( nRow, nColonna);
            if ( dati.trim().length()==0) {
            	dati="&nbsp;";
            }

            StringBuilder sbTemp = new StringBuilder();	            
            sbTemp.append( "  <td class='stData' style='width: ").append( stStyle).append( ";'>")
                .append( dati)
                .append( "</td>\n");
            
			return sbTemp.toString();
		}    
    }
    
    
    
    // Per-cell hook used by renderTo to transform each flattened string value.
    @SuppressWarnings("javadoc")public static interface RewriteRenderedCell {
    	String rewrite( String input);
    }
   
    /**
     * Does nothing
     */
    public static final RewriteRenderedCell PASS_TROUGH_REWRITER = new RewriteRenderedCell(){
    	@Override
    	public String rewrite( String input) {
    		return input;
    	};    	
    };
    
    /**
     * Removes every &nbsp; and trims the result
     */
    public static final RewriteRenderedCell CLEANSE_CELL = new RewriteRenderedCell(){
    	@Override
    	public String rewrite( String input) {
    		// Removes every &nbsp; and trims; computeColumnNames uses it so that titles made only
    		// of spaces fall back to "#col".
    		return Str.replace( input, "&nbsp;","").trim();
    	};    	
    };
   
    
    
        
	
	// Builds a client-side table for one page: the recipe chooses the columns to include, the rows
	// are filtered by substring and optionally sorted, and the result is cut to the selected page.
	// Totals are computed over all filtered rows, and paging details are attached at the end.
	public JsTable renderJsTable( STableFilteringRecipe stf, boolean useIndex) {
		JsTable jsTable = useIndex ? new JsTable.JsTableWIndex() : new JsTable();
		
		
		// Decrypt and apply filter topology to columns
		List<STableColumnFullInfo> includedColumns = stf.toIncludedColumns( this.columns);
		List<STableColumnFullInfo> excludedColumns = stf.toExcludedColumns( this.columns);
		
		// filter all rows
		LFilteredTable lftAllRows = LFilteredTable.build( this.lt);
		// filterBy is applied to every row of the full table before sorting and paging.
		lftAllRows = lftAllRows.filterBySubstring( stf.filterBy);

		// Apply eventual column sort
		STableColumnFullInfo scol = stf.columnToSortBy( this.columns);
		// Sorting happens only when the recipe names a column, and it reorders the filtered rows
		// in place.
		if ( scol !=null) {
			lftAllRows.sortInPlace( STableSortRule.build( dtl, stf, scol));
		}
		
		
		// Keep only the selected page
		LFilteredTable lftOnly1Page = lftAllRows.dup();
		// Paging is applied to a duplicate, so lftAllRows still holds every filtered row for the
		// totals computed below.
		lftOnly1Page = lftOnly1Page.page( stf.pageSelected, stf.pageSize);
		
		// Declare the included columns only
		int nColumn = 0;
		for ( STableColumnFullInfo col : includedColumns) {
			// Columns are declared with their position among the included columns, not their
			// position on the LTable.
			jsTable.assertColumn( col.info, nColumn++);
		}
		
		LTable ltPage=lftOnly1Page.toLTable();
		
		for ( int nRow: ltPage.range()) {
			// Row numbers here are indices within the page table, not within the full table.
			List<Cell> cells = renderCells( ltPage, includedColumns,  nRow);
			for ( int nCol=0; nCol < cells.size(); nCol++) {
				jsTable.putS( nRow, includedColumns.get( nCol).info, cells.get( nCol));
			}			
		}
		
		
		// Recaps are computed over all filtered rows, not only the page
		if ( hasRecaps()) {		
			// Totals are computed over all filtered rows, not only the current page.
			List<Cell> cells = renderCells( lftAllRows.toLTable(),  includedColumns,      RIGA_TOTALI);
			for ( int nCol=0; nCol < cells.size(); nCol++) {
				jsTable.putRecap( includedColumns.get( nCol).info, cells.get( nCol));
			}
		}
		
		JsTable.PagingFilterInfo pagingInfo = stf.toPagingFilterInfo( excludedColumns);
		
		// Page size, page count, total rows and current page are read from the page table's query
		// paging metadata.
		pagingInfo.pagSz = ltPage.getNRighePerPaginaQuery();
		pagingInfo.totPg = ltPage.getNPagineTotaliQuery();
		pagingInfo.totRs = ltPage.getNRigheTotaliQuery();
		pagingInfo.curPg = ltPage.getPaginaCorrenteQuery();
		
		jsTable.setPagingInfo( pagingInfo);
		
		
		return jsTable;
	}
	
	
	public JsTable renderJsTable() {
		// Uses a default recipe and a JsTable without index.
		return renderJsTable( new STableFilteringRecipe(), false); 
	}
	
	
}
