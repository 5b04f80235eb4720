package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.interfaces.TpfDataDumperInterface;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Container per righe di dati.
 * In pratica è un ArrayList di ArrayList, di cui memorizza internamente
 * i riferimenti.
 * Sono da usare le operazioni get e put che scalano automaticamente
 * l'array, quindi non si deve fare prima una add e poi una set, ma si può
 * assumere che quella cella comunque esista; non serve mai
 * fare un addRow/addCol. Le righe/colonne vengono numerate da zero.
 *
 * Quando si cerca di leggere un dato non esistente, viene restituito un
 * valore "standard" (0 per gli Integer, "" per le Stringhe, e null per
 * gli object).
 */
public class LTable implements Serializable, TpfDataDumperInterface
{
  /**
   * A single shared Integer instance stored for every zero, so tables full of zeros all reference
   * one object.
   */
  @SuppressWarnings("boxing")
  private static final Integer CACHED_INTEGER_0 = 0;
  /**
   * Rows may have different lengths; a row is only as long as its highest written column, and
   * missing cells read back as null.
   */
  private List<List<Object>> arD = null;
  /*
   * inMaxC e' l'indice dell'ultima colonna usata:
   * 0 se c'e' una sola colonna,
   * -1 se non c'e' NESSUN dato
   */
  private int inMaxC = -1;
  public static final String EMPTY_STRING = "";

  // Campi utilizzati per salvare i parametri della query che produce l'LTable
  // Se l'LTable non deriva da una query, tali campi sono vuoti
  private String stSqlCampi = EMPTY_STRING;
  private String stSqlQuery = EMPTY_STRING;
  private String stSqlSort = EMPTY_STRING;
  private String stDesQuery = EMPTY_STRING;
  private int inNPaginaCorrente = 0;
  private int inDimensionePagina = 0;
  private int inNRigheTotali = 0;

  static final String MICRODUMP_END_OF_FIELD = "|";
  /**
   * Separators are not escaped, so a cell that contains "|" or "§" will split into extra fields or
   * rows when read back.
   */
  static final String MICRODUMP_END_OF_ROW = "§";


  public LTable()
  {
    arD = new ArrayList<>();
  }

  /**
   * Ritorna il valore alla riga/colonna indicata sotto forma di stringa.
   * Ad esempio: 
   * <br> putI(0,0,55);
   * <br> getS(0,0) 
   * <br> ==> "55"
   * <br> 
   * 
   * @param r numero di riga
   * @param c numero di colonna
   * @return valore sotto forma di stringa.
   */
  public String getS(final int r, final int c)
  {
    // A missing cell or a null value gives "", so getS never returns null.
    return mkString(getObject(r, c));
  }


  /**
   * Converte un Object in stringa.
   * E' un metodo statico utilizzato da getS().
   *
   * @param o
   * @return Object come stringa.
   */
  public static String mkString(final Object o)
  {
    String st = null;
    if (o instanceof String)
    {
      st = (String) o;
    }
    else if (o == null)
    {
      st = EMPTY_STRING;
    }
    else if (o instanceof Integer)
    {
      final Integer i = (Integer) o;
      st = i.toString();
    }
    else if (o instanceof Double)
    {
      final Double i = (Double) o;
      st = i.toString();
    }
    else
    {
      st = o.toString();
    }
    return st;
  }


  /**
   * Serve per passare da get(...) a getObject(...)
   *
   * @param r
   * @param c
   * @return object.
   */
  @Deprecated
  public Object get(final int r, final int c)
  {
    return getObject(r, c);
  }


  /**
   * Returns 0 for missing cells and for types other than Integer, Double or String.
   */
  public int getI(final int r, final int c)
  {
    return mkInt(getObject(r, c));
  }


  public static int mkInt(final Object o)
  {
    int i = 0;
    if (o instanceof Integer)
    {
      i = (Integer) o;
    }
    else if (o instanceof Double)
    {
      final Double d = (Double) o;
      // intValue truncates toward zero: 2.9 becomes 2 and -2.9 becomes -2.
      i = d.intValue();
    }
    else if (o instanceof String)
    {
      final String s = (String) o;
      i = U.cint(s);
    }
    return i;
  }


