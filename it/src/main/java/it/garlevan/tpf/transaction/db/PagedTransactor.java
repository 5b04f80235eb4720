package it.garlevan.tpf.transaction.db;

import it.garlevan.tpf.Rxp;
import it.garlevan.tpf.SQL;
import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

public class PagedTransactor {

    String[][] stDbTableDef = null; //definizione dei campi che fanno riferimento a questa tabella
    String stTabPrefix = null; //prefisso delle tabelle nel Context
    String stPkField = null;
    String stLtName = null;  // oC.getLt( stLtName ).
    String stTabName = null;

    public LContext pt_oC = null;
    public Connection pt_conn = null;
    public LUser pt_oU = null;
    public LDecoder pt_oDec = null;
    public LProperties pt_props = null;

    String stListSqlName = null;
    String stListSqlFields = null;
    String stListSqlBody = null;
    String stListSqlOrder = null;
    int inListRecords = 30;

    /**
     * Stato del sorting: Sortable
     */
    String[][] SortingTable = {
        {"S0", "sql sort asc", "sql desc"}, {"S1", "sql sort  asc", "sql sort desc"},};

    static final String LIST_MODE = "__pt.list_mode";
    static final String PAGE = "__pt.page";
    static final String LTLIST = "__pt.ltable_list";
    static final String QUERY = "__pt.querystring";

    /**
     * questa chiamata è obbligatoria all'interno del metodo <code>setup</code>. Serve per configurare questo
     * PageTransactor che si basa sulla definizione dei campi che fanno riferimento a una tabella generica.
     *
     * @param stDbTableDef
     * @param stTabPrefix prefisso della tabella, es: cuspro_
     * @param stPkField nome del campo PK es: cop_id
     * @param stTabName, es: arch_table
     * @param Numero numero di record per pagina
     * @param sortingTable
     */
    public void PTSetup(String[][] stDbTableDef, String stTabPrefix,
            String stPkField, String stTabName, int Numero, String[][] sortingTable) {
        this.stDbTableDef = stDbTableDef;
        this.stTabPrefix = stTabPrefix;
        this.stTabName = stTabName;
        this.stPkField = stPkField;
        // The list LTable name derives from the prefix, so each prefix keeps its own list in
        // context.
        this.stLtName = stTabPrefix + LTLIST;
        this.inListRecords = Numero;
        this.SortingTable = sortingTable;
    }

    /**
     * imposta contesto, connessione, utente, decoder e proprietà usati dal transactor.
     *
     * @param pt_oC
     * @param pt_conn
     * @param pt_oU
     * @param pt_oDec
     * @param pt_props
     */
    public void PTSetEnvironment(LContext pt_oC, Connection pt_conn,
            LUser pt_oU, LDecoder pt_oDec, LProperties pt_props) {
        this.pt_oC = pt_oC;
        this.pt_conn = pt_conn;
        this.pt_oU = pt_oU;
        this.pt_oDec = pt_oDec;
        this.pt_props = pt_props;
    }

    /**
     * capisce se siamo in list oppure in edit e chiama di conseguenza processList, oppure processEditor.
     *
     * @throws TechException
     * @throws UserException
     * @throws OptiLockException
     */
    public void PTProcessVerb() throws TechException, UserException, OptiLockException {
        String stVerb = pt_oC.getS("TPF_VERBO");
        // The verb's suffix picks the mode; any other verb is a configuration error.
        if (stVerb.endsWith("_list")) {
            processList();
        } else if (stVerb.endsWith("_edit")) {
            processEditor();
        } else {
            throw new TechException("PagedTransactor: nome del verbo non corretto");
        }
    }

