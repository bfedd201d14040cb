/*
 * Holds one static Hashtable of string counts keyed by string, created on the first getHt call;
 * Exec keeps its per-key record counts in it.
 */
package com.beldanix;

import java.util.Hashtable;

	public class Numtab{ 
		private static Numtab instance = null; //实例化对象
		private static Hashtable<String , String> ht = null; //全局变量
		
		//使用了单例模式；通过getinstance（）获取实例对象，再用实例
		public Numtab(){ 
			// Each construction replaces the shared table.
			ht = new Hashtable<String , String>(); 
		} 
		/** 
		 * @return Hashtable 
		 */ 
		public static Hashtable<String , String> getHt(){ 
			if(ht == null){ 
				instance = new Numtab(); 
			}
			return ht;
		} 
		/** 
		 * @return Numtab 
		 */ 
		public static Numtab getinstance(){ 
			if(instance == null){ 
				instance = new Numtab(); 
			}
			return instance;
		} 
	}
