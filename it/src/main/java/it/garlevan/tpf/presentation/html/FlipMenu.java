package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LUser;

/***********************************************************************************
 *
 * Horizontal menu rendered as an HTML table, highlighting the selected choice.
 *
 **********************************************************************************/
public class FlipMenu {

    String stName     = "";
    String stCssClass = "";
    LTable ltMenu     = new LTable();

    boolean boDescendingMode = false;

    public FlipMenu( String a_stName, String a_stCssClass ) {
        stName     = a_stName;
        stCssClass = a_stCssClass;
    }

    public void addChoice( String a_stLabel, String a_stUrl, String a_stMenuId ) {
        int iRow = ltMenu.numRows();
        ltMenu.putS( iRow, 0, a_stLabel );
        ltMenu.putS( iRow, 1, a_stUrl );
        ltMenu.putS( iRow, 2, a_stMenuId );
    }

    public void addChoiceIfKey( LUser a_oU, String a_stKey, String a_stLabel, String a_stUrl, String a_stMenuId ) {
        if ( true == a_oU.hasKey( a_stKey ) ) {
            addChoice( a_stLabel, a_stUrl, a_stMenuId );
        }
    }


    /***********************************************************************************
     * addDescendingMenu - Generate menu like
     *                     Family.Name.Action   ( like Producer.Customer.Edit
     *                     Environment.Database
     *
     * Inputs
     *    a_stMappingArrays[][4] it must contain
     *         0) I18N key of menu to check.
     *         1) Label menu
     *         2) action URL to transaction
     *         3) menu id
     *
     * Algorithm: require elements sorted by family
     *
     **********************************************************************************/
    public void addDescendingMenu( LUser a_oU, String[][] a_stMappingArrays ) {
        int iStatus = 1;  // Status 1 = search first element, status 2 take all the family after, status 3 = done

        String stKey, stLabel, stUrl, stMenuId;
        String stFamily = "-----";
        String stNewFamily;

        boDescendingMode = true; // Enables descending mode.

        for ( int iI = 0; iI < a_stMappingArrays.length; iI++ ) {

            stKey    = a_stMappingArrays[ iI ][ 0 ];
            stLabel  = a_stMappingArrays[ iI ][ 1 ];
            stUrl    = a_stMappingArrays[ iI ][ 2 ];
            stMenuId = a_stMappingArrays[ iI ][ 3 ];
            stNewFamily = getFamily( stMenuId );

            switch ( iStatus ) {
                case 1: if ( true == a_oU.hasKey( stKey ) ) {
                            addChoice( stLabel, stUrl, stMenuId );
                            // Going family after the first element.
                            stFamily = stNewFamily;
                            iStatus = 2;
                        }
                        break;

                case 2: if ( stNewFamily.equals( stFamily ) == true ) {
                            if ( true == a_oU.hasKey( stKey ) ) {
                                addChoice( stLabel, stUrl, stMenuId );
                            }
                        }
                        else {
                            iStatus = 3;  // Finish.
                        }
                        break;

                case 3: break; // Nothing more is done.
            }
        }
    }
    /***********************************************************************************
     * getFamily
     *   Return the first portion of the string, as separator portion,
     *   for example "Prospect.1000.Edit" generate Prospect
     *               "Prospect.1000.Ask" generate Prospect
     *               "Tools.Tool" return family Tools
     *
     * @param a_menuId
     * @return String, the family.
     **********************************************************************************/
    private String getFamily( String a_menuId ) {
        int iFamilies = a_menuId.indexOf(".") ;
        if ( iFamilies > 0) {
            return( a_menuId.substring(0, iFamilies) );
        }
        else {
            return( a_menuId );
        }
     }



    public String drawHtml( LContext a_oC ) {
        StringBuilder oSb = new StringBuilder();
        String stSelected = a_oC.getS( stName );
        String stLabel, stUrl;

        oSb.append( "<!-- FlipMenu '" ).append( stName ).append( "' -->\n" );
        oSb.append( "<table border=\"0\" cellspacing=\"0\" cellpadding=\"0\" width=\"100%\" class=\"" ).append( stCssClass ).append( "\">\n" );
        oSb.append( "<tr>\n<td id=\"first\"> &nbsp; </td>\n" );

        for (int iRow = 0; iRow < ltMenu.numRows(); iRow++) {
            stLabel = ltMenu.getS(iRow, 0);
            stUrl = ltMenu.getS(iRow, 1);
            if (ltMenu.getS(iRow, 2).equalsIgnoreCase(stSelected) == true) {
                oSb.append( "   <td nowrap id=\"selected\"><a href=\"" ).append( stUrl ).append( "\">" ).append( stLabel ).append( "</a></td>\n" );
                // In descending mode nothing is shown after the selected choice
                if ( true == boDescendingMode ) {
                    break;
                }
            }
            else {
                oSb.append( " <td nowrap><a href=\"" ).append( stUrl ).append( "\" onmouseover=\"setCss(this, '" ).append( stCssClass ).append( "on')\" onmouseout=\"setCss(this, '')\">" ).append( stLabel ).append( "</a></td>\n" );
            }
        }
        oSb.append( "<td width=\"99%\" id=\"last\">&nbsp;</td>\n</tr>\n</table>\n\n");
        return( oSb.toString() );
    }


}