    public void processList() throws TechException, UserException {
        String stRecAction = pt_oC.getS("TPF_XPAR1");
        String stQ = pt_oC.getS(getCtxtLabelQuery());
        PagedQuery sq = new PagedQuery();
        if (stRecAction.equalsIgnoreCase("N")) {
            sq.setNextPageFromLTable(pt_oC.getLt(stLtName));
        } else if (stRecAction.equalsIgnoreCase("P")) {
            sq.setPreviousPageFromLTable(pt_oC.getLt(stLtName));
        } else if (stRecAction.startsWith("S") && (stRecAction.length() > 1)) {
            // E' la azione di ordinamento
            sq.setFromLTable(pt_oC.getLt(stLtName));
            sq.setSort(
                    getNewSortMode(
                            stRecAction.substring(1), //il nuovo sorting
                            sq.stSort //il vecchio sorting dentro sq dall'LTable
                    )
            );
            // A new sort always restarts from the first page.
            sq.setPage(1);
        } else if (stRecAction.equalsIgnoreCase("E")) {
            sq.setFromLTable(pt_oC.getLt(stLtName));
        } else if (stRecAction.startsWith("DL:") || stRecAction.startsWith("DLX:")) {
            performDeleteLista(stRecAction);
            // The page number is read before the list is rebuilt, so after a bulk delete the user
            // stays on the same page.
            int currentPage = pt_oC.getLt(stLtName).getPaginaCorrenteQuery();
            String wQuery = "";
            // A non-empty search string is passed as the action "WithQuery" so the subclass
            // rebuilds the filtered list.
            if (stQ.length() > 0) {
                wQuery = "WithQuery";
            }
            PTSelectListSql(wQuery, stQ);
            sq.setFields(stListSqlFields);
            sq.setBody(stListSqlBody);
            sq.setSort(stListSqlOrder);
            sq.setPage(currentPage);
            sq.setPageSize(inListRecords);
            sq.setQueryDes(stListSqlName);
        } else {
            // Any other action is handed to the subclass, which must call PTSetPagedQuery; the
            // base implementation always throws.
            PTSelectListSql(stRecAction, stQ); // attraverso un call back va alla sottoclasse per prendere la query.
            sq.setFields(stListSqlFields);
            sq.setBody(stListSqlBody);
            sq.setSort(stListSqlOrder);
            sq.setPage(1);
            sq.setPageSize(inListRecords);
            sq.setQueryDes(stListSqlName);
        }

        LTable lt = sq.getData(pt_conn); //se è "N"-"P" usa i dati dell'LTable per costruire nuovamente la query
        lt = PTImproveResultLtable(lt);
        // The list is always stored back under stLtName so the next N, P, S or E action can
        // rebuild the query from it.
        pt_oC.putLt(stLtName, lt);
    }

    public void PTSetPagedQuery(String stListSqlName, String stListSqlFields, String stListSqlBody, String stListSqlOrder) {
        this.stListSqlName = stListSqlName;
        this.stListSqlFields = stListSqlFields;
        this.stListSqlBody = stListSqlBody;
        this.stListSqlOrder = stListSqlOrder;
    }

    /**
     * esegue l'azione dell'editor (N, D, DD, C, S oppure l'id del record da caricare) e la scrive nel syslog.
     *
     * @throws TechException, UserException, OptiLockException
     */
    public void processEditor() throws TechException, UserException, OptiLockException {
        String stRecAction = pt_oC.getS("TPF_XPAR1");
        String stLogAction = stRecAction; // default
        int inRecordId = 0;             //id del record da scrivere nel syslog

        if (stRecAction.equalsIgnoreCase("N")) // new
        {
            eliminaItems();
            PTSetEmptyRecord();
        } else if (stRecAction.equalsIgnoreCase("D")) // delete
        {
            performDeleteRecordCorrente();
        } else if (stRecAction.equalsIgnoreCase("DD")) // cancella direttamente senza chiedere conferma
        {
            performDeleteImmediatoRecordCorrente();
        } else if (stRecAction.equalsIgnoreCase("C")) // clona record
        {
            performCloneRecordCorrente();
        } else if (stRecAction.equalsIgnoreCase("S")) // save
        {
            // validazione; se ok...
            PTValidateRecord();
            // Validation runs first so a UserException stops the save before anything is written.
            inRecordId = performSave();
            PTAfterRecordSaved(inRecordId);
            // Reloading after save refreshes the context with the stored values, including the
            // creation and update data.
            loadRecord(inRecordId);
        } else // id del record da caricare
        {
            // Any action other than the known letters is taken as a record id; a value that is not
            // a positive integer is rejected.
            int i = U.cint(stRecAction);
            if (i > 0) // id valido
            {
                inRecordId = i;
                loadRecord(inRecordId);
                stLogAction = "E"; // edit
            } else {
                throw new TechException("PagedTransactor: parametro non buono per editor:'" + stRecAction + "'");
            }
        }

        // Save is logged as "S" with the saved id, New as "N" with id 0, and loading a record as
        // "E".
        PTSysLog(stLogAction, inRecordId);
    }

