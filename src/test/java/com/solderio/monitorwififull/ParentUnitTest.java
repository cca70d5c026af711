/*
 * Robolectric tests for ParentReceiver and ReceiverPlays on the loopback address. Robolectric only
 * records started services, so startPlays builds ReceiverPlays from the recorded intent. playing
 * sets what getRunningServices reports, which each test sets to match the state it needs. The
 * tests cover switching the service on and off, closing on an address change, playback and the 20
 * s silence warning, talking to a BabyTransmitter and going back to listening, the Donate button,
 * and Help from both monitors.
 */
package com.solderio.monitorwififull;

import static com.solderio.monitorwififull.SetupTest.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.view.View;

import java.io.OutputStream;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/** The parent's unit, ParentReceiver and its service ReceiverPlays, with the baby's unit on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class ParentUnitTest {
	Application app;
	NotificationManager nm;
	ActivityController<ParentReceiver> parent;
	ActivityController<BabyTransmitter> baby;
	/**
	 * Set by startPlays and destroyed in tearDown unless a test has already destroyed it and
	 * cleared it.
	 */
	ServiceController<ReceiverPlays> plays;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Phone.wifi(true, "127.0.0.1");
		Phone.microphone();
		Phone.battery();
	}

	@After
	public void tearDown() {
		if (plays != null) plays.destroy();
		if (baby != null) baby.pause().stop().destroy();
		// talkBindsThePortOnceItIsFree replaces the log stream, so it is reset after every test.
		ShadowLog.stream = null;
	}

	ParentReceiver open() {
		parent = Robolectric.buildActivity(ParentReceiver.class).setup();
		return parent.get();
	}

	/** Starts ReceiverPlays from the intent that the screen started, as Android does. */
	ReceiverPlays startPlays() {
		// Running create and then startCommand is what starts the service's receive thread.
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(ReceiverPlays.class.getName(), started.getComponent().getClassName());
		plays = Robolectric.buildService(ReceiverPlays.class, started).create().startCommand(0, 1);
		return plays.get();
	}

	/** What ActivityManager.getRunningServices tells the app. */
	void playing(boolean running) {
		ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
		info.service = new ComponentName(app, ReceiverPlays.class);
		// An empty list tells the app that ReceiverPlays is not running.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running ? Collections.singletonList(info) : Collections.emptyList());
	}

	String started() {
		// Each call takes the next recorded start, so repeated calls check successive starts.
		return shadowOf(app).getNextStartedService().getComponent().getClassName();
	}

	String stopped() {
		return shadowOf(app).getNextStoppedService().getComponent().getClassName();
	}

	Intent noBaby() {
		// Returns the first broadcast whose action is the package name, or null if none was sent.
		for (Intent sent : shadowOf(app).getBroadcastIntents()) {
			if ("com.solderio.monitorwififull".equals(sent.getAction())) return sent;
		}
		return null;
	}

	/** A worker thread's broadcast or alert reaches the main looper a moment after it is sent. */
	static void awaitAlert() throws Exception {
		// The main looper is idled on each poll so that an alert posted from a worker thread gets
		// shown.
		Phone.await("the alert shows", () -> {
			ShadowLooper.idleMainLooper();
			return ShadowAlertDialog.getLatestAlertDialog() != null;
		}, 5000);
	}

	@Test
	public void switchesReceiverPlaysOnAndOff() {
		ParentReceiver screen = open();
		assertEquals(ReceiverPlays.class.getName(), started());
		assertEquals("Parent's Unit is ON.", text(screen, R.id.textViewb));
		// Opening the screen starts ReceiverPlays and shows this phone's address and port.
		assertEquals("Provide the following information to the Baby's Unit. \nIP Address: 127.0.0.1\nPort Number: 50015", text(screen, R.id.textViewa));

		playing(true);
		// Posts a notification under the warning ID so the test can check that switching off
		// clears it.
		nm.notify(45403305, new Notification());
		screen.findViewById(R.id.imageView3).performClick();
		assertEquals(ReceiverPlays.class.getName(), stopped());
		assertEquals("Parent's Unit is OFF.", text(screen, R.id.textViewb));
		assertNull(shadowOf(nm).getNotification(45403305));

		playing(false);
		screen.findViewById(R.id.imageView3).performClick();
		assertEquals(ReceiverPlays.class.getName(), started());
		assertEquals("Parent's Unit is ON.", text(screen, R.id.textViewb));

		playing(true);
		// Closing the screen while the service is running stops the service.
		parent.pause().stop().destroy();
		assertEquals(ReceiverPlays.class.getName(), stopped());
	}

	@Test
	public void closesWhenTheAddressChangesOrIsZero() throws Exception {
		ParentReceiver screen = open();
		playing(true);
		Phone.wifi(true, "127.0.0.2");
		parent.pause().resume();
		assertTrue(screen.isFinishing());
		assertEquals(ReceiverPlays.class.getName(), stopped());

		Phone.wifi(true, "0.0.0.0");
		assertTrue(open().isFinishing());
	}

	@Test
	public void playsTheBabyAndWarnsWhenItGoesQuiet() throws Exception {
		open();
		ReceiverPlays service = startPlays();
		List<byte[]> played = Phone.played(() -> service.speaker);
		byte[] sound = {5, 6, 7, 8};
		// Sends again and again until the worker thread has bound the port and played the sound.
		Phone.sendUntilPlayed("the baby's sound is played", Constants.port, sound, played);
		assertArrayEquals(sound, played.get(0));

		// Waits up to 25 s because the warning comes only after the 20 s receive timeout.
		Phone.await("no baby after 20 s", () -> noBaby() != null, 25000);
		assertEquals("NoBaby", noBaby().getStringExtra("com.solderio.monitorwififull.NOBABYMESSAGE"));
		assertNotNull(shadowOf(nm).getNotification(45403305));
		assertNotNull(shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		awaitAlert();
		assertEquals("Check Baby's Unit", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
	}

	@Test
	public void talksToTheBabyThenListensAgain() throws Exception {
		// The baby's unit is built first so it is already listening when the parent starts
		// talking.
		baby = Robolectric.buildActivity(BabyTransmitter.class, BabyUnitTest.sendTo(app, Constants.port)).setup();
		BabyTransmitter babyUnit = baby.get();
		List<byte[]> heard = Phone.played(() -> babyUnit.speaker);
		ParentReceiver screen = open();
		startPlays();
		playing(true);
		// Passes the recorded stop intent from the helper thread back to this thread.
		AtomicReference<Intent> stop = new AtomicReference<>();
		new Thread(() -> { // Android drops a stopped service from the running list.
			while (stop.get() == null) stop.set(shadowOf(app).getNextStoppedService());
			playing(false);
		}).start();
		screen.findViewById(R.id.buttonTalk).performClick();
		assertEquals(ReceiverPlays.class.getName(), stop.get().getComponent().getClassName());
		// Robolectric does not destroy a stopped service itself; destroying it closes the socket
		// and frees Constants.port for the talk. Clearing plays keeps tearDown from destroying it
		// twice.
		plays.destroy();
		plays = null;

		// The baby's speaker plays the parent's microphone data, so its first byte is Phone.MIC.
		Phone.await("the baby hears the parent", () -> !heard.isEmpty(), 5000);
		assertEquals(Phone.MIC, heard.get(0)[0]);
		ShadowLooper.idleMainLooper();
		DialogFragment talk = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("Talk");
		AlertDialog dialog = (AlertDialog) talk.getDialog();
		assertEquals("Talking to Baby", shadowOf(dialog).getTitle());

		// The neutral button ends the talk: ReceiverPlays is started again, sendToBaby is cleared
		// and the dialog is gone.
		dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(ReceiverPlays.class.getName(), started());
		assertTrue(!screen.sendToBaby && !dialog.isShowing());
	}

	@Test
	public void talkBindsThePortOnceItIsFree() throws Exception {
		baby = Robolectric.buildActivity(BabyTransmitter.class, BabyUnitTest.sendTo(app, Constants.port)).setup();
		// Holding the port makes the first bind fail. The log hook closes this socket when that
		// failure is logged, so a later bind can succeed and the dialog can show.
		DatagramSocket held = new DatagramSocket(Constants.port); // as a socket that is closing may hold it
		ShadowLog.stream = new PrintStream(OutputStream.nullOutputStream()) {
			@Override public void println(String line) {
				if (line.contains("SocketExceptionport is:50015")) held.close(); // free once the first bind fails
			}
		};
		ParentReceiver screen = open();
		screen.findViewById(R.id.buttonTalk).performClick();
		Phone.await("the talk dialog shows", () -> {
			ShadowLooper.idleMainLooper();
			return screen.getSupportFragmentManager().findFragmentByTag("Talk") != null;
		}, 5000);
		// Clears the talk flag, as the neutral button does, so the talk ends before teardown.
		screen.sendToBaby = false;
	}

	@Test
	public void talkWarnsWhenTheBabysUnitIsOff() throws Exception {
		// No baby's unit is running here, so Talk must show the warning alert.
		ParentReceiver screen = open();
		screen.findViewById(R.id.buttonTalk).performClick();
		awaitAlert();
		assertEquals("It seems the baby's unit has not been turned on.  Verify baby's unit is on.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void donateShowsEveryOtherOpening() {
		// The Donate button is hidden on the first opening and shown on the second, so the count
		// of openings must outlast a destroyed screen.
		assertEquals(View.GONE, open().findViewById(R.id.buttonDonate).getVisibility());
		parent.pause().stop().destroy();
		ParentReceiver screen = open();
		View donate = screen.findViewById(R.id.buttonDonate);
		assertEquals(View.VISIBLE, donate.getVisibility());
		donate.performClick();
		Intent opened = shadowOf(screen).getNextStartedActivity();
		Donate page = Robolectric.buildActivity(Donate.class, opened).setup().get();
		assertTrue(Phone.shows(page.getWindow().getDecorView()).contains(page.getString(R.string.donate_text)));
	}

	@Test
	public void helpOpensFromBothMonitors() {
		baby = Robolectric.buildActivity(BabyTransmitter.class, BabyUnitTest.sendTo(app, Constants.port)).setup();
		// Both monitors' Help items must send the HELPDIALOG action, and that action must resolve
		// to HelpDialog.
		for (Activity monitor : new Activity[] {baby.get(), open()}) {
			assertTrue(shadowOf(monitor).clickMenuItem(R.id.help));
			Intent help = shadowOf(monitor).getNextStartedActivity();
			assertEquals("com.solderio.monitorwififull.HELPDIALOG", help.getAction());
			assertEquals(HelpDialog.class.getName(), app.getPackageManager().resolveActivity(help, 0).activityInfo.name);
			Activity page = Robolectric.buildActivity(HelpDialog.class, help).setup().get();
			assertTrue(Phone.shows(page.getWindow().getDecorView()).contains(page.getString(R.string.help_text)));
		}
	}
}
