/*
 * Robolectric tests that run BabyTransmitter against real UDP sockets on the loopback address,
 * with a socket bound by the test taking the parent's side. They check that switching on streams
 * the microphone, silences the ringer, keeps Wi-Fi awake, holds locks and posts a notification,
 * and that switching off undoes all of these. They also check that the parent's voice is played
 * and that a battery report goes out every 30 s. setUp prepares Wi-Fi, microphone and battery
 * before any unit is built, and tearDown shuts down whatever unit a test opened.
 */
package com.solderio.monitorwififull;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.provider.Settings;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** The baby's unit, BabyTransmitter, sending to the parent's unit on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class BabyUnitTest {
	Application app;
	ActivityController<BabyTransmitter> baby;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		Phone.wifi(true, "127.0.0.1");
		Phone.microphone();
		Phone.battery();
	}

	@After
	public void tearDown() {
		// Runs the unit through its closing callbacks so the next test starts without it.
		if (baby != null) baby.pause().stop().destroy();
	}

	/**
	 * The intent that Transmitter_Setup sends, with the port as a String. It is static so
	 * ParentUnitTest can start a baby's unit the same way.
	 */
	static Intent sendTo(Context context, int port) {
		return new Intent(context, BabyTransmitter.class)
			.putExtra(Transmitter_Setup.EXTRA_MESSAGE, "127.0.0.1")
			.putExtra(Transmitter_Setup.EXTRA_MESSAGE2, String.valueOf(port));
	}

	BabyTransmitter open() {
		baby = Robolectric.buildActivity(BabyTransmitter.class, sendTo(app, Constants.port)).setup();
		return baby.get();
	}

	@Test
	public void onStreamsTheMicrophoneAndOffRestoresThePhone() throws Exception {
		AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		am.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
		try (DatagramSocket parent = Phone.listen(Constants.port)) {
			BabyTransmitter unit = open();
			DatagramPacket sound = Phone.receive(parent);
			// Each sound packet is 256 bytes of microphone data, so its last byte equals
			// Phone.MIC.
			assertEquals(256, sound.getLength());
			assertEquals(Phone.MIC, sound.getData()[255]);
			assertEquals(AudioManager.RINGER_MODE_SILENT, am.getRingerMode());
			assertEquals(Settings.System.WIFI_SLEEP_POLICY_NEVER, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
			assertTrue(unit.wl.isHeld() && unit.WMwl.isHeld());
			assertNotNull(shadowOf(nm).getNotification(33053305));

			// imageView3 is the on/off switch; clicking it while on turns the unit off.
			unit.findViewById(R.id.imageView3).performClick();
			assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
			assertEquals(Settings.System.WIFI_SLEEP_POLICY_DEFAULT, Settings.System.getInt(app.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY));
			assertFalse(unit.wl.isHeld() || unit.WMwl.isHeld());
			assertNull(shadowOf(nm).getNotification(33053305));
			// Drains packets already on their way. Reaching a 300 ms timeout before 100 receives
			// shows sending has stopped.
			parent.setSoTimeout(300);
			int late = 0;
			try {
				while (late++ < 100) Phone.receive(parent);
			} catch (SocketTimeoutException stopped) {
			}
			assertTrue("still sending", late < 100);
		}

		// Building and destroying a unit restored as OFF must leave the ringer as it was.
		Bundle off = new Bundle(); // a screen that Android restores with the unit OFF
		off.putBoolean("onoroffstatus", false);
		Robolectric.buildActivity(BabyTransmitter.class, sendTo(app, Constants.port)).setup(off).pause().stop().destroy();
		assertEquals(AudioManager.RINGER_MODE_NORMAL, am.getRingerMode());
	}

	@Test
	public void playsWhatArrivesFromTheParent() throws Exception {
		BabyTransmitter unit = open();
		// The supplier reads speaker lazily, because the unit may create its track after this
		// listener is added.
		List<byte[]> played = Phone.played(() -> unit.speaker);
		byte[] voice = {1, 2, 3, 4};
		// 50035 is the port this test sends the parent's voice to; sending repeats until the unit
		// has bound it.
		Phone.sendUntilPlayed("the parent's voice is played", 50035, voice, played);
		assertArrayEquals(voice, played.get(0));

		unit.findViewById(R.id.imageView3).performClick();
		// Binding 50035 succeeds within 3 s only if switching off closed the unit's socket.
		Phone.await("the parent's port is freed", () -> {
			try (DatagramSocket port = new DatagramSocket(50035)) {
				return true;
			} catch (SocketException held) {
				return false;
			}
		}, 3000);
	}

	@Test
	public void reportsTheBatteryEvery30SecondsWhileOn() throws Exception {
		// Built from Phone.battery: level 40 of scale 100 gives BatteryPercent 0.4, and the small
		// icon extra is 9.
		String line = "Charging=true,BatteryLevel=40,BatteryScale=100,BatteryPercent=0.4,BatteryIcon=9";
		try (DatagramSocket parent = Phone.listen(Constants.statusPort)) {
			BabyTransmitter unit = open();
			DatagramPacket status = Phone.receive(parent);
			assertEquals(line, new String(status.getData(), 0, status.getLength()));
			// Running the main looper 30 s ahead sends the next report.
			ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
			status = Phone.receive(parent);
			assertEquals(line, new String(status.getData(), 0, status.getLength()));

			unit.findViewById(R.id.imageView3).performClick();
			// Once the unit is off, another 30 s brings nothing within 1 s.
			ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
			parent.setSoTimeout(1000);
			assertThrows(SocketTimeoutException.class, () -> Phone.receive(parent));
		}
	}
}