    /**
     * Ritorna il nuovo valore della configurazione di SORT partendo dal vecchio valore e da requestedSorting.
     *
     * @param Sorting
     * @param requestedSorting
     * @return
     */
    private String getNewSortMode(String requestedSorting, String Sorting) {

        // An unrecognised current sort or a different column both restart in ascending order.
        String SortingState = getCurrentSortMode(Sorting);
        // nessun sort corrente riconosciuto
        if (SortingState.length() == 0) {
            return getNewSortMode(requestedSorting, true, Sorting);
        }
        // sort corrente diverso da quello richiesto
        if (!SortingState.startsWith(requestedSorting)) {
            return getNewSortMode(requestedSorting, true, Sorting);
        } else // stesso sort: inverte la direzione
        {
            // A state ending in "-" is currently descending, so the new sort is ascending; a state
            // ending in "+" flips to descending. Example: state "S0+" with request "0" gives "S0-"
            // and returns column 2.
            boolean bStatoAsc = SortingState.endsWith("-");
            return getNewSortMode(requestedSorting, bStatoAsc, Sorting);
        }
    }

    /*
     ritorna la condizione SORT della tabella (ascendente o discendente),
     oppure il sorting attuale se il codice richiesto non c'è
     */
    private String getNewSortMode(String requestedSorting, boolean bStatoAsc, String Sorting) {
        for (int i = 0; i < SortingTable.length; i++) {
            if (requestedSorting.equalsIgnoreCase(SortingTable[i][0])) {
                return SortingTable[i][bStatoAsc ? 1 : 2];
            }
        }
        // An unknown sort code keeps the previous sort unchanged rather than failing.
        return Sorting;
    }

    /*
     ritorna lo stato corrente del sort secondo SortingTable
     */
    private String getCurrentSortMode(String Sorting) {
        return getCurrentSortMode(SortingTable, Sorting);
    }

    /*  
     cerca la condizione di sort nella tabella SS e ritorna il codice seguito da
     "+" se ascendente o "-" se discendente; "" se non trovata.
     Ad es.  matrice  SortingTable = {
     {"S0", "nome+",  "nome-"},
     {"S1", "inserimento+", "inserimento-"},
     };
     */
    public static String getCurrentSortMode(String[][] SS, String Sorting) {
        for (int i = 0; i < SS.length; i++) {
            String currSortName = SS[i][0];
            // Sort clauses are matched case-insensitively against the ascending column first, so a
            // clause listed as both ascending and descending is always reported with "+".
            if (Sorting.equalsIgnoreCase(SS[i][1])) {
                return (currSortName + "+");
            }
            if (Sorting.equalsIgnoreCase(SS[i][2])) {
                return (currSortName + "-");
            }
        }
        // An empty result means the current sort is in no row of the table.
        return "";
    }

