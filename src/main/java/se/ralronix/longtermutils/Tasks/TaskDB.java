/*
 * Maps a mode string to table and trigger actions, and chains modes by calling Do recursively.
 * "setup" builds the table and runs the Syncer only when the table is missing, then falls through
 * to "up". "dangerousdeletetable" runs "down" before dropping the table, so the triggers are
 * removed before the table they write to.
 */
package se.ralronix.longtermutils.Tasks;

import java.sql.Connection;
import java.sql.SQLException;

import se.ralronix.longtermutils.Helpers.TableHelper;
import se.ralronix.longtermutils.Helpers.TriggerHelper;
import se.ralronix.longtermutils.Syncer;

public class TaskDB {
    Connection c;

    public TaskDB(Connection c) {
        this.c = c;
    }

    public void Do(String mode) throws SQLException {
        TriggerHelper tr = new TriggerHelper(c);
        TableHelper th = new TableHelper(c);
        System.out.println("Table actions...");
        switch (mode){
            case "setup":
                // Existing jobs are synced after the table is created but before the triggers go
                // in.
                if(!th.tableExists()){
                    th.initTable();
                    new Syncer(c).Sync();
                }
                Do("up");
                break;
            case "up":
                System.out.println("Adding database triggers");
                tr.CreateInsertTrigger();
                tr.CreateUpdateTrigger();
                break;
            case "down":
                System.out.println("Clearing database triggers");
                tr.ClearTriggers();
                break;
            case "dangerousdeletetable":
                Do("down");
                th.dropTable();
                break;
            // Any unrecognised mode fails here; a null mode throws NullPointerException at the
            // switch.
            default:
                throw new RuntimeException("Unknown parameter: " + mode);
        }

    }
}
