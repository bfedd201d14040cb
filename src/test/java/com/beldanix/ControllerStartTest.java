/*
 * Checks that each controller main class, started in its own JVM with the test classpath, logs an
 * INFO line naming one of the local database's tables. The helper spawns the process, scans its
 * merged output for up to 30 seconds, and kills the child in the finally block whether the check
 * passed or failed.
 */
package com.beldanix;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts each database check as the README does, in a child java process, and reads its log.
 */
public class ControllerStartTest {

	private static void assertLogsATableName(String mainClass) throws Exception {
		String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), mainClass)
				.redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream(), "UTF-8"))) {
			long end = System.currentTimeMillis() + 30000;
			String line;
			// readLine blocks, so the 30 s limit is checked only between lines; a silent child
			// holds the loop until it writes a line or exits.
			while ((line = out.readLine()) != null && System.currentTimeMillis() < end) {
				if (line.matches(".*INFO " + mainClass + " +- (gp_bsxx|imfor_view|race_controller|race_flag)")) {
					return;
				}
			}
			fail(mainClass + " logged no table name of the local database");
		} finally {
			child.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void beldanixControllerLogsATableName() throws Exception {
		assertLogsATableName("com.beldanix.controller");
	}

	@Test
	public void zenvezaControllerLogsATableName() throws Exception {
		assertLogsATableName("com.zenveza.controller");
	}
}
