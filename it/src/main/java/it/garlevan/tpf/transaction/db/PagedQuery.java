package it.garlevan.tpf.transaction.db;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class manipulates paged queries into an LTable directly,
 * without a request bean.
 *
 *
 */
public class PagedQuery {

	final static Logger logger = LoggerFactory.getLogger(PagedQuery.class);

	// ---------------------- Members visible to implementors ----------------------

	String stFields = "";
	String stBody = "";
	String stSort = "";
	String stQueryDes = "--No desc yet--";

	int askedPage = 0;
	int pageSize = 50;
	int numRows = 0;

	boolean boSetRows = false;

	// ---------------------- Setters ----------------------

	public void setFields( String fields ) { stFields = fields; }
	public void setBody( String body ) { stBody = body; }
	public void setSort( String sort ) { stSort = sort; }
	public void setPage( int page )
	{
		// Pages are 1-based; zero or negative values are clamped to 1.
		if( page >= 1 )
			askedPage = page;
		else
			askedPage = 1;
	}
	public void setPageSize( int pagesize )
	{
		pageSize = pagesize;
	}
	public void setQueryDes( String queryDes ) { stQueryDes = queryDes; }
	/**
	 * Sets the known number of rows, so that it does not have to be
	 * calculated on the database.
	 *
	 * @param rows The total number of rows; passing "-1" resets it, so that
	 *             it is recalculated on the next query.
	 */
	public void setNumRows( int rows ) {
		// Only -1 clears the known count; any other value, even negative, is kept as known.
		if( rows == -1 ) {
			numRows = -1;
			boSetRows = false;
		} else {
			numRows = rows;
			boSetRows = true;
		}
	}
	/**
	 * Sets all data from a stored, prepared LTable
	 * @param lt A "valid" Ltable as a paging definition
	 * @param withPageOffset Offset added to the LTable's current page
	 */
	public void setFromLTable( LTable lt , int withPageOffset )
	{
		setFields( lt.getSqlCampi() );
		setBody( lt.getSqlQuery() );
		setSort( lt.getSqlSort() );
		setQueryDes( lt.getSqlDesc() );
		setPageSize( lt.getNRighePerPaginaQuery() );

		// The offset can push the page below 1, in which case setPage clamps it to 1.
		setPage( lt.getPaginaCorrenteQuery() + withPageOffset );
		setNumRows( lt.getNRigheTotaliQuery() );
	}
	public void setFromLTable( LTable lt ) { setFromLTable( lt, 0 ); }
	public void setNextPageFromLTable( LTable lt ) { setFromLTable( lt, 1 ); }
	public void setPreviousPageFromLTable( LTable lt ) { setFromLTable( lt ,-1); }

	// ---------------------- Methods ----------------------

	/**
	 * WARNING this execute the (read) query on the database the first time
	 * @return the total number of rows
	 * @throws TechException
	 */
	public int getNumRows(Connection dbc) throws TechException {
		// Once a count is known, no query is run; otherwise a full page query is run just to learn
		// the count.
		if( boSetRows )
			return numRows;

		getData(dbc);
		return numRows;
	}



	/**
	 * Get the rows into an LTable
	 * @return The LTable, with data, ready to send off to classes.
	 */
	public LTable getData(Connection dbc) throws TechException {

		// So, if the numRows are set, and are zero, or the page is -1, or they ask for a page bigger than the number of pages...

		if (boSetRows && (numRows == 0 || askedPage<=0 || askedPage > getTotalPages(numRows, pageSize ))) {

			// return a blank table.

			LTable tmp = new LTable();

			// No "real" data ever needs be here.

			tmp.setSqlCampi("");
			tmp.setSqlQuery("");
			tmp.setSqlSort("");
			tmp.setNRighePerPagina( pageSize );
			tmp.setNRigheTotaliQuery( numRows );
			tmp.setPaginaCorrente( askedPage );
			tmp.setSqlDesc( stQueryDes );

			return tmp;
		}


		// Row offset of the page, e.g. page 3 with 50 rows per page starts at row 100.
		int start = pageSize * ( askedPage - 1 );

		// SQL_CALC_FOUND_ROWS is added only when the total is unknown, so that FOUND_ROWS() below
		// returns the unlimited count.
		LTitledTable ltt = SQL.selectLtt(dbc, Str.str(
																									"SELECT ",
																									(boSetRows) ? "" : " SQL_CALC_FOUND_ROWS ",
																									stFields, " ", stBody, " ", stSort,
																									SQL.limit(start, pageSize)) );

		if( !boSetRows )
		{
			// Must run on the same connection right after the select, as FOUND_ROWS() refers to
			// that connection's previous query.
			numRows = SQL.selectInt(dbc, "SELECT FOUND_ROWS()");
			boSetRows = true;
		}

		ltt.setSqlCampi(stFields);
		ltt.setSqlQuery( stBody );
		ltt.setSqlSort( stSort );
		ltt.setSqlDesc( stQueryDes );
		ltt.setNRighePerPagina( pageSize );
		ltt.setNRigheTotaliQuery( numRows );
		ltt.setPaginaCorrente( askedPage );

		return ltt;
	}


	/**
	 * Utility to get the number of pages of a table
	 * @param lt the paged LTable
	 * @return the number of pages
	 */
	public static int getTotalPages( LTable lt )
	{
		return getTotalPages( lt.getNRigheTotaliQuery() , lt.getNRighePerPaginaQuery() );
	}
		private static int getTotalPages( int rows, int rowsPerPage )
		{
			// Rounds up, e.g. 101 rows at 50 per page give 3 pages; 0 rows give 0 pages, and a
			// zero page size throws ArithmeticException.
			int pages = rows / rowsPerPage;
			if( rows % rowsPerPage > 0 )
				pages++;

			return pages;
		}


	/**
	 * Do I have a previous page in this ltable ?
	 * @param lt the paged LTable
	 * @return true if the current page is after the first one
	 */
	public static boolean hasPreviousPage( LTable lt ) {
		return lt.getPaginaCorrenteQuery() > 1;
	}

	/**
	 * Do I have a next page ?
	 * @param lt the paged LTable
	 * @return true if the current page is before the last one
	 */
	public static boolean hasNextPage( LTable lt ) {
		// False when there are no rows, since the total page count is then 0.
		return lt.getPaginaCorrenteQuery() < getTotalPages(lt);
	}

  /**
   * Discards the previously known number of rows, so it is recalculated.
   */
  public void forceReloadNumRows() {
    setNumRows(-1);
  }
}
