/*
 * Polls the database for one race every interval milliseconds while flag equals 1, and rewrites
 * the race's rows as paged script files when the row count changes. Each pass counts the matching
 * rows. Only when that count differs from RecNum does it read the rows, map each to a HashMap, cut
 * the list into pages of 100 and write page n to json_<key>_<n>h.data. Tables other than gp_bsxx
 * are filtered by raceid alone, while gp_bsxx is filtered by race and qh and read from its own
 * columns.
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

public class Runner implements Runnable{
	
	
	
     static Logger logger = Logger.getLogger(DataService.class .getName());
		/**
		 * Volatile so a change made from another thread is seen by the loop test. Any value other
		 * than IS_START ends run at the next check, which comes after the current pass and its
		 * sleep.
		 */
		public volatile int flag;
		private String key;
		private RaceController mission;
		private int interval;
		private final int IS_START = 1;
		/**
		 * Looked up by the FLAG values "1" to "4" to get the text appended to each speed. A
		 * missing key gives null, and the concatenation then appends the text null.
		 */
		private final HashMap timeflag;
		
		/**
		 * Replaced on every page written, so after a pass it holds the JSON of the last page only.
		 */
		AtomicReference<String> jsonString =null;
		/**
		 * Count from the last pass whose files were all written. It starts at 0, so a race with no
		 * rows writes nothing until its first row appears.
		 */
		int RecNum=0;
		int NumOfExec=0;
		int recNum=0;
		/**
		 * The finally blocks close whatever these two fields last held. Closing an already closed
		 * JDBC statement or result set has no effect, so the normal close followed by the finally
		 * close is harmless.
		 */
		Statement stmt = null;
		ResultSet rs = null;


	/**
	 * status becomes the initial flag, so a Runner built with any value other than 1 returns from
	 * run at once. hm is kept as the speed-suffix table.
	 */
	Runner(String infokey,int status,RaceController task,HashMap hm,int myinterval )
	
	{
		this.key=infokey;
		this.flag=status;
		mission=task;
		this.timeflag=hm;
		this.interval=myinterval;
		
		
		
		
	}

	@SuppressWarnings("unchecked")
	public void run() {
	
		while(this.flag==IS_START)
		{
		// Empty at the start of each pass and replaced only when the count changed, so an
		// unchanged count carries no rows into the paging step.
		List list=new ArrayList();

		String sql="";
		String NumSql="";
		
		if(!mission.getTbname().equals("gp_bsxx"))
			{
			 Connection con = null;
			 try {
				 // The table name is spliced into the text and only raceid is bound. Rows come
				 // ordered by Speed from highest to lowest, so page 1 holds the highest speeds.
				 sql=" select * from "+mission.getTbname()+"  where raceid=? ORDER BY  Speed DESC";
				 NumSql="select count(*) as num from "+mission.getTbname()+"  where raceid=?";
				
			     DataBaseConnectionPool.getInstance();
			     con = DataBaseConnectionPool.getConnection();
			 
		
			      PreparedStatement countStmt = con.prepareStatement(NumSql);
			      stmt = countStmt;
			      countStmt.setString(1, mission.getRaceid());
			      rs = countStmt.executeQuery();
			      rs.next();
			      recNum=rs.getInt("num");
			     logger.info("sql="+NumSql);
			     logger.info("new data num="+recNum);	
			     
			      // Rows are read only when the count differs from the last written count. Rows
			      // that change while their number stays the same are not picked up.
			      if(recNum!=this.RecNum)
			      {
			     
			           logger.info("new Num = "+recNum+"   old NuM= "+this.RecNum);
			           logger.info("new records com!!");

			           // The count statement is closed before stmt is pointed at the list
			           // statement, since the finally block closes only what stmt holds last.
			           stmt.close();
			           PreparedStatement listStmt = con.prepareStatement(sql);
			           stmt = listStmt;
			           listStmt.setString(1, mission.getRaceid());
							 rs = listStmt.executeQuery();
				     
				      
						   logger.info("sql="+sql);
						   int size=0;
						   List mylist=new ArrayList();
					     while (rs.next()) { 
					    	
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

					    	 // Any FLAG other than "1" to "4", or none, gives no suffix.
					    	 if("1".equals(rs.getString("FLAG")))
					    	 {
					    		 flag=(String)timeflag.get("1");
					    	 }
					    	 if("2".equals(rs.getString("FLAG")))
					    	 {
					    		 flag=(String)timeflag.get("2");
					    	 }
					    	 if("3".equals(rs.getString("FLAG")))
					    	 {
					    		 flag=(String)timeflag.get("3");
					    	 }
					    	 if("4".equals(rs.getString("FLAG")))
					    	 {
					    		 flag=(String)timeflag.get("4");
					    	 }

					    	 // For example, Speed "1234.5" with FLAG "2" and timeflag mapping "2"
					    	 // to "x" gives "1234.5x".
					    	 hm.put("speed", rs.getString("Speed")+flag);
					    	 hm.put("ringnum", rs.getString("RingNum"));
					    	 
					    
					    	mylist.add(hm);
					    	size++;
					    	
				
					     } 
					     list=mylist;
					     logger.info("size = ====="+size);
			      }//记录发生改变
				
			      rs.close();
			      stmt.close();
			      con.close();
		
			    } catch (SQLException e) {
			         e.printStackTrace();
			         logger.error(e.getMessage());
			         // Nothing read in this pass counts, so the files and RecNum stay.
			         recNum=this.RecNum;
			    }finally{
			        try{
			            if(rs != null) rs.close();
			            if(stmt != null) stmt.close();
			            if(con != null) con.close();
			        }catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			  
				try {
					logger.info("OLD__REC_Num="+this.RecNum);
					logger.info("list length="+list.size());
					logger.info("recNum="+recNum+"   ====>old_data="+this.RecNum);
				
					// If a query failed, recNum was set back to RecNum, so no files are touched and
					// the next pass reads again.
					if(recNum!=this.RecNum)
					{
						
						
					int startIndex=0;
					int endIndex=0;
					int step=100;
					int partNum=0;
					
					int total=list.size();
					int pageid=1;
					boolean written=true;
					// An empty result removes part 1. Files for higher parts from an earlier,
					// larger result go after the pages are written.
					if(total==0)
					{
						try{
							   File delfile =new File("json_"+this.key+"_1h.data");
							   if(delfile.exists())
								{
										   delfile.delete();
								}
							    } catch(Exception e){
							   e.printStackTrace();
							   }
						
					}
					while(endIndex<total)
					{
						 // endIndex advances by step and is clamped at total. For 250 rows the
						 // slices are 0-100, 100-200 and 200-250, written as parts 1, 2 and 3 with
						 // pageid 1 to 3.
						 endIndex=(endIndex+step)>total?total:(endIndex+step);
						logger.info("startIndex="+startIndex+"==================");
						logger.info("endIndex="+endIndex+"============");
					

						
						List ll=list.subList(startIndex, endIndex);
						startIndex=endIndex;
						partNum++;
						 this.jsonString = new AtomicReference(JSONValue.toJSONString(ll));
						JSONObject obj = new JSONObject();
						 obj.put("data", this.jsonString);
						 // recs carries the full count from this pass, not the size of the page.
						 obj.put("recs", recNum);
						 obj.put("pageid", pageid);
						 pageid++;
						 
						 
					
					  try{
		
					   // A relative path, so the files land in the process working directory. An
					   // existing file of the same name is truncated and overwritten.
					   File file =new File("json_"+this.key+"_"+partNum+"h.data");
					   
					   try (FileOutputStream fops = new FileOutputStream(file)) {
						   // The callback wrapper makes the file loadable as a script. Each JSON
						   // null value is replaced, so {"mm":null} becomes {"mm":""}; text that
						   // holds null is kept.
						   fops.write(("mycall("+obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"")+")").getBytes("UTF-8"));
					   }
					    } catch(Exception e)
					     {
					   // A failed page keeps RecNum from moving, but the remaining pages are still
					   // written.
					   written=false;
					   e.printStackTrace();
					     }
					     //服务器端生成一个数据文件____json_key_数据段号
						 logger.info( "new_rec_has been added"+" the total rec_num is:"+ll.size());
					}
					// Pages past the last one written hold rows of an earlier, larger count.
					for(int n=Math.max(partNum,1)+1;new File("json_"+this.key+"_"+n+"h.data").delete();n++){}
				    // The count is recorded only when every file was written, so a failed page is
				    // written again in the next pass.
				    if(written) this.RecNum=recNum;
					}
				    else {
					logger.info( "NO_records_comming !!!!,send_old_data_again !!!");
					}
					NumOfExec++; 
					logger.info("NumOfExec= "+NumOfExec);
		  
				}catch(Exception e)
			  
			  {
				  logger.error(e.getMessage()); 
				  e.printStackTrace();
			  }
		}
		else 
		{
			 // In this branch the race id is bound to bs_bh and qh to gp_bh, and rows come ordered
			 // by hdmc ascending. Counting, paging and file handling follow the same steps as the
			 // other branch.
			 Connection con = null;
			 try {
				 sql=" select * from gp_bsxx where bs_bh=?"+" and gp_bh=? ORDER BY  hdmc asc";
				 NumSql="select count(*) as num from  gp_bsxx where bs_bh=?"+" and gp_bh=?";
				
			     DataBaseConnectionPool.getInstance();
			     con = DataBaseConnectionPool.getConnection();
			 
		
			      PreparedStatement countStmt = con.prepareStatement(NumSql);
			      stmt = countStmt;
			      countStmt.setString(1, mission.getRaceid());
			      countStmt.setString(2, mission.getQh());
			      rs = countStmt.executeQuery();
			      rs.next();
			    
			      recNum=rs.getInt("num");
			     logger.info("sql="+NumSql);
			     logger.info("new data num="+recNum);	
			     
			      if(recNum!=this.RecNum)
			      {
			     
			           logger.info("new Num = "+recNum+"   old NuM= "+this.RecNum);
			           logger.info("new records com!!");

			           stmt.close();
			           PreparedStatement listStmt = con.prepareStatement(sql);
			           stmt = listStmt;
			           listStmt.setString(1, mission.getRaceid());
			           listStmt.setString(2, mission.getQh());
							 rs = listStmt.executeQuery();
				     
				      
						   logger.info("sql="+sql);
						   int size=0;
						   List mylist=new ArrayList();
						   
					     while (rs.next()) { 
					    	
					    	 HashMap hm = new HashMap();
					    	 // Columns are mapped to the keys the other branch uses where they
					    	 // overlap, and rank and fz are added. raceid, flag, qh, xmbh and mm
					    	 // are not set here.
					    	 hm.put("pigowner", rs.getString("gz_mc"));
					    	 String gcsj=rs.getString("gcsj");
					    	 // The last character of gcsj is replaced by hm, so "ab1" with hm "9"
					    	 // gives "ab9". An empty gcsj, or none, gives hm alone.
					    	 String cometime=gcsj==null||gcsj.isEmpty()?"":gcsj.substring( 0, gcsj.length()-1);
					    	 cometime=cometime+rs.getString("hm");
					    	 hm.put("cometime", cometime);
					    	 hm.put("distence", rs.getString("bsjl"));
					    	
					    	 
					    	 // dybz picks which column supplies ringnum. Any other value, or none,
					    	 // leaves ringnum out of the map.
					    	 if("1".equals(rs.getString("dybz")))
					    	 {
					    		 hm.put("ringnum", rs.getString("g_zhh"));
					    	 }
					    	 if("2".equals(rs.getString("dybz")))
					    	 {
					    		 hm.put("ringnum", rs.getString("g_dzzhh"));
					    	 }
					    	 if("3".equals(rs.getString("dybz")))
					    	 {
					    		 hm.put("ringnum", rs.getString("g_dm"));
					    	 }
					    	 
					    	 
					    	 // Speed is taken as stored, with no suffix from timeflag.
					    	 hm.put("speed", rs.getString("fxsd"));
					    	 hm.put("rank", rs.getString("hdmc"));
					    	 
					    	 hm.put("fz", rs.getString("g_fz"));
					    
					    	mylist.add(hm);
					    	size++;
					    	
				
					     } 
					     list=mylist;
					     logger.info("size = ====="+size);
			      }//记录发生改变
				
			      rs.close();
			      stmt.close();
			      con.close();
		
			    } catch (SQLException e) {
			         e.printStackTrace();
			         logger.error(e.getMessage());
			         // Nothing read in this pass counts, so the files and RecNum stay.
			         recNum=this.RecNum;
			    }finally{
			        try{
			            if(rs != null) rs.close();
			            if(stmt != null) stmt.close();
			            if(con != null) con.close();
			        }catch (Exception e) {
			            e.printStackTrace();
			        }
			    }
			  
				try {
					logger.info("OLD__REC_Num="+this.RecNum);
					logger.info("list length="+list.size());
					logger.info("recNum="+recNum+"   ====>old_data="+this.RecNum);
				
					if(recNum!=this.RecNum)
					{
						
						
					int startIndex=0;
					int endIndex=0;
					int step=100;
					int partNum=0;
					
					int total=list.size();
					int pageid=1;
					boolean written=true;
					if(total==0)
					{
						try{
							   File delfile =new File("json_"+this.key+"_1h.data");
							   if(delfile.exists())
								{
										   delfile.delete();
								}
							    } catch(Exception e){
							   e.printStackTrace();
							   }
						
					}
					
					while(endIndex<total)
					{
						 endIndex=(endIndex+step)>total?total:(endIndex+step);
						logger.info("startIndex="+startIndex+"==================");
						logger.info("endIndex="+endIndex+"============");
					

						
						List ll=list.subList(startIndex, endIndex);
						startIndex=endIndex;
						partNum++;
						 this.jsonString = new AtomicReference(JSONValue.toJSONString(ll));
						JSONObject obj = new JSONObject();
						 obj.put("data", this.jsonString);
						 obj.put("recs", recNum);
						 obj.put("pageid", pageid);
						 pageid++;
						 
						 
					
					  try{
		
					   File file =new File("json_"+this.key+"_"+partNum+"h.data");
					   
					   try (FileOutputStream fops = new FileOutputStream(file)) {
						   fops.write(("mycall("+obj.toString().replaceAll("(?<!\\\\)\":null", "\":\"\"")+")").getBytes("UTF-8"));
					   }
					    } catch(Exception e)
					     {
					   written=false;
					   e.printStackTrace();
					     }
					     //服务器端生成一个数据文件____json_key_数据段号
						 logger.info( "new_rec_has been added"+" the total rec_num is:"+ll.size());
					}
					for(int n=Math.max(partNum,1)+1;new File("json_"+this.key+"_"+n+"h.data").delete();n++){}
				    if(written) this.RecNum=recNum;
					}
				    else {
					logger.info( "NO_records_comming !!!!,send_old_data_again !!!");
					}
					NumOfExec++; 
					logger.info("NumOfExec= "+NumOfExec);
		  
				}catch(Exception e)
			  
			  {
				  logger.error(e.getMessage()); 
				  e.printStackTrace();
			  }
	 }
  
		
try {
	// Sleeps after every pass, whether it changed anything or failed. An interrupt is logged and
	// the loop continues, so flag is the only way out.
	Thread.sleep(this.interval);
	logger.info("i am sleepping .... i will work in "+this.interval+" ms");
} catch (InterruptedException e) {
	e.printStackTrace();
	logger.error(e.getMessage());
}

		}//while
		
	}

}
