package com.solderio.monitorwififull;

import android.app.Activity;
import android.os.Bundle;

/**
 * Opened by the Donate button of ParentReceiver; shows the donate text.
 */
public class Donate extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.donate);
	}
}
