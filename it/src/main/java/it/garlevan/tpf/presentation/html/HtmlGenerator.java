/*
 * Builds HTML form fragments as strings, which callers join into a page. Most input methods read
 * the field's current value from the context oC by field name, and the combo with a decoder key
 * reads its options from oD. Each control uses the field name as both NAME and ID, so the posted
 * value comes back under the same key it was read from. A disabled control is followed by a hidden
 * input carrying its value, because browsers do not submit disabled fields. Buttons and links call
 * a page-side startTransaction(action, ru) script with the two values in single quotes.
 */
package it.garlevan.tpf.presentation.html;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LTable;

import java.util.ArrayList;

/***************************************************************************
 *
 * HtmlGenerator
 *
 * class for help in generating a POST html page.
 *
 * Usage:
 * Initialize with the context and decoder of the transaction
 * and then use "drawXXX" functions.
 *
 ***************************************************************************/
public class HtmlGenerator {

  /**
   * Source of current field values by name; the input methods read it, so it must be set before
   * they are called.
   */
  LContext oC=null; // Context
  LDecoder oD=null; // Decoder

  //Constructor
  public HtmlGenerator(LContext oConn, LDecoder oDecoder) {
    oC = oConn;
    oD = oDecoder;
  }

  // ------------ internal routine -------------------------------------
  // Tool to help to format text and text boxes.
  // a_stType can be textbox or password
  private String drawText(String a_stType, String a_stField, boolean a_boEnabled, String a_stStyle, int a_iLength) {
    String stHtml = "";
    // The context value is encoded with XssFilter.encodeToHtml once, and the same string goes into
    // both VALUE and the hidden copy below.
    String stValue = XssFilter.encodeToHtml(oC.getS(a_stField) );

    String stDis = "";
    if (a_boEnabled == false) {
     stDis = " disabled='' ";
    }
   String stStyle="";
   // An empty style adds no STYLE attribute; a null style throws NullPointerException at length().
   if (a_stStyle.length() > 0 ) {
    stStyle = " STYLE=\""+a_stStyle+"\" ";
   }

   stHtml += "<INPUT CLASS='Input'\n"+
        "   TYPE='" + a_stType + "'\n" +
        "   NAME=\""+a_stField+"\"\n"+
        "     ID=\""+a_stField+"\"\n"+
        "   VALUE=\""+stValue+"\"\n"+
        "   MAXLENGTH='"+a_iLength+"'\n";
   stHtml += "   "+stStyle+stDis+">\n";
   // A disabled INPUT is not submitted, so a hidden input with the same NAME posts the value
   // instead.
   if (a_boEnabled == false) {
     stHtml += simpleHidden(a_stField, stValue);
   }
   return (stHtml);
 }
  // ---------- tools -------------------------------------------------

  public String textBox(String a_stField, boolean a_boEnabled, String a_stStyle, int a_iLength) {
    return(drawText("textbox", a_stField, a_boEnabled, a_stStyle, a_iLength));
  }

  public String password(String a_stField, boolean a_boEnabled, String a_stStyle, int a_iLength) {
    return(drawText("password", a_stField, a_boEnabled, a_stStyle, a_iLength));
  }

  /**
   * Writes a_stValue into VALUE as given; drawText, drawCombo and hidden pass values already run
   * through XssFilter.encodeToHtml.
   */
  public String simpleHidden(String a_stField, String a_stValue) {
    return("<INPUT TYPE='hidden'\n"+
        "  NAME=\""+a_stField+"\"\n"+
        "    ID=\""+a_stField+"\"\n"+
        "  VALUE=\""+a_stValue+"\">\n");
  }

  public String combo(String a_stField, boolean a_boEnabled, String a_stStyle, String a_stKey, String a_stDefaultValue) {
    // Option keys and labels come from the decoder entries for a_stKey, paired by position in the
    // two lists.
    return(drawCombo(a_stField, a_boEnabled, a_stStyle, oD.keysAsArrayList(a_stKey), oD.valuesAsArrayList(a_stKey), a_stDefaultValue));
  }

