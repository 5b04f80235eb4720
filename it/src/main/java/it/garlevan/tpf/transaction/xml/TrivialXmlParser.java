package it.garlevan.tpf.transaction.xml;

import it.garlevan.tpf.U;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.exceptions.TechException;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.XMLConstants;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

public class TrivialXmlParser extends DefaultHandler {

    static final Logger logger = LoggerFactory.getLogger(TrivialXmlParser.class);

    // Costruttori
    public TrivialXmlParser() {
        // Environment setup runs once per instance, before any parse.
        U.initXmlEnvironment();
    }

    /**
     * Stack of the open element names; joined with dots it gives the path used as key.
     */
    ArrayList arAlberoElementi = new ArrayList() ;
    LTable ltDati = new LTable() ;
    /**
     * True after text is stored for an element, so further text chunks for the same element are
     * appended instead of making a new row.
     */
    boolean boJoin = false ;

    /**
     * Esegue il parsing
     *
     * @param sFileNameXML
     * @return
     */
    public LTable parse( String sFileNameXML ) throws TechException {
        SAXParser sax = null ;
        try {
            sax = getNewParser();
            // Parse dal file
            sax.parse( new File(sFileNameXML), this);
            return this.getLTable();
        } catch ( SAXParseException spe ) {
            logger.warn( U.stringifyException(spe) );
            throw new TechException("Error:"+spe.getMessage());
        } catch( Exception e ) {
            logger.warn( U.stringifyException(e) );
            throw new TechException("Error parsing XML in '"+sFileNameXML+"'");
        }
    }

    /**
     * Esegue il parsing via SAX
     *
     * @param sXmlContent
     * @return
     */
    public LTable parseString( String sXmlContent ) throws TechException {
        SAXParser sax = null ;
        try {
            sax = getNewParser();
            // Parse
            sax.parse(  new InputSource(new StringReader(sXmlContent)), this);
            return this.getLTable();
        } catch ( SAXParseException spe ) {
            logger.warn( U.stringifyException(spe) );
            throw new TechException("Error:"+spe.getMessage());
        } catch( Exception e ) {
            logger.warn( U.stringifyException(e) );
            throw new TechException("Error parsing provided XML");
        }
    }

    /**
     * Riceve le informazioni dal parser SAX per metterle nella struttura dati.
     *
     * @param sInfo
     * @param sValue
     */
    public void callBackParsing( String sInfo, String sValue ) {
        // Keys are lower-cased dotted paths, e.g. <a><B>x</B></a> gives key "a.b" with value "x".
        String stTemp = sInfo.trim().toLowerCase();
        int rows = ltDati.numRows() ;

        // SAX may split one text node into several characters() calls; rows-1 is valid here
        // because boJoin is only set after a row was written.
        if( boJoin ) {
            // Se la chiave è la stessa dell'ultima aggiunta proseguo la stringa
            if( ltDati.getS( rows-1, 0).equalsIgnoreCase( stTemp ) )
                ltDati.putS( rows-1, 1, ltDati.getS( rows-1, 1 ) + sValue );
        } else {
            // Nuovo valore
            ltDati.putS( rows, 0, stTemp );
            // When two sibling elements share a path, each still gets its own row, since start/end
            // reset boJoin.
            ltDati.putS( rows, 1, sValue );
        }
    }

    /**
     * Restituisce la struttura LTable costruita dopo il parsing.
     *
     */
    public LTable getLTable() {
        return ltDati ;
    }

    /**
     * Metodo di diritto nel qual incappiamo quando l'XML è ben formato e il pezzo che inizia si chiama <nome_tag> .
     * Non controlliamo la schema (nè deve farlo) ma solo il fatto che l'XML sia ben costruito e cioè che il tag sia chiuso messo
     * nella struttura giusta
     *
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     * @throws SAXException
     */
    public void startElement(String uri, String localName, String qName, Attributes attributes)	throws SAXException {
        arAlberoElementi.add( qName ) ;
        // A new element starts a new value even if its path equals the previous one.
        boJoin = false ;
    }

    /**
     * Metodo di diritto nel qual incappiamo quando l'XML è ben formato e il pezzo che inizia si chiama </nome_tag> .
     * Non controlliamo la schema (nè deve farlo) ma solo il fatto che l'XML sia ben costruito e cioè che il tag sia chiuso messo
     * nella struttura giusta
     *
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException
     */
    public void endElement( String uri, String localName, String qName) throws SAXException {
        // Pops the innermost element; SAX only calls this for matched tags, so the stack is never
        // empty here.
        arAlberoElementi.remove( arAlberoElementi.size()-1 );
        boJoin = false ;
    }


    /**
     * Metodo di diritto quando incappiamo dentro al parsing SAX di un qualcosa che assomiglia al contenuto di un tag XML <tag> CONTENUTO </tag>
     * Non controlliamo la schema (nè deve farlo) ma solo il fatto che l'XML sia ben costruito e cioè che il tag sia chiuso messo
     *
     * @param  ch
     * @param  start
     * @param  length
     * @throws SAXException
     */
    public void characters( char[] ch, int start, int length ) throws SAXException {
        // Arriva una stringa sicuramente contenuta tra i due tag
        String sTemp = new String(ch, start, length).trim();

        // Whitespace-only text between tags is dropped, so empty elements produce no row.
        if( sTemp.length()>0 ) {
            callBackParsing( U.join( arAlberoElementi, "." ), sTemp );
            boJoin = true ;
        }
    }
    //////////////////////////////////////////////
    // STATIC METHODS !!!!
    //////////////////////////////////////////////


    /**
     * Restituisce un parser
     *
     * @throws ParserConfigurationException
     * @throws SAXException
     */
    public static SAXParser getNewParser() throws ParserConfigurationException, SAXException {
        // A fresh factory per call; external DTDs and entities are switched off so documents
        // cannot pull in outside resources.
        SAXParserFactory oFactory = SAXParserFactory.newInstance();
        oFactory.setValidating(false);
        setFeatureOnFactory(oFactory,"http://xml.org/sax/features/validation", false);
        setFeatureOnFactory(oFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        setFeatureOnFactory(oFactory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureOnFactory(oFactory, "http://xml.org/sax/features/external-parameter-entities", false);
        setFeatureOnFactory(oFactory, "http://apache.org/xml/features/nonvalidating/load-external-dtd", false);

        SAXParser ret = oFactory.newSAXParser();

        try {
            // Empty strings deny every protocol for external DTDs and schemas.
            ret.setProperty(XMLConstants.ACCESS_EXTERNAL_DTD, "");
            ret.setProperty(XMLConstants.ACCESS_EXTERNAL_SCHEMA, "");
        } catch( SAXNotRecognizedException e ) {
            // Proprietà non supportata da questo parser: si prosegue
        } 

        return ret ;
    }

    /**
     * Setta un feature senza far arrabbiare nessuno
     *
     * @param oFactory
     * @param featureName
     * @param featureOnOff
     */
    private static void setFeatureOnFactory(SAXParserFactory oFactory, String featureName, boolean featureOnOff )  {
        try {
            // Features unknown to the parser implementation are logged and skipped, so the parser
            // is still built.
            oFactory.setFeature(featureName, featureOnOff);
        } catch (Exception e) {
            logger.warn( "When setting '" + featureName + "'='" + featureOnOff + "' got: " + U.stringifyException(e) );
        }
    }

}
