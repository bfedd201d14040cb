package com.beldanix;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

/**
 * Database rows and result files for the tests, which run in a working folder of their own.
 */
public final class TestSupport {

	private TestSupport() {
	}

	public static Connection connection() {
		DataBaseConnectionPool.getInstance();
		return DataBaseConnectionPool.getConnection();
	}

	public static void sql(String sql, Object... values) throws Exception {
		try (Connection conn = connection(); PreparedStatement ps = conn.prepareStatement(sql)) {
			for (int i = 0; i < values.length; i++) {
				ps.setObject(i + 1, values[i]);
			}
			ps.executeUpdate();
		}
	}

	/** Adds count rows of race raceid to imfor_view, numbered from first, FLAG cycling 0 to 2. */
	public static void addArrivals(String raceid, int first, int count) throws Exception {
		for (int i = first; i < first + count; i++) {
			sql("insert into imfor_view (RaceId, PigOwner, FLAG, Speed, RingNum, gradeid) values (?, ?, ?, ?, ?, ?)",
					raceid, "owner" + i, String.valueOf(i % 3), String.valueOf(1000 + i), "ring" + i, i);
		}
	}

	/** Adds count gp_bsxx rows of race bsbh, group gpbh, ranked from first, hm one digit long. */
	public static void addGpRows(String bsbh, String gpbh, int first, int count) throws Exception {
		for (int i = first; i < first + count; i++) {
			sql("insert into gp_bsxx (bs_bh, gp_bh, hdmc, gz_mc, gcsj, hm, dybz, g_zhh, g_dzzhh, fxsd, A) values (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
					bsbh, gpbh, i, "owner" + i, "10:00:0" + (i % 10) + "X", "7", i % 2 == 0 ? "1" : "2",
					"zhh" + i, "dzzhh" + i, String.valueOf(1300 + i), "free" + i);
		}
	}

	/** Creates race table name anew, laid out as imfor_view but with a FLAG that may be null. */
	public static void raceTable(String name) throws Exception {
		sql("drop table if exists " + name);
		sql("create table " + name + " like imfor_view");
		sql("alter table " + name + " modify FLAG VARCHAR(8) NULL");
	}

	/**
	 * Runs insert while column of table is renamed, so that a race's rows can be counted but not
	 * read; checks that the files stay meanwhile, then deletes them and names the column back.
	 */
	public static void insertWhileRowsCannotBeRead(String table, String column, String type, String insert,
			String... files) throws Exception {
		sql("alter table " + table + " change " + column + " " + column + "_off " + type);
		try {
			sql(insert);
			Thread.sleep(1500);
			for (String name : files) {
				if (!new File(name).delete()) {
					throw new AssertionError(name + " went while the rows could not be read");
				}
			}
		} finally {
			sql("alter table " + table + " change " + column + "_off " + column + " " + type);
		}
	}

	public static void removeRace(String raceid) throws Exception {
		sql("delete from race_controller where raceid = ?", raceid);
		sql("delete from imfor_view where RaceId = ?", raceid);
		sql("delete from gp_bsxx where bs_bh = ?", raceid);
		deleteFiles(raceid);
	}

	/** Waits up to millis for the file to exist and returns the JSON inside mycall(...), or null. */
	public static JSONObject awaitPage(String name, long millis) throws Exception {
		File file = new File(name);
		long end = System.currentTimeMillis() + millis;
		while (!file.exists() && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		if (!file.exists()) {
			return null;
		}
		Thread.sleep(100);
		String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
		if (!text.startsWith("mycall(") || !text.endsWith(")")) {
			throw new AssertionError(name + " is not a mycall(...) file: " + text);
		}
		return (JSONObject) new JSONParser().parse(text.substring(7, text.length() - 1));
	}

	/** Deletes the result files in the working folder whose name holds raceid. */
	public static void deleteFiles(String raceid) {
		File[] files = new File(".").listFiles((dir, name) -> name.startsWith("json_") && name.contains(raceid));
		for (File f : files) {
			f.delete();
		}
	}
}