    /**
     * Cancella il record corrente: la prima richiesta salva l'id da confermare, la seconda esegue la cancellazione.
     */
    private void performDeleteRecordCorrente() throws TechException, UserException {

        String stCtxtRecordId = stTabPrefix + "_" + stPkField;
        String stCtxtConfirmDel = stCtxtRecordId + "_CANCELLARE"; // campo dove salvare l'id in attesa di conferma
        int inRecordId = pt_oC.getI(stCtxtRecordId);
        PTAssertRecordIsDeletable(inRecordId);
        if (inRecordId > 0) {
            // The first Delete only stores the id and throws, so the user must press Delete again;
            // a second press on a different record replaces the pending id instead of deleting.
            if (pt_oC.getI(stCtxtConfirmDel) != inRecordId) {
                pt_oC.putS(stCtxtConfirmDel, inRecordId);
                throw new UserException("To delete this entry push Delete one more time");
            } else {
                performDirectDelete(inRecordId);
                // Clearing the pending id stops a later single Delete on the same id from deleting
                // without a fresh confirmation.
                pt_oC.putS(stCtxtConfirmDel, ""); //delete avvenuto con successo e tolgo il contatore
                eliminaItems();
            }
        }
    }

    /**
     * Cancella il record corrente senza chiedere conferma.
     */
    private void performDeleteImmediatoRecordCorrente() throws TechException, UserException {
        String stCtxtRecordId = stTabPrefix + "_" + stPkField; // es cuspro_cop_id
        int inRecordId = pt_oC.getI(stCtxtRecordId);
        PTAssertRecordIsDeletable(inRecordId);
        if (inRecordId > 0) {
            performDirectDelete(inRecordId);
            eliminaItems();
        }
    }

    // per bulkDelete
    private void performDeleteLista(String stRecAction) throws TechException, UserException {
        // The action must be a verb, a colon and a comma-separated list of digits, such as
        // "DL:12,15"; anything else is ignored with no delete and no error.
        Rxp rxp = Rxp.build("^(.+?):([\\d,]+)$");
        if (rxp.matches(stRecAction)) {
            String verb = rxp.getGroup(1);
            String stID = rxp.getGroup(2);
            List<String> ids = U.split(stID, ",");
            List<Integer> lista = new ArrayList<Integer>();
            for (String id : ids) {
                int inID = U.cint(id);
                // Non-numeric or zero ids are dropped; an empty list still reaches the verb check
                // and clears the items.
                if (inID > 0) {
                    lista.add(inID);
                }
            }
            performDeleteLista(verb, lista);
        }
    }

    /**
     *
     * @param stAzione (DL verifica e cancella - DLX solo cancella)
     * @param listaID
     * @throws TechException, UserException
     */
    private void performDeleteLista(String stAzione, List<Integer> listaID) throws TechException, UserException {
        boolean bCheckCancellabilita;
        if (stAzione.equalsIgnoreCase("DL")) {
            bCheckCancellabilita = true;
        } else if (stAzione.equalsIgnoreCase("DLX")) {
            bCheckCancellabilita = false;
        } else {
            throw new UserException("Unknown verb: " + stAzione);
        }
        // With DL every id is checked before any delete runs, so one refused record stops the
        // whole batch with nothing deleted.
        if (bCheckCancellabilita == true) {
            for (int inRID : listaID) {
                PTAssertRecordIsDeletable(inRID);
            }
        }
        // Deletes run one by one; a failure partway leaves the earlier rows deleted.
        for (int inRID : listaID) {
            performDirectDelete(inRID);
        }
        eliminaItems();
    }

    private void performDirectDelete(int recordId) throws TechException {
        String stSQL = "DELETE FROM " + stTabName + " WHERE " + stPkField + " = '" + recordId + "'";
        SQL.execSql(pt_conn, stSQL);
        // Every delete is logged here as "D", so immediate and bulk deletes are logged too.
        PTSysLog("D", recordId);
    }

