/*
 * Maps rows of the race_controller table to RaceController beans and back using JDBC prepared
 * statements on a connection the caller owns. Each method prepares one statement from the SQL
 * constants at the end, binds the bean or key by position, and closes its own statement and result
 * set in a finally block. Reads go through two mappers: load uses getResults, whose column errors
 * propagate, while findAll uses fetchMultipleResults and populateDto, which skip any column that
 * fails to read.
 */
package com.zenveza.orm;

import com.zenveza.RaceController;
import com.zenveza.RaceControllerKey;
import com.zenveza.dao.RaceControllerDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RaceControllerDAOImpl implements RaceControllerDAO {
   
   /**
    * Creates a new object in the database.
    */
   @Override
   public void create(RaceController bean,Connection conn) throws SQLException {
      PreparedStatement ps = null;
      try {
         // conn is left open here, as in every method of this class.
         ps = conn.prepareStatement(SQL_INSERT);
         // Positions 1 to 8 follow the column list of SQL_INSERT, so adding a column means
         // changing the SQL and these indexes together.
         ps.setInt(1, bean.getId());
         ps.setString(2, bean.getRaceid());
         if (bean.getEndtime() != null) {
            // setTimestamp sends an SQL TIMESTAMP, so the time of day of endtime is stored too.
            ps.setTimestamp(3, new java.sql.Timestamp(bean.getEndtime().getTime()));                        
         } else {
            // A null endtime is bound as SQL NULL rather than dereferenced.
            ps.setTimestamp(3, null);
         }
         ps.setInt(4, bean.getRecnum());
         ps.setString(5, bean.getQh());
         ps.setString(6, bean.getTbname());
         ps.setInt(7, bean.getRefresh());
         ps.setInt(8, bean.getStatus());
         ps.executeUpdate();
      } finally {
         close(ps);
      }
   }
   
   /**
    * Loads one row from the database.
    */
   @Override
   public RaceController load(RaceControllerKey key,Connection conn) throws SQLException {
      PreparedStatement ps = null;
      ResultSet rs = null;
      try {
         ps = conn.prepareStatement(SQL_SELECT);
         ps.setInt(1, key.getId());
         rs = ps.executeQuery();
         List results = getResults(rs);
         // Only the first row is returned. When no row has the id, the result is null rather than
         // an exception, so callers must check it.
         return (RaceController)(results.size() > 0 ? results.get(0) : null);
      } finally {
         close(rs);
         close(ps);
      }
   }
   
   /**
    * Updates a single row in the database.
    */
   @Override
   public void update(RaceController bean, Connection conn) throws SQLException {
      PreparedStatement ps = null;
      try {
         ps = conn.prepareStatement(SQL_UPDATE);
         ps.setString(1, bean.getRaceid());
         if (bean.getEndtime() != null) {
            ps.setTimestamp(2, new java.sql.Timestamp(bean.getEndtime().getTime()));                        
         } else {
            ps.setTimestamp(2, null);
         }
         ps.setInt(3, bean.getRecnum());
         ps.setString(4, bean.getQh());
         ps.setString(5, bean.getTbname());
         ps.setInt(6, bean.getRefresh());
         ps.setInt(7, bean.getStatus());
         // The id goes last because it fills the WHERE placeholder after the seven SET columns of
         // SQL_UPDATE. The id itself is never changed by update.
         ps.setInt(8, bean.getId());
         ps.executeUpdate();
      } finally {
         close(ps);
      }
   }
   
   /**
    * Deletes a single row in the database.
    */
   @Override
   public void delete(RaceControllerKey key, Connection conn) throws SQLException {
      PreparedStatement ps = null;
      try {
         ps = conn.prepareStatement(SQL_DELETE);
         ps.setInt(1, key.getId());
         ps.executeUpdate();
      } finally {
         close(ps);
      }
   }
   
   /**
    * Collects the results from a ResultSet into a List of RaceController 
    * objects.  Note that this method does not close the ResultSet.
    */
   private List getResults(ResultSet rs) throws SQLException {
      List results = new ArrayList();
      RaceController bean = null;
      // Columns are read by name, so they need not follow the order of the SELECT. A NULL int
      // column comes back as 0 from getInt.
      while (rs.next()) {
         bean = new RaceController();
         bean.setId(rs.getInt("id"));
         bean.setRaceid(rs.getString("raceid"));
         bean.setEndtime(rs.getTimestamp("endtime"));
         bean.setRecnum(rs.getInt("recnum"));
         bean.setQh(rs.getString("qh"));
         bean.setTbname(rs.getString("tbname"));
         bean.setRefresh(rs.getInt("refresh"));
         bean.setStatus(rs.getInt("status"));
         results.add(bean);
      }
      return (results);
   }
   
   private void close(Statement stmt) {
      if (stmt != null) {
         // A failure while closing is swallowed, so it never replaces the result or the exception
         // of the calling method.
         try { stmt.close(); } catch (SQLException e) {}
      }
   }
   
   private void close(ResultSet rs) {
      if (rs != null) {
         try { rs.close(); } catch (SQLException e) {}
      }
   } 
   
   /**
 * Finds all records of the table. The given connection stays open for the caller.
 */
@Override
public RaceController[] findAll(Connection conn) throws SQLException {
	PreparedStatement ps = null;
	ResultSet rs = null;
	
	try {
		ps = conn.prepareStatement(SQL_SELECT_ALL);
		rs = ps.executeQuery();
		return fetchMultipleResults(rs);
		
	} catch (SQLException e) {
		// Every failure leaves as an SQLException whose message starts with "SQLException: " or
		// "Exception: " and whose cause is the original, so callers handle only one checked type.
		throw new SQLException("SQLException: " + e.getMessage(), e);	
	} catch (Exception e) {
		throw new SQLException("Exception: " + e.getMessage(), e);	
	} finally {
		try {
			if (rs != null) rs.close();
			if (ps != null) ps.close();
		} catch (Exception ignored) {
		}
	}
}

protected RaceController[] fetchMultipleResults(ResultSet rs) throws SQLException {
	ArrayList results = new ArrayList();
	while (rs.next()) {
		RaceController dto = new RaceController();
		populateDto(dto,rs);
		results.add(dto);
	}
	// No rows give a zero-length array rather than null, so callers can read its length directly.
	RaceController ret[] = new RaceController[results.size()];
	results.toArray(ret);
	return ret;
}

protected static void populateDto(RaceController dto,ResultSet rs) throws SQLException { 	
		// Each column is read in its own try, so a missing or unreadable column leaves that field
		// as the new RaceController holds it while the rest still load. The wasNull checks map SQL
		// NULL to null for strings and to 0 for ints.
		try { dto.setRaceid(rs.getString("raceid")); if (rs.wasNull()) { dto.setRaceid(null); } } catch (Exception ignore) { }
		try { dto.setEndtime(rs.getTimestamp("endtime")); if (rs.wasNull()) { dto.setEndtime(null); } } catch (Exception ignore) { }
		try { dto.setTbname(rs.getString("tbname")); if (rs.wasNull()) { dto.setTbname(null); } } catch (Exception ignore) { }	
		try { dto.setQh(rs.getString("qh")); if (rs.wasNull()) { dto.setQh(null); } } catch (Exception ignore) { }
		try { dto.setId(rs.getInt("id")); if (rs.wasNull()) { dto.setId(0); } } catch (Exception ignore) { }
		try { dto.setStatus(rs.getInt("status")); if (rs.wasNull()) { dto.setStatus(0); } } catch (Exception ignore) { }
		try { dto.setRefresh(rs.getInt("refresh")); if (rs.wasNull()) { dto.setRefresh(0); } } catch (Exception ignore) { }
		try { dto.setRecnum(rs.getInt("recnum")); if (rs.wasNull()) { dto.setRecnum(0); } } catch (Exception ignore) { }
}

   /**
    * SELECT * returns every column, and the mappers pick out the eight they need by name.
    */
   private static final String SQL_SELECT_ALL = "SELECT * FROM race_controller";
   private static final String SQL_INSERT = 
      "INSERT INTO race_controller " +
      "(id, raceid, endtime, recnum, qh, tbname, refresh, status)" +
      " VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
   
   private static final String SQL_SELECT = 
      "SELECT id, raceid, endtime, recnum, qh, tbname, refresh, status" +
      " FROM race_controller WHERE id = ?";
   
   private static final String SQL_UPDATE = 
      "UPDATE race_controller SET " +
      "raceid = ?, endtime = ?, recnum = ?, qh = ?, tbname = ?, refresh = ?, status = ? " +
      "WHERE id = ?";
   
   private static final String SQL_DELETE =
      "DELETE FROM race_controller WHERE id = ?";

}
