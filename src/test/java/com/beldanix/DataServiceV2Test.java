/*
 * Tests DataServiceV2 end to end: one service thread for the whole class polls race_controller,
 * and each test inserts its own race, waits for the paged v2 files in the working folder and
 * parses them. cleanUp runs both before the service starts and after all tests.
 */
package com.beldanix;

import static com.beldanix.TestSupport.*;
import static org.junit.Assert.*;

import java.io.File;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the DataServiceV2 start on a daemon thread and reads the v2 files it writes.
 */
public class DataServiceV2Test {

	@BeforeClass
	public static void startService() throws Exception {
		cleanUp();
		// The expected speeds below carry these labels, so they go in before the service thread
		// starts.
		sql("insert into race_flag values ('0', 'KM'), ('1', 'MPM'), ('2', 'DQ')");
		Thread service = new Thread(() -> DataServiceV2.main(new String[0]));
		service.setDaemon(true);
		service.start();
	}

	@AfterClass
	public static void cleanUp() throws Exception {
		sql("delete from race_flag where FLAG in ('0', '1', '2')");
		for (String race : new String[] { "V2R1", "V2G1", "V2S1" }) {
			removeRace(race);
		}
	}

	@Test
	public void startedRaceIsPagedAndRewrittenOnlyWhenItsCountChanges() throws Exception {
		// Rows 0 to 148 give speeds 1000 to 1148 with FLAG i % 3: row 0 shows "1000 KM", row 1
		// "1001 MPM".
		addArrivals("V2R1", 0, 149);
		// This extra row must stay off the pages: recs is 149, not 150, and page 2 ends at
		// ring148.
		sql("insert into imfor_view (RaceId, PigOwner, FLAG, Speed, RingNum, gradeid) values ('V2R1', 'x', '0', '1', '888888888888', 500)");
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9101, 'V2R1', 150, '3', 'imfor_view', 1)");

		// 149 rows at 100 a page: 100 on page 1, 49 on page 2.
		JSONObject page1 = awaitPage("json_imfor_view_3_V2R1_1h.v2.data", 10000);
		JSONObject page2 = awaitPage("json_imfor_view_3_V2R1_2h.v2.data", 2000);
		assertNotNull(page1);
		assertNotNull(page2);
		JSONArray rows = (JSONArray) page1.get("data");
		assertEquals(100, rows.size());
		assertEquals(149L, page1.get("recs"));
		assertEquals(1L, page1.get("pageid"));
		JSONObject first = (JSONObject) rows.get(0);
		assertEquals("owner0", first.get("pigowner"));
		assertEquals("1000 KM", first.get("speed"));
		assertEquals("1001 MPM", ((JSONObject) rows.get(1)).get("speed"));
		assertEquals("", first.get("cometime"));
		JSONArray rest = (JSONArray) page2.get("data");
		assertEquals(49, rest.size());
		assertEquals(2L, page2.get("pageid"));
		assertEquals("ring148", ((JSONObject) rest.get(48)).get("ringnum"));

		// An unchanged count writes nothing.
		new File("json_imfor_view_3_V2R1_1h.v2.data").delete();
		assertNull(awaitPage("json_imfor_view_3_V2R1_1h.v2.data", 1500));