  public double getD(final int r, final int c)
  {
    return mkDouble(getObject(r, c));
  }


  /**
   * This is an instance method, unlike mkInt and mkString, though it reads no table state.
   */
  public double mkDouble(final Object o)
  {
    if (o instanceof Double)
    {
      return (Double) o;
    }
    else if (o instanceof Integer)
    {
      return (Integer) o;
    }
    else if (o instanceof String)
    {
      final String s = (String) o;
      return U.cdbl(s);
    }
    return 0;
  }


  @SuppressWarnings("unchecked")
  public Object getObject(final int r, final int c)
  {
    // A negative or too-large row index gives null instead of throwing, and the typed getters then
    // fall back to 0 or "".
    if ((r > arD.size() - 1) || (r < 0))
    {
      // Riga inesistente, esco con null.
      return null;
    }

    // The cast assumes every row is an ArrayList; setList and the filter method let the caller
    // supply other List types.
    final ArrayList row = (ArrayList) arD.get(r);
    if (row == null)
    {
      // Riga esiste, ma è nulla
      return null;
    }

    if ((c > row.size() - 1) || (c < 0))
    {
      // Riga esiste ma colonna inesistente
      return null;
    }

    return row.get(c);
  }


  public boolean exists(final int r, final int c)
  {
    return getObject(r, c) != null;
  }


  /**
   * A null string is stored as null and reads back through getS as "".
   */
  public void putS(final int r, final int c, String st)
  {
    if ((st != null) && (st.length() == 0))
    {
      // Se è vuota, è meglio che sia proprio "" e non null
      st = EMPTY_STRING;
    }
    putObject(r, c, st);
  }


  /**
   * Questo metodo inserisce la stringa all'interno dell'LTable dopo averla
   * internata con String.intern().
   *
   * @param r numero di riga
   * @param c numero di colonna
   * @param st stringa da inserire
   */
  public void putIS(final int r, final int c, String st)
  {
    // Throws NullPointerException when st is null, unlike putS.
    st = st.intern();
    putObject(r, c, st);
  }


  public void putI(final int r, final int c, final int i)
  {
    // For 0 the shared cached instance is stored instead of a new boxed value.
    if (i == 0)
    {
      putObject(r, c, CACHED_INTEGER_0);
    }
    else
    {
      putObject(r, c, i);
    }
  }


  public void putD(final int r, final int c, final double d)
  {
    putObject(r, c, d);
  }


  @SuppressWarnings("unchecked")
  public void putObject(final int r, final int c, final Object o)
  {
    // The column high-water mark is updated before the rows are grown, so nCols covers this column
    // even when the row is new.
    if (c > inMaxC)
    {
      inMaxC = c;
    }

    while (r > arD.size() - 1)
    {
      // inMaxC is only an initial capacity hint; the new rows start empty, with size 0.
      arD.add(new ArrayList(inMaxC));
    }

    final ArrayList row = (ArrayList) arD.get(r);

    // Riempie la riga con null fino alla colonna richiesta.
    while (c > row.size() - 1)
    {
      // Pads with nulls, so writing (0,3) to an empty row creates cells 0..2 holding null.
      row.add(null);
    }

    row.set(c, o);
  }


  /**
   * @return il numero di righe.
   */
  public int numRows()
  {
    return arD.size();
  }


  /**
   * @return l'indice dell'ultima colonna.
   * Utilizzare {@link #nCols() } per restituire il numero giusto di colonne.
   */
  @Deprecated
  public int numCols()
  {
    return inMaxC;
  }

  /**
   * @return il numero di colonne.
   */
  public int nCols()
  {
    // With no data this is 0, because inMaxC is -1.
    return inMaxC+1;
  }

