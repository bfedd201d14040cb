/*
 * Holds JDBC connection settings read from the jconfig configuration named "simple". Every field
 * is static, so all instances share one set of values, and init on any instance replaces them for
 * every caller. Values stay null until init runs, except that getMin and getMax return fixed text.
 */
package com.zenveza;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Logger;
import org.jconfig.Configuration;
import org.jconfig.ConfigurationManager;

/**
 * 数据库的配置信息，包括连接字符串等
 */
public class DataBaseProfile {
	/**
	 * Loaded once when the class initializes and reused by every init call.
	 */
	private final static Configuration configuration=ConfigurationManager.getConfiguration("simple");
	private static String max     = null;
    private static String min     = null;
    private static String DRIVER=null;
    private static String URL = null;
    private static String PORT = null;
    private static String DataBase = null;
    private static String USERNAME;
    public static String getInterval() {
		return interval;
	}
	/**
	 * interval is static, so writing it through this still changes the value every instance sees.
	 */
	public void setInterval(String interval) {
		this.interval = interval;
	}
	private static String interval;
	private static String PASSWORD;
    public static String getMin()
    {
        return "10";
    }

    public void setMin(String min)
    {
        this.min = min;
    }

    public static String getMax()
    {
        return "30";
    }

    public void setMax(String max)
    {
        this.max = max;
    }
    
	/**
	 * Each key is read from the JDBC category with a null default, so a missing key sets its field
	 * back to null. DataBase is not read here and changes only through setDataBase.
	 */
	public void init(){
		// The console appender is added once, however often init runs.
		if (!Logger.getRootLogger().getAllAppenders().hasMoreElements()) {
			BasicConfigurator.configure();
		}
		setDRIVER(configuration.getProperty("DRIVER",null,"JDBC"));
		this.setUSERNAME(configuration.getProperty("USER",null,"JDBC"));
		this.setPASSWORD(configuration.getProperty("PWD",null,"JDBC"));
		this.setURL(configuration.getProperty("URL",null,"JDBC"));
		this.setPORT(configuration.getProperty("PORT",null,"JDBC"));
		this.setMin(configuration.getProperty("MIN",null,"JDBC"));
		this.setMax(configuration.getProperty("MAX",null,"JDBC"));
		this.setInterval(configuration.getProperty("INTERVAL",null,"JDBC"));
	}
	
	public String getDRIVER() {
		return DRIVER;
	}
	public void setDRIVER(String driver) {
		DRIVER = driver;
	}
	public String getPORT() {
		return PORT;
	}
	public void setPORT(String port) {
		PORT = port;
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
	public void setURL(String url) {
		URL = url;
	}
	public String getUSERNAME() {
		return USERNAME;
	}
	public void setUSERNAME(String username) {
		USERNAME = username;
	}
	public String getPASSWORD() {
		return PASSWORD;
	}
	public void setPASSWORD(String password) {
		PASSWORD = password;
	}
	

}
