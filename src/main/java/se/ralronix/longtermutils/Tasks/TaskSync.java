/*
 * Exports the newest revision of each non-pending long-term job as a JSON array, printed to
 * standard output or written to a file. Each row's JOBGRIDML is passed to
 * TransformJC_JOBSToJSON.transform. Rows with blank input or blank output, and rows whose
 * transform throws, are left out. The remaining results are joined with commas inside square
 * brackets.
 */
package se.ralronix.longtermutils.Tasks;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import se.ralronix.longtermutils.TransformJC_JOBSToJSON;

public class TaskSync {
    Connection c = null;

    public TaskSync(Connection c) {
        this.c = c;
    }

    public void Do(String filename) {
        try {
            StringBuilder sb = new StringBuilder();
            sb.append('[');

            // The correlated subquery keeps only rows whose REVISION equals the maximum for the
            // same JOBMANAGER, JOBID and CLUSTERID. Rows with JOBSTATUS 'Pending' are excluded.
            String sql = "SELECT\r\n" +
                    "\tJOBID, CLUSTERID, JOBMANAGER, JOBARRAYID, JOBINDEX, JOBHOST, JOBSTATUS, JOBOWNER, JOBQUEUE, SPOOLERURI, JOBGRIDML, \r\n" +
                    "\tTIMESTAMP, JOBGRIDMLJSON, REVISION\r\n" +
                    "FROM\r\n" +
                    "\tDBADMIN.JC_LONGTERM_JOBS S WHERE REVISION = (SELECT MAX(revision) FROM JC_LONGTERM_JOBS AS SI WHERE S.JOBMANAGER = SI.JOBMANAGER AND S.JOBID = SI.JOBID AND S.CLUSTERID = SI.CLUSTERID) AND JOBSTATUS != 'Pending'";
            Statement statement = c.createStatement();
            ResultSet rs = statement.executeQuery(sql);

            while (rs.next()) {
                String gridml = rs.getString("JOBGRIDML");
                if (gridml == null || gridml.trim().isEmpty())
                    continue;

                try {
                    String json = TransformJC_JOBSToJSON.transform(gridml);
                    if (json == null || json.trim().isEmpty())
                        continue;

                    sb.append(json);
                    sb.append(",");
                } catch (Exception e) {
                    System.err.println("Warning: failed to transform job gridml: " + e.getMessage());
                }
            }
            statement.close();
            // Each JSON value was followed by a comma, so the last one is removed. For example,
            // "[a,b," becomes "[a,b]". A length of 1 means only '[' is present, so no jobs give
            // "[]".
            if (sb.length() != 1) {
                sb.deleteCharAt(sb.length() - 1);
            }

            sb.append(']');

            // The literal name "stdout" selects console output, printed without a trailing
            // newline.
            if(filename.equals("stdout")){
                System.out.print(sb.toString());
            }else{
                // Mode "rw" creates the file if it is missing. The text is written as UTF-8.
                try (RandomAccessFile raf = new RandomAccessFile(filename, "rw")) {
                    // Drop any previous, possibly longer, file content
                    raf.setLength(0);
                    raf.write(sb.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
        } catch (SQLException sqle) {
            // Prints the stack frames to stderr, then rethrows unchecked so the task stops.
            for(StackTraceElement element : sqle.getStackTrace())
                System.err.println("\tat " + element);

            throw new RuntimeException(sqle);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }

    }
}
