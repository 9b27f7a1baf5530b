/*
 * Creates and drops the DBADMIN.JC_LONGTERM_JOBS table together with its two indexes. Both
 * operations first check for the table through the connection's metadata. Creation is skipped when
 * the table is already there, and dropping only reports when it is absent, so either can be called
 * more than once.
 */
package se.ralronix.longtermutils.Helpers;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class TableHelper {
    Connection c=null;

    /**
     * Run in array order: the table must exist before the indexes on (JOBQUEUE, JOBSTATUS) and
     * JOBARRAYID can be built. New rows start with REVISION 0.
     */
    String [] tablesql = new String[]{"CREATE TABLE \"DBADMIN\".\"JC_LONGTERM_JOBS\" " +
            "(\"JOBID\" VARCHAR(64) NOT NULL, \"CLUSTERID\" VARCHAR(128) NOT NULL, \"JOBMANAGER\" VARCHAR(32) NOT NULL, \"JOBARRAYID\" VARCHAR(64), " +
            "\"JOBINDEX\" INTEGER, \"JOBHOST\" VARCHAR(64), \"JOBSTATUS\" VARCHAR(16), \"JOBOWNER\" VARCHAR(32), \"JOBQUEUE\" VARCHAR(32), " +
            "\"SPOOLERURI\" VARCHAR(256), \"JOBGRIDML\" VARCHAR(32672), \"TIMESTAMP\" NUMERIC(19,0), \"JOBGRIDMLJSON\" VARCHAR(32672)," +
            " \"REVISION\" INT DEFAULT 0)",
        "CREATE INDEX \"DBADMIN\".\"LTJQUEUE_IDX\" ON \"DBADMIN\".\"JC_LONGTERM_JOBS\" (\"JOBQUEUE\", \"JOBSTATUS\")",
        "CREATE INDEX \"DBADMIN\".\"LTJARRAYID_IDX\" ON \"DBADMIN\".\"JC_LONGTERM_JOBS\" (\"JOBARRAYID\")"};

    public TableHelper(Connection c) {
        this.c = c;
    }

    /**
     * Lists every table with no catalog or schema filter, so a JC_LONGTERM_JOBS table in any
     * schema counts. The name match is exact and case-sensitive.
     */
    public boolean tableExists() throws SQLException {
        ResultSet rs = c.getMetaData().getTables(null, null, null, new String[]{"TABLE"});
        while (rs.next()) {
            if (rs.getString("TABLE_NAME").equals("JC_LONGTERM_JOBS")) {
                System.out.println("Table already exists");
                rs.close();
                return true;
            }
        }
        rs.close();
        return false;
    }

    /**
     * When the table already exists, no statement runs. If a later statement fails, the table and
     * any earlier indexes stay in place, and the SQLException is rethrown unchecked.
     */
    public void initTable(){
        try{
            if (!tableExists())
                for (String sql : tablesql) {
                    try (Statement st = c.createStatement()) {
                        st.execute(sql);
                    }
                }
        } catch (SQLException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Errors are printed rather than thrown, so callers carry on after a failed drop.
     */
    public void dropTable() {
        try {
            if(tableExists()){
                System.out.println("Dropping table for longterm jobs.");
                try (Statement st = c.createStatement()) {
                    st.execute("DROP TABLE \"DBADMIN\".\"JC_LONGTERM_JOBS\"");
                }
            }else{
                System.out.println("Table didn't exist.");
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
