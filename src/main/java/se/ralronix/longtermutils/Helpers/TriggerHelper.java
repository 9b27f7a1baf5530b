/*
 * Installs and removes two triggers on DBADMIN.JC_JOBS that mirror its rows into
 * DBADMIN.JC_LONGTERM_JOBS. The insert trigger copies each new job row, and the update trigger
 * rewrites the matching copy and increments its REVISION. Before creating a trigger, each create
 * method checks the SYS.SYSTRIGGERS and SYS.SYSTABLES catalog through DBHelper, so creation can be
 * repeated without error. TaskDB creates the long-term table before calling these methods, because
 * both trigger bodies write to it.
 */
package se.ralronix.longtermutils.Helpers;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

public class TriggerHelper {
    Connection c;
    DBHelper dh;

    public TriggerHelper(Connection c) {
        this.c = c;
        dh = new DBHelper(c);
    }

    /**
     * Looks up the trigger id by table name and trigger name, with no schema. The empty-string
     * result that getSimpleString gives for no row maps to false. SQL errors are rethrown
     * unchecked.
     */
    public boolean TriggerExists(String tablename,String triggername){
        try {
            String triggerid = dh.getSimpleString("SELECT TRIGGERID FROM SYS.SYSTRIGGERS WHERE TABLEID = " +
                    "(SELECT TABLEID FROM SYS.SYSTABLES WHERE TABLENAME = ?) AND TRIGGERNAME = ?", tablename, triggername);
            return !triggerid.equals("");
        } catch (SQLException throwables) {
            System.err.println(throwables);
            throw new RuntimeException(throwables);
        }
    }

    /**
     * Copies every column except REVISION, which takes the table default of 0, and sets
     * JOBGRIDMLJSON to an empty string.
     */
    public void CreateInsertTrigger() throws SQLException {
        boolean exists = TriggerExists("JC_JOBS","C_JOBS_TO_LONGTERM_INSERT_V1");

        if(exists){
            System.out.println("Trigger for insert already exists");
            return;
        }

        String SQL = "CREATE TRIGGER DBADMIN.C_JOBS_TO_LONGTERM_INSERT_V1 AFTER INSERT ON DBADMIN.JC_JOBS REFERENCING NEW AS IR " +
                "FOR EACH ROW MODE DB2SQL INSERT INTO DBADMIN.JC_LONGTERM_JOBS (" +
                "JC_LONGTERM_JOBS.JOBID,JC_LONGTERM_JOBS.CLUSTERID,JC_LONGTERM_JOBS.JOBMANAGER,JC_LONGTERM_JOBS.JOBARRAYID," +
                "JC_LONGTERM_JOBS.JOBINDEX,JC_LONGTERM_JOBS.JOBHOST,JC_LONGTERM_JOBS.JOBSTATUS,JC_LONGTERM_JOBS.JOBOWNER," +
                "JC_LONGTERM_JOBS.JOBQUEUE,JC_LONGTERM_JOBS.SPOOLERURI,JC_LONGTERM_JOBS.JOBGRIDML," +
                "JC_LONGTERM_JOBS.TIMESTAMP,JC_LONGTERM_JOBS.JOBGRIDMLJSON) VALUES (IR.JOBID, IR.CLUSTERID, IR.JOBMANAGER, IR.JOBARRAYID, " +
                "IR.JOBINDEX, IR.JOBHOST, IR.JOBSTATUS, IR.JOBOWNER, IR.JOBQUEUE, IR.SPOOLERURI, IR.JOBGRIDML, IR.TIMESTAMP, '')";

        PreparedStatement sth = c.prepareStatement(SQL);
        sth.execute();
    }


    /**
     * Matches the long-term row on the JOBID, CLUSTERID and JOBMANAGER key and leaves those
     * columns and JOBGRIDMLJSON unchanged. For example, a job updated twice goes from REVISION 0
     * to 2. A job with no mirrored row is not changed.
     */
    public void CreateUpdateTrigger() throws SQLException {
        boolean exists = TriggerExists("JC_JOBS","C_JOBS_TO_LONGTERM_UPDATE_V1");

        if(exists){
            System.out.println("Trigger for update already exists");
            return;
        }

        String SQL = "CREATE TRIGGER DBADMIN.C_JOBS_TO_LONGTERM_UPDATE_V1 AFTER UPDATE ON DBADMIN.JC_JOBS REFERENCING OLD AS o NEW AS n " +
                "FOR EACH ROW MODE DB2SQL UPDATE DBADMIN.JC_LONGTERM_JOBS SET JOBARRAYID = n.JOBARRAYID, JOBINDEX = n.JOBINDEX, JOBHOST = n.JOBHOST, JOBSTATUS = n.JOBSTATUS,\t" +
                "JOBOWNER = n.JOBOWNER, " +
                "JOBQUEUE = n.JOBQUEUE, SPOOLERURI = n.SPOOLERURI, JOBGRIDML = n.JOBGRIDML, TIMESTAMP = n.TIMESTAMP, REVISION = REVISION + 1 WHERE " +
                "JOBID = n.JOBID AND " +
                "CLUSTERID = n.CLUSTERID AND " +
                "JOBMANAGER = n.JOBMANAGER";

        PreparedStatement sth = c.prepareStatement(SQL);
        sth.execute();
    }

    /**
     * Each drop has its own try, so a missing first trigger does not stop the second from being
     * dropped. All errors are swallowed.
     */
    public void ClearTriggers() throws SQLException {
        try{
            c.prepareStatement("DROP TRIGGER DBADMIN.C_JOBS_TO_LONGTERM_INSERT_V1").execute();
        }catch (SQLException ignored){}
        try{
            c.prepareStatement("DROP TRIGGER DBADMIN.C_JOBS_TO_LONGTERM_UPDATE_V1").execute();
        }catch (SQLException ignored){}
    }
}
