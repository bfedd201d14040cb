/*
 * Integer run-state codes; START's 1 matches RunerOneX's IS_START.
 */
package com.zenveza;

public class RunStatus {
     public static final int STOP=0;
     public static final int START=1;
}
