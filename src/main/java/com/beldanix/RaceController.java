/*
 * Serializable bean describing one race job: race id, end time, record count, qh, table name,
 * refresh period and status, plus a key object. Exec reads the table name, race id and qh from it
 * to build its queries. equals, hashCode, clone and toString all work from the same eight fields,
 * and none of them reads this bean's key object.
 */
package com.beldanix;

import java.io.Serializable;
import java.util.Date;

public class RaceController implements Serializable, Cloneable {

    /**实体对象主键*/
	private RaceControllerKey key=new RaceControllerKey();

	/**ID字段*/
	protected int id;
		
	/**比赛ID字段
	 * 可以为null*/
	protected String raceid;
		
	/**结束时间字段
	 * 可以为null*/
	protected Date endtime;
		
	/**记录数字段*/
	protected int recnum;
		
	/**鸽区号字段
	 * 可以为null*/
	protected String qh;
		
	/**表名字段
	 * 可以为null*/
	protected String tbname;
		
	/**刷新周期字段*/
	protected int refresh;
		
	/**发送状态0,停止发送实时数据;1,继续发送实时数据;字段*/
	protected int status;
		
		
	/**实体主键*/
	public RaceControllerKey getKeyObject() {
		// Returns the held object itself, so changes made through it apply to this bean's key.
		return key;
	}

	/**ID字段*/
	public int getId(){
		return id;
	}
	public void setId(int id){
		this.id=id;
		//和key的 ID对应
		this.key.setId(id);
	}
		
	/**比赛ID字段
	 * 可以为null*/
	public String getRaceid(){
		return raceid;
	}
	public void setRaceid(String raceid){
		this.raceid=raceid;
	}
		
	/**结束时间字段
	 * 可以为null*/
	public Date getEndtime(){
		return endtime;
	}
	public void setEndtime(Date endtime){
		this.endtime=endtime;
	}
		
	/**记录数字段*/
	public int getRecnum(){
		return recnum;
	}
	public void setRecnum(int recnum){
		this.recnum=recnum;
	}
		
	/**鸽区号字段
	 * 可以为null*/
	public String getQh(){
		return qh;
	}
	public void setQh(String qh){
		this.qh=qh;
	}
		
	/**表名字段
	 * 可以为null*/
	public String getTbname(){
		return tbname;
	}
	public void setTbname(String tbname){
		this.tbname=tbname;
	}
		
	/**刷新周期字段*/
	public int getRefresh(){
		return refresh;
	}
	public void setRefresh(int refresh){
		this.refresh=refresh;
	}
		
	/**发送状态0,停止发送实时数据;1,继续发送实时数据;字段*/
	public int getStatus(){
		return status;
	}
	public void setStatus(int status){
		this.status=status;
	}
		
	@Override
	public boolean equals(Object obj) {
		// Fields are compared one by one, with a null matching only a null. The key object is not
		// compared, since its id follows id.
		if(this == obj ){
			return true;
		}
		if( obj == null ||!( obj instanceof RaceController) ){
			return false;
		}
		RaceController bean=(RaceController)obj;
		
		if( this.id != bean.id){		
			return false;	
		}
		if( this.raceid == null)
		{
			if( bean.raceid != null)
			{
				return false;
			}
		}
		else if( !this.raceid.equals(bean.raceid) )
		{
			return false;
		}
		if( this.endtime == null)
		{
			if( bean.endtime != null)
			{
				return false;
			}
		}
		else if( !this.endtime.equals(bean.endtime) )
		{
			return false;
		}
		if( this.recnum != bean.recnum){		
			return false;	
		}
		if( this.qh == null)
		{
			if( bean.qh != null)
			{
				return false;
			}
		}
		else if( !this.qh.equals(bean.qh) )
		{
			return false;
		}
		if( this.tbname == null)
		{
			if( bean.tbname != null)
			{
				return false;
			}
		}
		else if( !this.tbname.equals(bean.tbname) )
		{
			return false;
		}
		if( this.refresh != bean.refresh){		
			return false;	
		}
		if( this.status != bean.status){		
			return false;	
		}
		
		return true;
	}

	/**
	 * Built from the same fields as equals, so equal objects give the same hash code.
	 */
	@Override
	public int hashCode() {
		return java.util.Objects.hash(id, raceid, endtime, recnum, qh, tbname, refresh, status);
	}

	@Override
	public Object clone() {
		// The copy gets its own new key object, with the id of this one. endtime is cloned
		// because Date is mutable, while strings are shared.
		RaceController bean=new RaceController();
		bean.setId(this.id);
		bean.raceid=this.raceid;
		// A null endtime stays null in the copy.
		if( this.endtime != null)
		{
			bean.endtime=(Date)this.endtime.clone();
		}
		bean.recnum=this.recnum;
		bean.qh=this.qh;
		bean.tbname=this.tbname;
		bean.refresh=this.refresh;
		bean.status=this.status;
		
		return bean;
	}
	
	@Override
	public String toString() {
		// Builds one bracketed "name = value" line per field, each ended by CRLF; a null field
		// prints as null.
		String sep = "\r\n";
		StringBuffer sb=new StringBuffer();
		sb.append( this.getClass().getName() ).append( sep );
				
		sb.append("[").append("id").append(" = ").append(id).append("]").append( sep );
		sb.append("[").append("raceid").append(" = ").append(raceid).append("]").append( sep );
		sb.append("[").append("endtime").append(" = ").append(endtime).append("]").append( sep );
		sb.append("[").append("recnum").append(" = ").append(recnum).append("]").append( sep );
		sb.append("[").append("qh").append(" = ").append(qh).append("]").append( sep );
		sb.append("[").append("tbname").append(" = ").append(tbname).append("]").append( sep );
		sb.append("[").append("refresh").append(" = ").append(refresh).append("]").append( sep );
		sb.append("[").append("status").append(" = ").append(status).append("]").append( sep );
		
		return sb.toString();
	}

}
