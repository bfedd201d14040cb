/*
 * Holds three strings for a race, its raceid, qh and endtime, with a getter and setter each and no
 * checks on the values.
 */
package com.zenveza;

public class controllerdata 
{
	String raceid;
	String qh;
	String endtime;
	
	
	
	public String getRaceid() {
		return raceid;
	}
	public void setRaceid(String raceid) {
		this.raceid = raceid;
	}
	public String getQh() {
		return qh;
	}
	public void setQh(String qh) {
		this.qh = qh;
	}
	public String getEndtime() {
		return endtime;
	}
	public void setEndtime(String endtime) {
		this.endtime = endtime;
	}


	
	
	
	
	
	
	
	
	
}
