/*
 * Converts the old call_logs rows into the fact table log_f and the dimension table log_d during
 * the schema step from 18 to 19. doUpdate runs the MySQL path: it fills log_d with distinct
 * dimension rows, then fills log_f with one row per joined call log, pointing each row at a log_d
 * id. It then reports the count through execSQL and setUpdateDescription. A second static method
 * performs a similar conversion through Hibernate, reading CallLog entities in batches and saving
 * a LogFact for each. The two SQL statements must run in order, because the log_f rows look up
 * their dimension ids in log_d.
 */
package ch.garlevan.app.wombat.DBTEST.update;

import ch.garlevan.app.wombat.dialer.containers.CallLog;
import ch.garlevan.app.wombat.dialer.containers.HopperCall;
import ch.garlevan.app.wombat.dialer.containers.LogDim;
import ch.garlevan.app.wombat.dialer.containers.LogFact;
import ch.garlevan.app.wombat.tools.WombatHibUtils;
import ch.garlevan.tpf.dbcreator.dbtest.BaseUpdaterModule;
import ch.garlevan.tpf.dbcreator.dbtest.UpdatePerformed;

import it.garlevan.tpf.SQL;
import it.garlevan.tpf.U;
import it.garlevan.tpf.common.exceptions.TechException;

import java.sql.Connection;
import java.util.List;

import org.hibernate.Session;
import org.hibernate.Transaction;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*
 * Convertiamo i logs esistenti in LOG_F e LOG_D
 */
public class Ver0_7_5b_ConvertiLog extends BaseUpdaterModule {
    /**
     * Shared by both static conversion methods; the Hibernate path reports each batch and the
     * final total through it at error level.
     */
    public static final Logger logger = LoggerFactory.getLogger(Ver0_7_5b_ConvertiLog.class);

    @Override
    public int getUpdatesOn() {
        // The version numbers chain the update modules: each module's getDbVersionAfter equals the
        // next module's getUpdatesOn, for example 20→21, then 21→22.
        return 18;
    }

    @Override
    public int getDbVersionAfter() {
        return 19;
    }

    @Override
    public String getDbVersionNameAfterUpdate() {
        return "0.7.5";
    }

    @Override
    public void doUpdate() {
        boHasRun = true;
        // Called only for its side effects, since the returned factory is discarded; the
        // conversion itself goes through the plain JDBC connection.
        WombatHibUtils.getSessionFactory();
        Connection conn = getConnection();

        try {
            int convertiLog = convertOldLogs_pureMysql(conn);
            // The trivial SELECT 1 exists only so that the converted-record count travels in
            // execSQL's description text.
            execSQL("Existing logs converted - N. records: " + convertiLog, "SELECT 1");
            setUpdateDescription("OK", UpdatePerformed.State.OK);
        } catch (TechException ex) {
            // Only TechException is caught here; any other exception thrown by the conversion
            // propagates out of doUpdate.
            setUpdateDescription("Error: " + U.stringifyException(ex), UpdatePerformed.State.ERROR);
        }
    }

    @Override
    public void checkSanity() {
    }

    @Override
    public boolean isUpdateOk() {
        // Reads the inherited dbErrors flag; checkSanity above performs no checks.
        return !dbErrors;
    }



    /* Bad. Really bad. */
    public static int convertOldLogs_fuckingHibernate(Session session) {
        // Keyset pagination: each pass reads up to maxRecords CallLog rows with logId above
        // cursor, in ascending order. For 7000 rows the passes hold 3000, 3000, 1000 and then 0
        // rows, and the method returns 7000.
        long firstMillis = System.currentTimeMillis();
        int maxRecords = 3000;
        int cursor = 0;
        int totaleRecord = 0;
        // The loop exits only after a pass returns no rows, so the last pass opens and commits an
        // empty transaction.
        while(true) {
            long mill = System.currentTimeMillis();
            // One transaction per batch, so each committed batch stays saved even if a later batch
            // fails.
            Transaction tr = session.beginTransaction();

            // Creiamo la cache delle dimensioni
            LogDim.ExpirableHibernateCache cache = new LogDim.ExpirableHibernateCache(1000);


            // Leggiamo il prossimo blocco di log
            List<CallLog> logs = session.createQuery(
                    "  from CallLog l " +
                    " where logId > " + cursor + " order by logId").setMaxResults(maxRecords).list();

            // Rows arrive sorted by logId, so the cursor ends the loop at the largest id in the
            // batch, and the next query resumes just after it.
            for (CallLog l : logs) {
                // Sistemiamo il cursore
                cursor = l.getLogId();
                LogFact lf = LogFact.build(HopperCall.build(l.getCall(), l.getHopperCampaign()), l.getHopperCampaign(), session, cache);
                // getStatusCode() must be non-null, or toString throws a NullPointerException that
                // aborts the batch.
                lf.setStatusCode(l.getStatusCode().toString());
                lf.setAstChannel(l.getAstChannel());
                lf.setAstUnique(l.getAstUnique());
                lf.setAttempted(l.getAttempted());
                lf.setBridgedChannel(l.getBridgedChannel());
                lf.setNextRetry(l.getNextRetry());
                lf.setStatusExt(l.getStatusExt());
                lf.setSubEp(l.getSubEp());
                lf.setTalk(l.getTalk());
                lf.setWaitPre(l.getWaitPre());
                lf.setWaitAfter(l.getWaitAfter());
                // String concatenation turns the id into text; a null value would be stored as
                // "null".
                lf.setWombatId("" + l.getWombatId());
                lf.setnRetry(l.getnRetry());
                session.save(lf);
                totaleRecord ++;
            }

            tr.commit();


            long millip2 = System.currentTimeMillis() - mill;
            session.flush();
            // After commit, flush and clear empty the session's first-level cache, so the entities
            // of one batch are not kept in memory during the next batch.
            session.clear();

            logger.error("Processed up to id: " + cursor + " - took: " + millip2 + " - Tot:" + totaleRecord);

            // The check comes after the commit and the log line, so an empty final batch is still
            // logged once.
            if (logs.size() <= 0) break;
        }

        long millip1 = System.currentTimeMillis() - firstMillis;
        logger.error("Processed all records in: " + millip1 + "ms - Tot:" + totaleRecord);
        return totaleRecord;
    }

