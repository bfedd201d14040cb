/*
 * Names two status values: STOP is 0 and START is 1.
 */
package com.beldanix;

public class RunStatus {
	
	public static final int STOP=0;
	public static final int START=1;

}