  public String combo(String a_stField, boolean a_boEnabled, String a_stStyle, LTable a_oTb,
                      int a_iKeyCol, int a_iValueCol, String a_stDefaultValue) {
    // Builds parallel lists, one entry per table row, so index i of the key list matches index i
    // of the label list.
    ArrayList oAlK = new ArrayList();
    ArrayList oAlV = new ArrayList();
    for (int iRow = 0; iRow < a_oTb.numRows(); iRow++) {
      oAlK.add(a_oTb.getS(iRow, a_iKeyCol));
      oAlV.add(a_oTb.getS(iRow, a_iValueCol));
    }
    return(drawCombo(a_stField, a_boEnabled, a_stStyle, oAlK, oAlV, a_stDefaultValue));
  }

  public String drawCombo(String a_stField, boolean a_boEnabled, String a_stStyle, ArrayList a_oK,
                          ArrayList a_oV, String a_stDefaultValue) {
    StringBuilder oSb = new StringBuilder();
    String stSel = "";
    // A blank or whitespace-only context value falls back to the default. For example, context ""
    // with default "IT" selects an option whose key is "it", because the comparison ignores case.
    String stCurrent = oC.getS(a_stField);
    if (a_boEnabled==false) {
      stSel = " disabled='' ";
    }
    String stStyle="";
    if (a_stStyle.length() > 0 ) {
      stStyle = " STYLE=\""+a_stStyle+"\" ";
    }
    if (stCurrent.trim().length() == 0) {
      stCurrent = a_stDefaultValue;
    }

    oSb.append( "<SELECT CLASS='Input'\n" )
       .append( " NAME=\"" ).append( a_stField ).append( "\"\n" )
       .append( "    ID=\"" ).append( a_stField ).append( "\"\n" )
       .append( stSel ).append( stStyle ).append( ">\n" );

    // Walks the keys and reads the label at the same index, so a_oV must be at least as long as
    // a_oK. Every key that matches the current value gets SELECTED, duplicates included.
    for (int i=0; i<a_oK.size(); i++) {
      String stKey = (String) a_oK.get(i);
      String stValue = (String) a_oV.get(i);

      String stSelected="";
      if (stCurrent.equalsIgnoreCase(stKey)) {
        stSelected = " SELECTED ";
      }
      oSb.append( "  <OPTION VALUE=\"" ).append( stKey ).append( "\" " ).append( stSelected ).append( ">" ).append( stValue ).append( "</OPTION>\n" );
    }
    oSb.append( "</SELECT>\n\n" );
    // The hidden copy posts stCurrent, which may be the default value rather than what the context
    // held.
    if (a_boEnabled==false) oSb.append( simpleHidden(a_stField, XssFilter.encodeToHtml(stCurrent)) );
    return( oSb.toString() );
  }

  public String button(String a_stCap, boolean a_boEnabled, String a_stStyle, String a_stAction, String a_stRu) {
    // The action and ru values are wrapped in single quotes inside the onClick call to
    // startTransaction.
    return( drawButton("actButton", a_stCap, a_boEnabled, a_stStyle, "startTransaction('"+a_stAction+"', '"+a_stRu+"');") );
  }

  public String buttonScript(String a_stCap, boolean a_boEnabled, String a_stStyle, String a_stScript) {
    return( drawButton("actButton", a_stCap, a_boEnabled, a_stStyle,  a_stScript ) );
  }

  /**
   * Generic button builder: a_stClick is placed unchanged in onClick, and disabling only adds the
   * disabled attribute.
   */
  public String drawButton(String a_stClass, String a_stCap, boolean a_boEnabled, String a_stStyle,  String a_stClick ) {
    String stHtml = "";
    String stSel = "";
    if (a_boEnabled==false) {
      stSel=" disabled='' ";
    }
    String stStyle="";
    if (a_stStyle.length() > 0 ) {
      stStyle = " STYLE=\""+a_stStyle+"\" ";
    }
    stHtml+="<INPUT TYPE='button'\n"+
            "    CLASS='"+a_stClass+"'\n"+
            "    VALUE=\""+ a_stCap +"\"\n"+
            "    onClick=\""+ a_stClick +"\"\n"+
            "    "+stSel+" "+stStyle+">\n\n";
    return(stHtml);
  }


  public String activeLabel(String a_stCap, boolean a_boEnabled, String a_stTran, String a_stRu) {
    // Wraps the caption in an activeLabel span, then links it to a transaction.
    return drawActiveLabel( "<SPAN CLASS='activeLabel'>" + a_stCap + "</SPAN>", a_boEnabled, a_stTran, a_stRu );
  }