    public static int convertOldLogs_pureMysql(Connection conn) throws TechException {

        // One log_d row is written per distinct combination of list, trunk, server, campaign and
        // hopper run. The id 0 lets MySQL's AUTO_INCREMENT assign the key. The inner joins leave
        // out any call log that lacks a matching row in the joined tables. The endpoint columns
        // are filled with 0 and ''.
        SQL.execSql(conn,
            "INSERT INTO log_d\n" +
            "select DISTINCT 0 as id,\n" +
            "       L.`listId` as listId, L.`name` as listName, \n" +
            "       T.`trunkId` as trunkId, T.`name` as trunkName, \n" +
            "       A.`asteriskId` as astIs, A.`serverDesc` as astName,\n" +
            "       0 as epId, '' as epName, \n" +
            "       C.`campaignId` as campId, C.`name` as campName, \n" +
            "       HR.`hopId` as runId, HR.`hopName` as runName, HR.`created` as runStarted\n" +

            "from call_logs CL\n" +
            "join trunks T on CL.`trunk` = T.`trunkId`\n" +
            "join call_lists L on CL.`listId` = L.`listId`\n" +
            "join astservers A on T.`astId` = A.`asteriskId`\n" +
            "-- left join endpoints EP on CL.\n" +
            "join hopper HR on CL.`hopCamp` = HR.`hopId`\n" +
            "join campaigns C on HR.`campaign` = C.`campaignId`\n" +
            "-- limit 0,10"
        );

        // The dimensions column takes the max log_d id that matches the five keys, so this
        // statement must follow the log_d insert. attributes joins the distinct name:value pairs,
        // sorted by name and separated by spaces; for example, age=5 and color=red give "age:5
        // color:red". When a call has no attributes, IFNULL yields "".
        SQL.execSql(conn,
            "INSERT INTO log_f\n" +
            "select 0 as id,\n" +
            "   (select max(id) \n" +
            "    from log_d as LD \n" +
            "    where LD.`runId` = HR.`hopId`\n" +
            "      and LD.`astId` = A.`asteriskId`\n" +
            "      and LD.listId = L.`listId`\n" +
            "      and LD.trunkId = T.`trunkId`\n" +
            "      and LD.`campId` = C.`campaignId` ) as dimensions,\n" +
            "      CL.`callId` as callId,\n" +
            "      CR.`number` as callNumber,\n" +
            "      CR.`number` as numberDialed,\n" +
            "      IFNULL( (SELECT GROUP_CONCAT( DISTINCT attr_name, ':', attr_value ORDER BY attr_name SEPARATOR \" \") \n" +
            "         FROM call_record_attributes\n" +
            "        WHERE call_record_id = CL.callId), \"\") as attributes,\n" +
            "      CL.`attempted` as attempted,\n" +
            "      CL.`waitPre` as waitPre,\n" +
            "      CL.`waitAfter` as waitAfter,\n" +
            "      CL.`talk` as talk,\n" +
            "      CL.`statusCode` as statusCode,\n" +
            "      CL.`astChannel` as astChannel,\n" +
            "      CL.`astUnique` as astUnique,\n" +
            "      CL.`nRetry` as nRetry,\n" +
            "      CL.`statusExt` as statusExt,\n" +
            "      CL.`nextRetry` as nextRetry,\n" +
            "      CL.`wombatId` as wombatId,\n" +
            "      CL.`subEp` as subEp\n" +
            " \n" +
            "from call_logs CL\n" +
            "join trunks T on CL.`trunk` = T.`trunkId`\n" +
            "join call_lists L on CL.`listId` = L.`listId`\n" +
            "join astservers A on T.`astId` = A.`asteriskId`\n" +
            "-- left join endpoints EP on CL.\n" +
            "join hopper HR on CL.`hopCamp` = HR.`hopId`\n" +
            "join campaigns C on HR.`campaign` = C.`campaignId`\n" +
            "join call_records CR on CL.`callId` = CR.`callId`\n" +
            "-- limit 0,1000 "
        );

        // Counts every row in log_f, including any that were there before this run, not only the
        // rows inserted by the statements above.
        return SQL.selectInt(conn, "SELECT count(*) FROM log_f");
    }

}
