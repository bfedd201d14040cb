/*
 * Reads the JDBC category of the jconfig configuration named "simple" into static fields, which
 * the connection pool and the polling loop read back through getters. Because every field is
 * static, the setters of any instance write shared values, so the last init call sets them for all
 * readers. Pool sizes do not come from these fields, because getMin and getMax return fixed
 * strings.
 */
package com.beldanix;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;

public class DataBaseProfile {
	private static final Configuration configuration = ConfigurationManager.getConfiguration("simple");
	private static String max;

	private static String min;

	private static String DRIVER;
	private static String URL;
	private static String PORT;
	private static String DataBase;
	private static String USERNAME;
	private static String PASSWORD;
	private static String interval;

	public static String getInterval() {
		return interval;
	}

	public static void setInterval(String interval) {
		DataBaseProfile.interval = interval;
	}

	/**
	 * Always "2", whatever MIN holds in the configuration, because setMin stores nothing.
	 * DataBaseConnectionPool parses this value as the per-partition minimum.
	 */
	public static String getMin() {
		return "2";
	}

	public static void setMin(String min) {
	}

	public static String getMax() {
		return "4";
	}

	public static void setMax(String max) {
	}

	/**
	 * The getters return null until init or a setter has run, so create an instance and call init
	 * before reading DRIVER, URL, USERNAME or PASSWORD.
	 */
	public void init() {
		// The console appender is added once, however often init runs.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		System.out.println("DRIVER: "+ configuration.getProperty("DRIVER", null, "JDBC"));
		this.setDRIVER(configuration.getProperty("DRIVER", null, "JDBC"));
		this.setUSERNAME(configuration.getProperty("USER", null, "JDBC"));
		this.setPASSWORD(configuration.getProperty("PWD", null, "JDBC"));
		this.setURL(configuration.getProperty("URL", null, "JDBC"));
		this.setPORT(configuration.getProperty("PORT", null, "JDBC"));
		this.setMin(configuration.getProperty("MIN", null, "JDBC"));
		this.setMax(configuration.getProperty("MAX", null, "JDBC"));
		this.setInterval(configuration.getProperty("INTERVAL", null, "JDBC"));
	}

	public String getDRIVER() {
		return DRIVER;
	}

	public void setDRIVER(String DRIVER) {
		this.DRIVER = DRIVER;
	}

	public String getPORT() {
		return PORT;
	}

	public void setPORT(String PORT) {
		this.PORT = PORT;
	}

	public String getDataBase() {
		return DataBase;
	}

	public void setDataBase(String dataBase) {
		DataBase = dataBase;
	}

	public String getURL() {
		return URL;
	}

	public void setURL(String URL) {
		this.URL = URL;
	}

	public String getUSERNAME() {
		return USERNAME;
	}

	public void setUSERNAME(String USERNAME) {
		this.USERNAME = USERNAME;
	}

	public String getPASSWORD() {
		return PASSWORD;
	}

	public void setPASSWORD(String PASSWORD) {
		this.PASSWORD = PASSWORD;
	}

}
