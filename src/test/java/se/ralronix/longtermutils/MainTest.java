/*
 * Runs the db and sync commands end to end through Main.main against an in-memory Derby database.
 * The checks cover the JC_LONGTERM_JOBS rows, the count of triggers named C_JOBS_TO_LONGTERM_ and
 * what sync writes. The one-time setup points Settings at a file holding the in-memory URL and
 * builds JC_JOBS from a stub script. Before each test the longterm table and its triggers are
 * dropped and JC_JOBS is emptied, so each test starts bare and installs what it needs. Main opens
 * its own connection from the settings, and because the database is named, that connection sees
 * the same data as c.
 */
package se.ralronix.longtermutils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.apache.derby.tools.ij;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

import com.google.gson.JsonArray;
import com.google.gson.JsonParser;

import se.ralronix.longtermutils.Helpers.TableHelper;
import se.ralronix.longtermutils.Tasks.TaskDB;

/**
 * Runs the jobs through Main on an in-memory Derby database. Settings keeps the first settings file
 * that validates, so the settings case runs first.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MainTest {
    /**
     * A named in-memory database is shared within the JVM, so the URL written to the settings file
     * reaches the data this class inserts; create=true lets whichever connection comes first
     * create it.
     */
    static final String URL = "jdbc:derby:memory:longterm;create=true;user=dbadmin";
    /**
     * The first %s is the job id and the second becomes the grid:name text, which sync is expected
     * to emit as the JSON "name".
     */
    static final String GRIDML = "<grid:job type=\"slurm\" id=\"%s\"><grid:name>%s</grid:name></grid:job>";
    @TempDir
    static Path dir;
    static Connection c;

    @BeforeAll
    static void createJobTable() throws Exception {
        // This must happen before any Main.main call, since Main reads its connection string
        // through Settings from this file.
        Settings.configFileName = Files.writeString(dir.resolve("settings.json"), "{\"ConnectionString\":\"" + URL + "\"}").toString();
        c = DriverManager.getConnection(URL);
        // runScript returns the number of errors raised while running the script, so 0 means the
        // stub JC_JOBS definition ran cleanly.
        assertEquals(0, ij.runScript(c, new FileInputStream("stubs/JC_JOBS.sql"), "UTF-8", OutputStream.nullOutputStream(), "UTF-8"));
    }

    @BeforeEach
    void clear() throws SQLException {
        // Going through the task removes both the longterm table and its triggers, as
        // dangerousDeleteTableRemovesTriggersAndTable shows.
        new TaskDB(c).Do("dangerousdeletetable");
        c.createStatement().execute("DELETE FROM JC_JOBS");
    }

    /**
     * JDBC parameters are 1-based, hence i + 1.
     */
    static PreparedStatement sql(String sql, Object... values) throws SQLException {
        PreparedStatement ps = c.prepareStatement(sql);
        for (int i = 0; i < values.length; i++)
            ps.setObject(i + 1, values[i]);
        return ps;
    }

    /**
     * Only the id and status vary; cluster, manager, gridml and timestamp are fixed, so the tests
     * depend on status alone.
     */
    static void job(String id, String status) throws SQLException {
        sql("INSERT INTO JC_JOBS (JOBID, CLUSTERID, JOBMANAGER, JOBSTATUS, JOBGRIDML, TIMESTAMP) VALUES (?, 'c1', 'slurm', ?, 'x', 100)",
                id, status).execute();
    }

    /**
     * Returns the first column of the first row, so a query must yield at least one row; the value
     * need not be a count.
     */
    static int count(String query, Object... values) throws SQLException {
        try (ResultSet rs = sql(query, values).executeQuery()) {
            rs.next();
            return rs.getInt(1);
        }
    }

    static int triggers() throws SQLException {
        // In LIKE the underscore is itself a one-character wildcard, so this matches names by
        // pattern, not by exact prefix.
        return count("SELECT COUNT(*) FROM SYS.SYSTRIGGERS WHERE TRIGGERNAME LIKE ?", "C_JOBS_TO_LONGTERM_%");
    }

    @Test
    @Order(1)
    void missingSettingsAreCreatedAndAnEmptyConnectionStringIsRefused() throws Exception {
        // Order 1 runs this before any other test has had Settings accept a file. The first call
        // finds new.json missing, writes it with an empty ConnectionString and throws. The second
        // call reads that file and rejects the empty value.
        String settings = Settings.configFileName;
        Settings.configFileName = dir.resolve("new.json").toString();
        Exception e = assertThrows(Settings.SettingsException.class, () -> Main.main(new String[]{"db", "setup"}));
        assertTrue(e.getMessage().contains("you need to fill it"));
        assertEquals("{\"ConnectionString\":\"\"}", Files.readString(dir.resolve("new.json")));
        e = assertThrows(Settings.SettingsException.class, () -> Main.main(new String[]{"db", "setup"}));
        assertTrue(e.getMessage().contains("ConnectionString cannot be empty"));
        Settings.configFileName = settings;
    }

    @Test
    void setupCopiesStartedJobsOnceAndInstallsTriggers() throws Exception {
        job("1", "Running");
        job("2", "Pending");
        // Setup runs twice. Only the Running job is copied, the Pending one is not, and the second
        // run adds no duplicate.
        Main.main(new String[]{"db", "setup"});
        Main.main(new String[]{"db", "setup"});
        assertEquals(1, count("SELECT COUNT(*) FROM JC_LONGTERM_JOBS"));
        assertEquals(1, count("SELECT COUNT(*) FROM JC_LONGTERM_JOBS WHERE JOBID = ? AND JOBGRIDMLJSON = ? AND REVISION = ?", "1", "", 0));
        assertEquals(2, triggers());
    }

    @Test
    void upFollowsInsertsAndUpdates() throws Exception {
        // initTable creates the table without triggers, so only "up" makes later JC_JOBS changes
        // flow in.
        new TableHelper(c).initTable();
        Main.main(new String[]{"db", "up"});
        job("1", "Running");
        sql("UPDATE JC_JOBS SET JOBSTATUS = ? WHERE JOBID = ?", "Done", "1").execute();
        assertEquals(1, count("SELECT COUNT(*) FROM JC_LONGTERM_JOBS"));
        // count() returns the first column, here REVISION, so the expected 1 is the revision after
        // one update, not a row count.
        assertEquals(1, count("SELECT REVISION FROM JC_LONGTERM_JOBS WHERE JOBSTATUS = ?", "Done"));
    }

    @Test
    void downStopsFollowingAndRunsWithoutTriggers() throws Exception {
        Main.main(new String[]{"db", "setup"});
        Main.main(new String[]{"db", "down"});
        // A second "down" with no triggers left must not fail.
        Main.main(new String[]{"db", "down"});
        job("1", "Running");
        assertEquals(0, triggers());
        assertEquals(0, count("SELECT COUNT(*) FROM JC_LONGTERM_JOBS"));
    }

    @Test
    void dangerousDeleteTableRemovesTriggersAndTable() throws Exception {
        Main.main(new String[]{"db", "setup"});
        Main.main(new String[]{"db", "dangerousdeletetable"});
        assertEquals(0, triggers());
        assertEquals(0, count("SELECT COUNT(*) FROM SYS.SYSTABLES WHERE TABLENAME = ?", "JC_LONGTERM_JOBS"));
        // Inserting after the drop must still succeed with no longterm table present.
        job("1", "Running");
    }

    @Test
    void syncWritesTheLatestRevisionOfEachExportableJob() throws Exception {
        new TableHelper(c).initTable();
        String insert = "INSERT INTO JC_LONGTERM_JOBS (JOBID, CLUSTERID, JOBMANAGER, JOBSTATUS, JOBGRIDML, REVISION) VALUES (?, 'c1', 'slurm', ?, ?, ?)";
        // Job 1 has revisions 0 and 1, and only revision 1 ("new") should appear. Job 2 is
        // Pending, job 3 has blank gridml and job 4 truncated XML; all three must be left out.
        Object[][] rows = {{"1", "Done", String.format(GRIDML, "1", "old"), 0}, {"1", "Done", String.format(GRIDML, "1", "new"), 1},
                {"2", "Pending", String.format(GRIDML, "2", "pending"), 0}, {"3", "Done", " ", 0}, {"4", "Done", "<grid:job", 0}};
        for (Object[] row : rows)
            sql(insert, row).execute();
        Path out = dir.resolve("out.json");
        // The file is pre-filled with 10000 characters, so leftover bytes from a partial overwrite
        // would make the parse below fail.
        Files.writeString(out, "x".repeat(10000));
        PrintStream err = System.err;
        ByteArrayOutputStream warnings = new ByteArrayOutputStream();
        System.setErr(new PrintStream(warnings, true));
        try {
            Main.main(new String[]{"sync", out.toString()});
        } finally {
            System.setErr(err);
        }
        JsonArray jobs = JsonParser.parseString(Files.readString(out)).getAsJsonArray();
        assertEquals(1, jobs.size());
        assertEquals("new", jobs.get(0).getAsJsonObject().get("name").getAsString());
        assertTrue(warnings.toString().contains("Warning: failed to transform job gridml"));

        c.createStatement().execute("DELETE FROM JC_LONGTERM_JOBS");
        // This execution-time month is unparseable, and the stdout output must still be "[]" with
        // no newline, so the failing job is dropped instead of aborting the sync.
        sql(insert, "5", "Done", "<grid:job><grid:execution-time month=\"Foo\">x</grid:execution-time></grid:job>", 0).execute();
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            Main.main(new String[]{"sync", "stdout"});
        } finally {
            System.setOut(stdout);
        }
        assertEquals("[]", printed.toString());
    }

    @Test
    void unknownDbModeIsRefused() {
        Exception e = assertThrows(RuntimeException.class, () -> Main.main(new String[]{"db", "bogus"}));
        assertEquals("Unknown parameter: bogus", e.getMessage());
    }
}
