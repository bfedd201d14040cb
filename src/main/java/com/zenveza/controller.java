/*
 * Sets up a BoneCP connection pool from DataBaseProfile settings. In main it uses the pool in an
 * endless loop that runs show tables and logs the first table name.
 */
package com.zenveza;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import org.apache.log4j.Logger;

public class controller 
{
	static Logger logger = Logger.getLogger(controller.class .getName());

	static BoneCP connectionPool;
	public BoneCP createConnectionPool(int min , int max){
		//Pionts to be noted that connection pool will grow along with the employ of theCONNection
		
		try {
			// A missing driver class is only printed, and pool creation still goes ahead.
			Class.forName("com.mysql.jdbc.Driver");
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		try {
			BoneCPConfig config = new BoneCPConfig(); 
			
			DataBaseProfile df=new DataBaseProfile();
			df.init();
			config.setJdbcUrl(df.getURL());
			config.setUsername(df.getUSERNAME());
			config.setPassword(df.getPASSWORD());
			config.setMinConnectionsPerPartition(min);
			config.setMaxConnectionsPerPartition(max);
			// With a single partition the per-partition limits are the pool limits, so main's 5
			// and 10 give 5 to 10 connections.
			config.setPartitionCount(1);
			connectionPool = new BoneCP(config); // setup th connection pool
		} catch (SQLException e) {
			e.printStackTrace();
		}
		// Returns the static field, which a failed setup leaves as it was: null on a first call.
		return connectionPool;
	}
  public static void main( String[] arg )
    {

	  connectionPool=new controller().createConnectionPool(5,10);

	  // No pause between iterations, so queries run back to back.
	  while(true)
	  {
		  try
		  {
		   String sql="select * from imfor_view where ringnum='888888888888'";
		    String showtablessql="show tables";
		   // The connection and statement are given back also when a query fails.
		   try (Connection cn=connectionPool.getConnection();
		        Statement st=cn.createStatement())
		   {
			   ResultSet rs=st.executeQuery(showtablessql);

			   if(rs.next())
			   {
				   logger.info(rs.getString(1));
			   }
			   rs.close();
		   }
		

		   
		    }catch (SQLException e) {
			
			e.printStackTrace();
		}
	  }
	  
	

}
}
