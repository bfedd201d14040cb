/*
 * Drives Runner and RunnerV2 directly, with no race_controller row and no polling service, each on
 * its own daemon thread with a 200 ms interval over one scratch table. Runner writes .data files
 * and RunnerV2 .v2.data files under the same key, and the test checks both against one set of
 * rows.
 */
package com.beldanix;

import static com.beldanix.TestSupport.*;
import static org.junit.Assert.*;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.junit.AfterClass;
import org.junit.Test;

/**
 * Runs the thread variants Runner and RunnerV2 on one race and reads the files they write.
 */
public class RunnerTest {

	@AfterClass
	public static void cleanUp() throws Exception {
		removeRace("BU1");
		sql("drop table if exists brace");
	}

	private static String speed(String file, int row) throws Exception {
		return (String) ((JSONObject) ((JSONArray) awaitPage(file, 5000).get("data")).get(row)).get("speed");
	}

	@Test
	public void runnersWriteARowWithoutFlagAndKeepTheirPagesWhileTheRowsCannotBeRead() throws Exception {
		raceTable("brace");
		// The second row's NULL FLAG gets no label, so its speed is "900" alone, while FLAG 1
		// appends "MPM".
		sql("insert into brace (RaceId, FLAG, Speed, RingNum, gradeid) values ('BU1', '1', 950, 'r1', 1), ('BU1', NULL, 900, 'r2', 2)");
		RaceController race = new RaceController();
		race.setRaceid("BU1");
		race.setQh("4");
		race.setTbname("brace");
		HashMap<String, String> labels = new HashMap<String, String>();
		labels.put("1", "MPM");
		Runner runner = new Runner("brace_4_BU1", RunStatus.START, race, labels, 200);
		RunnerV2 runnerV2 = new RunnerV2("brace_4_BU1", RunStatus.START, race, labels, 200);
		for (Runnable r : new Runnable[] { runner, runnerV2 }) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			t.start();
		}

		assertEquals("950MPM", speed("json_brace_4_BU1_1h.data", 0));
		assertEquals("900", speed("json_brace_4_BU1_1h.data", 1));
		assertEquals("950MPM", speed("json_brace_4_BU1_1h.v2.data", 0));
		assertEquals("900", speed("json_brace_4_BU1_1h.v2.data", 1));

		// While Speed is renamed the new row can be counted but not read; both files must still
		// exist after 1.5 s.
		insertWhileRowsCannotBeRead("brace", "Speed", "DOUBLE",
				"insert into brace (RaceId, FLAG, RingNum, gradeid) values ('BU1', '1', 'r3', 3)",
				"json_brace_4_BU1_1h.data", "json_brace_4_BU1_1h.v2.data");
		// Once the column is back, each runner rewrites its page with the third row: recs 3.
		assertEquals(3L, awaitPage("json_brace_4_BU1_1h.data", 4000).get("recs"));
		assertEquals(3L, awaitPage("json_brace_4_BU1_1h.v2.data", 4000).get("recs"));
		runner.flag = RunStatus.STOP;
		runnerV2.flag = RunStatus.STOP;
	}
}