  /**
   * Restituisce una stringa rappresentante la tabella, riga per riga.
   * Da usare per debug.
   * @return String.
   */
  @Override
  public String dump(final String tabs)
  {
    final StringBuilder sb = new StringBuilder();
    sb.append(tabs).append("--- Inizio Dump LTable: \n");
    for (int r = 0; r < numRows(); r++)
    {
      for (int c = 0; c < nCols(); c++)
      {
        sb.append(tabs).append("(").append(r).append(",").append(c).append("): ");
        final Object o = getObject(r, c);
        if (o == null)
        {
          sb.append("--null--");
        }
        else if (o instanceof Integer)
        {
          sb.append(o.toString()).append('i');
        }
        else if (o instanceof Double)
        {
          sb.append(o.toString()).append('d');
        }
        else if (o instanceof String)
        {
          sb.append('\'').append(o).append('\'');
        }
        else
        {
          sb.append("Object: ").append(o.toString());
        }
        sb.append('\n');
      }
    }

    // Dump dei parametri della query, se presenti.
    if (stSqlCampi.length() > 0)
    {
      sb.append(" : DESCRIZ : " + stDesQuery + "\n");
      sb.append(" : SqlCampi: " + stSqlCampi + "\n");
      sb.append(" : SqlQuery: " + stSqlQuery + "\n");
      sb.append(" : SqlSort : " + stSqlSort + "\n");
      sb.append(" : Pag corr: " + inNPaginaCorrente + "\n");
      sb.append(" : Dim Pag : " + inDimensionePagina + "\n");
      sb.append(" : RigheTot: " + inNRigheTotali + "\n");
    }

    sb.append(tabs).append("--- Fine Dump LTable\n\n");
    return sb.toString();
  }


  /**
   * Ritorna indietro il nome della colonna.
   * Il numero di colonna in pratica viene usato come NOME di colonna.
   * @param idx
   * @return Nome della colonna, dove la Stringa non è che "#" + l'indice.
   */
  protected String getColumnName(final int idx)
  {
    return Str.str("#", Str.s(idx));
  }


  public String dumpAsTable(final int maxColLen)
  {
    // Cells longer than their column width are cut and marked with this ellipsis character by
    // Str.sl.
    final String SPACER = "\u2026";
    final String SP_ = " ";
    final String VBAR = "|";
    final String DASH = "-";
    final String CROSS = "+";
    String st;
    // Ricopio la matrice con [0] nome colonna
    final LTable newd = new LTable();
    for (int c = 0; c < nCols(); c++)
    {
      newd.putS(0, c, getColumnName(c));
    }
    newd.concat(this);

    // calcolo la larghezza massima di ogni colonna e la metto in un array
    final LTable cold = new LTable();
    for (int c = 0; c < nCols(); c++)
    {
      int max = 0;
      for (int r = 0; r < newd.numRows(); r++)
      {
        if (newd.getS(r, c).length() > max)
        {
          max = newd.getS(r, c).length();
        }
      }
      // Each width is capped at maxColLen; for example, a 40-character value with a cap of 15 is
      // shown in 15 columns.
      if (max > maxColLen)
      {
        max = maxColLen;
      }
      cold.putI(0, c, max);
    }
    int sizeOfIntestaz = 0;
    // Width of the row-number column, equal to the digit count of the total row count; 120 rows
    // including the header gives 3.
    sizeOfIntestaz = Str.s(newd.numRows()).length();

    // ora percorro le righe una dopo l'altra
    final StringBuilder ret = new StringBuilder();
    for (int r = 0; r < newd.numRows(); r++)
    {
      final List<String> rig = new ArrayList<String>();
      if (r == 0)
      {
        rig.add(Str.sl(EMPTY_STRING, sizeOfIntestaz, SPACER, SP_));
      }
      else
      {
        rig.add(Str.sl(Str.s(r - 1), sizeOfIntestaz, SPACER, SP_));
      }

      for (int c = 0; c < newd.nCols(); c++)
      {
        st = Str.sl(newd.getS(r, c), cold.getI(0, c), SPACER, SP_);
        rig.add(st);
      }
      st = Str.join(rig, VBAR, EMPTY_STRING, VBAR + "\n");
      ret.append(st);
      if (r == 0)
      {
        rig.clear();
        rig.add(Str.times(DASH, sizeOfIntestaz));
        for (int c = 0; c < newd.nCols(); c++)
        {
          st = Str.times(DASH, cold.getI(0, c));
          rig.add(st);
        }
        st = Str.join(rig, CROSS, EMPTY_STRING, VBAR + "\n");
        ret.append(st);
      }
    }
    return ret.toString();
  }


