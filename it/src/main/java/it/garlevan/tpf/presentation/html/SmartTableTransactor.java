package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.interfaces.TpfCellDecoratorInterface;
import it.garlevan.tpf.transaction.db.PagedTransactor;

public class SmartTableTransactor extends SmartTable
{
    /**
     * Verb placed at the start of every sort link, ahead of the column sort id.
     */
    String stVerboList = "";
    String[][] SortTable = null;


    public SmartTableTransactor(LContext oLC, String stNomePersistentTabularData, String stVerboList, String[][] saSortList)
    {
        super(stNomePersistentTabularData, PagedTransactor.getDataList(oLC, stNomePersistentTabularData));
        this.stVerboList = stVerboList;
        this.SortTable = saSortList;
    }

    // Aggiunge una colonna con solo dati visibili
    public void addColumn(String stTitolo, int intColWidth, String fieldName)
    {
        addColumn(stTitolo, intColWidth, fieldName, "", new BasicDecorator());
    }

    // Aggiunge una colonna ordinabile senza decoratore
    public void addColumn(String stTitolo, int intColWidth, String fieldName, String stSortId)
    {
        addColumn(stTitolo, intColWidth, fieldName, stSortId, new BasicDecorator());
    }

    // Aggiunge una colonna semplice
    // Inserire un stSortId non vuoto per ottenere una colonna ordinabile
    public void addColumn(String stTitolo, int intColWidth, String fieldName, String stSortId, TpfCellDecoratorInterface oTCDI)
    {
        String stSortLink = "";
        // An empty sort id leaves the link empty, so the column is shown without sorting; a null
        // sort id throws here.
        if (stSortId.length() > 0)
        {
            // Link format is "-:" verb "|" sort id "|" arrow, e.g. "-:list|name|&uarr;" when the
            // list is sorted ascending on "name".
            stSortLink = "-:" + this.stVerboList + "|" + stSortId + "|" + getSelectValue(stSortId);
        }
        super.addSortableColumn(stTitolo, intColWidth, fieldName, oTCDI, stSortLink);
    }

    private String getSelectValue(String colId)
    {
        // The current mode is matched by prefix, so a sort id that is a prefix of another id also
        // shows the arrow for that other column.
        String curSortM = PagedTransactor.getCurrentSortMode(SortTable, lt.getSqlSort());
        if (curSortM.startsWith(colId))
        {
            // A trailing "+" means ascending (up arrow); any other ending shows the down arrow.
            if (curSortM.endsWith("+"))
            {
                return "&uarr;";
            }
            return "&darr;";
        }
        // A non-breaking space keeps unsorted columns the same shape as sorted ones.
        return "&nbsp;";
    }

}