    private void performCloneRecordCorrente() throws TechException, UserException, OptiLockException {
        String stCtxtRecordId = stTabPrefix + "_" + stPkField; // es cuspro_cop_id
        int inRecordId = pt_oC.getI(stCtxtRecordId);

        // azzerando l'id il salvataggio crea un nuovo record
        pt_oC.putS(stCtxtRecordId, 0);

        if (inRecordId > 0) {
            PTCloneThisRecord(inRecordId);
            int inClonedId = performSave();
            // The hook receives the new id first and the original second.
            PTRecordJustCloned(inClonedId, inRecordId);
            loadRecord(inClonedId);
        }
    }

    /*    
     rende unico il valore del campo stNameField nel contesto, aggiungendo un numero progressivo
     */
    public void fixNewRecordName(String stNameField) throws TechException {
        // es.: se stNameField = "cmmf_name", il valore è in contesto come stTabPrefix + "_cmmf_name"
        String stCtxField = stTabPrefix + "_" + stNameField;
        String stTitle = pt_oC.getS(stCtxField);
        String stTitle2 = getNewRecordName(stTitle, stNameField);
        pt_oC.putS(stCtxField, stTitle2);// rimetto in contesto il rinominato
    }

    /*    
     cerca il primo "titolo (n)" con n da 2 a 999 non presente in tabella */
    public String getNewRecordName(String stTitle, String stNameField) throws TechException {
        boolean bFound = false;
        String stTitle2 = "";
        // Suffixes start at " (2)"; if all 998 candidates from 2 to 999 are taken, the method
        // throws.
        for (int i = 2; i < 1000; i++) {
            String stI = " (" + i + ")";
            stTitle2 = stTitle + stI;
            String stSQL = "SELECT count(*) FROM " + stTabName + "  WHERE " + stNameField + "= '" + SQL.quoteString(stTitle2) + "'";
            int inEsiste = U.cint(SQL.selectScalare(pt_conn, stSQL));
            if (inEsiste == 0) {
                bFound = true;
                break;
            }
        }

        if (bFound == false) {
            throw new TechException("Could not create unique name for '" + stTitle + "' on field " + stNameField);
        }
        return stTitle2;
    }

    private void loadRecord(int recordId) throws TechException, UserException {
        String stSQL = "SELECT #CAMPI#   FROM " + stTabName + " WHERE " + stPkField + " ='" + recordId + "'";
        SQL.selectContext(pt_conn, stSQL, pt_oC, stDbTableDef);
        decodeDatiTecnici(pt_conn, pt_oC, stTabPrefix);
        PTImproveLoadedRecord(recordId);// le sottoclassi possono recuperare altri campi che non sono in stDbTableDef.
    }

    private int performSave() throws TechException, OptiLockException {
        String stSQL;

        String stCtxtRecordId = stTabPrefix + "_" + stPkField; // cuspro_cop_id
        int inRecordId = pt_oC.getI(stCtxtRecordId);
        // A positive id in context means UPDATE guarded by the optimistic lock; zero or less means
        // INSERT.
        if (inRecordId > 0) {
            // update   
            stSQL = "UPDATE " + stTabName + " SET #VALORI#  WHERE " + stPkField + " = '" + inRecordId + "' "
                    + " AND #OPTILOCK# ";
            SQL.updateContext(pt_conn, stSQL, pt_oU, pt_oC, stDbTableDef);
        } else {
            // insert
            stSQL = "INSERT INTO " + stTabName + " ( #COLONNE# ) VALUES ( #VALORI# )";
            inRecordId = U.cint(SQL.insertContext(pt_conn, stSQL, pt_oU, pt_oC, stDbTableDef));
        }

        // The saved id is written back to the action parameter so later steps see the record id
        // rather than "S".
        pt_oC.putS("TPF_XPAR1", inRecordId);
        PTInvalidateSqlCaches();
        return inRecordId;
    }