  /**
   * Restituisce una stringa rappresentante la tabella in forma tabellare.<br>
   * Da usare per debug.
   * @return String.
   */
  public String dumpAsTable()
  {
    return dumpAsTable(15);
  }


  public void sort(final int colonna, final boolean modeAsc)
  {
    // Compares the cells as strings, so "10" sorts before "9". Rows that are too short compare as
    // "".
    Collections.sort(arD,
                     new StringSorter(colonna, modeAsc));
  }


  public void sortI(final int colonna, final boolean modeAsc)
  {
    Collections.sort(arD,
                     new IntSorter(colonna, modeAsc));
  }


  /**
   * Ordina.
   *
   * @param colIndex
   * @param modeAsc
   */
  @SuppressWarnings("unchecked")
  protected void sort_old(final int colIndex, final boolean modeAsc)
  {
    String st1 = EMPTY_STRING;
    String st2 = EMPTY_STRING;
    ArrayList a;

    // ^ = XOR
    for (int i = 0; i < arD.size() - 1; i++)
    {
      for (int j = arD.size() - 1; j > i; j--)
      {
        st1 = getS(j - 1, colIndex);
        st2 = getS(j, colIndex);

        // The XOR runs as one bubble pass: when modeAsc is true, elements are swapped if st1 <=
        // st2, which moves the smaller values toward the end.
        if (!((st1.compareTo(st2) > 0) ^ modeAsc))
        {
          // Li scambio.
          a = (ArrayList) arD.get(j - 1); // Swap
          arD.set(j - 1, (ArrayList) arD.get(j));
          arD.set(j, a);
        }
      }
    }
  }


  // ------------------------------------------------------------
  public static class StringSorter implements Comparator, Serializable {
    int colonna = 0;
    boolean modeAsc = true;


    public StringSorter(final int colonna, final boolean modeAsc)
    {
      this.colonna = colonna;
      this.modeAsc = modeAsc;
    }


    /**
     * Only the upper bound is checked; a negative column index makes l.get throw.
     */
    public Object getEntry(final ArrayList l, final int i)
    {
      if (i > l.size() - 1)
      {
        return null;
      }
      return l.get(i);
    }


    @Override
    public int compare(final Object o1, final Object o2)
    {
      final ArrayList l1 = (ArrayList) o1;
      final ArrayList l2 = (ArrayList) o2;
      final Object i1 = this.getEntry(l1, colonna);
      final Object i2 = this.getEntry(l2, colonna);

      final String st1 = LTable.mkString(i1);
      final String st2 = LTable.mkString(i2);

      if (modeAsc == true)
      {
        return st1.compareTo(st2);
      }
      else
      {
        return st2.compareTo(st1);
      }
    }
  }


  // ------------------------------------------------------------
  public static class IntSorter implements Comparator, Serializable {
    int colonna = 0;
    boolean modeAsc = true;


    public IntSorter(final int colonna, final boolean modeAsc)
    {
      this.colonna = colonna;
      this.modeAsc = modeAsc;
    }


    public Object getEntry(final ArrayList l, final int i)
    {
      if (i > l.size() - 1)
      {
        return null;
      }
      return l.get(i);
    }


    @Override
    public int compare(final Object o1, final Object o2)
    {
      final ArrayList l1 = (ArrayList) o1;
      final ArrayList l2 = (ArrayList) o2;
      final Object i1 = this.getEntry(l1, colonna);
      final Object i2 = this.getEntry(l2, colonna);

      final int st1 = LTable.mkInt(i1);
      final int st2 = LTable.mkInt(i2);

      if (modeAsc == true)
      {
        // Subtraction can overflow for values far apart, for example Integer.MIN_VALUE against 1,
        // and that gives the wrong sign.
        return st1 - st2;
      }
      else
      {
        return st2 - st1;
      }
    }
  }


  /**
   * Ritorna una nuova LTable contenente solo le righe che sono checked nell'LChecks
   * passato. Le righe sono scelte in base al valore di una colonna di "chiave".
   * 
   * @param ltUndup
   * @param colonnaChiave
   * @return una nuova LTable.
   */
  public LTable checkFilter(final LChecks ltUndup, final int colonnaChiave)
  {
    // Every cell is copied as a string, so Integer and Double values become String in the new
    // table.
    final LTable nuova = new LTable();
    int nr = 0;
    for (int r = 0; r < numRows(); r++)
    {
      // The key cell is read as a string, so the LChecks lookup works on text.
      if (ltUndup.isChecked(getS(r, colonnaChiave)))
      {
        // Metto la riga sulla nuova struttura.
        for (int c = 0; c < nCols(); c++)
        {
          nuova.putS(nr, c, getS(r, c));
        }
        nr++;
      }
    }
    return nuova;
  }


