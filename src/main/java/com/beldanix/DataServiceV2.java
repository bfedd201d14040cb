package com.beldanix;

import com.beldanix.dao.RaceControllerDAO;
import com.beldanix.orm.RaceControllerDAOImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Polls race_controller every interval milliseconds and runs Exec for races whose arrival count
 * changed.
 */
class DataServiceV2 {


	static Logger logger = Logger.getLogger(DataServiceV2.class.getName());

	public static void main(String[] arg) {
		RaceControllerDAO rdao =new RaceControllerDAOImpl();
		
		// race_flag is read once before the loop, so later changes to it take effect only after a
		// restart.
		HashMap flag = doini();

		int interval;
		try{
			// Falls back to 8000 ms when the interval is null or not a number.
			interval=Integer.parseInt(DataBaseProfile.getInterval());
			}catch(Exception e){
				e.printStackTrace();
				interval=8000;
			}
		while(true){
            
		try {

				// 取需要到的比赛信息，从数据库里取比赛参数。
			RaceController[] info=null;
			// getInstance builds the pool before the static getConnection is used. Each round takes
			// a fresh connection and gives it back once findAll has read the races.
			Connection conn=DataBaseConnectionPool.getInstance().getConnection();
			try {
				info = rdao.findAll(conn);
			} finally {
				conn.close();
			}
				int info_length = info.length;
				logger.info("info_length = "+info_length);

				for (int i = 0; i < info_length; i++) {
					// The key is tbname_qh_raceid; for example, tbname "t1", qh "3" and raceid
					// "R9" give "t1_3_R9".
					String infokey = info[i].getTbname() + "_" + info[i].getQh()
							+ "_" + info[i].getRaceid();
					int status = info[i].getStatus();
					int arrive_num = info[i].getRecnum(); // get arrive Number
					logger.info("NO:" + i + "  infokey:" + infokey + "  status:"
							+ status + "  arrive Num:" + arrive_num);
					
					
					
					
					int oldNum;
					try {
						// Missing or non-numeric entries count as 0.
						oldNum = Integer.parseInt(Numtab.getHt().get(infokey));
					} catch (Exception e1) {
						oldNum = 0;
						logger.info("make oldNum = "+oldNum);
					}
					
					
					// Generate every race while finished !
					if (status == RunStatus.START && (arrive_num != oldNum) && arrive_num !=0) {
						// when races' status equal 1 and the present num not
						// save in hashtable,then generater the text,if !=0 run it.

						logger.info("print from GENFILE LOGIC NO:" + i+ "  status is:" + status + " arrive:"	+ arrive_num + " KEY:" + infokey+"  oldnum:"+oldNum);
						Exec worker = new Exec(infokey, status, info[i], flag,interval);

						worker.doit();
					}   
					
				}
			} catch (SQLException e) {
				// Only SQLException is caught, so polling continues after database errors.
				e.printStackTrace();
			}

			try {
				Thread.sleep(interval);
				logger.info("I am slepping 8 seconds......");
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Loads the race_flag table into a map
	public static HashMap doini() {
		// 获取连接。
		Statement st = null;
		ResultSet rs = null;
		DataBaseProfile df = new DataBaseProfile();
		df.init();
		String sql = "select * from race_flag";
		Connection cc = DataBaseConnectionPool.getInstance().getConnection();
		HashMap hm = new HashMap();
		try {
			st = cc.createStatement();
			rs = st.executeQuery(sql);
			while (rs.next()) {
				// The first column is the key and the second the value; with a duplicate key, the
				// last row wins.
				hm.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			st.close();
			cc.close();
		} catch (Exception e) {
			// On failure the map holds the rows read so far, possibly none.
			e.printStackTrace();
		} finally {
			try {
				if (rs != null) {
					rs.close();
				}
				if (st != null) {
					st.close();
				}
				if (cc != null) {
					cc.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hm;
	}
}
