/*
 * Polls a database table at a fixed interval and, whenever its row count changes, writes the rows
 * as JSONP files of 100 rows each, then sleeps and repeats while flag equals IS_START. Each pass
 * first runs a count query and compares it with RecNum, the count last written; only a different
 * count triggers the list query, which turns each row into a HashMap. gp_bsxx is read by bs_bh and
 * gp_bh, from mission's raceid and qh, with its own column mapping; any other table from
 * mission.getTbname() is read by raceid. The write step cuts the list into pages, writes
 * json_<key>_<n>h.v2.data for each, deletes higher-numbered pages left from a larger earlier
 * count, and moves RecNum forward only if every page was written.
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

public class RunnerV2 implements Runnable{
    static  Logger  logger=Logger.getLogger(DataServiceV2.class.getName());
    /**
     * Checked only at the top of each pass; volatile so a value set by another thread is seen, and
     * any value other than IS_START ends run after the current pass and its sleep.
     */
    public volatile int flag;
	private String key;
	private RaceController mission ;
	private int interval;
    private final int IS_START=1  ;
    /**
     * Read-only here. A FLAG whose key maps to nothing adds the text null to speed, since string
     * concatenation turns a null into "null".
     */
    private final HashMap  timeflag;
    /**
     * Replaced for each page. json-simple writes an object it does not know by its toString, and
     * AtomicReference's toString is the held text, so data carries the page as a JSON array rather
     * than a quoted string.
     */
    AtomicReference<String> jsonString=null;
   
    /**
     * Count of the last pass whose pages were all written; it starts at 0, so a first count of 0
     * writes nothing and a first count above 0 writes.
     */
    int RecNum=0;
    /**
     * Counts passes whose write step ends without an exception, whether or not anything changed.
     */
    int NumOfExec=0;
    /**
     * This pass's count; it is set back to RecNum after an SQLException so the write step sees no
     * change.
     */
    int recNum=0;
    
    /**
     * Fields so the finally blocks can close whichever statement and result set are current;
     * between passes they keep closed objects, and closing a closed JDBC object has no effect.
     */
    Statement stmt=null;
    ResultSet rs=null;

    /**
     * 定时读取比赛记录并分页写出 json 文件
     * @param infokey              rowkey
     * @param status            IS_START 1 时循环执行
     * @param task              任务
     * @param hm                按 FLAG 取值的速度后缀
     * @param myinterval        每次执行任务的时间间隔
     */
	RunnerV2(String  infokey,int status,RaceController task,HashMap hm,int myinterval){
		  key=infokey;
          flag=status;
          mission=task;
          timeflag=hm;
          this.interval=myinterval;
	}
	/**
	 * Each pass reads, may write, then sleeps interval milliseconds; a pass whose count matches
	 * RecNum runs only the count query.
	 */
	public void run(){
        Connection con = null;

    	while(this.flag==IS_START){
    	// Stays empty unless this pass read rows.
    	List list=new ArrayList();
    	String sql;
    	String NumSql;
        	if(!(mission.getTbname()).equals("gp_bsxx")){
        			  // The table name is joined into the SQL text while raceid is bound; both
        			  // queries leave out ringnum '888888888888', so the count and the list agree,
        			  // and gradeid keeps the page order stable.
        			  sql=" select * from "+mission.getTbname()+"  where raceid=? and ringnum <>'888888888888'"+" ORDER BY  gradeid ASC";
        			  NumSql="select count(*) as num from "+mission.getTbname()+"  where raceid=?"+" and ringnum <>'888888888888'";
    	     try{
                 DataBaseConnectionPool.getInstance();
                 con=DataBaseConnectionPool.getConnection();
    	    	 PreparedStatement countStmt = con.prepareStatement(NumSql);
    	    	 stmt = countStmt;
    	    	 countStmt.setString(1, String.valueOf(mission.getRaceid()));
    	    	 rs  = countStmt.executeQuery();
    	    	 // count(*) always returns exactly one row, so next() lands on it.
    	    	 rs.next();
                 recNum=rs.getInt("num");
                 logger.info("sql="+NumSql);
			     logger.info("new data num="+recNum);

              // Any move in the count, up or down, rereads the list: RecNum 250 and recNum 248
              // also rereads.
              if(recNum!=RecNum){
			   logger.info("new Num = "+recNum+"   old NuM= "+RecNum);
               logger.info("new records com!!");
   	    	   // Closed before stmt is pointed at the list statement, because the finally only
   	    	   // sees the last one.
   	    	   stmt.close();
   	    	   PreparedStatement listStmt = con.prepareStatement(sql);
   	    	   stmt = listStmt;
   	    	   listStmt.setString(1, String.valueOf(mission.getRaceid()));
   	    	   rs   = listStmt.executeQuery();
               logger.info("sql="+sql);
               
            
               int size=0;
               ArrayList mylist=new ArrayList();
          while(rs.next()){
   	    	   // Shadows the field flag, so it holds only this row's speed suffix and never stops
   	    	   // the loop.
   	    	   String flag="";
   	    	   HashMap  hm=new HashMap(); 
   	    	   hm.put("raceid", rs.getString("RaceId"));
	           hm.put("pigowner", rs.getString("PigOwner"));
	           hm.put("cotenum", rs.getString("CoteNum"));
	           hm.put("cometime", rs.getString("ComeTime"));
	           hm.put("distence", rs.getString("Distence"));
	           hm.put("flag", rs.getString("FLAG"));
	           hm.put("qh", rs.getString("QH"));
	           hm.put("xmbh", rs.getString("XMBH"));
	           hm.put("mm", rs.getString("MM"));
	           // A FLAG value of 1 to 4 picks the suffix from timeflag that is appended to speed;
	           // any other FLAG, or none, appends nothing.
	           if("1".equals(rs.getString("FLAG")))flag=(String) timeflag.get("1");
	           if("2".equals(rs.getString("FLAG")))flag=(String) timeflag.get("2");
	           if("3".equals(rs.getString("FLAG")))flag=(String) timeflag.get("3");
	           if("4".equals(rs.getString("FLAG")))flag=(String) timeflag.get("4");
	           hm.put("speed", rs.getString("Speed")+flag);
	           hm.put("ringnum", rs.getString("RingNum"));
               mylist.add(hm);
               size++;
             }
          list=mylist;
          logger.info("size = ====="+size);
        }
    	       rs.close();
    	       stmt.close();
    	       con.close();
              }catch(SQLException e){
                e.printStackTrace();
                logger.error(e.getMessage());
                // Nothing read in this pass counts, so the files and RecNum stay and the next
                // pass reads again.
                recNum=RecNum;
                    }finally{
                    	try {
                            if(rs!=null)rs.close();
                            if(stmt!=null)stmt.close();
                            if(con!=null)con.close();
						} catch (Exception e2) {
							e2.printStackTrace();
						}
                                }
                   }else{
                    try{
                     sql=" select * from gp_bsxx where bs_bh=? and gp_bh=? ORDER BY  hdmc asc";
      			     NumSql="select count(*) as num from  gp_bsxx where bs_bh=? and gp_bh=?";
      			     
                     DataBaseConnectionPool.getInstance();
                     con=DataBaseConnectionPool.getConnection();
     	    	     PreparedStatement countStmt = con.prepareStatement(NumSql);
     	    	     stmt = countStmt;
     	    	     countStmt.setString(1, String.valueOf(mission.getRaceid()));
     	    	     // qh is bound as gp_bh, the second parameter of both queries.
     	    	     countStmt.setString(2, String.valueOf(mission.getQh()));
     	    	     rs  = countStmt.executeQuery();
     	    	     rs.next();
                     recNum=rs.getInt("num");
                     logger.info("sql="+NumSql);
 			         logger.info("new data num="+recNum);

                  if(recNum!=RecNum){
    			   logger.info("new Num = "+recNum+"   old NuM= "+RecNum);
                   logger.info("new records com!!");
    	    	   stmt.close();
    	    	   PreparedStatement listStmt = con.prepareStatement(sql);
    	    	   stmt = listStmt;
    	    	   listStmt.setString(1, String.valueOf(mission.getRaceid()));
    	    	   listStmt.setString(2, String.valueOf(mission.getQh()));
    	    	   rs   = listStmt.executeQuery();
                   logger.info("sql="+sql);
                   
                
                   int size=0;
                   ArrayList mylist=new ArrayList();
              while(rs.next()){
       	    	   HashMap  hm=new HashMap(); 
       	    	   hm.put("pigowner", rs.getString("gz_mc"));
       	    	   String gcsj=rs.getString("gcsj");
       	    	   // Drops the last character of gcsj before appending hm, so a 9-character gcsj
       	    	   // keeps its first 8. An empty gcsj, or none, gives hm alone.
       	    	   String cometime=gcsj==null||gcsj.isEmpty()?"":gcsj.substring(0, gcsj.length()-1);
       	    	   cometime+=rs.getString("hm");//获取鸽子到达时间
    	           hm.put("cometime",cometime);
    	           hm.put("distence", rs.getString("bsjl"));//获取竞赛距离
    	           
    	           //获取环号
    	           if("1".equals(rs.getString("dybz")))hm.put("ringnum", rs.getString("g_zhh"));
    	           if("2".equals(rs.getString("dybz")))hm.put("ringnum", rs.getString("g_dzzhh"));
    	           if("3".equals(rs.getString("dybz")))hm.put("ringnum", rs.getString("g_dm"));
    	          
    	           
    	           hm.put("speed", rs.getString("fxsd"));//获取竞赛速度
    	           hm.put("rank", rs.getString("hdmc"));//获取竞赛名次
    	           hm.put("fz",rs.getString("g_fz"));//获取divi名
    	          
                   mylist.add(hm);
                   size++;
                 }
              list=mylist;
              logger.info("size = ====="+size);
            }
        	       rs.close();
        	       stmt.close();
        	       con.close();
                  }catch(SQLException e){
                    e.printStackTrace();
                    logger.error(e.getMessage());
                    // Same reset as in the other branch, so a failed read leaves the files as they
                    // are.
                    recNum=RecNum;
                        }finally{
                        	try {
                                if(rs!=null)rs.close();
                                if(stmt!=null)stmt.close();
                                if(con!=null)con.close();
							} catch (Exception e2) {
								e2.printStackTrace();
							}
                                    }
                   }
                 try{//获取到的数据记录到日志中
          	       logger.info("OLD__REC_Num="+RecNum);
          	       logger.info("list length="+list.size());
                   logger.info("recNum="+recNum+"   ====>old_data="+RecNum);
                   // After a failed read recNum equals RecNum, so nothing is rewritten or deleted.
                   if(recNum!=RecNum){//判断记录数变化，当记录数有所变化时才处理数据
    		         // step is the page size: 250 rows give rows 0 to 99, 100 to 199 and 200 to
    		         // 249 in files 1, 2 and 3.
    		         int  startIndex=0;int endIndex=0; int step=100;int partNum=0;
    		         int total=list.size();int pageid=1;boolean written=true;
                     // With no rows, the page 1 file is removed and the loop below writes
                     // nothing.
                     if(total==0)try {File delfile=new File("json"+"_"+key+"_"+1+"h.v2.data"); if(delfile.exists()){  delfile.delete();}} catch (Exception e) {e.printStackTrace();}
                    
                     while (endIndex<(total)) {//只要当前index 《 当前分配组，进行操作
                       endIndex=endIndex+step>total?total:endIndex+step;
  		               logger.info("startIndex="+startIndex+"==================");
                       logger.info("endIndex="+endIndex+"============");
                       // A view of list, so list must not change while the page is serialised.
                       List ll= list.subList(startIndex, endIndex);
                       startIndex=endIndex;++partNum;//跳转列表长度
                       jsonString=new AtomicReference(JSONValue.toJSONString(ll));//转换成json
                       JSONObject obj=new JSONObject();//封装
                       obj.put("data", jsonString);
                       obj.put("recs", recNum);
                       // pageid starts at 1 and partNum is raised before use, so the page in file
                       // n always has pageid n.
                       obj.put("pageid", pageid);
                       pageid++;
                     try {            
                      // Relative path, so files land in the process's working directory and each
                      // write replaces the old file.
                      File file = new File("json"+"_"+key+"_"+partNum+"h.v2.data");
                      try (FileOutputStream fops=new FileOutputStream(file)) {
                        // Output is a JSONP-style call, mycall(...). Each JSON null value becomes
                        // an empty string; text that holds null is kept.
                        fops.write(("mycall("+obj.toString().replaceAll("(?<!\\\\)\":null",  "\":\"\"")+")").getBytes("UTF-8"));
                      }
                           } catch (Exception e) {
                                           // Later pages are still tried, but RecNum stays, so the
                                           // next pass rewrites every page.
                                           written=false;
                                           e.printStackTrace();
                            } 
                     logger.info("new_rec_has been added the total rec_num is:"+ll.size());
                     }
                     // Pages past the last one written hold rows of an earlier, larger count.
                     for(int n=Math.max(partNum,1)+1;new File("json"+"_"+key+"_"+n+"h.v2.data").delete();n++){}
      		       // Updated only after every page is written, so the next pass compares against
      		       // the count just written.
      		       if(written)RecNum=recNum;//刷新RecNum
      		     }else{
      		       logger.info("NO_records_comming !!!!,send_old_data_again !!!");
      		       }
      		       NumOfExec++;//运行次数递加
      		       logger.info("NumOfExec= "+NumOfExec);
                       }
                       catch(Exception e){
           logger.error(e.getMessage());
               e.printStackTrace();
                      }
              try {
                // Sleeps after every pass, changed or not; an interrupt is only logged, and the
                // loop goes on to the next flag check.
                Thread.sleep(interval);
                logger.info("i am sleepping .... i will work in "+interval+" ms");
              } catch (InterruptedException e) {
                e.printStackTrace();
                logger.error(e.getMessage());
  
    }
        }
    }
 
}
