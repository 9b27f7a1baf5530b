package se.ralronix.longtermutils;

import java.sql.Connection;
import java.sql.DriverManager;

import se.ralronix.longtermutils.Tasks.TaskDB;
import se.ralronix.longtermutils.Tasks.TaskSync;

public class Main {
	/**
	 * "db <mode>" runs TaskDB, "sync <file|stdout>" runs TaskSync; anything else prints the usage
	 * and opens no connection.
	 */
	public static void main(String[] args) throws Exception {
		if(args.length < 2 || !(args[0].equals("db") || args[0].equals("sync"))) {
			System.out.println("Usage: db <setup|up|down|dangerousdeletetable> | sync <file|stdout>");
			return;
		}
		Connection c = DriverManager.getConnection(Settings.getInstance().ConnectionString);
		if(args[0].equals("db"))
			new TaskDB(c).Do(args[1]);
		else
			new TaskSync(c).Do(args[1]);
		c.close();
	}
}
