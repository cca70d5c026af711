package com.solderio.monitorwififull;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import java.util.function.Supplier;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowWifiInfo;

/** What the tests set on the Android host: Wi-Fi on this machine, a microphone, UDP on 127.0.0.1. */
final class Phone {
	static final byte MIC = 7;

	static void wifi(boolean enabled, String ip) throws Exception {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setSSID("HomeWifi");
		shadowOf(info).setInetAddress(InetAddress.getByName(ip));
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(enabled);
	}

	/** A microphone that gives 16 ms of sound (256 bytes at 8 kHz, 16 bits) a read, as a real one blocks. */
	static void microphone() {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override public int readInByteArray(byte[] audio, int offset, int size, boolean blocking) {
				try { Thread.sleep(16); } catch (InterruptedException e) { }
				Arrays.fill(audio, offset, offset + size, MIC);
				return size;
			}
		});
	}

	/** The battery state that Android keeps as a sticky broadcast: charging, 40 of 100. */
	static void battery() {
		RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
			.putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING)
			.putExtra(BatteryManager.EXTRA_LEVEL, 40)
			.putExtra(BatteryManager.EXTRA_SCALE, 100)
			.putExtra(BatteryManager.EXTRA_ICON_SMALL, 9));
	}

	static DatagramSocket listen(int port) throws Exception {
		DatagramSocket socket = new DatagramSocket(null);
		socket.setReuseAddress(true);
		socket.setSoTimeout(5000);
		socket.bind(new InetSocketAddress(port));
		return socket;
	}

	static DatagramPacket receive(DatagramSocket socket) throws Exception {
		DatagramPacket packet = new DatagramPacket(new byte[512], 512);
		socket.receive(packet);
		return packet;
	}

	static void send(int port, byte[] data) throws Exception {
		try (DatagramSocket socket = new DatagramSocket()) {
			socket.send(new DatagramPacket(data, data.length, InetAddress.getLoopbackAddress(), port));
		}
	}

	/** Every byte array that the AudioTrack which track() names is given to play. */
	static List<byte[]> played(Supplier<AudioTrack> track) {
		List<byte[]> played = new CopyOnWriteArrayList<>();
		ShadowAudioTrack.addAudioDataListener((written, data, format) -> {
			if (written == track.get()) played.add(data);
		});
		return played;
	}

	/** Sends data to the port until it is played, as the unit may not have bound the port yet. */
	static void sendUntilPlayed(String what, int port, byte[] data, List<byte[]> played) throws Exception {
		await(what, () -> {
			try {
				send(port, data);
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			return !played.isEmpty();
		}, 5000);
	}

	static void await(String what, BooleanSupplier condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(20);
		assertTrue(what, condition.getAsBoolean());
	}

	/** The text of every TextView on a screen, one a line. */
	static String shows(View view) {
		if (view instanceof TextView) return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText() + "\n" : "";
		String all = "";
		if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all += shows(((ViewGroup) view).getChildAt(i));
		return all;
	}
}