  /**
   * When enabled, the inner HTML becomes a javascript link to startTransaction. When disabled, the
   * inner HTML is returned with no anchor.
   */
  public String drawActiveLabel(String a_stInnerHtml, boolean a_boEnabled, String a_stAction, String a_stRu) {
    String stHtml = "";
    if (a_boEnabled == true) {
      stHtml += "\n<a href=\"javascript:startTransaction('" + a_stAction + "', '" + a_stRu + "');\">";
      stHtml += a_stInnerHtml;
      stHtml += "</a>\n\n";
    }
    else {
      stHtml += a_stInnerHtml;
    }
    return (stHtml);
  }

  public String drawActiveLabelLink(String a_stInnerHtml, boolean a_boEnabled, String a_stLink) {
   String stHtml = "";
   if (a_boEnabled == true) {
     stHtml += "\n<a href=\"" + a_stLink + "\">";
     stHtml += a_stInnerHtml;
     stHtml += "</a>\n\n";
   }
   else {
     stHtml += a_stInnerHtml;
   }
   return (stHtml);
 }

  public String drawActiveSpan(String a_stInner, boolean a_boEnabled, String a_stClass, String a_stAction, String a_stRu) {
    // Empty inner content gives an empty string. Otherwise a disabled span keeps the anchor and
    // its class but has no href, so it looks the same but does nothing.
    if (a_stInner.length() == 0) {
      return ("");
    }
    String stHtml = "";
    if (a_boEnabled == true) {
      stHtml += "\n<A class='" + a_stClass + "' href=\"javascript:startTransaction('" + a_stAction + "', '" + a_stRu + "');\">";
      stHtml += a_stInner;
      stHtml += "</A>\n\n";
    }
    else {
      stHtml += "\n<A class='" + a_stClass + "' >";
      stHtml += a_stInner;
      stHtml += "</A>\n\n";
    }
    return (stHtml);
  }


  public String hidden( String a_stType) {
    // Re-emits the context value for this name as a hidden field, so it is posted again with the
    // form.
    return ( simpleHidden(a_stType, XssFilter.encodeToHtml(oC.getS(a_stType)) ) );
  }

  /**
   * Lays out the inputs left to right, row by row, in a table with a_iCols columns. Each element
   * must be a String, and a_iCols of zero throws ArithmeticException.
   */
  public String layoutManager(ArrayList a_oInputs, String a_stStyle, int a_iCols) {

    int iCurrent, iValues, iCols, iRows;
    StringBuilder oSb = new StringBuilder();

    iCurrent = 0;
    iValues  = a_oInputs.size();
    iCols = a_iCols;
    iRows = iValues / iCols;

    // Last row if not complete...
    if ((iValues % iCols) > 0) {
      iRows++;
    }
    oSb.append("\n<table border=0>\n");
    for (int r=0; r<iRows; r++) {
      oSb.append("<tr>\n");
      for (int c=0; c<iCols; c++) {
        oSb.append(" <td style=\"").append(a_stStyle).append("\">\n");
        if (iCurrent>=iValues) {
          oSb.append("&nbsp;");
        }
        else {
          oSb.append( (String) a_oInputs.get(iCurrent++) );
        }
        oSb.append(" </td>\n");
      }
      oSb.append("</tr>\n");
    }
    oSb.append("</table>\n\n");
    return( oSb.toString() );
  }

 //******************************************************************************
 // TOOLS FOR IMAGES.
 //******************************************************************************

  /**
   * CLASS IS WITHOUT SPACES...
   * @param a_stSrc
   * @param a_stAlt
   * @param a_boEnabled
   * @param a_stClass
   * @param a_stStyles
   * @param a_stLink
   */

  public String drawImage(String a_stSrc, String a_stAlt, boolean a_boEnabled, String a_stClass, String a_stStyles, String a_stLink) {


    // An empty source gives no image and no link at all.
    if (a_stSrc.length()==0) {
      return("");
    }

    String stHtml = "";
    String stOnMouse = "";
    String stDis = "";
    String stStyles = "";

    if (a_boEnabled==false) {
      stDis = " disabled='' ";
    }
    if (a_stStyles.length() > 0 ) {
      stStyles = " STYLE=\"" + a_stStyles + "\" ";
    }

    stHtml += "" +
     "<IMG CLASS='" + a_stClass + "' \n" +
      "     SRC=\"" + a_stSrc + "\" \n" +
      "     ALT=\"" + a_stAlt + "\" TITLE=\"" + a_stAlt + "\" \n" +
      "     BORDER='0' \n" + stOnMouse +
      "    " + stDis + " " + stStyles + ">";

   // The anchor depends only on a_stLink, so a disabled image with a link is still wrapped in the
   // anchor.
   if (a_stLink.length() > 0) {
     stHtml = "<A HREF=\"" + a_stLink + "\">" + stHtml + "</a>";
   }

   stHtml+="\n\n";
   return (stHtml);
  }


