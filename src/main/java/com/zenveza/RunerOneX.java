/*
 * Polls one race's result rows and publishes them as paged JSONP data files. The constructor
 * stores the task, run flag, suffix map and interval, then runs doJob once. With flag 1, each run
 * counts the matching rows. Only when that count differs from the one stored for key in returnNum
 * does the run read every row into a map, write pages of 100 rows to json_<key>_<n>h.data, delete
 * higher page files and store the new count. The gp_bsxx table has its own query, parameters and
 * column mapping. Every other table uses the mission's tbname with raceid.
 */
package com.zenveza;

import com.beldanix.DataBaseConnectionPool;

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

/**
 * 程序启用时内部生成的一个进程，用于管理每场直播的独立配置
 */
public class RunerOneX{
	
	 static Logger logger = Logger.getLogger(DataService.class.getName());
	/** 运行标记**/
	public int flag;
	/** 任务key**/
	private String key;
	private RaceController mission;
	/** 间隔时间**/
	private int interval;
	
	/**
	 * Equals RunStatus.START. doJob does nothing for any other flag.
	 */
	private final int IS_START = 1;
	
	/** 时间标志**/
	private final HashMap timeflag;

	/**
	 * Replaced for each page, so after a run it holds only the last page's JSON text.
	 */
	AtomicReference<String> jsonString =null;
	
	int RecNum=0;
	
	
	/**
	 * Counts runs that finish the write step without an exception, whether or not files changed.
	 * It only grows and is logged.
	 */
	int NumOfExec=0;
	
	/**
	 * Row count from the latest count query. It is also written into each page as recs.
	 */
	int recNum=0;
	
	/**
	 * Kept as fields so the finally block closes whichever statement and result set were opened
	 * last.
	 */
	Statement stmt = null;

	ResultSet rs = null;
	
	/**
	 * 创建一个新的实例 RunerOneX，并立即执行一次任务
	 * @param infokey
	 * @param status
	 * @param task
	 * @param hm
	 * @param myinterval
	 */
	RunerOneX(String infokey, int status, RaceController task, HashMap hm,int myinterval)  {
		// The constructor ends by calling doJob, so building an instance with flag 1 already
		// queries the database and may write files.
		key=infokey;
		this.flag =status;
		this.mission=task;
		this.timeflag=hm;
		this.interval=myinterval;
		this.doJob();
	}
	
	