    public static void decodeDatiTecnici(Connection conn, LContext oC, String stFldPrefix) throws TechException {
        int inUserId = oC.getI(stFldPrefix + "_sys_user_creazione");
        String stUserLogin = decodeNomeUtente(conn, inUserId);
        String stDatet = oC.getS(stFldPrefix + "_sys_dt_creazione");
        // The stored timestamp "yyyy-MM-dd HH:mm:ss" is shown as "dd/MM/yyyy, H:mm", e.g.
        // "2020-03-05 09:07:00" becomes "05/03/2020, 9:07".
        String stDate = U.gtData("dd/MM/yyyy, H:mm", U.stringToDate(stDatet, "yyyy-MM-dd HH:mm:ss"));
        oC.putS(stFldPrefix + "_nomedata_insert", stUserLogin + ", " + stDate);

        inUserId = oC.getI(stFldPrefix + "_sys_user_modifica");
        // A record never modified has no modifying user, so the update label is cleared rather
        // than left from an earlier record.
        if (inUserId > 0) {
            stUserLogin = decodeNomeUtente(conn, inUserId);
            stDatet = oC.getS(stFldPrefix + "_sys_dt_modifica");
            stDate = U.gtData("dd/MM/yyyy, H:mm", U.stringToDate(stDatet, "yyyy-MM-dd HH:mm:ss"));
            oC.putS(stFldPrefix + "_nomedata_update", stUserLogin + ", " + stDate);
        } else {
            oC.putS(stFldPrefix + "_nomedata_update", "");
        }
    }

    public static String decodeNomeUtente(Connection conn, int inUserId) throws TechException {
        // Id 0 means no user and is shown as "-" without a query.
        if (inUserId == 0) {
            return "-";
        }
        String stSQL = "SELECT login FROM arch_users WHERE user_id = '" + inUserId + "'";
        return SQL.selectScalare(conn, stSQL);
    }

    /**
     * Al cambio di chiamata, cancella gli items
     */
    private void eliminaItems() {
        // al cambio di chiamata, cancella gli items
        for (int i = 0; i < stDbTableDef.length; i++) {
            String stField = stDbTableDef[i][1];
            // Column 1 of each table definition row is the context name, removed here as a prefix
            // so every value for the field goes.
            pt_oC.eliminaPrefisso(stField);
        }
        //elimino anche gli internal field
        pt_oC.eliminaPrefisso(stTabPrefix + "_nomedata_insert");
        pt_oC.eliminaPrefisso(stTabPrefix + "_nomedata_update");
    }

    // public getters
    /**
     * Ritorna l'LTable con l'elenco dei record per il prefisso di tabella indicato.
     *
     * @param oC
     * @param stTablePfx
     * @return
     */
    public static LTable getDataList(LContext oC, String stTablePfx) {
        return oC.getLt(stTablePfx + LTLIST);
    }

    /**
     * Ritorna il nome del campo di contesto con la query di ricerca.
     *
     * @param stTablePfx
     * @return
     */
    public static String getQueryField(String stTablePfx) {
        return stTablePfx + QUERY;
    }

    // callback
    public void PTSelectListSql(String stRecAction, String stQ) throws TechException {
        PTSetPagedQuery("", "A", "b", "C");
        throw new TechException("PagedTransactor: implementa una classe concreta per selectList");
    }

    public LTable PTImproveResultLtable(LTable lt) throws TechException {
        return lt; // lo ritorna uguale... Le classi ereditate possono implementare diversamente questa funzione.
    }

    public void PTSetEmptyRecord() throws TechException {
        // Mettere eventuali default in contesto.
    }

    public void PTValidateRecord() throws TechException, UserException {
    }

    public void PTImproveLoadedRecord(int inRecordId) throws TechException, UserException {
    }

    // chiamato con l'id originale prima di salvare la copia nel db.
    public void PTCloneThisRecord(int inRecordId) throws TechException, UserException {
    }

