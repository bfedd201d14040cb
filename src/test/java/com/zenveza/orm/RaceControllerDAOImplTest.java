/*
 * Exercises RaceControllerDAOImpl against race_controller with ids 9301 and 9302, on a connection
 * the test opens and closes itself. One test walks a bean through create, load, update, findAll, a
 * null end time and delete; the other inserts a row with SQL and checks that findAll reads it back
 * without closing the connection.
 */
package com.zenveza.orm;

import static com.beldanix.TestSupport.connection;
import static com.beldanix.TestSupport.sql;
import static org.junit.Assert.*;

import com.zenveza.RaceController;
import com.zenveza.RaceControllerKey;
import com.zenveza.dao.RaceControllerDAO;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;

public class RaceControllerDAOImplTest {
	private final RaceControllerDAO dao = new RaceControllerDAOImpl();

	/**
	 * Runs after each test, so a failed assertion still leaves no row behind to clash with the
	 * next create.
	 */
	@After
	public void cleanUp() throws Exception {
		sql("delete from race_controller where id in (9301, 9302)");
	}

	private static RaceController race(int id, String raceid, int status) {
		RaceController bean = new RaceController();
		bean.setId(id);
		bean.setRaceid(raceid);
		bean.setEndtime(java.sql.Timestamp.valueOf("2026-05-01 10:30:00"));
		bean.setRecnum(12);
		bean.setQh("3");
		bean.setTbname("imfor_view");
		bean.setRefresh(30);
		bean.setStatus(status);
		return bean;
	}

	/** The end time keeps its time of day through create, load and update, on one connection. */
	@Test
	public void createLoadUpdateFindAllAndDelete() throws Exception {
		RaceController bean = race(9301, "DAO1", 1);
		try (Connection conn = connection()) {
			dao.create(bean, conn);
			// assertEquals compares with RaceController.equals, so every field set in race must
			// come back from load.
			assertEquals(bean, dao.load(bean.getKeyObject(), conn));

			bean.setRecnum(40);
			bean.setStatus(0);
			bean.setEndtime(java.sql.Timestamp.valueOf("2026-05-02 18:45:00"));
			dao.update(bean, conn);
			assertEquals(bean, dao.load(bean.getKeyObject(), conn));

			List<String> found = new ArrayList<String>();
			for (RaceController r : dao.findAll(conn)) {
				if (r.getId() == 9301) {
					found.add(r.getRaceid() + "/" + r.getRecnum() + "/" + r.getStatus() + "/" + r.getEndtime());
				}
			}
			// Only row 9301 is collected; Timestamp.toString adds the ".0" fraction to the stored
			// time.
			assertEquals("[DAO1/40/0/2026-05-02 18:45:00.0]", found.toString());

			bean.setEndtime(null);
			dao.update(bean, conn);
			assertNull(dao.load(bean.getKeyObject(), conn).getEndtime());
			dao.delete(bean.getKeyObject(), conn);
			// load returns null once the row is gone.
			assertNull(dao.load(bean.getKeyObject(), conn));
		}
	}

	@Test
	public void findAllLeavesTheCallersConnectionOpenAndKeepsTheTimeOfDay() throws Exception {
		sql("insert into race_controller (id, raceid, endtime, recnum, status) values (9302, 'DAO2', '2026-05-01 10:30:00', 5, 1)");
		RaceController found = null;
		try (Connection conn = connection()) {
			for (RaceController r : dao.findAll(conn)) {
				if (r.getId() == 9302) {
					found = r;
				}
			}
			assertFalse(conn.isClosed());
		}
		assertEquals(java.sql.Timestamp.valueOf("2026-05-01 10:30:00"), found.getEndtime());
		assertEquals(9302, found.getKeyObject().getId());
	}
}
