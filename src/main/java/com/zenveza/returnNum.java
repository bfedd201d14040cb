/*
 * Holds one process-wide map from race id to Integer. Setting an id again replaces its value, and
 * unknown ids give null.
 */
package com.zenveza;

import java.util.HashMap;

public final class returnNum 
{

private final static HashMap<String,Integer> returnNum=new HashMap<String,Integer>();

 static public void setRnumber(String raceid,Integer r)
{  
	 returnNum.put(raceid, r);
	 
	
}
 
 static public Integer getRnumber(String raceid)
 {
	 return returnNum.get(raceid);
	 
 }
 
 public static int getSize()
 {   
	 return returnNum.size();
	 
 }
}
