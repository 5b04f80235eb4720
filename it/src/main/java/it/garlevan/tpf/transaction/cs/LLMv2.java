/*
 * Servlet context listener that runs setup at startup. It loads /WEB-INF/tpf.properties, stores
 * the JDBC and SMTP settings in the SysProps singleton, and runs LLHandler against the database to
 * get a plex id. It then records the local IP, MAC and product info, checks licences from the
 * database, and marks the system verified only when at least one licence entry comes back.
 * refreshLix repeats the licence check later using the stored JDBC settings. Subclasses can
 * override the product getters and the customInit/customDispose hooks.
 */
package it.garlevan.tpf.transaction.cs;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;
import it.garlevan.tpf.transaction.cs.pub.LicEntry;
import it.garlevan.tpf.transaction.cs.pub.LicVer;
import it.garlevan.tpf.transaction.cs.pub.LicVerDbConnector;
import it.garlevan.tpf.transaction.cs.pub.SysProps;
import it.garlevan.tpf.transaction.db.LLHandler;
import it.garlevan.tpf.transaction.servlets.ParamList;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.UnknownHostException;
import java.sql.Connection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LLMv2 implements ServletContextListener {

    static final Logger logger = LoggerFactory.getLogger(LLMv2.class);
    private ServletContext currentServletContext = null;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        System.out.println("Servlet Context created " + event.getServletContext().getServletContextName()
                + " " + "TPF 362p/P B:362p - 2023.11.20-17:52 - 8e97dffb1e1@master");
        try {
            // Any throwable from the init sequence or customInit is logged and sets verified to
            // false without being rethrown. customInit runs only if the init sequence finished.
            currentServletContext = event.getServletContext();
            performInitSequence(currentServletContext);
            customInit(); //<-- To be customized by LLM implementation
        } catch (Throwable t) {
            logger.error("Cannot init", t);
            SysProps.getInstance().setVerified(false);
        }
    }

    private void performInitSequence(ServletContext sc) throws TechException {
        ParamList pl = new ParamList();
        pl.loadFromFile(sc.getRealPath("/WEB-INF/tpf.properties"));
        // The public overload lets callers supply a ParamList directly, with no servlet context
        // needed.
        performInitSequence(pl);
    }

    public void performInitSequence(ParamList cfg) throws TechException {
        SysProps sp = SysProps.getInstance();
        String driver = cfg.getS("JDBC_DRIVER");
        String uri = cfg.getS("JDBC_URL");
        // An empty JDBC_DRIVER means the driver class is derived from the URL instead.
        if (driver.isEmpty()) {
            driver = SQL.getDriverClassFromUri(uri);
        }
        String smtpHost = cfg.getS("SMTP_HOST");
        // The SMTP settings fall back to port 25, no auth, no SSL, no debug, and an empty user,
        // password and sender.
        int smtpPort = cfg.getI("SMTP_PORT", 25);
        boolean smtpAuth = cfg.getB("SMTP_AUTH", false);
        String smtpUser = cfg.getS("SMTP_USER", "");
        String smtpPassword = cfg.getS("SMTP_PASSWORD", "");
        boolean useSsl = cfg.getB("SMTP_USE_SSL", false);
        boolean smtpDebug = cfg.getB("SMTP_DEBUG", false);
        String smtpFrom = cfg.getS("SMTP_FROM", "");
        SysProps.TpfInfo tpfInfo = new SysProps.TpfInfo();
        tpfInfo.jdbcDriver = driver;
        tpfInfo.jdbcUri = uri;
        tpfInfo.smtpHost = smtpHost;
        tpfInfo.smtpPort = smtpPort;
        tpfInfo.smtpAuth = smtpAuth;
        tpfInfo.smtpUser = smtpUser;
        tpfInfo.smtpPass = smtpPassword;
        tpfInfo.smtpUseSsl = useSsl;
        tpfInfo.smtpDebug = smtpDebug;
        tpfInfo.smtpFrom = smtpFrom;
        // refreshLix later reads jdbcDriver and jdbcUri back from this stored TpfInfo.
        sp.setTpfInfo(tpfInfo);
        LLHandler llh = new LLHandler();
        llh.process(driver, uri);
        String plexId = llh.getPlexId();
        SysProps.SystemInfo si = determineLocalAddress();
        si.plexId = plexId;
        sp.setSystemInfo(si);
        // Product info
        SysProps.ProductInfo pi = new SysProps.ProductInfo();
        pi.productName = getProductName();
        pi.productBuild = getProductBuild();
        pi.productVersion = getProductVersion();
        sp.setProductInfo(pi);
        // Check Licences
        List<LicEntry> lix = vrfyLix(driver, uri);
        sp.setLicenses(lix);
        // An empty licence list sets verified to false.
        sp.setVerified(lix.size() > 0);

    }

    /**
     * Vrfy all present licenses
     */
    private List<LicEntry> vrfyLix(String driver, String uri) throws TechException {
        List<LicEntry> ret = Collections.EMPTY_LIST;
        Connection conn = null;
        // This probe swallows every error, at worst adding 3 × 2000 ms of waiting. If the database
        // stays down, the open below throws and the error surfaces as a TechException.
        testAndWaitForConnection(driver, uri, 2000);
        try {
            conn = SQL.openConnection(driver, uri);
            LicVerDbConnector connector = new LicVerDbConnector();
            connector.conn = conn;
            LicVer lv = new LicVer();
            lv.setConnector(connector);
            ret = lv.check();
        } catch (Throwable th) {
            logger.error("In verification phase", th);
            throw new TechException(U.stringifyException(th));
        } finally {
            // The connection is closed whether check succeeds or fails.
            SQL.closeConnection(conn);
        }
        return ret;
    }

    /**
     * Opens the connection three times, waiting after each failed attempt.
     */
    private void testAndWaitForConnection(String driver, String uri, int waitDelayMs) {
        for (int count = 0; count < 3; count++) {
            Connection c = null;
            try {
                c = SQL.openConnection(driver, uri);
            } catch (Throwable x) {
                logger.error("Error opening database. Attempt #" + count);
                U.waitMs(waitDelayMs);
            } finally {
                if (c!=null) {
                    SQL.closeConnection(c);
                }
            }
        }
    }

    /**
     * Failures are only logged, so the licences and verified flag already in SysProps stay
     * unchanged.
     */
    public void refreshLix() {
        SysProps sp = SysProps.getInstance();
        String driver = sp.getTpfInfo().jdbcDriver;
        String uri = sp.getTpfInfo().jdbcUri;
        List<LicEntry> lix = null;
        try {
            lix = vrfyLix(driver, uri);
            sp.setLicenses(lix);
            sp.setVerified(lix.size() > 0);
        } catch (TechException ex) {
            logger.error("Veryfing licenses: "+ex);
        }
    }

    private static SysProps.SystemInfo determineLocalAddress() {
        SysProps.SystemInfo ret = new SysProps.SystemInfo();
        // These defaults remain if detection fails. The IP is set before the interfaces are
        // scanned, so a later failure keeps the real IP alongside the default MAC.
        ret.ipAddress = "0.0.0.0";
        ret.macAddress = "DEADBEEF";
        try {
            ret.ipAddress = InetAddress.getLocalHost().getHostAddress();
            Enumeration networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = (NetworkInterface) networkInterfaces.nextElement();
                byte[] mac = networkInterface.getHardwareAddress();
                // Interfaces with no hardware address are skipped, and the first interface in
                // enumeration order that has one wins. Its bytes become uppercase hex pairs joined
                // by dashes, e.g. 0x00, 0x1A, 0xAB gives 00-1A-AB, and negative bytes still print
                // as two digits.
                if (mac != null) {
                    StringBuilder sb = new StringBuilder();
                    for (int i = 0; i < mac.length; i++) {
                        sb.append(String.format("%02X%s", mac[i], (i < mac.length - 1) ? "-" : ""));
                    }
                    ret.macAddress = sb.toString();
                    break;
                }
            }
        } catch (UnknownHostException e) {
            System.out.println("No way of finding out local host name.");
        } catch (Throwable t) {
            System.out.println("Network detection" + t.getMessage());
        }
        return ret;
    }

    @Override
    public void contextDestroyed(ServletContextEvent event) {
        System.out.println("Servlet Context destroyed");
        // Nothing stored in SysProps is cleared on shutdown.
        customDispose(); //<-- To be customized by LLM implementation
    }

    /* ------------ TO BE CUSTOMIZED IN API IMPL ----------- */
    public String getProductName() {
        // The product name, version and build defaults are meant to be overridden by a subclass.
        return "GarlevanTPF";
    }

    public String getProductVersion() {
        return "0.0.0";
    }

    public String getProductBuild() {
        return "b000";
    }
    /* ----------------------------------------------------- */

    public ServletContext getCurrentServletContext() {
        return currentServletContext;
    }

    /**
     * Custom initializator
     */
    public void customInit() {
    }

    /**
     * Custom disposer
     */
    public void customDispose() {
    }
}
