package com.zenveza.dao;

import com.zenveza.RaceController;
import com.zenveza.RaceControllerKey;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Rows of race_controller keyed by id. The caller supplies the connection and closes it;
 * RaceControllerDAOImpl leaves it open.
 */
public interface RaceControllerDAO {
	void create(RaceController	bean,Connection conn) throws SQLException;
	RaceController load(RaceControllerKey key,Connection conn) throws SQLException;
	void update(RaceController bean, Connection conn) throws SQLException;
	void delete(RaceControllerKey key, Connection conn) throws SQLException;
	RaceController[] findAll(Connection conn) throws SQLException;
}
