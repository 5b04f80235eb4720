package it.garlevan.tpf.transaction.db.json;

import it.garlevan.tpf.common.containers.LContext;
import it.garlevan.tpf.common.containers.LDecoder;
import it.garlevan.tpf.common.containers.LProperties;
import it.garlevan.tpf.common.containers.LTable;
import it.garlevan.tpf.common.containers.LTitledTable;
import it.garlevan.tpf.common.containers.LUser;
import it.garlevan.tpf.common.exceptions.JsonRenderException;
import it.garlevan.tpf.common.exceptions.OptiLockException;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.common.exceptions.UserException;
import it.garlevan.tpf.transaction.db.PagedTransactor;
import it.garlevan.tpf.transaction.db.json.translators.AnyJsonTranslator;
import it.garlevan.tpf.transaction.servlets.ClassRunnerLite;
import it.garlevan.tpf.transaction.servlets.auth.HttpCredentials;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class JsonPagedTransactorWrapper {
    private final Logger mylogger = LoggerFactory.getLogger(JsonPagedTransactorWrapper.class);

    public LContext myOc     = null; /** Object container */
    public LDecoder myoDec   = null; /** Decoder */
    public LProperties myLProps = null; /** Properties */
    public Connection myConn = null; /** DB Connection */
    public LUser      myoU   = null; /** User object */

    private Map<String, AnyJsonTranslator> mTraslators = new HashMap<>();
    private Map<String, AnyJsonTranslator> mListTranslator = new HashMap<>();
    private Map<String, AnyJsonTranslator> mIdCheckers = new HashMap<>();
    public final String PK_ID = "PK_ID";
    public final String decodedPostfix = "__DECODED";

    /** Return the transactor instance to be used for query. */
    public abstract PagedTransactor getTransactor();

    public void addTranslator (String label, AnyJsonTranslator t) {
        mTraslators.put(label, t);
    }

    public void addListTranslator (String label, AnyJsonTranslator t) {
        mListTranslator.put(label, t);
    }

    public void addChecker (String label, AnyJsonTranslator t) {
        mIdCheckers.put(label, t);
    }

    /**
     * Adds a translator that manages label translation both in list and detail.
     * @param label
     * @param t
     */
    public void addListAndDetailTranslator (String label, AnyJsonTranslator t) {
        addTranslator(label, t);
        addListTranslator(label, t);
    }

    /**
     * Adds a translator that manages label translation and data validation
     * (on create and update) for a certain field.
     * @param label
     * @param t
     */
    public void addTranslatorAndChecker (String label, AnyJsonTranslator t) {
        addTranslator(label, t);
        addChecker(label, t);
    }

    /**
     * Runs the business logic.
     * @param method Method to execute. POST, GET, DELETE
     * @param id Id of the record
     * @param body Content of the body
     * @param q Filtering query for lists
     * @param parent If populated, then the list is filtered by a parent ID
     * @return Json
     */
    public String run (String method, int id, String body, String q, String parent) throws TechException, UserException,
            OptiLockException, JsonRenderException, IOException {
        // Setup the parent?
        if (parent.length()>0) {
            setupParent(parent);
        }

        if (method.equalsIgnoreCase("GET")) {
            // GET --> list or edit
            if (id==0) {
                return listAll(q);
            } else {
                return listById(id);
            }
        } else if (method.equalsIgnoreCase("POST")) {
            // POST --> update or insert
            return listById(updateOrInsert(id, body));
        } else if (method.equalsIgnoreCase("DELETE")) {
            if (id>0) {
                String s = listById(id);
                delete(id);
                return s;
            } else {
                throw new JsonRenderException(500, "Delete with ID 0");
            }
        } else {
            throw new JsonRenderException(500, "Unknown method");
        }
    }

    /** List of classes to be initialized. */
    public abstract List<Class> setupClasses();

    /** Optionally sets up the parent (if provided). */
    public void setupParent (String parent) throws TechException, UserException, OptiLockException {}

    public void runInitClasses (HttpCredentials creds, HttpServletRequest request,
                                ServletContext servletContext, Connection conn)
            throws UserException, TechException, OptiLockException {

        HttpSession session = request.getSession();
        myOc = (LContext) session.getAttribute("TPF_CONTESTO");
        myConn = conn;
        myoDec = (LDecoder) session.getAttribute("TPF_DECODER");
        myLProps = new LProperties();
        myLProps.load(servletContext);
        creds.loadToTpf(myOc);

        /* Initializes classes */
        ClassRunnerLite crl = new ClassRunnerLite();

        crl.init(request, servletContext, myConn);
        crl.runClasses(setupClasses());

        myoU = (LUser) session.getAttribute("TPF_USER");
    }

    /* --------- Implements method operations ------------- */

    private PagedTransactor initPagedTransactor ( String verbo, String p1, String q) {
        myOc.putS("TPF_VERBO", verbo);
        myOc.putS("TPF_XPAR1", p1);

        PagedTransactor pt = getTransactor();
        pt.PTSetEnvironment(myOc, myConn, myoU, myoDec, myLProps);
        pt.setPageSizeForQuery(9999);
        if (q.length()>0) {
            myOc.putS("TPF_XPAR1", "WithQuery");
            myOc.putS(pt.getCtxtLabelQuery(), q);
        }
        return pt;
    }

    public String listAll (String query) throws UserException, TechException, OptiLockException, JsonRenderException {
        PagedTransactor pt = initPagedTransactor("x_list", "", query);
        // Process returns the table with the query

        pt.PTProcessVerb();

        LTable lt = myOc.getLt(pt.getCtxtLabelLTable());

        List<Map<String, String>> lmaps = new ArrayList<>();

        for (int i=0; i<lt.numRows(); i++) {
            Map<String, String> m = new HashMap<>();
            for (int j=0; j<lt.nCols(); j++) {
                String colName = Integer.toString(j);
                if (lt instanceof LTitledTable) {
                    colName = ((LTitledTable) lt).getColumnName(j);
                }

                // The first column of the record set is ALWAYS the ID
                if (j==0) {
                    colName = PK_ID;
                }
                String value = lt.getS(i,j);
                // Regular value
                m.put(colName, value);
                // Decoded value
                if (mListTranslator.containsKey(colName)) {
                    AnyJsonTranslator j2s = mListTranslator.get(colName);
                    m.put( colName+decodedPostfix, j2s.decode( value ));
                }
            }
            lmaps.add (m);
        }

        return GarlevanJsonSerializer.toJson(lmaps);
    }

    public String listById (int id) throws UserException, TechException, OptiLockException, JsonRenderException {
        PagedTransactor pt = initPagedTransactor("x_edit", ""+id, "");
        pt.PTProcessVerb();

        Map<String, Object> m = new TreeMap<>(); // In order to see everything

        String tabPrefix = pt.getTablePrefix();
        if (myOc.getI(tabPrefix+"_"+pt.getPkField())==0) {
            throw new JsonRenderException(404, "Element #"+id+" not found");
        }

        Set<String> ks = myOc.keySet();

        for (String s : ks) {
            if (s.startsWith(tabPrefix)) {
                String s2 = s.substring(tabPrefix.length()+1);
                if (myOc.get(s) instanceof LTable) {
                    m.put(s2, myOc.getLt(s));
                } else {
                    String s3 = myOc.getS(s);
                    m.put(s2, s3);
                    AnyJsonTranslator a = getTranslatorFor(s2);
                    if (a!=null) {
                        m.put(s2+decodedPostfix, a.decode(s3));
                    }
                }
            }
        }

        return GarlevanJsonSerializer.toJson(m);
    }

    public int updateOrInsert (int id, String body) throws UserException, TechException, OptiLockException, IOException {
        PagedTransactor pt = initPagedTransactor("x_edit", "S", "");
        String prefix = pt.getTablePrefix()+"_";
        String pkName = prefix+pt.getPkField();

        // Note that the item "ID" is not retained. It is replaced, though,
        // to alter the record.
        Map<String, Object> mJson = (Map<String, Object>) GarlevanJsonSerializer.getMapper().readValue(body, Map.class);

        /* At this stage, with JSON, I can expect from 2 to 3 types of elements:
            - An ID (if editing)
            - The main value (string)
            - The decoded object(s).

           If there are decoded objects, they need to get translated into
           code values.
         */
        Map<String, String> mValori = new HashMap<>();

        for (String k : mJson.keySet()) {
            Object o = mJson.get(k);
            if (o instanceof  String) {
                mValori.put (k, (String) o);
            } else if (o instanceof Number) {
                mValori.put (k, new BigDecimal(o.toString()).toPlainString());
            } else if (o instanceof Boolean) {
                mValori.put (k, o.toString());
            }
        }

        decodeTextItems (mValori);

        for (String key : mIdCheckers.keySet()) {

            String value = mValori.get(key);

            // There is a checker field. Check everything.
            AnyJsonTranslator t = mIdCheckers.get(key);
            try {
                t.decode( value );
            } catch (JsonRenderException e) {
                throw new UserException("Field "+ key + " " + e.toString());
            }
        }

        /* Now put the elements found into the context, skipping the decoded ones. */

        for (String key : mValori.keySet()) {
            if (!key.endsWith(decodedPostfix)) {
                String  value = mValori.get(key);
                myOc.putS(prefix+key, value);
            }
        }
        myOc.putS(pkName, id);

        pt.PTProcessVerb();

        return myOc.getI(pkName);
    }

    private void decodeTextItems (Map<String, String> linMap) throws OptiLockException, TechException, UserException {
        // Create a container dictionary in order not to modify the list while iterating
        List<String> lfromText = new ArrayList<>();

        // For every element terminating with 'decoded', put it into the fromTxt list
        // No further check is done.
        for (String key : linMap.keySet()) {
            if (key.endsWith(decodedPostfix)) {
                lfromText.add(key);
            }
        }

        // Now iterate the decoded elements and put them into the main container
        for (String key : lfromText) {
            String plainField = key.replace(decodedPostfix, "");
            String textVal = linMap.get(key);
            AnyJsonTranslator tra = getTranslatorFor(plainField);

            if (tra!=null) {
                try {
                    String translated = tra.encode(textVal);
                    linMap.put(plainField, translated);
                } catch (JsonRenderException e) {
                    throw new UserException("Encoding field '"+key+"': "+e.toString());
                }
            }
        }
    }

    public void delete (int id) throws UserException, TechException, OptiLockException {
        PagedTransactor pt = initPagedTransactor("x_edit", "D", "");
        String prefix = pt.getTablePrefix() + "_";
        String pkId = prefix+pt.getPkField();
        String dField = pkId + "_CANCELLARE";

        myOc.putS(pkId, id);
        myOc.putS(dField, id);
        pt.PTProcessVerb();
    }

    /* --------- Common functions -------- */

    public AnyJsonTranslator getTranslatorFor (String tpfJsonCtxtLabel) {
        AnyJsonTranslator out = null;
        if (mTraslators.containsKey(tpfJsonCtxtLabel)) {
            out = mTraslators.get(tpfJsonCtxtLabel);
            out.setup(myConn, myoU, myoDec);
        }

        return out;
    }
}
