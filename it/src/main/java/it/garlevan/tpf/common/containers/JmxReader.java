package it.garlevan.tpf.common.containers;

import it.garlevan.tpf.common.exceptions.TechException;

import java.lang.management.ManagementFactory;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;
import javax.management.openmbean.CompositeData;
import javax.servlet.ServletContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Utility for reading values from the context's LProperties.
 * We use a standard LProperties object with the MBean domain query
 * and attribute, separated by a pipe (|).
 *
 *
 * For simple attributes the properties line is: MBEAN DOMAIN QUERY|MBEAN ATTRIBUTE
 * it will produce such a call to MBeanServer:
 *
 *   Set<ObjectName> MBeans = MBeanServer.queryMBeans(new ObjectName("MBEAN DOMAIN QUERY"), null);
 *   Object oAttribute = MBeanServer.getAttribute(oMBeanName, "MBEAN ATTRIBUTE");
 *
 * In such case the value o is returned directly. Of course, in all cases it is subject to a string conversion.
 *
 *
 * For composite attributes the properties line is: MBEAN DOMAIN QUERY|MBEAN ATTRIBUTE|SUBATTRIBUTE
 * it will produce such a call to MBeanServer:
 *
 *    Set<ObjectName> MBeans = MBeanServer.queryMBeans(new ObjectName("MBEAN DOMAIN QUERY"), null);
 *    CompositeData compositeData = (CompositeData) mbeanServer.getAttribute(oMBeanName, "MBEAN ATTRIBUTE");
 *    String sValue = String.valueOf(compositeData.get("SUBATTRIBUTE"));
 *
 */
public class JmxReader {

    /**
     * Loads the named properties file through the servlet context, then reads each entry as a JMX
     * definition.
     */
    public static Map<String, String> read(ServletContext servletContext, String sProperties) throws TechException {
        LProperties prop = new LProperties();
        prop.setFilename(sProperties);
        prop.load(servletContext);

        return read(prop.toMap());
    }

    public static Map<String, String> read(Map<String, String> mapProperties) {
        Map<String, String> mRetVal = new HashMap<String, String>();

        MBeanServer MBeanServer   = ManagementFactory.getPlatformMBeanServer();
        Iterator<String> itWatched = mapProperties.keySet().iterator();
        while (itWatched.hasNext()) {
            String sAttributeName = itWatched.next();
            String sAttributeJmx  = mapProperties.get(sAttributeName);

            // Definitions that are not two or three pipe-separated fields are skipped silently,
            // and their names are missing from the result.
            JmxAttribute tjAttr = JmxAttribute.build(sAttributeJmx);
            if (tjAttr.isValid == true) {
                String sDatoLetto = tjAttr.readAttribute(MBeanServer);
                mRetVal.put(sAttributeName,  sDatoLetto);
            }

        }

        return mRetVal;
    }

    // ------------------------------------------------------------------------------
    //
    // Classe di supporto a read
    //
    // ------------------------------------------------------------------------------
    private static class JmxAttribute{
        static final Logger logger = LoggerFactory.getLogger(JmxAttribute.class);

        // NB: pre-inizializzare booleani e stringhe a false e "" è inutile, ma così è più chiaro.
        boolean isValid              = false;
        String domainQuery            = "";
        String bean             = "";
        String compositeAttribute     = "";

        public static JmxAttribute build(String sDefinition) {
            JmxAttribute tj = new JmxAttribute();

            // An empty field still counts, so "q||x" is valid with an empty attribute name; a
            // trailing empty field is dropped by split.
            String[] aVolanze  = sDefinition.split("\\|");
            switch (aVolanze.length) {
                case 2:
                    tj.domainQuery = aVolanze[0];
                    tj.bean  = aVolanze[1];
                    tj.compositeAttribute = "";
                    tj.isValid = true;
                    break;
                case 3:
                    tj.domainQuery = aVolanze[0];
                    tj.bean  = aVolanze[1];
                    tj.compositeAttribute = aVolanze[2];
                    tj.isValid = true;
                    break;
                default:
                    tj.isValid = false;
            }

            return tj;
        }


        /**
         * Versione composite attribute
         */
        public String readAttribute(MBeanServer mbeanServer) {
            String sRetval = "";

            try {
                ObjectName oQueryMbeanName = new ObjectName(domainQuery);
                Set     setJmxMBeans =  mbeanServer.queryMBeans(oQueryMbeanName, null);
                // No match gives "NOT_FOUND". More than one match is treated as an error and ends
                // up as "ERROR" through the catch.
                if (0 == setJmxMBeans.size()) {
                    sRetval = "NOT_FOUND";
                } else {
                    if (1 != setJmxMBeans.size()) {
                        throw new IllegalArgumentException("MBean query: " + domainQuery  + " has " + setJmxMBeans.size() + " results.");
                    }

                    Iterator<ObjectInstance> it = setJmxMBeans.iterator();
                    if (it.hasNext()) {

                        ObjectInstance oMBeanName = it.next();
                        Object oAttribute = mbeanServer.getAttribute(oMBeanName.getObjectName(), bean);

                        if (compositeAttribute.length() == 0) {
                            sRetval = attrToString(oAttribute);
                        } else {
                            // A non-composite attribute here raises a ClassCastException, which is
                            // reported as "ERROR".
                            Object oCompositeValue = ((CompositeData) oAttribute).get(compositeAttribute);
                            sRetval  = attrToString(oCompositeValue);
                        }
                    }
                }
            } catch (Throwable e) {
                logger.error("When  reading MBean: '" + toString(), e);
                sRetval = "ERROR";
            }
            return sRetval;
        }

        protected String attrToString(Object oAttribute) {
            String sRetVal = "";

            if (oAttribute == null) {
                sRetVal = "";
            } else {
                if (oAttribute instanceof Double) {
                    Double dValue = (Double) oAttribute;

                    // Doubles get up to 3 decimals and no grouping: 12.34567 gives "12.346", 5.0
                    // gives "5".
                    DecimalFormat formatter = new DecimalFormat("#");
                    formatter.setMaximumFractionDigits(3);

                    sRetVal = formatter.format(dValue);
                } else {
                    sRetVal = oAttribute.toString();
                }

            }

            return sRetVal;
        }

        @Override
        public String toString() {
            return "JmxAttribute{" +
                    "isValid=" + isValid +
                    ", domainQuery='" + domainQuery + '\'' +
                    ", bean='" + bean + '\'' +
                    ", compositeAttribute='" + compositeAttribute + '\'' +
                    '}';
        }
    } //class JmxAttribute

} //class JmxReader
