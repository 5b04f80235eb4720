package it.garlevan.tpf.transaction.workflow;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.ArrayList;

public class SimpleWorkFlow {

    String stTabellaDB = "";

    LTable ltWorkflow = new LTable();

    String stStatoCorrente = "";
    String stNomeStatoCorrente = "";
    ArrayList arStatiAmmissibili = null;
    String stNomeWf = "";

    static int COL_STATO = 0 ;
    static int COL_DECOD = 1 ;
    static int COL_AMMESSI = 2 ;

    /**
     * Carica il tipo di workflow <code>sWorkflow</code>
     * @param oDCDict
     * @param sTabellaPoDB
     * @param sWorkflow
     */
    public SimpleWorkFlow( LDecoder oDCDict, String sTabellaPoDB, String sWorkflow ) {
        stNomeWf = sWorkflow ;
        stTabellaDB = sTabellaPoDB ;

        // Both dictionaries read the same workflow file, column 0 as key; the first keeps column 1
        // (description), the second column 2 (allowed next states, comma separated).
        oDCDict.load( "workflow_"+sWorkflow, "workflow_"+sWorkflow+".txt", 0, 1);
        oDCDict.load( "workflow_st_"+sWorkflow, "workflow_"+sWorkflow+".txt", 0, 2);

        ArrayList arStati = oDCDict.keysAsArrayList( "workflow_"+sWorkflow );
        ArrayList arDescr = oDCDict.valuesAsArrayList( "workflow_"+sWorkflow );
        ArrayList arLinks = oDCDict.valuesAsArrayList( "workflow_st_"+sWorkflow );

        // Rows are paired by index across the three lists, so this assumes both dictionaries
        // return keys in the same order.
        for( int i=0 ; i<arStati.size() ; i++ ) {
            ltWorkflow.putS( i, COL_STATO, (String) arStati.get(i) );
            ltWorkflow.putS( i, COL_DECOD, (String) arDescr.get(i) );
            ltWorkflow.putS( i, COL_AMMESSI, (String) arLinks.get(i) );
        }
    }

    /**
     * Cambia lo stato del workflow.
     * @param stStato
     */
    public void setStatoCorrente( String stStato ) throws TechException {
        int i ;
        // recupero lo stato e lo scrivo
        for( i=0 ; i<ltWorkflow.numRows() ; i++ ) {
            // State codes match case-insensitively; the stored current state keeps the caller's
            // spelling, not the table's.
            if( ltWorkflow.getS(i,COL_STATO).equalsIgnoreCase( stStato ) ) {
                // trovato lo stato
                stStatoCorrente = stStato ;
                stNomeStatoCorrente = ltWorkflow.getS(i,COL_DECOD);
                // calcola la lista degli stati ammessi ( lo stato corrente + quelli ammessi )
                arStatiAmmissibili = U.split( stStato + "," + ltWorkflow.getS(i,COL_AMMESSI), "," );
                return ;
            }
        }
        // Non ho trovato lo stato?
        throw new TechException("Lo stato '"+stStato+"' non è stato trovato nel workflow '" + stNomeWf + "'" );
    }

    /**
     * Restituisce un LTable contente gli stati ammissibili con cui è possibile chiudere la pratica.
     * La colonna 0 contiene il codice mentre la colonna 1 contiene la decodifica testuale dello stato.
     */
    public LTable getStatiAmmissibili() {
        // Rows keep the workflow file order, not the order of the admissible list.
        LTable cTbl = new LTable() ;
        int tabRow = 0 ;
        for( int i=0 ; i<ltWorkflow.numRows() ; i++ )
            if( estStatoAmmissibile( ltWorkflow.getS(i,COL_STATO) ) ) {
                cTbl.putS(tabRow,0,ltWorkflow.getS(i,COL_STATO) );
                cTbl.putS(tabRow,1,ltWorkflow.getS(i,COL_DECOD) );
                tabRow++ ;
            }
        return cTbl ;
    }

    /**
     * Restituisce <code>true</code> se lo <code>stStatoDaControllare</code> è uguale allo stato corrente
     * o è uno stato ammissibile.
     * ITODO : se non ho ancora settato lo stato corrente cosa faccio???
     */
    public boolean estStatoAmmissibile( String stStatoDaControllare ) {
        // Throws NullPointerException if setStatoCorrente has not yet succeeded, since the list
        // starts as null.
        for( int i=0 ; i<arStatiAmmissibili.size() ; i++ )
            if( stStatoDaControllare.equalsIgnoreCase( (String)arStatiAmmissibili.get(i) ) )
                return true ;
        return false ;
    }

    /**
     * Aggiunge un riga di lavorazione nella tabella di log dei flussi.
     */
    public void logLavorazione( Connection oConn, LUser oUser, int nIdTabella, int nIdPkTabella, String stStatoATermine, String sCommento ) throws TechException, OptiLockException {
        // The initial state is taken from the current state as it is at the time of the call, so
        // log before changing state.
        SQL.insertSql(oConn, 
             "INSERT INTO " + stTabellaDB + 
             " ( id_tabella, id_pk_tabella, stato_iniziale, stato_finale, commento, tst_lavorazione, #INS_COLS# ) " +
             " VALUES " +
             " ( '" + nIdTabella + "', '" + nIdPkTabella + "', '"+ stStatoCorrente + "'," +
             "   '" + SQL.quoteString(stStatoATermine) + "', '" + SQL.quoteString(sCommento) + "', "+SQL.now()+", #INS_VALS# ) ", oUser);
    }
}