  /**
   * Elimina una riga dalla tabella.
   * <br> Le righe seguenti vengono fatte shiftare di un posto.
   * <br> Se l'indice è fuori range non fa nulla.
   *
   * @param rr
   */
  public void deleteRow(final int rr)
  {
    try
    {
      // Errors are swallowed, so a negative or too-large index is a no-op. The column count is not
      // reduced.
      arD.remove(rr);
    }
    catch (final Exception ex)
    {
      // Eccezione quasi certamente dovuta a l'indice fuori range.
    }
  }


  /**
   * Aggiunge alla lista corrente le righe di un altro LTable.
   * Rispetta la sequenza delle colonne: quella 0 equivale a quella 0.
   * @param l
   */
  public void concat(final LTable l)
  {
    // Uses the source's column count. Cells that are null or missing in the source are still
    // written as null, so target rows get padded.
    final int nCols = l.nCols();
    // The row offset is taken before the loop, so source rows are appended after all existing rows
    // in their original order.
    final int shiftRows = this.numRows();

    for (int r = 0; r < l.numRows(); r++)
    {
      for (int c = 0; c < nCols; c++)
      {
        this.putObject(r + shiftRows, c, l.getObject(r, c));
      }
    }
  }


  /**
   * Aggiunge una riga dell'LTable passato in fondo alla tabella corrente.
   *
   * @param l
   * @param rr
   */
  public void addLtRow(final LTable l, final int rr)
  {
    final int nCols = l.nCols();

    final int shiftRows = this.numRows();
    for (int c = 0; c < nCols; c++)
    {
      // A row index rr that does not exist in l still appends a row, filled with nulls.
      this.putObject(shiftRows, c, l.getObject(rr, c));
    }
  }


  /**
   * Imposta il numero di righe per pagina.
   * @param nRighe
   */
  public void setNRighePerPagina(final int nRighe)
  {
    inDimensionePagina = nRighe;
  }


  public void setNRigheTotaliQuery(final int nRighe)
  {
    inNRigheTotali = nRighe;
  }


  public void setPaginaCorrente(final int inNPagina)
  {
    inNPaginaCorrente = inNPagina;
  }


  public int getNRighePerPaginaQuery()
  {
    return inDimensionePagina;
  }


  public int getNRigheTotaliQuery()
  {
    return inNRigheTotali;
  }


  public int getPaginaCorrenteQuery()
  {
    return inNPaginaCorrente;
  }


  /**
   * Imposta i campi della query che ha prodotto la tabella.
   *
   * @param s
   */
  public void setSqlCampi(final String s)
  {
    stSqlCampi = s;
  }


  public void setSqlQuery(final String s)
  {
    stSqlQuery = s;
  }


  public void setSqlSort(final String s)
  {
    stSqlSort = s;
  }


  public void setSqlDesc(final String s)
  {
    stDesQuery = s;
  }


  public String getSqlCampi()
  {
    return stSqlCampi;
  }


  public String getSqlQuery()
  {
    return stSqlQuery;
  }


  public String getSqlSort()
  {
    return stSqlSort;
  }


  public String getSqlDesc()
  {
    return stDesQuery;
  }


  public int getNPagineTotaliQuery()
  {
    if (inDimensionePagina == 0)
    {
      return 0;
    }
    int np = inNRigheTotali / inDimensionePagina;
    // This rounds up: 25 rows with 10 per page gives 3 pages.
    if ((inNRigheTotali % inDimensionePagina) > 0)
    {
      np++;
    }
    return np;
  }


  /**
   * Imposta il numero totale di righe della query a -1 (non valido).
   */
  public void invalidateNumRowsQuery()
  {
    // After invalidation, getNPagineTotaliQuery returns -1 / size, which is 0 for any page size
    // greater than 1.
    inNRigheTotali = -1;
  }


