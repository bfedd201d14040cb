/*
 * Polls a database for one race every interval ms and, when its row count changes, rewrites that
 * race's data as paged JSON files named json_<key>_<n>h.data. Each round of run opens a pooled
 * connection and counts the rows. It reads the full ordered rows only when the count differs from
 * RecNum, maps each row to a HashMap and writes pages of 100 rows, each wrapped in mycall(...).
 * The gp_bsxx table is queried by raceid and qh with its own column mapping; any other table is
 * queried by raceid alone. The loop ends once another thread sets flag to a value other than
 * IS_START.
 */
package com.beldanix;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

/*
 * Runner is a thread class. It queries the database every interval ms and generates json files which record the data of its race id.
 */

public class Runner implements Runnable {
	static Logger logger = Logger.getLogger(DataServiceV2.class.getName());
	public volatile int flag; // if this flag = 0 the thread is end
	private String key;
	private RaceController mission; // query settings of the race tracked by this thread

	private int interval;
	/**
	 * The loop in run keeps going only while flag equals this value.
	 */
	private final int IS_START = 1; // 1. start to work 0.close the running
	/**
	 * Maps FLAG values "1" to "4" to the suffix appended to speed. The map passed in is held by
	 * reference.
	 */
	private final HashMap timeflag;

	AtomicReference<String> jsonString = null; // thread safe
	/**
	 * Count of the last published data. It starts at 0, so a race with no rows writes nothing
	 * until rows appear.
	 */
	int RecNum = 0; // record old number
	int NumOfExec = 0;// number of polling rounds run so far

	/**
	 * Count read in the current round. The file stage compares it with RecNum.
	 */
	int recNum = 0;

	/**
	 * These are fields so that the finally block can close whichever statement and result set are
	 * current.
	 */
	Statement stmt = null;
	ResultSet rs = null;

	/**
	 * For run to loop, status must equal IS_START; myinterval is the sleep in ms between rounds.
	 */
	Runner(String infokey, int status, RaceController task, HashMap hm,
			int myinterval) {
		key = infokey;
		flag = status;
		mission = task;
		timeflag = hm;
		interval = myinterval;
	}

