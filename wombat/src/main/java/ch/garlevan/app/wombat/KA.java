/*
 * Holds shared constants: process PID names built on a common "WD/" prefix, the MariaDB JDBC
 * driver class name, eleven AMI process IDs and a key name.
 */
package ch.garlevan.app.wombat;

/**
 * Global constants used in wombat
 */

public class KA {
     // PIDs for Wombat processes


    public static final boolean NO_WOMBAT_THREADS = true;
    /** Prefix used for all the PIDs */
    public static final String PID_PREFIX = "WD/";
    /**
     * Each PID is the prefix plus a suffix, fixed at compile time, e.g. PID_WOMBAT is "WD/WOMBAT".
     */
    public static final String PID_SETUP = PID_PREFIX + "ThreadSetup";
    public static final String PID_WOMBAT = PID_PREFIX + "WOMBAT";
    public static final String PID_WOMBAT_HELPER = PID_PREFIX + "WOMBAT_HELPER";
    public static final String PID_WOMBAT_LOGGER = PID_PREFIX + "WOMBAT_LOGGER";
    public static final String PID_WOMBAT_WATCHDOG = PID_PREFIX + "WOMBAT_WATCH";
    /**
     * Ends with a dash, so it yields "WD/AMI-".
     */
    public static final String PID_ASTSERVER_PREFIX = PID_PREFIX + "AMI-";
    public static final String MARIADB_DRIVER = "org.mariadb.jdbc.Driver";
    /**
     * IDs of the AMI processes available.
     */
    public static final String PID_AMI[] =
            {
                    "WAMI01", "WAMI02", "WAMI03", "WAMI04", "WAMI05",
                    "WAMI06", "WAMI07", "WAMI08", "WAMI09", "WAMI10",
                    "WAMI11"
            };

    public static final String APPLICATION_HIBERNATE_SESSIONFACTORY = "HIBERNATEFACTORY";
}
