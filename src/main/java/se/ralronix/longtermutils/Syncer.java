/*
 * Copies every JC_JOBS row whose status is not Pending into JC_LONGTERM_JOBS over one
 * caller-supplied JDBC connection, column for column, with an empty JOBGRIDMLJSON. Sync runs a
 * single select and issues one insert per row while iterating the result set. Commit behaviour is
 * left to the connection's own settings.
 */
package se.ralronix.longtermutils;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public class Syncer {
	Connection c;
	
	public Syncer(Connection _c) {
		c = _c;
	}
	
	public void Sync() throws SQLException {
		String selectstatementtext = "SELECT \"JOBID\",\"CLUSTERID\",\"JOBMANAGER\",\"JOBARRAYID\",\"JOBINDEX\",\"JOBHOST\",\"JOBSTATUS\",\"JOBOWNER\",\"JOBQUEUE\",\"SPOOLERURI\",\"JOBGRIDML\",\"TIMESTAMP\" FROM DBADMIN.JC_JOBS " +
								      "WHERE JOBSTATUS != 'Pending' AND TIMESTAMP > ?";
		String insertstatementtext = "INSERT INTO \"DBADMIN\".\"JC_LONGTERM_JOBS\" (\"JOBID\",\"CLUSTERID\",\"JOBMANAGER\",\"JOBARRAYID\",\"JOBINDEX\",\"JOBHOST\",\"JOBSTATUS\",\"JOBOWNER\",\"JOBQUEUE\",\"SPOOLERURI\",\"JOBGRIDML\",\"TIMESTAMP\",\"JOBGRIDMLJSON\") " +
									 "VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
		// Held at zero here, so the TIMESTAMP filter only excludes rows whose timestamp is zero,
		// negative or null.
		BigDecimal highesttimestamp = BigDecimal.ZERO;
	    PreparedStatement s = c.prepareStatement(selectstatementtext);
	    s.setBigDecimal(1,  highesttimestamp);
	    ResultSet rs = s.executeQuery();
	    while(rs.next()) {
	    	// Prepared and closed once per row; rows inserted before an exception stay inserted
	    	// unless the caller's transaction is rolled back.
	    	PreparedStatement insertStatement = c.prepareStatement(insertstatementtext);
	    	insertStatement.setString(1, rs.getString("JOBID"));
	    	insertStatement.setString(2, rs.getString("CLUSTERID"));
	    	insertStatement.setString(3, rs.getString("JOBMANAGER"));
	    	insertStatement.setString(4, rs.getString("JOBARRAYID"));
	    	// getObject and setObject carry JOBINDEX with whatever SQL type the driver reports,
	    	// including null.
	    	insertStatement.setObject(5, rs.getObject("JOBINDEX"));
	    	insertStatement.setString(6, rs.getString("JOBHOST"));
	    	insertStatement.setString(7, rs.getString("JOBSTATUS"));
	    	insertStatement.setString(8, rs.getString("JOBOWNER"));
	    	insertStatement.setString(9, rs.getString("JOBQUEUE"));
	    	insertStatement.setString(10, rs.getString("SPOOLERURI"));
	    	insertStatement.setString(11, rs.getString("JOBGRIDML"));
	    	insertStatement.setBigDecimal(12, rs.getBigDecimal("TIMESTAMP"));
	    	insertStatement.setString(13, "");
	    	insertStatement.execute();
	    	insertStatement.close();
	    }
	    // An embedded connection keeps the cursor open after the last row; it would block the CREATE TRIGGER on JC_JOBS that setup runs next.
	    s.close();
	}
}
