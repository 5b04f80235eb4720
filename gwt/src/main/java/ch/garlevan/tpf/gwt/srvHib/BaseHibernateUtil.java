package ch.garlevan.tpf.gwt.srvHib;

import ch.garlevan.tpf.gwt.srvHib.containers.LHClass;
import ch.garlevan.tpf.gwt.srvHib.containers.LHDbVersion;
import ch.garlevan.tpf.gwt.srvHib.containers.LHLicense;
import ch.garlevan.tpf.gwt.srvHib.containers.LHSysLog;
import ch.garlevan.tpf.gwt.srvHib.containers.LHUser;

import it.garlevan.tpf.U;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Logger;

import org.hibernate.Hibernate;
import org.hibernate.SessionFactory;
import org.hibernate.cfg.Configuration;
import org.hibernate.proxy.HibernateProxy;

/**
 * The standard Configuration object, for all the (multi project)
 * stuff we should config Hibernate programmatically.
 * This is a superclass: the class which extends this one MUST implement the method
 * setupLocalConfiguration() to add all the necessary classes to the config
 */
public abstract class BaseHibernateUtil {
    public static final Logger logger = Logger.getLogger(BaseHibernateUtil.class.toString());
    public static final String SYSPROP_PATH_TO_TPF_PROPERTIES = "tpfgwt.path.tpfprops";
    public static final String SYSPROP_HIBCFG_NAME = "tpfgwt.hibcfg";

    // Properties and configuration
    private Properties tpfProperties = null;
    private Configuration hibernateConfiguration = null;
    /**
     * Static and volatile: one SessionFactory is shared by every instance and subclass, and
     * volatile makes the double-checked locking below publish it fully built.
     */
    private  static volatile SessionFactory sessionFactoryInstance = null;

    /**
     * The main call from the code. Returns a properlt configured and immutable
     * SessionFactory to access the DB.
     * HB is threadSafe, so the object can be shared for ever.
     *
     * @return
     */
    public SessionFactory getStaticInstance() {
        logger.fine("Loading staticInstance()");

        // Double-checked locking: only the first caller pays for building the factory, and
        // concurrent first callers build it only once.
        if (sessionFactoryInstance == null) {
            synchronized (BaseHibernateUtil.class) {
                if (sessionFactoryInstance == null) {
                    try {
                        // The configuration is kept on this instance, while the factory built from
                        // it is shared by all instances.
                        hibernateConfiguration = loadConfigFromFile();

                        // Try building again.
                        sessionFactoryInstance = hibernateConfiguration.buildSessionFactory();

                    } catch (Throwable t) {
                        logger.fine(U.stringifyException(t));
                        // Any failure, including a missing tpf.properties, surfaces as an Error,
                        // so callers catching Exception will not see it.
                        throw new ExceptionInInitializerError(t);
                    }
                }
            }
        }
        logger.fine("si=" + sessionFactoryInstance);
        return sessionFactoryInstance;
    }


    /**
     * Force the SessionFactory creation with the JDBC_URL value stored
     * inside the tpf.properties file.
     * Avoid using this in production!
     */
    public SessionFactory forceSessionfactoryForDebug() throws IOException {

        // The configuration is built only once per instance, so a later call reuses it.
        if (hibernateConfiguration == null) {
            hibernateConfiguration = loadConfigFromFileAndInitHibernatePool();
        }

        // Requires tpfProperties to be loaded, which the loadConfigFromFile_ call does; if
        // JDBC_URL is absent the value passed on is null.
        String JDBC = tpfProperties.getProperty("JDBC_URL");
        hibernateConfiguration.setProperty("hibernate.connection.url", JDBC);

        // Try building again.
        sessionFactoryInstance = hibernateConfiguration.buildSessionFactory();
        return sessionFactoryInstance;
    }


    /**
     * Reads the hibernate configuration from its file.
     * The file is called hibernate.cfg.xml unless the system property
     * tpfgwt.hibcfg says otherwise.
     *
     * @return a hibernate configuration ready to be used
     * @throws IOException if the tpf.properties file is missing
     */
    public Configuration loadConfigFromFile() throws IOException {
        return loadConfigFromFile_(false);
    }

