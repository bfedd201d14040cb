/*
 * Builds one BoneCP pool, with a single partition, from the JDBC settings that DataBaseProfile
 * reads, and hands out connections from it. getInstance must run first, since the private
 * constructor is what fills the static connectionPool that the static getConnection and stop then
 * use.
 */
package com.beldanix;

import com.jolbox.bonecp.BoneCP;
import com.jolbox.bonecp.BoneCPConfig;

import java.sql.Connection;
import java.sql.SQLException;

import org.apache.log4j.Logger;

public class DataBaseConnectionPool {
	static Logger logger = Logger.getLogger(DataBaseConnectionPool.class
			.getName());
	// Connection pool built from the JDBC settings of DataBaseProfile
	static BoneCP connectionPool;
	private static DataBaseConnectionPool instance;

	private DataBaseConnectionPool() {
		DataBaseProfile df = new DataBaseProfile();
		df.init();
		try {
			logger.info("DIVER:" + df.getDRIVER());
			Class.forName(df.getDRIVER()); // 加载驱动程序
		} catch (Exception e) {
			e.printStackTrace();
			// If the driver class cannot be loaded, the constructor returns before a pool is built
			// and connectionPool stays null. getInstance still keeps the instance, so no later
			// call builds the pool again.
			return;
		}
		try {
			BoneCPConfig config = new BoneCPConfig(); // Create a new
														// configuration
														// object
			config.setJdbcUrl(df.getURL());
			config.setUsername(df.getUSERNAME()); // Set the username
			config.setPassword(df.getPASSWORD()); // Set the password

			// Pool size from the profile, with fallbacks if it cannot be parsed
			try {
				// getMin returns "2" and getMax returns "4", so both parses succeed and the pool
				// holds 2 to 4 connections in its one partition. The 30 and 60 fallbacks apply
				// only if a parse throws.
				config.setMinConnectionsPerPartition(Integer
						.parseInt(DataBaseProfile.getMin()));
				logger.info(Integer.parseInt(DataBaseProfile.getMin()));

			} catch (Exception e) {
				e.printStackTrace();
				config.setMinConnectionsPerPartition(30);
				logger.info("!Error getting MinConnctinos, Minconnections:30");
			}
			try {
				config.setMaxConnectionsPerPartition(Integer
						.parseInt(DataBaseProfile.getMax()));
				logger.info(Integer.parseInt(DataBaseProfile.getMax()));

			} catch (Exception e) {
				e.printStackTrace();
				config.setMaxConnectionsPerPartition(60);
				logger.info("!Error getting MaxConnctinos, Maxconnections:60");
			}
			config.setPartitionCount(1);

			connectionPool = new BoneCP(config); // setup the connection pool
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取数据库连接
	 */
	public synchronized static Connection getConnection() {
		Connection connection = null;
		try {
			// When the pool throws SQLException, the trace is printed and null is returned, so
			// callers must check the result before use.
			connection = connectionPool.getConnection(); // fetch a connection
		} catch (SQLException e) {

			e.printStackTrace();
		}
		return connection;
	}

	/**
	 * 服务停止，清理连接池
	 */
	public static void stop() {
		connectionPool.shutdown();
	}

	/**
	 * 获取连接池实例
	 */
	public synchronized static DataBaseConnectionPool getInstance() {
		if (instance == null) {
			instance = new DataBaseConnectionPool();
		}

		return instance;
	}
}
