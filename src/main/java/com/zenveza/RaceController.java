/*
 * Serializable, cloneable bean for one task that RunerOneX polls: raceid selects the rows, tbname
 * names the table, and qh is the second key for the gp_bsxx table. A RaceControllerKey travels
 * with it and mirrors id. equals, hashCode and clone cover the eight data fields. The key takes
 * part only through the id that setId copies into it.
 */
package com.zenveza;

import java.io.Serializable;
import java.util.Date;

public class RaceController implements Serializable,Cloneable{

	/**
	 * Only setId keeps the key's id in step. Code that assigns the id field directly leaves the
	 * key unchanged.
	 */
	private RaceControllerKey key = new RaceControllerKey();
	protected int id;
	protected String raceid;
	protected Date endtime;
	protected int recnum;
	protected String qh;
	protected String tbname;
	protected int refresh;
	protected int status;

	/**
	 * Returns the held key itself, so setting its id elsewhere changes this bean's key without
	 * touching the id field.
	 */
	public RaceControllerKey getKeyObject(){
		return key;
	}

	public RaceController(){
	}
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
		key.setId(id);
	}
	public String getRaceid() {
		return raceid;
	}
	public void setRaceid(String raceid) {
		this.raceid = raceid;
	}
	public Date getEndtime() {
		return endtime;
	}
	public void setEndtime(Date endtime) {
		this.endtime = endtime;
	}
	public int getRecnum() {
		return recnum;
	}
	public void setRecnum(int recnum) {
		this.recnum = recnum;
	}
	public String getQh() {
		return qh;
	}
	public void setQh(String qh) {
		this.qh = qh;
	}
	public String getTbname() {
		return tbname;
	}
	public void setTbname(String tbname) {
		this.tbname = tbname;
	}
	public int getRefresh() {
		return refresh;
	}
	public void setRefresh(int refresh) {
		this.refresh = refresh;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 判断当前对象与另一个对象是否相等
	 * @param obj 欲比较的目标对象
	 * @return 相等时返回true
	 */
	public boolean equals(Object obj){
		// The same reference is equal at once. null or an object of another type is never equal.
		if(this == obj)
			return true;
		// instanceof also accepts subclasses, so a subclass with the same field values counts as
		// equal.
		if(obj == null || (obj instanceof RaceController) == false)
			return false;
		RaceController bean = (RaceController)obj;
		if (this.id != bean.id)
			return false;
		// Two null Strings or Dates count as equal. A null against a non-null counts as unequal.
		// The same rule is used for each object field below.
		if(this.raceid == null){
			if(bean.raceid != null)
				return false;
		}
		else if (!this.raceid.equals(bean.raceid))
			return false;
		// Date.equals compares the millisecond value, so two Dates for the same instant are equal.
		if(this.endtime == null){
			if(bean.endtime != null)
				return false;
		}
		else if (!this.endtime.equals(bean.endtime))
			return false;
		if (this.recnum != bean.recnum)
			return false;
		if(this.qh == null){
			if(bean.qh != null)
				return false;
		}
		else if (!this.qh.equals(bean.qh))
			return false;
		if(this.tbname == null){
			if(bean.tbname != null)
				return false;
		}
		else if (!this.tbname.equals(bean.tbname))
			return false;
		if (this.refresh != bean.refresh)
			return false;
		if (this.status != bean.status)
			return false;
		return true;
	}

	/**
	 * Built from the same fields as equals, so equal beans give the same hash code.
	 */
	public int hashCode(){
		return java.util.Objects.hash(id, raceid, endtime, recnum, qh, tbname, refresh, status);
	}

	/**
	 * 克隆当前对象
	 */
	public Object clone(){
		// Date is mutable, so it gets its own copy. Strings are immutable and are shared. A null
		// endtime stays null. setId gives the copy's key the same id.
		RaceController bean = new RaceController();
		bean.setId(this.id);
			bean.raceid = this.raceid;
			if(endtime != null)
				bean.endtime = (Date)this.endtime.clone();
			bean.recnum = this.recnum;
			bean.qh = this.qh;
			bean.tbname = this.tbname;
			bean.refresh = this.refresh;
			bean.status = this.status;
		return bean;
	}
	/**
	 * 遍历当前对象的各个属性
	 * @return 当前对象的属性字符串表示
	 */
	public String toString(){
		// Each field goes on its own CRLF-ended line as [name = value], and null fields print as
		// null. For example, id 7 gives "[id = 7]".
		final String sep = "\r\n";
		StringBuffer sb = new StringBuffer();
		sb.append(getClass().getName()).append(sep);
		sb.append("[").append("id").append(" = ").append(this.id).append("]").append(sep);
		sb.append("[").append("raceid").append(" = ").append(this.raceid).append("]").append(sep);
		sb.append("[").append("endtime").append(" = ").append(this.endtime).append("]").append(sep);
		sb.append("[").append("recnum").append(" = ").append(this.recnum).append("]").append(sep);
		sb.append("[").append("qh").append(" = ").append(this.qh).append("]").append(sep);
		sb.append("[").append("tbname").append(" = ").append(this.tbname).append("]").append(sep);
		sb.append("[").append("refresh").append(" = ").append(this.refresh).append("]").append(sep);
		sb.append("[").append("status").append(" = ").append(this.status).append("]").append(sep);
		return sb.toString();
	}
}