		// A changed count rewrites the pages within a few intervals of the configured 500 ms.
		addArrivals("V2R1", 149, 1);
		sql("update race_controller set recnum = 151 where id = 9101");
		page1 = awaitPage("json_imfor_view_3_V2R1_1h.v2.data", 4000);
		assertNotNull("rewrite waited for more than 4 s", page1);
		assertEquals(150L, page1.get("recs"));
		assertEquals(50, ((JSONArray) awaitPage("json_imfor_view_3_V2R1_2h.v2.data", 1000).get("data")).size());
	}

	@Test
	public void gpBsxxRaceGivesPagesAndAllFileAndRewritesFromTheOldLastPage() throws Exception {
		// Ranks 1 to 120 with hm "7"; odd ranks get dybz "2", even ranks "1", which picks the
		// ringnum column checked below.
		addGpRows("V2G1", "5", 1, 120);
		sql("update gp_bsxx set gcsj = '' where bs_bh = 'V2G1' and hdmc = 102");
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9102, 'V2G1', 120, '5', 'gp_bsxx', 1)");

		// The all file holds every row, with the page count as pageid: 120 rows make 2 pages.
		JSONObject all = awaitPage("json_gp_bsxx_5_V2G1_all_h.v2.data", 10000);
		assertNotNull(all);
		assertEquals("true", all.get("first"));
		assertEquals(120L, all.get("recs"));
		assertEquals(2L, all.get("pageid"));
		assertEquals(120, ((JSONArray) all.get("data")).size());
		JSONObject page2 = awaitPage("json_gp_bsxx_5_V2G1_2h.v2.data", 1000);
		JSONArray rows = (JSONArray) page2.get("data");
		assertEquals(20, rows.size());
		JSONObject row = (JSONObject) rows.get(0);
		assertEquals("101", row.get("rank"));
		// Rank 101 has gcsj "10:00:01X" and hm "7"; its dybz 2 shows g_dzzhh, while rank 102 with
		// dybz 1 shows g_zhh.
		assertEquals("10:00:01007", row.get("cometime"));
		assertEquals("dzzhh101", row.get("ringnum"));
		assertEquals("free101", row.get("A"));
		// Column A passes through; B, never filled, comes out empty.
		assertEquals("", row.get("B"));
		assertEquals("zhh102", ((JSONObject) rows.get(1)).get("ringnum"));
		// An empty gcsj leaves the padded hm alone.
		assertEquals("007", ((JSONObject) rows.get(1)).get("cometime"));
		assertEquals(100, ((JSONArray) awaitPage("json_gp_bsxx_5_V2G1_1h.v2.data", 1000).get("data")).size());

		// A changed count rewrites from the page that held the old last row, 100 rows a page.
		new File("json_gp_bsxx_5_V2G1_1h.v2.data").delete();
		new File("json_gp_bsxx_5_V2G1_2h.v2.data").delete();
		// Ranks 121 to 210: the old last row 120 sat on page 2, so pages 2 and 3 come back while
		// the deleted page 1 must not.
		addGpRows("V2G1", "5", 121, 90);
		sql("update race_controller set recnum = 210 where id = 9102");
		JSONObject page3 = awaitPage("json_gp_bsxx_5_V2G1_3h.v2.data", 4000);
		assertNotNull(page3);
		assertEquals(10, ((JSONArray) page3.get("data")).size());
		assertEquals(210L, page3.get("recs"));
		rows = (JSONArray) awaitPage("json_gp_bsxx_5_V2G1_2h.v2.data", 1000).get("data");
		assertEquals(100, rows.size());
		assertEquals("101", ((JSONObject) rows.get(0)).get("rank"));
		assertFalse(new File("json_gp_bsxx_5_V2G1_1h.v2.data").exists());
		all = awaitPage("json_gp_bsxx_5_V2G1_all_h.v2.data", 1000);
		assertEquals(210, ((JSONArray) all.get("data")).size());
		assertEquals(3L, all.get("pageid"));
	}

	@Test
	public void stoppedOrEmptyRacesWriteNothing() throws Exception {
		addArrivals("V2S1", 0, 3);
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9103, 'V2S1', 3, '1', 'imfor_view', 0)");
		sql("insert into race_controller (id, raceid, recnum, qh, tbname, status) values (9104, 'V2S1', 0, '2', 'imfor_view', 1)");
		assertNull(awaitPage("json_imfor_view_1_V2S1_1h.v2.data", 1500));
		// The first wait already spanned several intervals, so a short check suffices for this
		// race with status 1 but recnum 0.
		assertNull(awaitPage("json_imfor_view_2_V2S1_1h.v2.data", 10));
	}
}
