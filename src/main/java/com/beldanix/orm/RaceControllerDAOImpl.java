/*
 * Maps RaceController beans to rows of the race_controller table with plain JDBC prepared
 * statements. Each operation prepares its statement on a connection the caller passes in, binds
 * values by position in the column order of the SQL constants, runs it, and closes the statement
 * and any result set in a finally block. The connection itself is never closed, so its lifetime
 * and any transaction stay with the caller. Single-row load maps rows through getResults, while
 * findAll goes through fetchMultipleResults and populateDto, which skip missing columns. Close
 * failures are swallowed so they cannot replace the outcome of the main statement.
 */
package com.beldanix.orm;

import com.beldanix.RaceController;
import com.beldanix.RaceControllerKey;
import com.beldanix.dao.RaceControllerDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class RaceControllerDAOImpl implements RaceControllerDAO
{
    /**
     * Selects every column, and populateDto then reads them by name rather than by position.
     */
    private static final String SQL_SELECT_ALL = "SELECT * FROM race_controller";
    /**
     * Placeholder order here must match the parameter indexes used in create; the id is written
     * explicitly rather than generated by the database.
     */
    private static final String SQL_INSERT = "INSERT INTO race_controller (id, raceid, endtime, recnum, qh, tbname, refresh, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
    private static final String SQL_SELECT = "SELECT id, raceid, endtime, recnum, qh, tbname, refresh, status FROM race_controller WHERE id = ?";
    /**
     * The id comes last because it binds the WHERE clause, so update sets it as parameter 8 after
     * the seven data columns.
     */
    private static final String SQL_UPDATE = "UPDATE race_controller SET raceid = ?, endtime = ?, recnum = ?, qh = ?, tbname = ?, refresh = ?, status = ? WHERE id = ?";
    private static final String SQL_DELETE = "DELETE FROM race_controller WHERE id = ?";

    @Override
	public void create(RaceController bean, Connection conn) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(SQL_INSERT);
            ps.setInt(1, bean.getId());

            ps.setString(2, bean.getRaceid());

            // The end time is converted to a Timestamp through its millisecond value. A null end
            // time is stored as SQL NULL, because calling getTime on null would fail.
            if (bean.getEndtime() != null)
            {
                ps.setTimestamp(3, new java.sql.Timestamp(bean.getEndtime().getTime()));
            }
            else
            {
                ps.setTimestamp(3, null);
            }

            ps.setInt(4, bean.getRecnum());

            ps.setString(5, bean.getQh());

            ps.setString(6, bean.getTbname());

            ps.setInt(7, bean.getRefresh());

            ps.setInt(8, bean.getStatus());

            // Any SQLException from the insert, such as a duplicate id, propagates after the
            // finally block has closed the statement.
            ps.executeUpdate();
        }
        finally
        {
            close(ps);
        }
    }

    @Override
	public RaceController load(RaceControllerKey key, Connection conn) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(SQL_SELECT);
            ps.setInt(1, key.getId());
            rs = ps.executeQuery();
            // Only the first mapped row is returned, and no matching row gives null rather than an
            // exception.
            List results = getResults(rs);
            if (results.size() > 0)
            {
                return (RaceController) results.get(0);
            }
            else
            {
                return null;
            }
        }
        finally
        {
            // The result set is closed before the statement that produced it.
            close(rs);
            close(ps);
        }
    }

    @Override
	public void update(RaceController bean, Connection conn) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(SQL_UPDATE);
            ps.setString(1, bean.getRaceid());

            if (bean.getEndtime() != null)
            {
                ps.setTimestamp(2, new java.sql.Timestamp(bean.getEndtime().getTime()));
            }
            else
            {
                ps.setTimestamp(2, null);
            }

            ps.setInt(3, bean.getRecnum());

            ps.setString(4, bean.getQh());

            ps.setString(5, bean.getTbname());

            ps.setInt(6, bean.getRefresh());

            ps.setInt(7, bean.getStatus());

            // The row count from executeUpdate is ignored, so updating an id that has no row ends
            // without error and changes nothing.
            ps.setInt(8, bean.getId());

            ps.executeUpdate();
        }
        finally
        {
            close(ps);
        }
    }

    @Override
	public void delete(RaceControllerKey key, Connection conn) throws SQLException
    {
        PreparedStatement ps = null;
        try
        {
            ps = conn.prepareStatement(SQL_DELETE);
            ps.setInt(1, key.getId());

            // As with update, the affected row count is discarded, so deleting an id that has no
            // row is not reported.
            ps.executeUpdate();
        }
        finally
        {
            close(ps);
        }
    }

    /**
     * Reads every row into a new bean by column name. Unlike populateDto, a column missing from
     * the result throws SQLException here. SQL NULL in an int column comes back from getInt as 0.
     */
    private List getResults(ResultSet rs) throws SQLException
    {
        List results = new ArrayList();
        while (rs.next())
        {
            RaceController bean = new RaceController();

            bean.setId(rs.getInt("id"));
            bean.setRaceid(rs.getString("raceid"));
            bean.setEndtime( rs.getTimestamp("endtime"));
            bean.setRecnum(rs.getInt("recnum"));
            bean.setQh(rs.getString("qh"));
            bean.setTbname(rs.getString("tbname"));
            bean.setRefresh(rs.getInt("refresh"));
            bean.setStatus(rs.getInt("status"));

            results.add(bean);
        }
        return results;
    }

    /**
     * Closes quietly, so a close failure inside a finally block cannot mask the exception or
     * return value of the main statement. Null is accepted because the statement may never have
     * been prepared.
     */
    private void close(Statement stmt)
    {
        if (stmt != null)
        {
            try
            {
                stmt.close();
            }
            catch (SQLException e)
            {
                // quiet
            }
        }
    }

    private void close(ResultSet rs)
    {
        if (rs != null)
        {
            try
            {
                rs.close();
            }
            catch (SQLException e)
            {
                // quiet
            }
        }
    }

    @Override
	public RaceController[] findAll(Connection conn) throws SQLException
    {
        PreparedStatement ps = null;
        ResultSet rs = null;
        try
        {
            ps = conn.prepareStatement(SQL_SELECT_ALL);
            rs = ps.executeQuery();
            return fetchMultipleResults(rs);
        }
        catch (SQLException e)
        {
           // SQL errors are rethrown as a new SQLException with a prefixed message, keeping the
           // original as the cause.
           throw new SQLException("SQLException: " + e.getMessage(), e);
        }
        catch (Exception e)
        {
            // Any other exception, such as a runtime error while mapping rows, is also converted
            // into an SQLException for the caller.
            throw new SQLException("Exception: " + e.getMessage(), e);
        }
        finally
        {
            // Errors while closing are discarded. If the result set fails to close, the statement
            // is not closed. The connection stays open for the caller.
            try
            {
                if (rs != null)
                {
                    rs.close();
                }
                if (ps != null)
                {
                    ps.close();
                }
            }
            catch (Exception e)
            {
            }
        }
    }

    /**
     * Never returns null: an empty result set gives a zero-length array, in contrast to load,
     * which returns null when no row matches.
     */
    protected RaceController[] fetchMultipleResults(ResultSet rs) throws SQLException
    {

        ArrayList results = new ArrayList();
        //process the ResultSet
        while (rs.next())
        {
            RaceController dto = new RaceController();
            populateDto(dto, rs);
            results.add(dto);
        }
        // The list is copied into a typed array sized to the row count, so three rows give an
        // array of length 3.
        RaceController ret[] = new RaceController[results.size()];
        results.toArray(ret);
        return ret;

    }

    /**
     * Each column is read in its own try block, so a column absent from the result set leaves only
     * that field unset while the remaining fields still load. Reference columns map SQL NULL to
     * null.
     */
    protected static void populateDto(RaceController dto, ResultSet rs) throws SQLException
    {
        try{
            dto.setRaceid(rs.getString("raceid"));
            if( rs.wasNull() ){
                dto.setRaceid(null);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setEndtime(rs.getTimestamp("endtime"));
            if( rs.wasNull() ){
                dto.setEndtime(null);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setTbname(rs.getString("tbname"));
            if( rs.wasNull() ){
                dto.setTbname(null);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setQh(rs.getString("qh"));
            if( rs.wasNull() ){
                dto.setQh(null);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setId(rs.getInt("id"));
            // SQL NULL in the int columns becomes 0, so a null and a stored zero cannot be told
            // apart afterwards.
            if( rs.wasNull() ){
                dto.setId(0);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setStatus(rs.getInt("status"));
            if( rs.wasNull() ){
                dto.setStatus(0);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setRefresh(rs.getInt("refresh"));
            if( rs.wasNull() ){
                dto.setRefresh(0);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
        try{
            dto.setRecnum(rs.getInt("recnum"));
            if( rs.wasNull() ){
                dto.setRecnum(0);
            }
        }catch(Exception ignore){
            //ignore, just means the column was not found
        }
    }

}