  /**
   * Converte l'LTable in una stringa su una sola riga.
   *
   *
   * I caratteri impiegati sono § e |.
   * 
   * @return Ritorna l'LTable ridotto a String
   */
  public String microdump()
  {
    final StringBuilder ret = new StringBuilder();
    for (int r = 0; r < numRows(); r++)
    {
      for (int c = 0; c < nCols(); c++)
      {
        // Every field and every row is closed by its separator. For example, the 1x2 table "a","b"
        // becomes "a|b|§".
        ret.append(getS(r, c));
        // Type information is lost: on reload every cell becomes a String.
        ret.append(MICRODUMP_END_OF_FIELD);
      }
      ret.append(MICRODUMP_END_OF_ROW);
    }
    return ret.toString();
  }


  /**
   * L'opposto di {@link #microdump() }. Riconverte una stringa generata da esso
   * in un LTable.
   *
   * @param microdump la stringa da convertire.
   * @return l'LTable.
   */
  public static LTable fromMicrodump(String microdump)
  {
    // I ritorni a capo valgono come fine riga.
    if (microdump.contains("\n"))
    {
      // This lets hand-written multi-line text be parsed as rows, one row per line.
      microdump = microdump.replace("\n", MICRODUMP_END_OF_ROW);
    }

    // It splits on "|§", the end of the last field plus the end of the row. Lines turned into "§"
    // without a trailing "|" are not split by this, because the separator needs both characters.
    final List<String> ActualStrings = Str.split(microdump, MICRODUMP_END_OF_FIELD + MICRODUMP_END_OF_ROW, false, 0, 9999);

    final LTable l = new LTable();
    for (final String rowSt : ActualStrings)
    {
      // Split on "|" alone; what each flag of Str.split means is not visible here.
      final List<String> Fields = Str.split(rowSt, MICRODUMP_END_OF_FIELD, true, 0, 9999);
      final int iNuovaRiga = l.numRows();
      int iNuovaColonna = 0;
      for (final String field : Fields)
      {
        l.putS(iNuovaRiga, iNuovaColonna, field);
        iNuovaColonna++;
      }
    }
    return l;
  }


  /**
   * Restituisce la posizione della riga la cui colonna colSearch corrisponde al testo searchedString
   * (con confronto non case sensitive).
   * 
   * @param colSearch
   * @param searchedString
   * @return La riga della prima apparizione dello string cercato, se c'e` altrimenti -1.
   */
  public int find(final int colSearch, final String searchedString)
  {
    for (int r = 0; r < numRows(); r++)
    {
      // Missing cells read as "", so searching for "" matches the first row that lacks the column.
      if (getS(r, colSearch).equalsIgnoreCase(searchedString))
      {
        return r;
      }
    }
    return -1;
  }


  /**
   * Ricerca in un LTable.
   * @param colSearch
   * @param searchedInt
   * @return Il numero di riga.
   */
  public int find(final int colSearch, final int searchedInt)
  {
    for (int r = 0; r < numRows(); r++)
    {
      // Missing or non-numeric cells read as 0, so searching for 0 also matches them.
      if (getI(r, colSearch) == searchedInt)
      {
        return r;
      }
    }
    return -1;
  }


  /**
   * Ritorna la riga interna indicata, o una lista vuota se non esiste.
   *
   * @param r
   * @return riga.
   */
  public Object fetchRow(final int r)
  {
    // Only the upper bound is checked; a negative r makes arD.get throw. An existing row is
    // returned as the live internal list, not a copy.
    if (r > arD.size() - 1)
    {
      return new ArrayList<Object>();
    }
    return arD.get(r);
  }


  /**
   * Permette di sostituire in maniera atomica la lista interna (contenente righe di oggetti) con una
   * nuova, costruita da qualche altra parte.
   * <p/>
   * <span style="color:red;font-weight:bold;">ATTENZIONE:</span> Questo metodo <strong>non</strong> clona
   * la lista passata per parametro, quindi le modifiche a quella lista si ripercuoteranno
   * anche sulla lista interna all'LTable.
   * Il chiamante deve garantire che il contenuto della lista sia conforme al contratto dell'LTable.
   *
   * @param newList la lista che dovrà sostituire quella corrente
   * @return il precedente riferimento alla lista interna
   *
   */
  public List setList(final List newList)
  {
    final List ori = arD;
    arD = newList;
    return ori;
  }


