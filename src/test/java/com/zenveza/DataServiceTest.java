/*
 * Tests DataService end to end: its main loop runs once for the class on a daemon thread and hands
 * each race_controller row to RunerOneX, whose pages land as json files in the working folder.
 * Each test adds its own rows and waits for, or against, those files.
 */
package com.zenveza;

import static com.beldanix.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the DataService start on a daemon thread and reads the files RunerOneX writes.
 */
public class DataServiceTest {

	@BeforeClass
	public static void startService() throws Exception {
		cleanUp();
		// doini loads race_flag once, at the top of main, so the labels must be in place before
		// the thread starts; later inserts would not be seen.
		sql("insert into race_flag values ('0', 'KM'), ('1', 'MPM'), ('2', 'DQ')");
		Thread service = new Thread(() -> DataService.main(new String[0]));
		service.setDaemon(true);
		// main loops forever; the daemon flag keeps that thread from holding the JVM open after
		// the tests.
		service.start();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("delete from race_flag where FLAG in ('0', '1', '2')");
		for (String race : new String[] { "ZR1", "ZG1", "ZS1", "ZT1" }) {
			removeRace(race);
		}
		sql("drop table if exists zrace");
	}

	@Test
	public void startedRaceIsPagedRewrittenWhenItsCountChangesAndRemovedWhenEmpty() throws Exception {
		// Ranks 1 to 100 give speeds 1001 to 1100 with FLAG i % 3; 100 % 3 = 1 gives "1100MPM" and
		// 98 % 3 = 2 gives "1098DQ".
		addArrivals("ZR1", 1, 100);
		// Fewer digits than the others' speeds, yet the slowest: last only if Speed sorts as a number.
		sql("insert into imfor_view (RaceId, FLAG, Speed) values ('ZR1', '1', '987.5')");
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9201, 'ZR1', 101, '3', 'imfor_view', 1)");

		// DataService builds the key as tbname_qh_raceid, here imfor_view_3_ZR1, which names the
		// files; 101 rows split into 100 on page 1 and 1 on page 2.
		JSONObject page1 = awaitPage("json_imfor_view_3_ZR1_1h.data", 10000);
		JSONObject page2 = awaitPage("json_imfor_view_3_ZR1_2h.data", 2000);
		assertNotNull(page1);
		JSONArray rows = (JSONArray) page1.get("data");
		assertEquals(100, rows.size());
		assertEquals(101L, page1.get("recs"));
		// Ordered by Speed, highest first; FLAG 1 to 4 appends its label with no space.
		assertEquals("1100MPM", ((JSONObject) rows.get(0)).get("speed"));
		assertEquals("1098DQ", ((JSONObject) rows.get(2)).get("speed"));
		assertEquals(2L, page2.get("pageid"));
		JSONArray rows2 = (JSONArray) page2.get("data");
		assertEquals(1, rows2.size());
		assertEquals("987.5MPM", ((JSONObject) rows2.get(0)).get("speed"));

		new File("json_imfor_view_3_ZR1_1h.data").delete();
		assertNull(awaitPage("json_imfor_view_3_ZR1_1h.data", 1500));

		// recnum in race_controller stays 101; the rewrite with recs 102 follows from the new
		// imfor_view row alone.
		addArrivals("ZR1", 101, 1);
		page1 = awaitPage("json_imfor_view_3_ZR1_1h.data", 4000);
		assertNotNull(page1);
		assertEquals(102L, page1.get("recs"));

		// When the race's rows are withdrawn, its first page is removed.
		sql("delete from imfor_view where RaceId = 'ZR1'");
		File first = new File("json_imfor_view_3_ZR1_1h.data");
		for (long end = System.currentTimeMillis() + 4000; first.exists() && System.currentTimeMillis() < end;) {
			Thread.sleep(50);
		}
		assertFalse(first.exists());
	}

	@Test
	public void raceWithARowWithoutFlagIsPagedAndKeptWhileItsRowsCannotBeRead() throws Exception {
		raceTable("zrace");
		// The nullable FLAG from raceTable lets the second row have no label, so its speed is
		// "900" alone.
		sql("insert into zrace (RaceId, FLAG, Speed) values ('ZT1', '1', 950), ('ZT1', NULL, 900)");
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9204, 'ZT1', 2, '4', 'zrace', 1)");

		JSONArray rows = (JSONArray) awaitPage("json_zrace_4_ZT1_1h.data", 10000).get("data");
		assertEquals("950MPM", ((JSONObject) rows.get(0)).get("speed"));
		assertEquals("900", ((JSONObject) rows.get(1)).get("speed"));

		insertWhileRowsCannotBeRead("zrace", "Speed", "DOUBLE", "insert into zrace (RaceId, FLAG) values ('ZT1', '2')",
				"json_zrace_4_ZT1_1h.data");
		assertEquals(3L, awaitPage("json_zrace_4_ZT1_1h.data", 4000).get("recs"));
	}

	@Test
	public void gpBsxxRaceIsPagedAndKeptWhileItsRowsCannotBeRead() throws Exception {
		// Rank 1 gets gcsj "10:00:01X", hm "7" and dybz "2", giving cometime "10:00:017" and
		// ringnum from g_dzzhh.
		addGpRows("ZG1", "5", 1, 2);
		sql("update gp_bsxx set gcsj = '' where bs_bh = 'ZG1' and hdmc = 2");
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9202, 'ZG1', 2, '5', 'gp_bsxx', 1)");

		JSONObject page = awaitPage("json_gp_bsxx_5_ZG1_1h.data", 10000);
		assertNotNull(page);
		JSONObject row = (JSONObject) ((JSONArray) page.get("data")).get(0);
		assertEquals("10:00:017", row.get("cometime"));
		assertEquals("dzzhh1", row.get("ringnum"));
		assertEquals("1", row.get("rank"));
		// An empty gcsj leaves hm alone.
		assertEquals("7", ((JSONObject) ((JSONArray) page.get("data")).get(1)).get("cometime"));

		// hdmc is renamed and the new row sets none, so the race's count rises to 3 while its rows
		// cannot be read.
		insertWhileRowsCannotBeRead("gp_bsxx", "hdmc", "INT",
				"insert into gp_bsxx (bs_bh, gp_bh, gcsj, hm, dybz) values ('ZG1', '5', '10:00:09X', '7', '1')",
				"json_gp_bsxx_5_ZG1_1h.data");
		assertEquals(3L, awaitPage("json_gp_bsxx_5_ZG1_1h.data", 4000).get("recs"));
	}

	@Test
	public void stoppedRaceWritesNothing() throws Exception {
		addArrivals("ZS1", 0, 3);
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9203, 'ZS1', 3, '1', 'imfor_view', 0)");
		// Status 0 writes nothing although the race has rows.
		assertNull(awaitPage("json_imfor_view_1_ZS1_1h.data", 1500));
	}
}
