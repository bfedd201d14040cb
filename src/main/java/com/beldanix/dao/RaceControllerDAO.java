/*
 * Declares the persistence operations for RaceController records, each run on a JDBC connection
 * that the caller opens and supplies.
 */
package com.beldanix.dao;

import com.beldanix.RaceController;
import com.beldanix.RaceControllerKey;

import java.sql.Connection;
import java.sql.SQLException;

public interface RaceControllerDAO
{
    // DML methods
    void create(RaceController bean, Connection conn) throws SQLException;

    RaceController load(RaceControllerKey key, Connection conn) throws SQLException;

    void update(RaceController bean, Connection conn) throws SQLException;

    void delete(RaceControllerKey key, Connection conn) throws SQLException;

    RaceController[] findAll(Connection conn) throws SQLException;
}
