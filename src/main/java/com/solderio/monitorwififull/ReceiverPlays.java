/*
 * Runs in the background on the parent's phone, receiving UDP audio on Constants.port and writing
 * it to a mono, 16-bit, 8 kHz AudioTrack. After each 20 seconds with no packet it vibrates, posts
 * a notification and sends a broadcast. onStartCommand starts the worker thread only while status
 * is false. The thread loops while status stays true. onDestroy clears status and closes the
 * socket, which makes the blocked receive throw and ends the loop. The thread holds a Wi-Fi lock
 * and a partial wake lock for its whole run and releases them last, after the socket, speaker and
 * audio focus.
 */
package com.solderio.monitorwififull;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

/**
 * The parent's unit: plays what the baby's unit sends to port 50015 and warns when nothing has come
 * for 20 seconds. Started and stopped by ParentReceiver.
 */
public class ReceiverPlays extends Service {

	private static final String TAG = ReceiverPlays.class.getSimpleName();
	/**
	 * Created and released by the worker thread; tests read this field to pick out the audio
	 * written to it.
	 */
	AudioTrack speaker;
	Vibrator v;
	/**
	 * Bound by the worker thread only when null, and closed both by onDestroy and by the thread
	 * after its loop.
	 */
	DatagramSocket socket;
	private WifiManager wifi;
	/**
	 * True from the first start command until onDestroy, or until the socket is closed under the
	 * loop; it guards against a second thread and keeps the listening loop running.
	 */
	private boolean status = false;
	private boolean socketTimeOut = false;
	private InetAddress babysAddress = null;
	protected boolean babyIsThere = false;
	private boolean speakerPause = false;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started, never bound, so binding returns no interface.
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG,"onStartCommand");
		// A start command that arrives while status is true does nothing, so repeated starts do
		// not open more receive threads.
		if (!status) {
			status = true;
			wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
			startReceiving();
		}
		// If Android kills the process, the service is not recreated until something starts it
		// again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		Log.d(TAG,"onDestroy");
		status = false;
		// The worker thread may not have created the socket yet, so it can still be null here.
		if (socket != null) {
			socket.close(); // frees port 50015 at once for talk to baby
		}
		super.onDestroy();
	}

	public void startReceiving(){
		/*
		 * This is the method for starting receipt of an aud stream
		 */
	
		Thread receiveThread = new Thread(new Runnable(){
		// Used as the socket's receive timeout, so every 20 000 ms of silence raises one
		// SocketTimeoutException and one warning.
		int timeout = 1000 * 20;//20 seconds	
		AudioManager am;
        // Focus changes are only logged; playback goes on whatever focus the track holds.
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
                    Log.d(TAG, "a transient sound gained audio focus");
                	
                } else if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
                    Log.d(TAG, "you re-gained audio focus");

                } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {

                    Log.d(TAG, "you lost audio focus");

                }
            }            
        };
			@Override
			public void run() {

				// Keeps the Wi-Fi radio fully awake while the screen is off; held until the end of
				// run.
				WifiManager.WifiLock WMwl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,"TS TAG");
				if(!WMwl.isHeld()){
					WMwl.acquire();
				}
				
				PowerManager pm = (PowerManager)ReceiverPlays.this.getSystemService(Context.POWER_SERVICE);
				// Keeps the CPU running so the receive loop continues with the screen off.
				PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
				wl.acquire();
		    		      	        
			 try{
				 Log.d(TAG,"a");
				 if(socket == null){
					 socket = new DatagramSocket(null);
					 
					 // setReuseAddress works only before bind, which is why the socket is created
					 // unbound and bound afterwards; it lets the port be bound again while an
					 // earlier socket on it is still closing.
					 socket.setReuseAddress(true);
					 socket.setSoTimeout(timeout);
					 socket.bind(new InetSocketAddress(Constants.port));
				 }
				 Log.d(TAG,"b");

                 // 256 bytes is 128 samples of 16-bit mono, 16 ms at 8 kHz; a longer datagram is
                 // cut to 256 bytes on receipt.
                 byte[] packet_buffer = new byte[256];//
      
                 Log.d(TAG,"d");
        
                 //Setup speaker
    		final int SAMPLERATE = 8000;
    		
    		int bufferSizeFromGet = 0;
    		


    		// The smallest buffer AudioTrack accepts for these settings; the track is given twice
    		// this to absorb uneven packet arrival.
    		bufferSizeFromGet = AudioTrack.getMinBufferSize(SAMPLERATE, AudioFormat.CHANNEL_OUT_MONO,AudioFormat.ENCODING_PCM_16BIT);
    		Log.d(TAG,"buffer size from getMinBuff method: "+ bufferSizeFromGet);    		
                 
            //Create packet
            DatagramPacket packet = new DatagramPacket(packet_buffer, packet_buffer.length);
            Log.d(TAG,"f");
            	am = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
            	// Asks for lasting focus on the music stream; playback starts whether or not the
            	// request is granted.
            	int result = am.requestAudioFocus(afChangeListener,
                        // Use the music stream.
                        AudioManager.STREAM_MUSIC,
                        // Request permanent focus.
                        AudioManager.AUDIOFOCUS_GAIN);
                    if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED){
                    	Log.d(TAG,"gained initial audio focus");
                    }
			speaker = new AudioTrack(AudioManager.STREAM_MUSIC, SAMPLERATE,AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSizeFromGet*2, AudioTrack.MODE_STREAM);
			Log.d(TAG,"d");
            speaker.play();
            
     
           
         while(status)        // listening loop
            {	
                try{
                        // Blocks for up to the 20 s timeout, then throws SocketTimeoutException.
                        socket.receive(packet);

                        babysAddress = packet.getAddress();
                        babyIsThere = true;

                       if (speaker!=null && !speakerPause){// prevents nullPointerException
                           // Writes only the bytes of this datagram, getLength, not the whole
                           // 256-byte buffer.
                           speaker.write(packet.getData(), 0, packet.getLength());
                       }
                       // receive shrinks the packet length to the datagram's size, so a 4-byte
                       // packet leaves it at 4. Without this reset, every later datagram would be
                       // cut to 4 bytes.
                       packet.setLength(packet_buffer.length);
                }
               catch(SocketTimeoutException e){
            		  Log.d(TAG,"B");
            		  socketTimeOut = true;
            		  
            		  v = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);
            		  // Start without a delay, then alternate
            		  // 500 ms vibrations with 1000 ms pauses
            		  long[] pattern = {0, 500, 1000, 500, 1000, 500 };

            		  // The '-1' here means to vibrate once, as '-1' is out of bounds in the pattern array
            		  v.vibrate(pattern, -1);       
            		  // The same ID each time, so a repeated warning replaces the earlier one.
            		  // Switching the parent's unit off clears this ID.
            		  NotificationBuilder("Baby unit may not be ON.  Check Baby's Unit", 45403305);
            		  // ParentReceiver's myReceiver shows the "Check Baby's Unit" alert on this.
            		  Intent noBaby = new Intent("com.solderio.monitorwififull");
            		  noBaby.putExtra("com.solderio.monitorwififull.NOBABYMESSAGE", "NoBaby");
            		  sendBroadcast(noBaby);
            	  }
               catch(SocketException e){
            		  // onDestroy closed the socket.
            		  status = false;
            	  }
            }
     
	            // onDestroy may already have closed the socket; closing a closed DatagramSocket
	            // has no effect.
	            if(socket != null){ 
	            	socket.close();
	    			Log.d(TAG,"socket closed");
	            }
	    		if(speaker!=null){
	    			// stop is called only on a playing track; release always frees the track's
	    			// native resources.
	    			if(speaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
	    				speaker.stop();
	    			}

	    			speaker.release();
	    			Log.d(TAG,"Speaker released");
	    		}

	    		am.abandonAudioFocus(afChangeListener);
	    		

	         }
             catch (IllegalStateException e) {
	        	 Log.e(TAG, "IllegalStateException, speaker.play issues.");
			}
			 catch (UnknownHostException e) {
	        	 Log.e(TAG, "UnknownHostException");
			}
			 catch (SocketException e){
	        	 Log.e(TAG, "SocketExceptionport is:" + Constants.port);
			}
			 catch (IOException e) {
	        	 Log.e(TAG, "IOException");
			}
             catch(Exception e){
       	
                 e.printStackTrace();

             }

			   Log.d(TAG,"201");
			   // Reached after the loop and after any caught exception, so the locks are released
			   // however run ends.
			   if(wl != null){
				   wl.release();
			   }
			   Log.d(TAG,"202");
	    		if(WMwl != null){
	    			if(WMwl.isHeld()){
	    				WMwl.release();
	    			}
	    		}
	    	   Log.d(TAG,"203");
		} //end of run
	});// end of thread    
	
	
	receiveThread.start();
	
	}

    /**
     * Builds the warning notification. Tapping it brings back ParentReceiver, reusing the instance
     * already on top because of SINGLE_TOP. FLAG_CANCEL_CURRENT replaces any earlier pending
     * intent. setAutoCancel(false) keeps the notification after it is tapped.
     */
    private void NotificationBuilder(String Title, int noticeID){
    	// Prepare intent which is triggered if the
    	// notification is selected

    	NotificationCompat.Builder mBuilder =
    		    new NotificationCompat.Builder(this)
    		    .setSmallIcon(R.drawable.bw_notify)
    		    .setContentTitle(Title)
    		    .setContentText("Click to return to App.")
    		    .setLargeIcon(((BitmapDrawable)this.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap())
    		    .setAutoCancel(false);

    	Intent resultIntent = new Intent(this, ParentReceiver.class);
    	resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
    	PendingIntent resultPendingIntent =PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

    		mBuilder.setContentIntent(resultPendingIntent);
    		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    		mNotificationManager.notify(noticeID, mBuilder.build());
    	
    }
}
