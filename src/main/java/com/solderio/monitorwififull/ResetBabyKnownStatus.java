/*
 * A TimerTask with no state, whose run body is empty when scheduled.
 */
package com.solderio.monitorwififull;

import java.util.TimerTask;

public class ResetBabyKnownStatus extends TimerTask{
	
	public ResetBabyKnownStatus(){
		
	}
	public void run() {		
	}
}
