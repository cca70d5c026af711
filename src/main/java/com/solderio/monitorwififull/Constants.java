/*
 * Shared audio format for recording and playback, 8000 Hz mono 16-bit PCM (16000 bytes per
 * second), plus the UDP ports used for audio and status packets.
 */
package com.solderio.monitorwififull;

import android.media.AudioFormat;

public class Constants {
	//未调试时为false
	public static final boolean DEV_MODE = false;
	public static final int sampleRate = 8000;
	public static final int channelOutConfig = AudioFormat.CHANNEL_OUT_MONO;	
	public static final int channelInConfig = AudioFormat.CHANNEL_IN_MONO;
	public static final int audioFormat = AudioFormat.ENCODING_PCM_16BIT;	//16 bits
	public static final int port = 50015; //Base port
	public static final int statusPort = 50045;
}