	@Override
	public void run() {
		Connection con = null;

		ArrayList list = null;
		// flag is checked only at the top of each round, so a stop takes effect after the current
		// round and its sleep.
		while (flag == IS_START) {
			// This list is new and empty each round and is filled only when the count changed and
			// the read succeeded.
			list = new ArrayList();
			String sql, NumSql;
			if (!(mission.getTbname().equals("gp_bsxx"))) {

				try {
					// The table name is joined into the SQL text, while raceid is bound as a
					// string parameter.
					sql = " select * from " + mission.getTbname()
							+ "  where raceid=? ORDER BY  Speed DESC";
					NumSql = "select count(*) as num from "
							+ mission.getTbname() + "  where raceid=?";
					DataBaseConnectionPool db = DataBaseConnectionPool
							.getInstance();
					con = db.getConnection();
					PreparedStatement numStmt = con.prepareStatement(NumSql);
					stmt = numStmt;
					numStmt.setString(1, String.valueOf(mission.getRaceid()));
					rs = numStmt.executeQuery();
					// count(*) always returns exactly one row, so next() is not checked.
					rs.next();
					recNum = rs.getInt("num");

					logger.info("sql=" + NumSql);
					logger.info("new data num=" + recNum);
					// Rows are read only when the count differs, so rows that change while the
					// count stays the same are not picked up.
					if (recNum != RecNum) {
						logger.info("new Num = " + recNum + "   old NuM= "
								+ RecNum);
						logger.info("new records com!!");

						// The count statement is closed before stmt is reassigned, because the
						// finally block only closes the statement stmt holds last.
						stmt.close();
						PreparedStatement listStmt = con.prepareStatement(sql);
						stmt = listStmt;
						listStmt.setString(1, String.valueOf(mission.getRaceid()));
						rs = listStmt.executeQuery();

						logger.info("sql=" + sql);

						int size = 0;
						ArrayList mylist = new ArrayList();
						while (rs.next()) {
							// This local shadows the field flag. It holds the speed suffix looked
							// up in timeflag for FLAG values "1" to "4"; any other FLAG, or none,
							// gives "".
							String flag = "";

							HashMap hm = new HashMap();

							// The map keys become the JSON field names; each value is read as a
							// string.
							hm.put("raceid", rs.getString("RaceId"));
							hm.put("pigowner", rs.getString("PigOwner"));

							hm.put("cotenum", rs.getString("CoteNum"));
							hm.put("cometime", rs.getString("ComeTime"));
							hm.put("distence", rs.getString("Distence"));
							hm.put("flag", rs.getString("FLAG"));
							hm.put("qh", rs.getString("QH"));
							hm.put("xmbh", rs.getString("XMBH"));
							hm.put("mm", rs.getString("MM"));
							if ("1".equals(rs.getString("FLAG"))) {
								flag = (String) timeflag.get("1");
							}
							if ("2".equals(rs.getString("FLAG"))) {
								flag = (String) timeflag.get("2");
							}
							if ("3".equals(rs.getString("FLAG"))) {
								flag = (String) timeflag.get("3");
							}
							if ("4".equals(rs.getString("FLAG"))) {
								flag = (String) timeflag.get("4");
							}
							// If timeflag has no entry for the matched FLAG, the lookup yields
							// null and the concatenation appends the text null.
							hm.put("speed", rs.getString("Speed") + flag);
							hm.put("ringnum", rs.getString("RingNum"));
							mylist.add(hm);
							size++;
						}
						list = mylist;
						logger.info("size = =====" + size);
					}
					rs.close();
					stmt.close();
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					// Nothing read in this round counts, so the files and RecNum stay and the
					// next round reads again.
					recNum = RecNum;
				} finally {
					// Closing JDBC objects that are already closed has no effect, so this repeat
					// close is harmless after a normal round.
					try {
						if (rs != null)
							rs.close();
						if (stmt != null)
							stmt.close();
						if (con != null)
							con.close();

					} catch (Exception e) {
						e.printStackTrace();

					}
				}

				// Runs after a failed read as well; recNum then equals RecNum, so only the log
				// line is written.
				try {

					logger.info("OLD__REC_Num=" + RecNum);
					logger.info("list length=" + list.size());
					logger.info("recNum=" + recNum + "   ====>old_data="
							+ RecNum);

					if (recNum != RecNum) {
						int startIndex = 0;
						int endIndex = 0;
						// With 250 rows the loop gives endIndex 100, 200, 250, so parts 1 to 3
						// hold 100, 100 and 50 rows.
						int step = 100;
						int partNum = 0;
						int total = list.size();
						int pageid = 1;
						boolean written = true;
						if (total == 0) {

							try {
								// The count fell from nonzero to zero, so part 1 is removed; the
								// loop after the pages removes the higher-numbered parts.
								File delfile = new File("json_" + key + "_"
										+ "1" + "h.data");
								if (delfile.exists()) {
									delfile.delete();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						while (endIndex < total) {
							endIndex = endIndex + step > total ? total : endIndex
									+ step;
							logger.info("startIndex=" + startIndex + "==================");
							logger.info("endIndex=" + endIndex + "============");
							// subList is a view of list, serialized right away before list
							// changes.
							List ll = list.subList(startIndex, endIndex);
							startIndex = endIndex;
							partNum++;
							// Replaced on every page, so after the loop it holds the text of the
							// last page only.
							jsonString = new AtomicReference(
									JSONValue.toJSONString(ll));

							JSONObject obj = new JSONObject();

							// json-simple writes a value of a type it does not know through its
							// toString, and AtomicReference gives its held text. So data holds the
							// page array as raw JSON, not as a quoted string.
							obj.put("data", jsonString);

							// recs carries the total count, not the page size; pageid counts from
							// 1 and matches partNum.
							obj.put("recs", recNum);
							obj.put("pageid", pageid);

							pageid++;
							try {
								File file = new File("json_" + key + "_"
										+ partNum + "h.data");

								try (FileOutputStream fops = new FileOutputStream(file)) {
									// The JSON is wrapped as mycall(...). Each JSON null value is
									// replaced, so null column values come out as empty strings.
									fops.write(("mycall(" + obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"") + ")").getBytes("UTF-8"));
								}
							} catch (Exception e) {
								// One failed page keeps RecNum unchanged, so the next round sees a
								// difference and rewrites every page.
								written = false;
								e.printStackTrace();
							}

							logger.info("new_rec_has been added the total rec_num is:" + ll.size());
						}

						// Pages past the last one written hold rows of an earlier, larger count.
						for (int n = Math.max(partNum, 1) + 1; new File("json_" + key + "_" + n + "h.data").delete(); n++) {
						}
						// RecNum is updated only after every page is written, so the next round
						// compares against the count that was published.
						if (written) {
							RecNum = recNum;
						}
					} else {
						logger.info("NO_records_comming !!!!,send_old_data_again !!!");
					}
					// Counts every round that reaches the file stage, whether or not anything was
					// written.
					NumOfExec++;

					logger.info("NumOfExec= " + NumOfExec);

				} catch (Exception e) {

					logger.error(e.getMessage());
					e.printStackTrace();

				}

			}
			else {

				try {

					// The race id and qh are both bound, and rows are ordered by hdmc.
					sql = " select * from gp_bsxx where bs_bh=? and gp_bh=? ORDER BY  hdmc asc";
					NumSql = "select count(*) as num from  gp_bsxx where bs_bh=? and gp_bh=?";
					DataBaseConnectionPool db = DataBaseConnectionPool
							.getInstance();
					con = db.getConnection();
					PreparedStatement numStmt = con.prepareStatement(NumSql);
					stmt = numStmt;
					numStmt.setString(1, String.valueOf(mission.getRaceid()));
					numStmt.setString(2, String.valueOf(mission.getQh()));
					rs = numStmt.executeQuery();
					rs.next();
					recNum = rs.getInt("num");

					logger.info("sql=" + NumSql);
					logger.info("new data num=" + recNum);
					if (recNum != RecNum) {
						logger.info("new Num = " + recNum + "   old NuM= "
								+ RecNum);
						logger.info("new records com!!");

						stmt.close();
						PreparedStatement listStmt = con.prepareStatement(sql);
						stmt = listStmt;
						listStmt.setString(1, String.valueOf(mission.getRaceid()));
						listStmt.setString(2, String.valueOf(mission.getQh()));
						rs = listStmt.executeQuery();

						logger.info("sql=" + sql);

						int size = 0;
						ArrayList mylist = new ArrayList();
						while (rs.next()) {
							// 包装数据到json 中
							HashMap hm = new HashMap();
							hm.put("pigowner", rs.getString("gz_mc"));
							// The gcsj value feeds cometime below.
							String gcsj = rs.getString("gcsj");
							// The last character of gcsj is dropped and hm is appended to form
							// cometime. An empty gcsj, or none, gives hm alone.
							String cometime = gcsj == null || gcsj.isEmpty() ? "" : gcsj.substring(0, gcsj.length() - 1);
							// For example, gcsj "abcX" and hm "Y" give "abcY".
							cometime = cometime + rs.getString("hm");
							hm.put("cometime", cometime);
							hm.put("distence", rs.getString("bsjl"));
							// A dybz other than "1" to "3" puts no ringnum, so that key is absent
							// from the row's JSON object.
							if ("1".equals(rs.getString("dybz"))) {
								hm.put("ringnum", rs.getString("g_zhh"));
							}
							if ("2".equals(rs.getString("dybz"))) {
								hm.put("ringnum", rs.getString("g_dzzhh"));
							}
							if ("3".equals(rs.getString("dybz"))) {
								hm.put("ringnum", rs.getString("g_dm"));
							}
							hm.put("speed", rs.getString("fxsd"));
							hm.put("rank", rs.getString("hdmc"));
							hm.put("fz", rs.getString("g_fz"));
							mylist.add(hm);
							size++;
						}
						list = mylist;
						logger.info("size = =====" + size);
					}
					rs.close();
					stmt.close();
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					// Nothing read in this round counts, so the files and RecNum stay and the
					// next round reads again.
					recNum = RecNum;
				} finally {
					try {
						if (rs != null)
							rs.close();
						if (stmt != null)
							stmt.close();
						if (con != null)
							con.close();

					} catch (Exception e) {
						e.printStackTrace();

					}
				}

				try {

					logger.info("OLD__REC_Num=" + RecNum);
					logger.info("list length=" + list.size());
					logger.info("recNum=" + recNum + "   ====>old_data="
							+ RecNum);

					if (recNum != RecNum) {
						int startIndex = 0;
						int endIndex = 0;
						int step = 100;
						int partNum = 0;
						int total = list.size();
						int pageid = 1;
						boolean written = true;
						// When the count drops to zero, part 1 is removed here and any higher
						// parts by the delete loop below.
						if (total == 0) {

							try {
								File delfile = new File("json_" + key + "_"
										+ "1" + "h.data");
								if (delfile.exists()) {
									delfile.delete();
								}

							} catch (Exception e) {
								e.printStackTrace();
							}

						}
						while (endIndex < total) {
							endIndex = endIndex + step > total ? total : endIndex
									+ step;
							logger.info("startIndex=" + startIndex + "==================");
							logger.info("endIndex=" + endIndex + "============");
							List ll = list.subList(startIndex, endIndex);
							startIndex = endIndex;
							partNum++;
							jsonString = new AtomicReference(
									JSONValue.toJSONString(ll));

							JSONObject obj = new JSONObject();

							obj.put("data", jsonString);

							obj.put("recs", recNum);
							obj.put("pageid", pageid);

							pageid++;
							try {
								File file = new File("json_" + key + "_"
										+ partNum + "h.data");

								try (FileOutputStream fops = new FileOutputStream(file)) {
									fops.write(("mycall(" + obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"") + ")").getBytes("UTF-8"));
								}
							} catch (Exception e) {
								written = false;
								e.printStackTrace();
							}

							logger.info("new_rec_has been added the total rec_num is:" + ll.size());
						}
						// Deletion stops at the first number whose file is missing. For example,
						// after 350 rows (4 parts) fall to 150 rows (2 parts), parts 3 and 4 are
						// deleted and the loop stops at 5.
						for (int n = Math.max(partNum, 1) + 1; new File("json_" + key + "_" + n + "h.data").delete(); n++) {
						}
						if (written) {
							RecNum = recNum;
						}
					} else {
						logger.info("NO_records_comming !!!!,send_old_data_again !!!");
					}
					NumOfExec++;

					logger.info("NumOfExec= " + NumOfExec);

				} catch (Exception e) {

					logger.error(e.getMessage());
					e.printStackTrace();

				}

			}

			try {
				// The sleep follows every round, including failed ones. An interrupt is only
				// logged, and the loop goes on until flag changes.
				Thread.sleep(interval);
				logger.info("i am sleepping .... i will work in " + interval + " ms");
			} catch (InterruptedException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
			}
		}

	}

}
