/*
 * Supplies a single Settings object that holds a JDBC connection string read from settings.json in
 * the working directory. The object is cached in a static field once it has been validated. When
 * the file is missing, it writes a new one whose connection string comes from a Derby properties
 * file. It returns that object if the string is non-empty and throws otherwise.
 */
package se.ralronix.longtermutils;

import com.google.gson.Gson;

import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Paths;
import java.util.Properties;

public class Settings {
	public static String configFileName = "settings.json";
	private static transient Settings _Settings;
	public String ConnectionString = "";
	
	public static class SettingsException extends Exception {
        public SettingsException( String errorMessage, Throwable err ) {
            super( errorMessage, err );
        }
    }
	
	public static Settings getInstance() throws SettingsException {
		Gson gson = new Gson();
		if(_Settings == null) {
			try {
				String text = new String(Files.readAllBytes(Paths.get(configFileName)), StandardCharsets.UTF_8);
				Settings sl = gson.fromJson(text, Settings.class);
				sl.validate();
				_Settings = sl;
			} catch (NoSuchFileException e) {
				Settings s = new Settings();
				s.ConnectionString = getConnectionStringRaldanor();
				try {
					FileWriter fw = new FileWriter(configFileName);
					fw.write(gson.toJson(s));
					fw.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				// The generated object is returned without being stored in _Settings, so a later
				// call reads settings.json again, which the write above normally created.
				if(!s.ConnectionString.equals(""))
					return s;
				throw new SettingsException("Could not find the settings file. We created it, but you need to fill it with settings, as we could not open the derby settings file..", e);
			} catch (IOException e) {
				throw new SettingsException("IO error for reading settings.json", e);
			}
		}
		return _Settings;
	}
	
	public void validate() throws SettingsException {
		if(ConnectionString.equals("")) {
			throw new SettingsException("ConnectionString cannot be empty, check settings.json", null);
		}
	}
	
	private static String getConnectionStringRaldanor() {
		try (InputStream input = new FileInputStream("/opt/nice/raldanor/conf/derby/derby.properties")) {
			Properties prop = new Properties();
	        prop.load(input);
	        // Appends the value of the derby.user.dbadmin property as the password; if that
	        // property is absent, the concatenation inserts the text null.
	        return "jdbc:derby://localhost:1527//opt/nice/raldanor/data/derby/RaldaNorDB;user=dbadmin;password=" + prop.getProperty("derby.user.dbadmin");
		} catch (IOException e) {
			return "";
		}        
	}
}
