/*
 * Runs the Runner thread variant directly on two races, a scratch table with a nullable FLAG and
 * gp_bsxx, each on its own daemon thread with a 200 ms interval. The test reads their .data pages,
 * then makes the scratch table's rows unreadable for a while and checks that the page stays and is
 * rewritten afterwards.
 */
package com.zenveza;

import static com.beldanix.TestSupport.*;
import static org.junit.Assert.*;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs the thread variant Runner on a race table and on gp_bsxx and reads the files it writes.
 */
public class RunnerTest {

	@AfterClass
	public static void cleanUp() throws Exception {
		removeRace("ZU1");
		removeRace("ZU2");
		sql("drop table if exists zurace");
	}

	/**
	 * Builds the key as tbname_qh_raceid, as DataService does, which names the json files; only
	 * FLAG "1" has a label.
	 */
	private static Runner start(String raceid, String qh, String tbname) {
		RaceController race = new RaceController();
		race.setRaceid(raceid);
		race.setQh(qh);
		race.setTbname(tbname);
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("1", "MPM");
		Runner runner = new Runner(tbname + "_" + qh + "_" + raceid, RunStatus.START, race, labels, 200);
		Thread t = new Thread(runner);
		t.setDaemon(true);
		t.start();
		return runner;
	}

	private static JSONObject row(String file, int row) throws Exception {
		return (JSONObject) ((JSONArray) awaitPage(file, 5000).get("data")).get(row);
	}

	@Test
	public void rowsWithoutFlagOrGcsjAreWrittenAndPagesStayWhileTheRowsCannotBeRead() throws Exception {
		raceTable("zurace");
		sql("insert into zurace (RaceId, PigOwner, FLAG, Speed) values ('ZU1', 'Bonnull', '1', 950), ('ZU1', 'b', NULL, 900)");
		addGpRows("ZU2", "6", 1, 1);
		// With gcsj empty, the gp row's cometime is hm alone, "7".
		sql("update gp_bsxx set gcsj = '' where bs_bh = 'ZU2'");
		Runner race = start("ZU1", "4", "zurace");
		Runner gp = start("ZU2", "6", "gp_bsxx");

		// Text that holds null is written as it is.
		assertEquals("Bonnull", row("json_zurace_4_ZU1_1h.data", 0).get("pigowner"));
		assertEquals("950MPM", row("json_zurace_4_ZU1_1h.data", 0).get("speed"));
		assertEquals("900", row("json_zurace_4_ZU1_1h.data", 1).get("speed"));
		assertEquals("7", row("json_gp_bsxx_6_ZU2_1h.data", 0).get("cometime"));

		insertWhileRowsCannotBeRead("zurace", "Speed", "DOUBLE", "insert into zurace (RaceId, FLAG) values ('ZU1', '1')",
				"json_zurace_4_ZU1_1h.data");
		assertEquals(3L, awaitPage("json_zurace_4_ZU1_1h.data", 4000).get("recs"));
		// Stores STOP in both runners' flag only after the assertions, leaving them started with
		// START until then.
		race.flag = RunStatus.STOP;
		gp.flag = RunStatus.STOP;
	}
}
