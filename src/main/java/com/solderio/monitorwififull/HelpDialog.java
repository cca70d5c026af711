package com.solderio.monitorwififull;

import android.app.Activity;
import android.os.Bundle;

/**
 * The help screen, opened through the action "com.solderio.monitorwififull.HELPDIALOG" by the Help
 * item of BabyTransmitter and ParentReceiver.
 */
public class HelpDialog extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.help);
	}
}
