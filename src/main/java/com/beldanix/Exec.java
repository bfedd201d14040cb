/*
 * Runs one polling round per doit call: it counts a race's rows in a table, compares that with the
 * count stored under key in the table shared through Numtab, and when they differ reads the rows
 * into maps and writes them in pages of 100 as JSON wrapped in mycall(...) to files in the working
 * directory. Rows of gp_bsxx take their own path, with other columns, a rewrite that starts at the
 * page of the old last row, and one more file holding every row. The stored count moves only when
 * every page file was written, so a failed round is retried on the next call.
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
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.log4j.Logger;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class Exec {
	static Logger logger = Logger.getLogger(Exec.class.getName());
	final String filepath = "./";
	public int flag;
	private String key;
	private RaceController mission;
	private int interval;
	private final int IS_START = 1;
	/**
	 * Maps a FLAG value "0" to "6" to the text appended after Speed in each row of the general
	 * path.
	 */
	private final HashMap timeflag;
	/**
	 * Each wrapper holds JSON text that is already serialized. json-simple writes an unknown
	 * object through its toString, so this text lands in the output unquoted, as a nested array
	 * rather than as a string.
	 */
	AtomicReference<String> jsonString = null;
	AtomicReference<String> recString = null;
	AtomicReference<String> allJsonString = null;

	/**
	 * Loaded from ht at the start of doit, then advanced page by page while files are written, so
	 * after a full write it equals the number of rows read.
	 */
	int RecNum = 0;// 总记录条数
	int NumOfExec = 0; // 第几次执行
	/**
	 * Holds the result of the count query. It is set back to RecNum when a query fails, which
	 * turns the write step off.
	 */
	int recNum = 0; // 最新总记录条数
	/**
	 * Kept in fields so the finally block can close whichever statement and result set is open;
	 * each data query replaces the count query's pair.
	 */
	Statement stmt = null;
	ResultSet rs = null;

	Hashtable<String, String> ht = new Hashtable<String, String>();

	Exec(String key, int flag, RaceController mission, HashMap timeflag,
			int interval) {
		this.key = key;
		this.flag = flag;
		this.mission = mission;
		this.timeflag = timeflag;
		this.interval = interval;
		// The shared table from Numtab replaces the one from the field initializer, so counts
		// survive across Exec objects that use the same key.
		ht = Numtab.getHt();
	}

	public void doit() {
		Connection conn = null;
		ArrayList result = new ArrayList();
		try {

			//从容器中取出内容
			RecNum = Integer.parseInt(ht.get(key));
		} catch (Exception e) {
			RecNum = 0;
		}

		// Every table name other than gp_bsxx takes this general path, which filters on raceid,
		// skips one fixed ring number and orders by gradeid.
		if (!mission.getTbname().equals("gp_bsxx")) {
			try {
				// 读取录取信息
				String sql = " select * from "
						+ mission.getTbname() + "  where raceid=?"
						+ " and ringnum <>'888888888888'"
						+ "  ORDER BY  gradeid ASC";
				String sql_num = "select count(*) as num from "
						+ mission.getTbname() + "  where raceid=?"
						+ " and ringnum <>'888888888888'";
				// 连接数据库
				DataBaseConnectionPool ob = DataBaseConnectionPool.getInstance();
				conn = ob.getConnection();
				logger.info("sql=" + sql_num);
				PreparedStatement ps = conn.prepareStatement(sql_num);
				ps.setString(1, mission.getRaceid());
				stmt = ps;
				rs = ps.executeQuery();
				// A count query without grouping yields exactly one row, so next is called once
				// without checking its result.
				rs.next();
				recNum = rs.getInt("num");

				logger.info("new Num = " + recNum + "   old NuM= " + RecNum);
				// Any difference counts, a drop included, so deletions are written out as well.
				if (recNum != RecNum) {
					logger.info("new records com!!");

					// The count statement is closed before stmt is pointed at the data query,
					// because only the current pair gets closed later.
					stmt.close();
					ps = conn.prepareStatement(sql);
					ps.setString(1, mission.getRaceid());
					stmt = ps;
					rs = ps.executeQuery();

					// 逐行读取结果
					logger.info("sql=" + sql);
					int num = 0;
					ArrayList rows = new ArrayList();

					while (rs.next()) {
						// A FLAG outside 0 to 6, or none, gives no label.
						String speed_tmp = "";
						HashMap row = new HashMap();
						row.put("raceid", rs.getString("RaceId"));
						row.put("pigowner", rs.getString("PigOwner"));
						row.put("cotenum", rs.getString("CoteNum"));
						row.put("cometime", rs.getString("ComeTime"));
						row.put("distence", rs.getString("Distence"));
						row.put("flag", rs.getString("FLAG"));
						row.put("qh", rs.getString("QH"));
						row.put("xmbh", rs.getString("XMBH"));
						row.put("mm", rs.getString("MM"));

						// 根据标志,取相应的内容，作为显示
						if ("0".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("0");
						}

						if ("1".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("1");
						}

						if ("2".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("2");
						}
						if ("3".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("3");
						}
						if ("4".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("4");
						}

						if ("5".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("5");
						}

						if ("6".equals(rs.getString("FLAG"))) {
							speed_tmp = (String) this.timeflag.get("6");
						}
						// Speed "12.5" with FLAG "2" gives "12.5 " followed by the text timeflag
						// holds under "2"; with no label the value ends in a space.
						row.put("speed", rs.getString("Speed") + " "
								+ speed_tmp);
						row.put("ringnum", rs.getString("RingNum"));

						rows.add(row);
						num++;
					}
					// result is filled only when the counts differed; otherwise it stays the empty
					// list created at the start of doit.
					result = rows;
					logger.info("size = =====" + num);
				}

				// 关闭

				rs.close();
				// These closes cover the normal path. The finally block closes again, which JDBC
				// treats as a no-op on closed objects, and it also covers a thrown exception.
				stmt.close();
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
				// Nothing read in this round counts: the files and the stored count stay, and the
				// next round reads again.
				recNum = RecNum;
			} finally {

				try {
					if (rs != null) {
						rs.close();
					}

					if (stmt != null) {
						stmt.close();
					}

					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				logger.info("OLD__REC_Num=" + RecNum);

				logger.info("list length=" + result.size());
				logger.info("recNum=" + recNum + "   ====>old_data=" + RecNum);
				// Also reached after a query failure, where recNum was reset so that no file is
				// touched.
				if (recNum != RecNum) {
					// 批量大小
					int bigsize = 100;

					// 总数
					int total = result.size();
					int startIndex = 0; // 从第一条数据开始
					int endIndex = 0;
					int pageid = 0;

					int partNum = 0;
					logger.info("startIndex_v2:" + startIndex + " endIndex_v2:"
							+ endIndex + " partNum:" + partNum);
					// 如果查询结果为空的话,删除对应的文件
					if (result.size() == 0) {
						String filename = null;
						try {
							filename = "json_" + key + "_" + "1" + "h.v2.data";
							logger.info("RedisKey:" + filename);
							File tmp = new File(filepath + filename);
							// 如果该文件已经存在
							if (tmp.exists()) {
								tmp.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("error from del firl:" + filename);
						}

					}

					// Every page is written again from the first row, also when the count fell.
					boolean written = true;
					// Example: 250 rows give pages 1 to 3 holding rows 0-99, 100-199 and 200-249;
					// the last page is short because endIndex is capped at total.
					while (endIndex < total) {
						logger.info("RecNum=" + RecNum + "======");

						// 结束记录号不能超过总数
						endIndex = (endIndex + bigsize > total) ? total : endIndex
								+ bigsize;
						logger.info("total=" + total + "=======++++++=====");
						logger.info("startIndex_v2=" + startIndex
								+ "==================");
						logger.info("endIndex_v2=" + endIndex + "============");

						// 要存储的结果
						List page = result.subList(startIndex, endIndex);
						startIndex = endIndex;
						pageid++;
						RecNum = endIndex;

						jsonString = new AtomicReference<String>(JSONValue
								.toJSONString(page));
						JSONObject obj = new JSONObject();
						obj.put("data", jsonString);
						obj.put("recs", total);
						obj.put("pageid", pageid);
						String filename = null;
						try {
							filename = "json_" + key + "_" + pageid + "h.v2.data";
							logger.info("RedisKey:" + filename);
							File tmp = new File(filepath + filename);
							String prefix = "mycall(";
							// replaceAll swaps each JSON null value for "", so nulls reach the
							// reader as empty strings; text that holds null is kept.
							String result_str = prefix
									+ obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"")
									+ ")";
							// FileOutputStream truncates an existing file, so each page file holds
							// only this round's text.
							try (FileOutputStream out = new FileOutputStream(tmp)) {
								out.write(result_str.getBytes("UTF-8"));
							}
						} catch (Exception e) {
							// A failed page does not stop the loop: later pages are still written,
							// but the stored count stays.
							written = false;
							e.printStackTrace();

							logger.error("error from create file:" + filename);
						}
						logger.info("new_rec_has been added the total rec_num is:"
								+ page.size());
					}
					// Pages past the last one written hold rows of an earlier, larger count.
					for (int n = Math.max(pageid, 1) + 1; new File(filepath + "json_" + key + "_" + n + "h.v2.data").delete(); n++) {
					}

					// 更新oldNum变量--刷新map

					// The stored count is the number of rows actually read, not the count query
					// result. After a failed page it stays, so the next round writes again.
					if (written) {
						ht.remove(key);
						ht.put(key, String.valueOf(total));
					}
					logger.info("oldNum is update to:" + recNum);
				} else
					logger.info("NO_records_comming !!!!,send_old_data_again !!!");

				// Counted whether or not anything was written.
				NumOfExec++;
				logger.info("NumOfExec= " + NumOfExec);
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}

		}
		// gp_bsxx表
		else {

			// Here bs_bh is matched against the race id and gp_bh against qh, and rows are ordered
			// by hdmc.
			try {
				// 读取录取信息
				String sql = " select * from gp_bsxx where bs_bh=?"
						+ "and gp_bh=?"
						+ " ORDER BY  hdmc asc";
				String sql_num = "select count(*) as num from  gp_bsxx where bs_bh=?"
						+ "and gp_bh=?";
				// 连接数据库
				DataBaseConnectionPool ob = DataBaseConnectionPool.getInstance();
				conn = ob.getConnection();
				PreparedStatement ps = conn.prepareStatement(sql_num);
				ps.setString(1, mission.getRaceid());
				ps.setString(2, mission.getQh());
				stmt = ps;
				rs = ps.executeQuery();
				rs.next();
				recNum = rs.getInt("num");
				logger.info("sql=" + sql_num);
				logger.info("new data num=" + recNum);
				if (recNum != RecNum) {
					logger.info("new Num = " + recNum + "   old NuM= " + RecNum);
					logger.info("new records com!!");
					stmt.close();
					ps = conn.prepareStatement(sql);
					ps.setString(1, mission.getRaceid());
					ps.setString(2, mission.getQh());
					stmt = ps;
					rs = ps.executeQuery();
					// 逐行读取结果
					logger.info("sql=" + sql);
					ArrayList rows = new ArrayList();

					while (rs.next()) {
						HashMap row = new HashMap();

						row.put("pigowner", rs.getString("gz_mc"));
						// 毫秒补足3位

						// The last character of gcsj goes; an empty gcsj, or none, leaves "".
						String reale_time = rs.getString("gcsj");
						reale_time = reale_time == null || reale_time.isEmpty() ? ""
								: reale_time.substring(0, reale_time.length() - 1);
						String prefix = "000";
						String prefix1 = "";
						String hm = rs.getString("hm");
						// hm is left-padded with zeros to three characters: hm "7" gives hm_length
						// 2 and prefix1 "00", so cometime ends in "007". hm must be non-null and
						// at most three characters long, or substring throws.
						int hm_length = 3 - hm.length();
						prefix1 = prefix.substring(0, hm_length);
						row.put("cometime", reale_time + prefix1
								+ hm);

						row.put("distence", rs.getString("bsjl"));

						// A dybz other than 1, 2 or 3 leaves ringnum out of the map, so that JSON
						// row has no ringnum key at all.
						if ("1".equals(rs.getString("dybz")))
							row.put("ringnum", rs.getString("g_zhh"));
						if ("2".equals(rs.getString("dybz")))
							row.put("ringnum", rs.getString("g_dzzhh"));
						if ("3".equals(rs.getString("dybz")))
							row.put("ringnum", rs.getString("g_dm"));

						// 速度
						row.put("speed", rs.getString("fxsd"));
						// 名次
						row.put("rank", rs.getString("hdmc"));
						// 分组
						row.put("fz", rs.getString("g_fz"));

						// 自由空间
						row.put("A", rs.getString("A") == null ? ""
								: rs.getString("A"));
						row.put("B", rs.getString("B") == null ? ""
								: rs.getString("B"));
						row.put("C", rs.getString("C") == null ? ""
								: rs.getString("C"));
						row.put("D", rs.getString("D") == null ? ""
								: rs.getString("D"));
						row.put("E", rs.getString("E") == null ? ""
								: rs.getString("E"));
						row.put("F", rs.getString("F") == null ? ""
								: rs.getString("F"));
						row.put("G", rs.getString("G") == null ? ""
								: rs.getString("G"));
						row.put("H", rs.getString("H") == null ? ""
								: rs.getString("H"));
						row.put("I", rs.getString("I") == null ? ""
								: rs.getString("I"));
						row.put("J", rs.getString("J") == null ? ""
								: rs.getString("J"));
						row.put("K", rs.getString("K") == null ? ""
								: rs.getString("K"));
						row.put("L", rs.getString("L") == null ? ""
								: rs.getString("L"));
						row.put("M", rs.getString("M") == null ? ""
								: rs.getString("M"));
						row.put("N", rs.getString("N") == null ? ""
								: rs.getString("N"));
						row.put("O", rs.getString("O") == null ? ""
								: rs.getString("O"));
						row.put("P", rs.getString("P") == null ? ""
								: rs.getString("P"));
						row.put("Q", rs.getString("Q") == null ? ""
								: rs.getString("Q"));
						row.put("R", rs.getString("R") == null ? ""
								: rs.getString("R"));
						row.put("S", rs.getString("S") == null ? ""
								: rs.getString("S"));
						row.put("T", rs.getString("T") == null ? ""
								: rs.getString("T"));

						rows.add(row);

					}

					result = rows;

				}

				// 关闭

				rs.close();
				stmt.close();
				conn.close();
			} catch (SQLException e) {
				e.printStackTrace();
				logger.error(e.getMessage());
				// Nothing read in this round counts: the files and the stored count stay, and the
				// next round reads again.
				recNum = RecNum;
			} finally {

				try {
					if (rs != null) {
						rs.close();
					}

					if (stmt != null) {
						stmt.close();
					}

					if (conn != null) {
						conn.close();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			try {
				logger.info("recNum=" + result.size() + "   ====>old_data="
						+ RecNum);

				// Unlike the general path, earlier full pages are not rewritten; only the page
				// holding the old last row and the pages after it are.
				if (recNum != RecNum) {
					// 批量大小
					int bigsize = 100;

					// 总数
					int total = result.size();
					// Rewriting starts at the page holding the old last row. An old count of 250
					// starts at row 200, and page 3 is the first file written.
					int startIndex = RecNum / bigsize * bigsize; // 从旧记录所在页的起始位置开始
					int endIndex = RecNum;
					int pageid = RecNum / bigsize;

					int partNum = 0;
					logger.info("startIndex_v2:" + startIndex + " endIndex_v2:"
							+ endIndex + " partNum:" + partNum);
					// 如果查询结果为空的话,删除对应的文件
					if (result.size() == 0) {
						String filename = null;
						try {
							filename = "json_" + key + "_" + "1" + "h.v2.data";
							logger.info("RedisKey:" + filename);
							File tmp = new File(filepath + filename);
							// 如果该文件已经存在
							if (tmp.exists()) {
								tmp.delete();
							}
						} catch (Exception e) {
							e.printStackTrace();
							logger.error("error from delfile:" + filename);
						}

					}

					// 如果新获得的数据大于旧数据，就更新

					logger.info("totoal:" + total);

					boolean written = true;
					// When total is not above the old count, endIndex already reaches total, so no
					// page file is written and only the all-rows file below changes.
					while (endIndex < total) {
						// 结束记录号不能超过总数
						endIndex = Math.min(total, (RecNum / bigsize + 1) * bigsize);
						logger.info("total=" + total + "============");
						logger.info("startIndex_v2=" + startIndex
								+ "==================");
						logger.info("endIndex_v2=" + endIndex + "============");

						// 要存储的结果
						List page = result.subList(startIndex, endIndex);
						startIndex = endIndex;
						RecNum = endIndex;
						pageid++;

						jsonString = new AtomicReference<String>(JSONValue
								.toJSONString(page));
						JSONObject obj = new JSONObject();
						obj.put("data", jsonString);
						// recs here is the count query's result, while the all-rows file below
						// uses the number of rows read.
						obj.put("recs", recNum);
						obj.put("pageid", pageid);
						String filename = null;
						try {
							filename = "json_" + key + "_" + pageid + "h.v2.data";
							String prefix = "mycall(";
							String result_str = prefix
									+ obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"")
									+ ")";
							logger.info("RedisKey:" + filename);
							File tmp = new File(filepath + filename);
							try (FileOutputStream out = new FileOutputStream(tmp)) {
								out.write(result_str.getBytes("UTF-8"));
							}
						} catch (Exception e) {
							written = false;
							e.printStackTrace();
							logger.error("error from create file:" + filename);
						}

						logger.info("new_rec_has been added the total rec_num is:"
								+ page.size());

					}

					// 最后,再创建一个文件,存储全部数据
					allJsonString = new AtomicReference<String>(JSONValue
							.toJSONString(result));
					JSONObject obj = new JSONObject();
					obj.put("first", "true");
					obj.put("data", allJsonString);
					obj.put("recs", total);
					obj.put(
							"pageid",
							total / bigsize + 1);
					String filename = null;
					filename = "json_" + key + "_" + "all_h" + ".v2.data";
					String prefix = "mycall(";
					String result_str = prefix
							+ obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"") + ")";
					File tmp = new File(filepath + filename);
					// This write has no catch of its own. A failure skips the count update below, so
					// the next run handles the same rows again, as it does after a failed page.
					try (FileOutputStream out = new FileOutputStream(tmp)) {
						out.write(result_str.getBytes("UTF-8"));
					}

					// This path stores the count query's result, not the number of rows read as
					// the general path does.
					if (written) {
						ht.remove(key);
						ht.put(key, String.valueOf(recNum));
					}
				} else
					logger.info("NO_records_comming !!!!,send_old_data_again !!!");

				NumOfExec++;
				logger.info("NumOfExec= " + NumOfExec);
			} catch (Exception e) {
				logger.error(e.getMessage());
				e.printStackTrace();
			}

		}

	}
}