    /**
     * Reads the hibernate configuration from its file.
     * The file is called hibernate.cfg.xml unless the system property
     * tpfgwt.hibcfg says otherwise.
     *
     * @return a hibernate configuration ready to be used
     * @throws IOException if the tpf.properties file is missing
     */
    public Configuration loadConfigFromFileAndInitHibernatePool() throws IOException {
        // useHibernatePool is passed on, but this method builds exactly the same configuration as
        // loadConfigFromFile.
        return loadConfigFromFile_(true);
    }


    /**
     * Reads the hibernate configuration from its file.
     * The file is called hibernate.cfg.xml unless the system property
     * tpfgwt.hibcfg says otherwise.
     *
     * @return a hibernate configuration ready to be used
     * @throws IOException if the tpf.properties file is missing
     */
    private Configuration loadConfigFromFile_(boolean useHibernatePool) throws IOException {

        // Try loading the configurations from the system
        tpfProperties = loadSystemProperties();

        String cfgName = System.getProperty(SYSPROP_HIBCFG_NAME);
        if (cfgName == null) {
            cfgName = "hibernate.cfg.xml";
        }

        // cfgName is looked up as a classpath resource by Hibernate.
        Configuration cx = new Configuration().configure(cfgName);

        // Add the system level config
        setupSystemClasses(cx);

        // Add the local configurations
        setupLocalConfiguration(cx);

        return cx;
    }


    /**
     * Subclasses add their own mapped classes here; it runs on every configuration load.
     */
    public abstract void setupLocalConfiguration(Configuration cx);


    /**
     * Adds the system level mapped classes.
     *
     * @param cx
     */
    private void setupSystemClasses(Configuration cx) {
        cx
                .addClass(LHClass.class)
                .addClass(LHUser.class)
                .addClass(LHDbVersion.class)
                .addClass(LHSysLog.class)
                .addClass(LHLicense.class)
        ;
    }


    /**
     * Quick workaround to correctly find the external settings file.
     * If the file cannot be found, all the places that were checked
     * are written to the log.
     */
    private Properties loadSystemProperties() throws IOException {

        // This string_buffer collects the search steps. If we issue an IOException
        // we can advice the user WHY the file was not found!
        StringBuffer s = new StringBuffer();

        FileInputStream fis = null;
        try {

            // Find current Directory and Class Jar Path
            String cwd = getCWD();
            String res = getJarFolder(this);

            s.append("JF : " + res + "\n");
            s.append("CWD: " + cwd + "\n");

            // Ok, we pass out list, and see if there is a way to
            // get the file correctly

            File f = null;
            if (f == null) {
                // Check if we have the property -Dtpfgwt.path.tpfprops pointing to the correct file
                f = getFileHandle(s, System.getProperty(SYSPROP_PATH_TO_TPF_PROPERTIES), "./tpf.properties");
            }
            if (f == null) {
                f = getFileHandle(s, res, "../tpf.properties");
            }
            if (f == null) {
                f = getFileHandle(s, res, "./tpf.properties");
            }
            if (f == null) {
                f = getFileHandle(s, res, "../WEB-INF/tpf.properties");
            }
            if (f == null) {
                f = getFileHandle(s, res, "./WEB-INF/tpf.properties");
            }


            if (f == null) {
                f = getFileHandle(s, cwd, "../tpf.properties");
            }

            if (f == null) {
                f = getFileHandle(s, cwd, "./tpf.properties");
            }

            if (f == null) {
                f = getFileHandle(s, cwd, "../WEB-INF/tpf.properties");
            }

            if (f == null) {
                f = getFileHandle(s, cwd, "./WEB-INF/tpf.properties");
            }

            // See if we are doing a build with NETBEANS

            if (f == null) {
                f = getFileHandle(s, cwd, "./build/web/WEB-INF/tpf.properties");
            }
            if (f == null) {
                f = getFileHandle(s, cwd, "./src/main/webapp/WEB-INF/tpf.properties");
            }


            // All candidates were missed; the log below lists every path tried to help locate the
            // file.
            if (f == null) {
                // Still NULL?
                s.append("File not found\n\n");
                throw new IOException("Cannot find tpf.properties");
            }


            // Though it is an hard life, the file is here.
            logger.fine(s.toString());

            // Load the properties
            Properties props = new Properties();

            fis = new FileInputStream(f);
            props.load(fis);
            // Closing here and again in finally is harmless, as closing a FileInputStream twice
            // has no effect.
            fis.close();

            return props;
        } catch (IOException e) {
            // dump the log of the search
            logger.warning(s.toString());

            // forward.
            throw e;
        } finally {
            if (fis != null) {
                fis.close();
            }
        }
    }

