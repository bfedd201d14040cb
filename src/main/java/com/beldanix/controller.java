/*
 * Builds a single-partition BoneCP pool for the MySQL driver from the URL, user name and password
 * that DataBaseProfile gives after init, keeping it in the static connectionPool. main builds a
 * pool of 5 to 10 connections and then runs show tables forever, logging the first table name of
 * each result.
 */
package com.beldanix;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class controller {
    static  Logger  logger=Logger.getLogger(controller.class.getName());
	static BoneCP connectionPool=null;
	/**
	 * With one partition, min and max are the pool's total bounds; an SQLException is printed and
	 * the static field is returned as it stood, which is null if no build has succeeded.
	 */
	public BoneCP createConnectionPool(int min ,int max){
	     try {
	    	 // A failure to load the driver is printed only, and the pool build still goes on.
	    	 Class.forName("com.mysql.jdbc.Driver");
								} catch (Exception e) {
			   e.printStackTrace();
	                           }
	     try {
			BoneCPConfig config=new BoneCPConfig();
		    DataBaseProfile df=new DataBaseProfile();
		    df.init();
		    config.setJdbcUrl(df.getURL());
		    config.setUsername(df.getUSERNAME());
		    config.setPassword(df.getPASSWORD());
		    config.setMinConnectionsPerPartition(min);
		    config.setMaxConnectionsPerPartition(max);
		    config.setPartitionCount(1);
		     connectionPool=new BoneCP(config);
		                    } catch (SQLException e) {
				e.printStackTrace();
			                                         }
		return connectionPool;
	}
    public static void main( String[] arg ){
    		   connectionPool=new controller().createConnectionPool(5, 10);
    		   String sql="select * from imfor_view where ringnum='888888888888'";
    		   String showtablessql="show tables";
    	while (true){
               try {
            	// Runs show tables with no pause and logs only the first table name. Any
            	// SQLException falls to the outer loop, which starts the queries again; the
            	// connection and statement are given back first.
            	while (true){
                   try (Connection cn=connectionPool.getConnection();
                        Statement st=cn.createStatement()) {
                       ResultSet rs=st.executeQuery(showtablessql) ;
                       if(rs.next()){
                          logger.info(rs.getString(1));//输出数据库结果    
                       }
                       rs.close();
                   }
	           	       }
		                       } catch (SQLException e1) {
			     e1.printStackTrace();
		                                              }
	                           }
	                   		   }    
}