	/**
	 * 查询数据库，查看是否有更新数据，如果有则分页写入数据文件
	 */
	public void doJob() {
		/*
		 * 数据库连接
		 */
		Connection con = null;
		
		/*
		 * 仅在运行状态为启动时执行
		 */
		if (flag == IS_START){
			// 准备结果容器
			ArrayList list = new ArrayList();
			String sql;
			String NumSql;
			
			// tbname must be non-null here, since equals is called on it.
			if(!mission.getTbname().equals("gp_bsxx")){
				/*
				 * 组织查询语句
				 */
				try{
					// A JDBC parameter can't stand for a table name, so tbname is joined into the
					// text and only raceid is bound. Speed DESC puts the fastest rows first.
					sql = " select * from " + mission.getTbname() + "  where raceid=? ORDER BY  Speed DESC";
					NumSql="select count(*) as num from " + mission.getTbname() + "  where raceid=?";
					
					/*
					 * 获取连接
					 */
					DataBaseConnectionPool.getInstance();
					con = DataBaseConnectionPool.getConnection();
					PreparedStatement numStmt = con.prepareStatement(NumSql);
					numStmt.setString(1, mission.getRaceid());
					stmt = numStmt;
					rs = numStmt.executeQuery();
					// A count(*) query always returns exactly one row, so the result of next is
					// not checked.
					rs.next();
					recNum=rs.getInt("num");
					logger.info("sql="+NumSql);
					logger.info("new data num="+recNum);
					// Rows are read only when the count changed. Otherwise list stays empty, and
					// the write step below skips too because it makes the same comparison.
					if( recNum!=returnNum.getRnumber(key)){
						//遍历结果集
						logger.info("new Num = "+recNum+"   old NuM= "+returnNum.getRnumber(key));
						logger.info("new records com!!");
						// The count query's objects are closed before the fields move to the list
						// query's, because the finally block sees only the latest ones.
						rs.close();
						stmt.close();
						PreparedStatement listStmt = con.prepareStatement(sql);
						listStmt.setString(1, mission.getRaceid());
						stmt = listStmt;
						rs = listStmt.executeQuery();
						logger.info("sql="+sql);
						int size = 0;
						ArrayList mylist = new ArrayList();
						while (rs.next()) {
							// This local shadows the field flag. It is set for each row, so a row
							// whose FLAG is not 1 to 4, or has none, gets no suffix.
							String flag="";
							HashMap hm = new HashMap();
							hm.put("raceid", rs.getString("RaceId"));
							hm.put("pigowner", rs.getString("PigOwner"));
							hm.put("cotenum", rs.getString("CoteNum"));
							hm.put("cometime", rs.getString("ComeTime"));
							hm.put("distence", rs.getString("Distence"));
							hm.put("flag", rs.getString("FLAG"));

							hm.put("qh", rs.getString("QH"));

							hm.put("xmbh", rs.getString("XMBH"));

							hm.put("mm", rs.getString("MM"));
							// A FLAG of 1 to 4 takes its suffix from timeflag and appends it to
							// the speed text. For example, Speed "1200" with the entry "A" for "2"
							// gives "1200A".
							if ("1".equals(rs.getString("FLAG")))
								flag = (String) timeflag.get("1");
							if ("2".equals(rs.getString("FLAG")))
								flag = (String) timeflag.get("2");
							if ("3".equals(rs.getString("FLAG")))
								flag = (String) timeflag.get("3");
							if ("4".equals(rs.getString("FLAG")))
								flag = (String) timeflag.get("4");
							hm.put("speed", rs.getString("Speed")+flag);

							hm.put("ringnum", rs.getString("RingNum"));
							mylist.add(hm);
							size++;
						}
						list = mylist;
						
						logger.info("size = =====" + size);
					}
					// Under JDBC, closing an already closed object has no effect, so the finally
					// block may safely repeat these closes.
					rs.close();
					stmt.close();
					con.close();
				} catch (SQLException e) {
					e.printStackTrace();
					logger.error(e.getMessage());
					// Nothing read in this run counts: the files and the stored count stay, and
					// the next run reads again.
					recNum=returnNum.getRnumber(key);
				}
				finally {
				    try {
				      if (rs != null) {
				        rs.close();
				      }
				      if(stmt != null){
				    	   stmt.close();
				      }
				      if (con != null) {
				        con.close();
				      }
				    }
				    catch(Exception e) {
				      e.printStackTrace();
				    }
				  }
				
				
				try {
					logger.info("OLD__REC_Num="+returnNum.getRnumber(key));
					logger.info("list length="+list.size());
					logger.info("recNum="+recNum+"   ====>old_data="+returnNum.getRnumber(key));
					if( recNum!=returnNum.getRnumber(key)){
						

						// Example: with total 250 and step 100, endIndex goes 100, 200, 250,
						// writing pages 1 to 3 with rows 0-99, 100-199 and 200-249. pageid always
						// equals partNum.
						int startIndex = 0;
						int endIndex = 0;
						int step = 100;
						int partNum = 0;
						int total =list.size();
						int pageid = 1;
						boolean written = true;
						/*如果数据库的表里没有了数据，那么第一页的数据文件也将被删除*/
						if(total == 0){
							try{
								File delfile = new File("json_" + key +"_1h.data");
								if(delfile.exists()){
									delfile.delete();
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						while(endIndex < total){
							endIndex = endIndex + step > total ? total : endIndex + step;
							logger.info("startIndex="+startIndex+"==================");
							logger.info("endIndex="+endIndex+"============");
							List l = list.subList(startIndex,endIndex);
							startIndex = endIndex;
							partNum++;
							// json-simple writes a value of an unknown type through toString,
							// which for AtomicReference is the held text. So data holds the page
							// as a JSON array, not as a quoted string.
							jsonString = new AtomicReference<String>(JSONValue.toJSONString(l));
							JSONObject obj = new JSONObject();
							obj.put("data", jsonString);
							obj.put("recs", recNum);
							obj.put("pageid",pageid);
							pageid++;
							try{
								// A relative name resolved against the working directory. For
								// example, key "r1" and page 2 give json_r1_2h.data.
								File file  = new File("json_" + key +"_"+ partNum+ "h.data");
								
								
							   try (FileOutputStream fops = new FileOutputStream(file)) {
								   // The payload is wrapped as mycall(...). Each JSON null value is
								   // replaced by "", while text that holds null is kept. Example:
								   // {"qh":null} becomes {"qh":""}.
								   fops.write(("mycall(" + obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"") + ")").getBytes("UTF-8")); 
							   }
							}
							catch(Exception e){
								written = false;
								e.printStackTrace();
							}
							logger.info("new_rec_has been added the total rec_num is:"+l.size());
						}
						// Pages past the last one written hold rows of an earlier, larger count.
						for (int n = Math.max(partNum, 1) + 1; new File("json_" + key + "_" + n + "h.data").delete(); n++) {
						}
						// The count is stored only when every page was written, so a failed page
						// is written again in the next run.
						if (written)
							returnNum.setRnumber(key, recNum);
					}
					else{
						// The stored count matches, so the page files from an earlier run stay as
						// they are.
						logger.info("NO_records_comming !!!!,send_old_data_again !!!");
					}
					NumOfExec++;
					logger.info("NumOfExec= "+NumOfExec);
					
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
				
			}
			
	/*
	 * gp_bsxx 表的查询
	 */
		    else{
		    	/*
				 * 组织查询语句
				 */
				try{
					
					 // bs_bh is bound to raceid and gp_bh to qh. Rows are ordered by hdmc
					 // ascending.
					 sql = " select * from gp_bsxx where bs_bh=? and gp_bh=? ORDER BY  hdmc asc";
					 NumSql="select count(*) as num from  gp_bsxx where bs_bh=? and gp_bh=?";
					/*
					 * 获取连接
					 */
					DataBaseConnectionPool.getInstance();
					con = DataBaseConnectionPool.getConnection();
					PreparedStatement numStmt = con.prepareStatement(NumSql);
					numStmt.setString(1, mission.getRaceid());
					numStmt.setString(2, mission.getQh());
					stmt = numStmt;
					rs = numStmt.executeQuery();
					rs.next();
					recNum=rs.getInt("num");
					logger.info("sql="+NumSql);
					logger.info("new data num="+recNum);
					if( recNum!=returnNum.getRnumber(key)){
						//遍历结果集
						logger.info("new Num = "+recNum+"   old NuM= "+returnNum.getRnumber(key));
						logger.info("new records com!!");
						rs.close();
						stmt.close();
						PreparedStatement listStmt = con.prepareStatement(sql);
						listStmt.setString(1, mission.getRaceid());
						listStmt.setString(2, mission.getQh());
						stmt = listStmt;
						rs = listStmt.executeQuery();
						logger.info("sql="+sql);
						int size = 0;
						ArrayList mylist = new ArrayList();
						while (rs.next()) {
							HashMap hm = new HashMap();
							// Shared fields reuse the key names of the other branch (pigowner,
							// cometime, distence, ringnum, speed). rank and fz are added.
							hm.put("pigowner", rs.getString("gz_mc"));
							String gcsj=rs.getString("gcsj");
							// The last character of gcsj is replaced by hm. For example, "abcX"
							// with hm "Y" gives "abcY". An empty gcsj, or none, gives hm alone.
							String cometime=gcsj==null||gcsj.isEmpty()?"":gcsj.substring(0, gcsj.length()-1);
							cometime=cometime+rs.getString("hm");
							hm.put("cometime", cometime);
							hm.put("distence", rs.getString("bsjl"));
							// dybz picks the ringnum column: 1 gives g_zhh, 2 gives g_dzzhh, 3
							// gives g_dm. Any other value leaves ringnum out of the map.
							if ("1".equals(rs.getString("dybz")))
								hm.put("ringnum", rs.getString("g_zhh"));
							if ("2".equals(rs.getString("dybz")))
								hm.put("ringnum", rs.getString("g_dzzhh"));
								if ("3".equals(rs.getString("dybz")))
									hm.put("ringnum", rs.getString("g_dm"));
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
					// Nothing read in this run counts: the files and the stored count stay, and
					// the next run reads again.
					recNum=returnNum.getRnumber(key);
				}
				finally {
				    try {
				      if (rs != null) {
				        rs.close();
				      }
				      if(stmt != null){
				    	   stmt.close();
				      }
				      if (con != null) {
				        con.close();
				      }
				    }
				    catch(Exception e) {
				      e.printStackTrace();
				    }
				  }
				
				
				try {
					logger.info("OLD__REC_Num="+returnNum.getRnumber(key));
					logger.info("list length="+list.size());
					logger.info("recNum="+recNum+"   ====>old_data="+returnNum.getRnumber(key));
					// The same paging, wrapping, cleanup and count-storing steps as the other
					// branch's write step.
					if( recNum!=returnNum.getRnumber(key)){
						

						int startIndex = 0;
						int endIndex = 0;
						int step = 100;
						int partNum = 0;
						int total =list.size();
						int pageid = 1;
						boolean written = true;
						/*如果数据库的表里没有了数据，那么第一页的数据文件也将被删除*/
						if(total == 0){
							try{
								File delfile = new File("json_" + key +"_1h.data");
								if(delfile.exists()){
									delfile.delete();
								}
							}
							catch(Exception e){
								e.printStackTrace();
							}
						}
						while(endIndex < total){
							endIndex = endIndex + step > total ? total : endIndex + step;
							logger.info("startIndex="+startIndex+"==================");
							logger.info("endIndex="+endIndex+"============");
							List l = list.subList(startIndex,endIndex);
							startIndex = endIndex;
							partNum++;
							jsonString = new AtomicReference<String>(JSONValue.toJSONString(l));
							JSONObject obj = new JSONObject();
							obj.put("data", jsonString);
							obj.put("recs", recNum);
							obj.put("pageid",pageid);
							pageid++;
							try{
								File file  = new File("json_" + key +"_"+ partNum+ "h.data");
								
								
							   try (FileOutputStream fops = new FileOutputStream(file)) {
								   fops.write(("mycall(" + obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"") + ")").getBytes("UTF-8")); 
							   }
							}
							catch(Exception e){
								written = false;
								e.printStackTrace();
							}
							logger.info("new_rec_has been added the total rec_num is:"+l.size());
						}
						for (int n = Math.max(partNum, 1) + 1; new File("json_" + key + "_" + n + "h.data").delete(); n++) {
						}
						if (written)
							returnNum.setRnumber(key, recNum);
					}
					else{
						logger.info("NO_records_comming !!!!,send_old_data_again !!!");
					}
					NumOfExec++;
					logger.info("NumOfExec= "+NumOfExec);
					
				} catch (Exception e) {
					logger.error(e.getMessage());
					e.printStackTrace();
				}
				
		    }
	      
			
		}
		
}
}