    /**
     * Return Current working directory
     */
    private static String getCWD() {
        try {
            File directory = new File(".");
            return directory.getCanonicalPath();
        } catch (IOException e) {
            // A placeholder path that will not match, so the search just moves on to the next
            // candidate.
            return "????";
        }
    }


    /**
     * Return the path to the tpf.properties file, and add the usual trail slash
     * if required.
     */
    private static File getFileHandle(StringBuffer log, String path, String file) {
        // A null base path is treated as empty, which then becomes the root "/" once the slash is
        // added.
        if (path == null) {
            path = "";
        }
        // Example: "/opt/app" plus "./tpf.properties" gives "/opt/app/./tpf.properties".
        if (!path.endsWith("/") && !path.endsWith("\\")) {
            path = path + "/";
        }

        // We append the file.
        String fileToCheck = path + file;

        // Build a log info
        log.append("Checking: '").append(fileToCheck).append("'\n");


        try {
            File f = new File(fileToCheck);
            if (f.exists()) {
                log.append("File found\n");

                // OK
                File f2 = f.getCanonicalFile();
                log.append("CN: ").append(f2.toString()).append("\n");

                // See if it can be opened
                if (f2.canRead()) {
                    log.append("Is readable: found\n");
                    // Returns the canonical file, so the logged and opened path has ".." and "."
                    // removed.
                    return f2;
                }
            }
        } catch (Throwable t) {
            log.append("Exception: " + t.toString() + "\n");
            return null;
        }

        // Reached when the file does not exist or exists but cannot be read.
        log.append("NotFound\n");
        return null;
    }

    /**
     * Returns the folder holding the jar of this class, or the root of the class folder when it is
     * not packaged, ending with a separator.
     */
    private static String getJarFolder(Object me) {
        String classname = me.getClass().getName();
        String name = classname.replace('.', '/');
        String s = me.getClass().getResource("/" + name + ".class").toString();
        s = s.replace('/', File.separatorChar);

        if (s.indexOf(".jar") > -1) {
            s = s.substring(0, s.indexOf(".jar") + 4);
            s = s.replace("jar:", "");
            s = s.replace("file:", "");
            if (s.contains(":")) {
                // Keeps a drive letter such as "C:" by cutting one character before the last
                // colon.
                s = s.substring(s.lastIndexOf(':') - 1);
            }
            return s.substring(0, s.lastIndexOf(File.separatorChar) + 1);
        } else {
            String normaname = classname.replace('.', File.separatorChar);
            // Example: ".../classes/ch/garlevan/X.class" becomes ".../classes/".
            s = s.substring(0, s.indexOf(normaname));
            s = s.replace("file:", "");
            return s;
        }
    }




    // Helpers
    public static <T> T initializeAndUnproxy(T entity) {
        if (entity == null) {
            throw
                    new NullPointerException("Entity passed for initialization is null");
        }
        // Loads a lazy entity so the real object is available after the session has closed.
        Hibernate.initialize(entity);
        if (entity instanceof HibernateProxy) {
            entity = (T) ((HibernateProxy) entity)
                    .getHibernateLazyInitializer()
                    .getImplementation();
        }
        return entity;
    }


    /**
     * Access a property from tpf.properties, using the default value in case the
     * one in the file is not present.
     *
     * @param property
     * @param defaultValue
     * @return
     */
    public String getSystemProperty(String property, String defaultValue) {
        // Fails with a NullPointerException until a configuration load has filled tpfProperties.
        return tpfProperties.getProperty(property, defaultValue);
    }

    /**
     * Return the list of all the properties availables
     * in this system.
     *
     * @return
     */
    public List<String> getSystemProperties() {
        List<String> keys = new ArrayList<String>();
        // Keys that are not strings are skipped.
        for (Object o : tpfProperties.keySet()) {
            if (o instanceof String) {
                String key = (String) o;
                keys.add(key);
            }
        }

        return keys;
    }


    /**
     * @return the hibernateConfiguration
     */
    public Configuration getCurrentHibernateConfiguration() {
        return hibernateConfiguration;
    }


}