  public String img(String a_stSrc, String a_stAlt, String a_stClass, String a_stStyles) {
    return( drawImage(a_stSrc, a_stAlt, true ,  a_stClass, a_stStyles, "") );
  }


  public String imgButton(String a_stSrc, String a_stAlt, boolean a_boEnabled, String a_stStyles, String a_stAction, String a_stRu) {
    // Uses the imgButton class and a javascript link to startTransaction, which drawImage wraps
    // around the image.
    return( drawImage(a_stSrc, a_stAlt, a_boEnabled, "imgButton", a_stStyles, "javascript:startTransaction('"+a_stAction+"', '"+a_stRu+"');") );
  }

  public String imgButtonJS(String a_stSrc, String a_stAlt, boolean a_boEnabled, String a_stStyles, String a_stJS) {
    return( drawImage(a_stSrc, a_stAlt, a_boEnabled, "imgButton", a_stStyles, "javascript:"+a_stJS) );
  }

  public String imgButtonRollOver(String a_stName, String a_stSrc, String a_stOnSrc, String a_stDownSrc, boolean a_boEnabled, String a_stStyles, String a_stAction, String a_stRu) {
    // When disabled, returns the plain image. When enabled, it is wrapped in an anchor whose mouse
    // handlers call the page-side MM_swapImage and MM_swapImgRestore scripts, matching the image
    // by a_stName.
    String stH = "<IMG src=\""  + a_stSrc+"\" border=0 name='"+a_stName+"'>";
    if ( a_boEnabled ) {
      stH = "\n<A onMouseOver=\"MM_swapImage('"+a_stName+"','','"+a_stOnSrc+"',1)\" \n"+
        "    onMouseOut=\"MM_swapImgRestore()\"\n"+
        "    href=\"javascript:startTransaction('"+a_stAction+"', '"+a_stRu+"');\">\n" +
        stH + "\n</A>\n\n";
    }
    return( stH );
  }

  /*
   *
   *  drawEditText with STYLE / NAME / ID;
   */
  public String textArea(String a_stField, boolean a_boEnabled, String a_stStyle, int a_iRows) {
    // The encoded value goes into the element body. Disabling uses READONLY rather than disabled,
    // so the textarea still posts and needs no hidden copy.
    String stValue = XssFilter.encodeToHtml(oC.getS(a_stField) );
    String stDis = "";
    if (a_boEnabled == false) {
      stDis = " READONLY ";
    }
    return( "\n<TEXTAREA\n"+
            " CLASS='Input'\n"+
            " name='"+ a_stField+"'"+
            "   ID=\""+a_stField+"\"\n"+
            " style=\""+a_stStyle+"\" "+
            stDis+"\n"+
            "  >"+
            stValue+
            "</TEXTAREA>\n\n" );
  }

  /*
   * Method CheckBox.
   * Check from C if some key exists; if it does, the box is checked.
   * The value is posted through a hidden field kept in sync by the checkbox.
   */
  public String checkBox( String a_stName, String a_stStyle ) {
    String stValue = "";
    String stDefined = "";

    // The box is checked when the context defines the name. The visible checkbox is named
    // checkbox_<name>, while the hidden input named <name> holds "1" or "" and is updated by
    // onclick. That way a value under the plain name is posted whether the box is checked or not.
    if ( true == oC.defined( a_stName ) ) {
      stValue="1";
      stDefined = " CHECKED ";
    }
    return( "<INPUT TYPE='CHECKBOX' \n" +
            "       CLASS='Input'\n" +
            "        NAME='checkbox_" +a_stName+ "' \n" +
            "         ID='checkbox_" +a_stName+ "' \n" +
            "      style=\"" +a_stStyle+ "\" " +stDefined+
            "    onclick=\"javaScript:document.getElementById('"+a_stName+"').value=(this.checked ? '1':'')\" \n" +
            ">\n"+
            " <INPUT TYPE='hidden' \n"+
            "       NAME='" +a_stName+ "' \n" +
            "         ID='" +a_stName+ "' \n" +
            "      VALUE='" +stValue+ "'> \n\n" );
  }

}
