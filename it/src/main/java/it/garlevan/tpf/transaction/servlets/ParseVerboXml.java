/*
 * Reads a verb descriptor XML file with SAX and fills one LVerb from it. While elements open and
 * close, the handler keeps a stack of element names and a text buffer. Each time an element starts
 * or ends, any non-blank buffered text goes to callBackParsing with the dot-joined path, such as
 * verbo.nome, and that path decides which LVerb setter gets the text. parseVerbo runs the whole
 * parse and returns the filled LVerb, or null if parsing threw.
 */
package it.garlevan.tpf.transaction.servlets;

import it.garlevan.tpf.Str;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LVerb;
import it.garlevan.tpf.transaction.xml.TrivialXmlParser;

import java.io.File;
import java.util.ArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Classe utilizada per costruire un LVerbo al volo. 
 * <p>
 * In realta' e' un po' un hack, se il descrittore cambia si opera male, per cui
 * devo cercare un modo per fare queste cose automaticamente.
 */
public class ParseVerboXml extends DefaultHandler {

    static final Logger logger = LoggerFactory.getLogger(ParseVerboXml.class);
    
    /**
     * Stack of open element qNames, outermost first; joined with dots it gives the current path.
     */
    ArrayList arAlberoElementi = new ArrayList();
    /**
     * The verb being built, shared by every callback and returned as is by getVerbo.
     */
    LVerb vV = new LVerb();
    /**
     * Text gathered since the last start or end tag; characters may deliver one text node in
     * several pieces, so they are appended.
     */
    StringBuilder sbTesto = new StringBuilder();

    static public LVerb parseVerbo(String stPath)  {
        ParseVerboXml pVP = new ParseVerboXml();
        LVerb lV = null;
        try {
            TrivialXmlParser.getNewParser().parse(new File(stPath), pVP);
            lV = pVP.getVerbo();
        }
        catch (Exception e) {
            // Any failure, including a missing or malformed file, is logged and leaves the result
            // null, so callers must check for null.
            logger.error("Errore di parsing in '"+stPath+"'", e);
        }
        
        return lV;
    }

    public void callBackParsing(String stAlberoXml, String stDatiTag) {

        // The path is trimmed and lowercased, so tag case does not matter; the data itself keeps
        // its case.
        String stElem = stAlberoXml.trim().toLowerCase();

        if (stElem.equalsIgnoreCase("verbo.nome")) {
            vV.setName(stDatiTag);
        }

        // Both this path and verbo.http.webservice set the same flag, so whichever comes later in
        // the file wins.
        if (stElem.equalsIgnoreCase("verbo.webservice")) {
            vV.setIsWebservice(asBoolean(stDatiTag));
        }

        if (stElem.equalsIgnoreCase("verbo.classi.c")) {
            vV.addClasse(stDatiTag);
        }

        if (stElem.equalsIgnoreCase("verbo.input.pulisce")) {
            vV.addDaPulire(stDatiTag);
        }

        if (stElem.equalsIgnoreCase("verbo.input.accetta")) {
            vV.addDaAccettare(stDatiTag);
        }

        if (stElem.equalsIgnoreCase("verbo.security.startable")) {
            // Any value other than false, ignoring case and spaces, makes the verb startable,
            // while the two flags below are set only by the word true.
            if (stDatiTag.trim().equalsIgnoreCase("false")) {
                vV.setEstVerboAvvio(false);
            }
            else {
                vV.setEstVerboAvvio(true);
            }
        }

        if (stElem.equalsIgnoreCase("verbo.setupcontext")) {
            if (stDatiTag.trim().equalsIgnoreCase("true")) {
                vV.setContextSetup(true);
            }
            else {
                vV.setContextSetup(false);
            }
        }

        if (stElem.equalsIgnoreCase("verbo.http.forward")) {
            if (stDatiTag.trim().equalsIgnoreCase("true")) {
                vV.setRichiestaForward(true);
            }
            else {
                vV.setRichiestaForward(false);
            }
        }
        
        if (stElem.equalsIgnoreCase("verbo.http.session")) {
            vV.setRequiresSession( asBoolean( stDatiTag ) );
        }

        if (stElem.equalsIgnoreCase("verbo.http.webservice")) {
            vV.setIsWebservice( asBoolean( stDatiTag ) );
        }

        if (stElem.equalsIgnoreCase("verbo.http.synchronized")) {
            vV.setIsSynchronized( asBoolean( stDatiTag ) );
        }

        if (stElem.equalsIgnoreCase("verbo.security.chiave")) {
            vV.setChiaveRichiesta(stDatiTag);
        }

        // The destination name is whatever follows "verbo.destinazione." and is already
        // lowercased: the path verbo.destinazione.ok with text page.jsp adds destination "ok"
        // mapped to page.jsp.
        if (stElem.startsWith("verbo.destinazione")) {
            String stDest = stElem.substring("verbo.destinazione".length() + 1);
            vV.addDestinazione(stDest, stDatiTag);
        }

        if (stElem.equalsIgnoreCase("verbo.prevpage")) {
            vV.setDefaultPrevPage(stDatiTag);
        }

    }

    private boolean asBoolean(String stData) {
        // Accepts true or 1, in any case and with surrounding spaces, as true; anything else, such
        // as yes, gives false.
        String stBool = Str.s(stData).trim().toLowerCase();
        
        if ( stBool.equalsIgnoreCase("true") ) {
            return true;
        }
        
        if ( stBool.equalsIgnoreCase("1") ) {
            return true;
        }
        
        return false;
    }

    public LVerb getVerbo() {
        return vV;
    }

    public void startElement(String uri, String localName, String qName,
            Attributes attr) throws SAXException {
        // Flushing before the push means text written before a child tag is reported under the
        // parent's path.
        svuotaTesto();
        arAlberoElementi.add(qName);
    }

    public void endElement(String uri, String localName, String qName)
            throws SAXException {
        // Flushing before the pop keeps the ended element on the path, so
        // <verbo><nome>X</nome></verbo> reports X under verbo.nome.
        svuotaTesto();
        arAlberoElementi.remove(arAlberoElementi.size() - 1);
    }

    private void svuotaTesto() {
        String stValore = sbTesto.toString().trim();
        sbTesto.setLength(0);
        // Whitespace-only text, such as indentation between tags, is dropped and triggers no
        // callback.
        if (stValore.length() > 0) {
            String stAlbero = U.join(arAlberoElementi, ".");
            this.callBackParsing(stAlbero, stValore);
        }
    }

    public void characters(char[] ac, int start, int length) throws SAXException {
        sbTesto.append(ac, start, length);
    }
}