    // chiamato dopo aver scritto il clone nel db.
    public void PTRecordJustCloned(int cloned, int originale) throws TechException {
    }

    // chiamato dopo il save, quando il record è ancora in contesto e non è stato svuotato.
    public void PTAfterRecordSaved(int inRecordId) throws TechException, UserException {
    }

    public void PTInvalidateSqlCaches() throws TechException {
    }

    public void PTAssertRecordIsDeletable(int inRecordId) throws TechException, UserException {
    }

    public void PTSysLog(String stAction, int inRecordId) throws TechException {
    }

    /**
     * Used in syslog to say if an action may have any impact on the table. By default it is meant as action that
     * changed the table.
     *
     * @param stAction
     * @return true for actions that change the table.
     */
    public boolean isMutatingSyslogAction(String stAction) {
        // The action is upper-cased first, so the check ignores case.
        stAction = Str.uc(stAction);
        switch (stAction) {
            case "S":
            case "D":
            case "DD":
            case "C":
                return true;
        }
        return false;
    }

    /**
     * questa funzione genera una tabella HTML con il box per ogni campo della tabella specificata nel
     * <code>PTSetup</code>. E' un help utile in fase di sviluppo, e il codice va solo copiato
     * nella .jsp da sviluppare. Genera solo i box per la tabella principale, non per quelle aggregate.
     *
     * @return
     */
    public String genSource() {
        StringBuilder sb = new StringBuilder();

        sb.append("<table class=\"ST\">\n");
        for (int i = 0; i < stDbTableDef.length; i++) {

            boolean bEditable = true;
            boolean bVisible = true;
            String desField = stDbTableDef[i][0];
            String nomeField = stDbTableDef[i][1];

            // Columns whose name starts with "sys_" are hidden, and the primary key is shown
            // read-only.
            if (desField.startsWith("sys_")) {
                bVisible = false;
            } else if (desField.equalsIgnoreCase(this.stPkField)) {
                bEditable = false;
            }

            if (bVisible) {
                sb.append("<tr><td>\n").append(desField).append("\n</td><td>\n")
                        .append("<%= oH.textBox( \"").append(nomeField)
                        .append("\", ").append(bEditable).append(", stWidth, 100 ) %>\n")
                        .append("</td></tr>\n\n");
            }

        }
        sb.append("<tr><td> Created by: </td><td> ")
                .append("<%= oC.getS(\"").append(stTabPrefix)
                .append("_nomedata_insert\") %>  </td></tr>\n\n");
        sb.append("<tr><td> Last update: </td><td> ")
                .append("<%= oC.getS(\"").append(stTabPrefix)
                .append("_nomedata_update\") %>  </td></tr>\n\n");
        sb.append("</table>\n\n");
        return sb.toString();
    }

    /**
     * Tells if value exists by reading database. If id is larger than 0, records with such id are excluded from the
     * check.
     *
     * @param inException
     * @param stFieldName
     * @param stVal
     * @return
     * @throws TechException
     */
    public boolean isFieldValueAlreadyPresent(int inException, String stFieldName, String stVal) throws TechException {
        String stSQL = "SELECT COUNT(*)   FROM " + stTabName + " WHERE " + stFieldName + " =" + SQL.qq(stVal) + " ";
        if (inException > 0) {
            // A positive id excludes that record, so a record being edited does not count as a
            // duplicate of itself.
            stSQL += " AND " + stPkField + " <> '" + inException + "'";
        }
        int inFound = SQL.selectInt(pt_conn, stSQL);
        return (inFound > 0);
    }

    public String getCtxtLabelQuery() {
        return stTabPrefix + PagedTransactor.QUERY;
    }

    public String getCtxtLabelLTable() {
        return stLtName;
    }

    public String getTablePrefix() {
        return stTabPrefix;
    }

    public String getPkField() {
        return stPkField;
    }

    public void setPageSizeForQuery(int inListRecords) {
        this.inListRecords = inListRecords;
    }
}
