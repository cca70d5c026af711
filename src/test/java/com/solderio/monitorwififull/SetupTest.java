/*
 * Robolectric tests for the two setup screens, Receiver_Setup for the parent and Transmitter_Setup
 * for the baby. Each test sets Wi-Fi through Phone.wifi and then checks the text shown and what
 * Continue opens. When Continue opens nothing, the test checks the toast that explains why.
 * Pausing and resuming a screen makes it read the changed Wi-Fi state again.
 */
package com.solderio.monitorwififull;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/** The setup screens of both units. */
@RunWith(RobolectricTestRunner.class)
public class SetupTest {

	static String text(Activity screen, int id) {
		// Reads the text of the TextView with the given ID as a String.
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/** Clicks a screen's Continue button and returns what it opened, or null with its toast. */
	static Intent clickContinue(Activity screen, int id) {
		screen.findViewById(id).performClick();
		return shadowOf(screen).getNextStartedActivity();
	}

	@Test
	public void parentsSetupShowsThisPhoneAndContinues() throws Exception {
		Phone.wifi(true, "127.0.0.1");
		Receiver_Setup setup = Robolectric.setupActivity(Receiver_Setup.class);
		assertEquals("Wifi Network: \n\"HomeWifi\"", text(setup, R.id.textView2));
		assertEquals("IP Address: \n127.0.0.1", text(setup, R.id.textView3));
		assertEquals("Port Number: \n50015", text(setup, R.id.textView4));
		assertEquals(ParentReceiver.class.getName(), clickContinue(setup, R.id.buttonContinue).getComponent().getClassName());
	}

	@Test
	public void parentsSetupStopsWithoutWifiOrAddress() throws Exception {
		// Wi-Fi is switched off, so the screen shows the no-Wi-Fi message and Continue is refused.
		Phone.wifi(false, "127.0.0.1");
		ActivityController<Receiver_Setup> controller = Robolectric.buildActivity(Receiver_Setup.class).setup();
		Receiver_Setup setup = controller.get();
		assertEquals(setup.getString(R.string.no_wifi_message), text(setup, R.id.textView1));
		assertNull(clickContinue(setup, R.id.buttonContinue));
		assertEquals("Enable Wifi.  Wifi is not enabled.", ShadowToast.getTextOfLatestToast());

		Phone.wifi(true, "0.0.0.0");
		controller.pause().resume();
		assertEquals("IP address cannot be 0.0.0.0. Connect to a valid Wifi network.", text(setup, R.id.textView1));
		assertEquals("IP Address: \nNot Available", text(setup, R.id.textView3));
		assertNull(clickContinue(setup, R.id.buttonContinue));
		assertEquals("Connect to a valid Wifi network.", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void babysSetupSendsAGoodAddressAndRemembersIt() throws Exception {
		Phone.wifi(true, "127.0.0.1");
		Transmitter_Setup setup = Robolectric.setupActivity(Transmitter_Setup.class);
		assertEquals("\"HomeWifi\"", text(setup, R.id.textView5));
		assertEquals("50015", text(setup, R.id.editText2));
		// The address field starts with the first three parts of this phone's address, leaving the
		// baby to type the last part.
		assertEquals("127.0.0.", text(setup, R.id.edit_message));

		((TextView) setup.findViewById(R.id.edit_message)).setText("127.0.0.1");
		Intent opened = clickContinue(setup, R.id.buttonC);
		assertEquals(BabyTransmitter.class.getName(), opened.getComponent().getClassName());
		assertEquals("127.0.0.1", opened.getStringExtra(Transmitter_Setup.EXTRA_MESSAGE));
		assertEquals("50015", opened.getStringExtra(Transmitter_Setup.EXTRA_MESSAGE2));

		// A newly opened setup screen shows the full address last sent.
		assertEquals("127.0.0.1", text(Robolectric.setupActivity(Transmitter_Setup.class), R.id.edit_message));
	}

	@Test
	public void babysSetupRejectsABadAddressOrNetwork() throws Exception {
		Phone.wifi(true, "127.0.0.1");
		ActivityController<Transmitter_Setup> controller = Robolectric.buildActivity(Transmitter_Setup.class).setup();
		Transmitter_Setup setup = controller.get();
		TextView ip = setup.findViewById(R.id.edit_message);
		// Rejected cases: a missing last part, a part above 255, and a part that is not a number.
		for (String bad : new String[] {"127.0.0.", "127.0.0.256", "127.0.x.1"}) {
			ip.setText(bad);
			assertNull(bad, clickContinue(setup, R.id.buttonC));
			assertEquals(bad, setup.getString(R.string.invalid_ip), ShadowToast.getTextOfLatestToast());
		}

		Phone.wifi(true, "0.0.0.0");
		controller.pause().resume();
		ip.setText("127.0.0.1");
		assertNull(clickContinue(setup, R.id.buttonC));
		assertEquals("Connect to a valid Wifi network.", ShadowToast.getTextOfLatestToast());

		// With Wi-Fi off, the screen shows its own message and toast, which differ in wording from
		// the parent's setup screen.
		Phone.wifi(false, "127.0.0.1");
		controller.pause().resume();
		assertEquals("Wifi is not enabled. Enable Wifi first.", text(setup, R.id.textView1));
		assertNull(clickContinue(setup, R.id.buttonC));
		assertEquals("Enable Wifi.", ShadowToast.getTextOfLatestToast());
	}
}
