/*
 * Runs single-value queries over one shared JDBC connection and returns the first column of the
 * first row, or a fixed fallback when the query yields no row.
 */
package se.ralronix.longtermutils.Helpers;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class DBHelper {
    Connection c;

    public DBHelper(Connection c) {
        this.c = c;
    }

    /**
     * Binds each vararg as a string parameter in order, starting at index 1, so the count must
     * match the placeholders in sql; with no row it returns an empty string.
     */
    public String getSimpleString(String sql,String... varargs) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        int i = 1;
        for(String str:varargs){
            ps.setString(i, str);
            i++;
        }
        ResultSet rs = ps.executeQuery();
        if(rs.next())
            return rs.getString(1);
        return "";
    }

    /**
     * Runs sql as given, with no parameters, and returns BigDecimal.ZERO when no row comes back.
     */
    public BigDecimal getSimpleBigDecimal(String sql) throws SQLException{
        Statement statement = c.createStatement();
        ResultSet rs = statement.executeQuery(sql);
        if(rs.next())
            return rs.getBigDecimal(1);
        return BigDecimal.ZERO;
    }
}
