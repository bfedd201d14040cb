package com.zenveza;

import com.beldanix.DataBaseConnectionPool;
import com.zenveza.dao.RaceControllerDAO;
import com.zenveza.orm.RaceControllerDAOImpl;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.HashMap;

import org.apache.log4j.Logger;

/**
 * Polls race_controller every interval milliseconds and hands each race to RunerOneX, which
 * rewrites the files of a started race whose row count changed.
 */
public class DataService {

	static Logger logger = Logger.getLogger(DataService.class.getName());

	public static void main(String[] arg) {
		RaceControllerDAO rdao = new RaceControllerDAOImpl();
		HashMap flag = doini();

		int interval;
		try {
			interval = Integer.parseInt(DataBaseProfile.getInterval());
		} catch (Exception e) {
			e.printStackTrace();
			interval = 8000;
		}
		while (true) {
			try {
				// Each round takes a fresh connection and gives it back once findAll has read the races.
				Connection conn = DataBaseConnectionPool.getInstance().getConnection();
				RaceController[] info;
				try {
					info = rdao.findAll(conn);
				} finally {
					conn.close();
				}
				logger.info("info_length = " + info.length);

				for (int i = 0; i < info.length; i++) {
					String infokey = info[i].getTbname() + "_" + info[i].getQh()
							+ "_" + info[i].getRaceid();
					// RunerOneX compares against the stored count, so a key not seen yet starts at 0.
					if (returnNum.getRnumber(infokey) == null) {
						returnNum.setRnumber(infokey, 0);
					}
					logger.info("NO:" + i + "  infokey:" + infokey + "  status:"
							+ info[i].getStatus());
					new RunerOneX(infokey, info[i].getStatus(), info[i], flag, interval);
				}
			} catch (SQLException e) {
				e.printStackTrace();
			}

			try {
				Thread.sleep(interval);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// Loads the race_flag table into a map, first column to second.
	public static HashMap doini() {
		new DataBaseProfile().init();
		HashMap hm = new HashMap();
		Connection cc = DataBaseConnectionPool.getInstance().getConnection();
		try {
			Statement st = cc.createStatement();
			ResultSet rs = st.executeQuery("select * from race_flag");
			while (rs.next()) {
				hm.put(rs.getString(1), rs.getString(2));
			}
			rs.close();
			st.close();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				cc.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return hm;
	}
}