  /**
   * Versione obsoleta di setList.
   * @param al (deprecated - usare il setList)
   * @return (deprecated - usare il setList)
   */
  @Deprecated
  public ArrayList setArrayList(final ArrayList al)
  {
    return (ArrayList) this.setList(al);
  }


  @SuppressWarnings("unchecked")
  public List setList(final List newList, final int c)
  {
    // c is a column count, so the last index is c - 1; for example, 3 columns gives inMaxC = 2.
    this.inMaxC = c - 1;
    return this.setList(newList);
  }


  public boolean isEmpty()
  {
    return this.numRows() == 0;
  }


  public boolean isNotEmpty()
  {
    return this.numRows() > 0;
  }


  public List<Integer> range()
  {
    return LLazyIntList.range(this.numRows());
  }


  @SuppressWarnings("unchecked")
  public List<LRow> rows()
  {
    return new LRow.LT_RowList(this);
  }


  @SuppressWarnings("unchecked")
  public LRow row(final int rr)
  {
    return new LRow(this, rr);
  }


  public List<String> getColumnS(final int colIdx)
  {
    final List<String> retList = new ArrayList<String>(numRows());
    for (final Integer i : range())
    {
      retList.add(this.getS(i, colIdx));
    }
    return retList;
  }


  public List<Integer> getColumnI(final int colIdx)
  {
    final List<Integer> retList = new ArrayList<Integer>(numRows());
    for (final Integer i : range())
    {
      retList.add(this.getI(i, colIdx));
    }
    return retList;
  }


  @SuppressWarnings("unchecked")
  public void filter(final LRow.LRowFilter filter)
  {
    // Kept rows are the same row objects; only the list holding them is new. inMaxC is left
    // unchanged.
    final List newList = new ArrayList(this.arD.size());
    for (final LRow riga : this.rows())
    {
      if (filter.isGood(riga))
      {
        // This assumes riga.getRowNumber() is the index into arD while the original list is being
        // read.
        final List rigaOriginale = this.arD.get(riga.getRowNumber());
        newList.add(rigaOriginale);
      }
    }
    this.arD = newList;
  }


  public LRow findFirst(final LRow.LRowFilter filter)
  {
    for (final LRow riga : this.rows())
    {
      if (filter.isGood(riga))
      {
        return riga;
      }
    }
    return LRow.invalidRow();
  }


  public LTable dup()
  {
    final LTable nuova = new LTable();
    nuova.copyFrom(this, false);
    return nuova;
  }


  protected void copyFrom(final LTable dad, final boolean full_copy)
  {
    if (full_copy)
    {
      throw new IllegalArgumentException("Deep copy not supported yet");
    }
    // La lista delle righe è nuova, le righe al suo interno sono condivise.
    this.arD = new ArrayList<List<Object>>(dad.arD);
    this.inMaxC = dad.inMaxC;

    this.stSqlCampi = dad.stSqlCampi;
    this.stSqlQuery = dad.stSqlQuery;
    this.stSqlSort = dad.stSqlSort;
    this.stDesQuery = dad.stDesQuery;
    this.inNPaginaCorrente = dad.inNPaginaCorrente;
    this.inDimensionePagina = dad.inDimensionePagina;
    this.inNRigheTotali = dad.inNRigheTotali;
  }


  /**
   * @return Prima riga, se c'e'.
   */
  public LRow first()
  {
    if (this.isNotEmpty())
    {
      return row(0);
    }
    return LRow.invalidRow();
  }


  public LRow last()
  {
    if (this.isNotEmpty())
    {
      return row(numRows() - 1);
    }
    return LRow.invalidRow();

  }


  /**
   * Ritorna l'unica riga della tabella; lancia un'eccezione
   * se le righe non sono esattamente una.
   *
   * @return row.
   */
  public LRow uniqueRow()
  {
    if (numRows() == 1)
    {
      return row(0);
    }
    throw new IllegalStateException("The current table has " + numRows() + " rows. It should have exactly one.");
  }

}
