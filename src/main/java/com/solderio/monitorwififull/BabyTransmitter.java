/*
 * Runs the baby-side unit of a wifi monitor. While ON, it records microphone PCM and sends it as
 * UDP packets to the IP and port given in the launching intent, plays UDP audio arriving on portP
 * through the speaker, and sends a battery status datagram every INTERVAL ms. MonitorON and
 * MonitorOFF flip the volatile status flag that the stream and receive threads poll. They also
 * take and release the wifi and wake locks, silence and restore the ringer, and swap the wifi
 * sleep policy. Saved state keeps status, so a recreated activity turns itself back on only if it
 * was ON.
 */
package com.solderio.monitorwififull;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;
import java.net.BindException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

public class BabyTransmitter extends Activity {
	
	private static final String TAG = BabyTransmitter.class.getSimpleName();

	AudioRecord recorder; 
	AudioTrack speaker;
	 
    private TextView streamingLabel;
    private TextView StatusInfo;
    private TextView valueInfo;
    private ImageView statusCircle;
    
	/**
	 * The same id is used to post the ongoing notification in NotificationBuilder and to cancel it
	 * in MonitorOFF, so both must agree.
	 */
	int notifID = 33053305;
	int port = Constants.port;
    /**
     * Written on the UI thread and polled by the stream and receive loops; volatile so those
     * threads see MonitorOFF's false and leave their loops.
     */
    private volatile boolean status = false; 
    /**
     * Starts true so a fresh activity turns the unit on in onCreate; replaced by the saved status
     * when the activity is recreated.
     */
    private boolean oldState = true;
    private WifiManager wifi;
    PowerManager.WakeLock wl;
    WifiManager.WifiLock WMwl;
    /**
     * The user's wifi sleep policy, saved by MonitorON and written back by MonitorOFF; it stays 0
     * if the setting could not be read.
     */
    int wifisleeppol = 0; 
    /**
     * Local UDP port on which audio from the parent unit is received and played.
     */
    int portP = 50035;
	String message; //The IP we send to
	/**
	 * Ringer mode read just before silencing the phone, so MonitorOFF can put it back.
	 */
	private int ringerMode; 
	int savedRingerMode;
	private static final int INTERVAL = 30000; //30 seconds status frequency delay

    public static final int SERVERPORT = 50042;
    private Socket socketForClient;
    /**
     * Shared 256-byte audio chunk; the stream thread reads into it and its packet wraps this same
     * array.
     */
    private byte[] buffer;
    String messageNew = "Nothing";

    /** 
     * Called when the activity is first created. 
     */

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	Log.d(TAG, "inside Oncreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.babymonitortransmitter2);
        
	       //***IF we're to receive an IP from the connect activity whether directly or indirectly ****
        Intent intent = getIntent();
        // The destination IP and port come as string extras; MESSAGE2 must hold a decimal number
        // or parseInt throws and the activity fails to start.
        message = intent.getStringExtra("com.solderio.monitorwififull.MESSAGE");
        Log.d(TAG, "IP From previous screen is: " + message);
        port = Integer.parseInt(intent.getStringExtra("com.solderio.monitorwififull.MESSAGE2"));
        Log.d(TAG, "Port From previous screen is: " + port);
        
		if (savedInstanceState != null) restoreDataFromBundle(savedInstanceState); //What happens when going to new activity and re-opening the screen.
             
        streamingLabel = (TextView)findViewById(R.id.textView1);
        StatusInfo= (TextView) findViewById(R.id.textView3); 
        valueInfo= (TextView) findViewById(R.id.textView4Count);
        statusCircle = (ImageView) findViewById(R.id.imageView3);		        
		streamingLabel.setText("Baby's Unit is OFF. Press red button to turn unit ON.");
		StatusInfo.setText("Currently Set to Transmit to IP Address: " + message + " & Port: " + port + ". ");
		valueInfo.setText("");	
		
        wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        Log.d(TAG, "after wifi");
		WifiInfo Winfo = wifi.getConnectionInfo();
		Log.d(TAG, "after Winfo");
		// WifiInfo gives the local address as an int; it is only logged here.
		int iWinfo = Winfo.getIpAddress();
	    Log.d(TAG, "ip address is" + iWinfo);
	    
        if (wifi.isWifiEnabled()) Log.d(TAG,"inside wifi enabled"); else Log.d(TAG,"inside wifi NOT enabled");
        
        // Reset before MonitorON, which replaces it with the live ringer mode.
        ringerMode = 0;
        // True on first launch, and after a restore only when the saved status was ON.
        if (oldState) MonitorON(); 
    }
    
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Key read back by restoreDataFromBundle on recreation.
		outState.putBoolean("onoroffstatus", status);
		if (status) Log.d(TAG,"Status is true"); else Log.d(TAG,"Status is false");
		super.onSaveInstanceState(outState);
	}
	
	private void restoreDataFromBundle(Bundle savedInstanceState) {
		oldState = savedInstanceState.getBoolean("onoroffstatus");
	}
	
	/**
	 * Click handler for the on/off button; the current status decides which way it switches.
	 */
	public void toggleSwitch(View view) {
		if (status) MonitorOFF(); else MonitorON();	
	}

	private void MonitorOFF() { 
		// Clearing status first lets the stream and receive loops end after their current pass;
		// stopRepeatingSendTask cancels only the pending post, so a status thread already started
		// still runs to its end.
		status = false;
		stopRepeatingSendTask();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(notifID); //Remove notification - when status = false due to back button or device button
		Log.d(TAG, "MonitorOFF after notification canceling.");
		if (this.wl != null && this.wl.isHeld()) {  //Release the wake lock. Main cpu now can sleep. 
			Log.d(TAG, "1.");
			this.wl.release(); 
			Log.d(TAG, "1.5");
			Log.d(TAG, "Inside of wl release");
		}
		if (this.WMwl != null && this.WMwl.isHeld()) {  //Release the wifi lock.
			this.WMwl.release(); 
			Log.d(TAG, "Inside of WMwl release");
		}
		streamingLabel.setText("Baby's Unit is OFF. Press red button to turn unit ON.");
		statusCircle.setImageResource(R.drawable.redbottom2b1);

		// Puts back the mode that MonitorON read before it set silent.
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE); //Restore the user's ringer mode.
		am.setRingerMode(ringerMode); 
		Log.d(TAG, "Ringer Mode is: " + ringerMode);

		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, wifisleeppol); //Change back the user's wifi back to old setting.
		
		// Frees the microphone recorder that the stream thread created.
		if (recorder != null) {
			recorder.release(); 
			Log.d(TAG,"Recorder released");
		}
		if (socketForClient != null) {
			try {
			    socketForClient.close();
			    Log.d("VR", "socketForClient closed");
			} catch (IOException e) {e.printStackTrace();Log.d("VR","Exception 135");}
		}
	}
	@SuppressLint("InlinedApi")
	private void MonitorON(){
	    // Set before the threads start, since each thread loop runs only while status is true.
	    status = true;
		valueInfo.setText("");
		Log.d(TAG,"Changed status to true");
		Context context = getApplicationContext();
		CharSequence text = "Press green button to turn unit OFF.";
		int duration = Toast.LENGTH_LONG;
		Toast toast = Toast.makeText(context, text, duration);
		toast.show();
		statusCircle.setImageResource(R.drawable.greenbottom2b1);
		AudioManager am = (AudioManager) getSystemService(AUDIO_SERVICE);
		ringerMode = am.getRingerMode(); //Remember user's setting
		am.setRingerMode(AudioManager.RINGER_MODE_SILENT); //Get rid of sound of phone call alert.
		Log.d(TAG, "Ringer Mode is: " + ringerMode);

		// If the setting can't be read, wifisleeppol keeps its previous value (0 at first).
		try { wifisleeppol = Settings.System.getInt(this.getContentResolver(), Settings.System.WIFI_SLEEP_POLICY); } 
		catch (Settings.SettingNotFoundException e) { e.printStackTrace(); }
		Settings.System.putInt(getContentResolver(), Settings.System.WIFI_SLEEP_POLICY, Settings.System.WIFI_SLEEP_POLICY_NEVER);

		streamingLabel.setText("Baby's Unit is ON. Phone ringer has been set to silent. Connect device to charger as some devices require it if using the app for an extended period of time.");
		
 		// From API 12, a high-performance wifi lock plus a partial wake lock keep wifi and the CPU
 		// running with the screen off. Older versions use a full wifi lock and a dim-screen wake
 		// lock, and the user is warned to leave the screen on.
 		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
   			//We need to keep the device awake to make sure the audio continues streaming.
		    WMwl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF,"TS TAG");
			if(!WMwl.isHeld()) WMwl.acquire(); //Securing the wifi stream 
			
	 	    PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); //Create instance and keep CPU alive after screen shuts.
			wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "My Tag");
			wl.acquire();  //Secure CPU wakelock 
			Log.d(TAG, "Acquired wake lock 11." );
	   	} else {
	    	WMwl = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL,"TS TAG"); //We need to keep the device awake to make sure the audio continues streaming.
			if(!WMwl.isHeld()) WMwl.acquire(); //Securing the wifi stream 
	         
			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE); //Create instance and keep the screen dimly on.
			wl = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag");
			wl.acquire();
			Log.d(TAG, "Acquired wake lock 21." );
			alert("This phone's 'Android Version' requires the screen to stay on dim for Wifi to send audio. For best results do not lock screen.");
	   	}
		
		Log.d(TAG, "Before notification builder");
		NotificationBuilder(); //Notifications need the v4 support library.
		Log.d(TAG, "After notification builder");

		// Streaming, receiving and status reporting each run on their own threads, so MonitorON
		// returns to the UI at once.
		startStreaming();
		startReceiving(); 
		startRepeatingSendTask(); //Battery status to the parent every 30 seconds.
	}
	/**
	 * Created on the UI thread with the activity, so mHandlerTask runs there; each run only starts
	 * a status thread and reposts itself INTERVAL (30000 ms) later.
	 */
	Handler mHandler = new Handler();
	Runnable mHandlerTask = new Runnable() {
	     @Override public void run() {
	          sendStatus();
	          Log.d(TAG,"After Sendstatus");
	          mHandler.postDelayed(mHandlerTask, INTERVAL);
	          Log.d(TAG,"After mHandler.postDelayed");
	     }
	};
	/**
	 * Calls run directly, so the first status goes out at once instead of after 30 seconds.
	 */
	void startRepeatingSendTask() {
	    mHandlerTask.run();
	    Log.d(TAG,"mHandlerTask.run();");
	}
	void stopRepeatingSendTask() {
	    mHandler.removeCallbacks(mHandlerTask);
		Log.d(TAG,"mHandler.removeCallbacks(mHandlerTask);");
	}
	
	/**
	 * Builds a comma-separated key=value string from the battery broadcast and sends it as one UDP
	 * datagram to message on Constants.statusPort. The work runs on a new thread because Android
	 * rejects network calls on the main thread. For example, level 45 of scale 100 while charging
	 * gives Charging=true,BatteryLevel=45,BatteryScale=100,BatteryPercent=0.45,BatteryIcon=
	 * followed by the icon id.
	 */
	private void sendStatus() {

		Thread sendStatusThread = new Thread() {
			
		@Override public void run() {
			DatagramSocket statusSocket = null;
			try {
				statusSocket = new DatagramSocket();
	         	InetAddress destination = InetAddress.getByName(message);
	     		Log.d(TAG, "Address to send to retrieved: " + destination);
	     		String messageToSend2 = "";
	     		
		        IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		        // Registering a null receiver returns the current sticky battery intent without
		        // subscribing to later changes.
		        Intent batteryStatus = getApplicationContext().registerReceiver(null, ifilter);

		        // Are we charging / charged?
		        int status = batteryStatus.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
		        // The status here is the local battery status code, not the monitor's on/off
		        // field; a full battery counts as charging.
		        boolean isCharging = status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;

		        if(isCharging) messageToSend2 += "Charging=true"; else messageToSend2 += "Charging=false";
		         
		        // Get and add battery info to send message
		        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		        messageToSend2 = messageToSend2 + ",BatteryLevel=" + level;
		        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
		        messageToSend2 = messageToSend2 + ",BatteryScale=" + scale;
		     	// With level 45 and scale 100, this gives 0.45 instead of the integer result 0.
		     	float batteryPct = level / (float) scale;//If we divide two ints in java we truncate with no decimal
		        messageToSend2 = messageToSend2 + ",BatteryPercent=" + String.valueOf(batteryPct);
		        
		        int icon_small = batteryStatus.getIntExtra(BatteryManager.EXTRA_ICON_SMALL, -1);
		        messageToSend2 = messageToSend2 + ",BatteryIcon=" + icon_small; 
		        Log.d(TAG,messageToSend2);
		        
				byte[] messageByte2 = messageToSend2.getBytes();
				DatagramPacket p = new DatagramPacket(messageByte2, messageByte2.length, destination, Constants.statusPort);
				if (statusSocket != null) {
					statusSocket.send(p);
					Log.d(TAG,"Sent Packet of Status");
				}
				
				} catch (SocketException e) {
					e.printStackTrace();
				} catch (UnknownHostException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// Runs on every path, so each status send opens and closes its own socket.
					if (statusSocket != null) {
						statusSocket.close();
						Log.d(TAG,"statusSocket closed");
					}
				}
					
		} };
		sendStatusThread.start();
	}
	
	/**
	 * Sends raw 16-bit mono PCM at 8000 Hz. Each pass reads up to 256 bytes, which is 128 samples
	 * or 16 ms, and sends them. The recorder's internal buffer is 256 * 63 = 16128 bytes, about
	 * one second of audio.
	 */
	public void startStreaming() {		
    	Log.d(TAG, "inside of start Streaming");
		Thread streamThread = new Thread(new Runnable() {
			public void run() {
				DatagramSocket socket = null;
				try {
					  socket = new DatagramSocket();
		              int minBufSize = 256;
		              buffer = new byte[minBufSize];

		              InetAddress destination = InetAddress.getByName(message);
		              Log.d(TAG, "Address to send to retrieved: " + destination);
		   		 
					  recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, Constants.sampleRate, Constants.channelInConfig, Constants.audioFormat, minBufSize * 63);
		              Log.d(TAG, "Recorder initialized");
		
		              recorder.startRecording();
	            	  Log.d(TAG,"after start recording");
	            	  
	              // Built once over buffer; because the packet holds that array, each send carries
	              // whatever the latest read put there.
	              DatagramPacket packet = new DatagramPacket(buffer, buffer.length, destination, port);
		              // Ends once MonitorOFF clears status; any exception also ends streaming
		              // through the catches below.
		              while (status == true) {
	            		 recorder.read(buffer, 0, buffer.length);
		            	 if (socket != null) socket.send(packet); 
		              }
	
	        } catch (BindException e) {
	              Log.e(TAG, "BindException");
	        } catch (PortUnreachableException e) {
	              Log.e(TAG, "PortUnreachableException");
	        } catch (SocketException e) {
	              Log.e(TAG, "SocketException 111");
	        } catch (IOException e) {
	              Log.e(TAG, "IOException Here.");
	        } catch (Exception e) {
	              e.printStackTrace();
	        } finally {
	              // The send socket is closed whether the loop ended normally or by exception.
	              if (socket != null) {
	            	socket.close();
	  	 	   	    Log.d(TAG,"Socket closed");
				  }
	        }
	   }
		});
		streamThread.start();
	}

	/**
	 * Binds a UDP socket on portP and writes each received datagram's bytes straight to a
	 * streaming AudioTrack, so the parent's audio plays on this device.
	 */
	public void startReceiving() {
		Log.d(TAG, "Inside of startReceiving in baby transmitter");
         
		Thread receiveThread = new Thread(new Runnable() {
             DatagramSocket socketP; 
             @Override public void run() {
            	Log.d(TAG, "Inside of startReceiving in baby transmitter 2");                		
            	 try {
            		if (socketP == null) {
					   // Created unbound (null) so that setReuseAddress and the timeout can be set
					   // before bind, which is when reuse takes effect.
					   socketP = new DatagramSocket(null);
				       socketP.setReuseAddress(true);
				       socketP.setSoTimeout(1000); //Wakes receive every second so the loop sees the unit turned OFF.
				       socketP.bind(new InetSocketAddress(portP));
					}

					 byte[] bufferP = new byte[256];
       	             int bufferSizeFromGet = AudioTrack.getMinBufferSize (Constants.sampleRate,Constants.channelOutConfig,Constants.audioFormat);
					 DatagramPacket packetP = new DatagramPacket(bufferP, bufferP.length);
					  
					 // Uses twice the platform minimum buffer size, with the same rate, channel
					 // and encoding the parent sends.
					 speaker = new AudioTrack (AudioManager.STREAM_MUSIC, Constants.sampleRate,Constants.channelOutConfig,Constants.audioFormat,bufferSizeFromGet*2,AudioTrack.MODE_STREAM);
				     Log.d("VR","d");

					 speaker.play();  
					 while (status == true) {
						try {
							socketP.receive(packetP);
						} catch (SocketTimeoutException e) {
							continue; //Nothing from the parent: check status again.
						}
						if (speaker != null) {
							// Writes only the bytes this datagram carried, as set by getLength.
							speaker.write(packetP.getData(), 0, packetP.getLength()); 
						}
						// receive shrinks the packet length to the datagram it got; resetting it
						// lets the next datagram use the full 256 bytes.
						packetP.setLength(bufferP.length);  
					 }
					
					// Reached when status goes false: the socket is closed, then the speaker is
					// stopped if still playing and released.
					if (socketP != null) { 
						Log.d(TAG, "socketP not null");
						socketP.close(); 
						Log.d("VR", "socketP closed...");
					 }
					 if (speaker != null) {
	   	   				Log.d(TAG, "speaker one");  
						if (speaker.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
	   	   					Log.d(TAG, "speaker two"); 
							speaker.stop(); 
	   	   					Log.d(TAG, "speaker three");   
					    }
					    speaker.release(); 
			       		Log.d("VR","Speaker released"); 		    					      
					 }
		        	 
				} catch (IllegalStateException e) {
	       			Log.e("VS", "IllegalStateException, speaker.play issues."); 
	   			} catch (UnknownHostException e) {
	   				Log.e(TAG, "UnknownHostException"); 
	   			} catch (SocketException e) {
	   	           Log.e("VS", "SocketExceptionport is:" + portP);
		        } catch (IOException e) {
					Log.e("TSS", "IOException");
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
	   			}
      }
  });
  receiveThread.start();
  }	
 
	/**
	 * Shows a one-button dialog; the null listener means OK just dismisses it.
	 */
	void alert(String messageForAlert) {
    	Log.d(TAG, "Inside of alert");
		AlertDialog.Builder bld = new AlertDialog.Builder(this); 
		bld.setMessage(messageForAlert); 
		bld.setNeutralButton("OK", null); 
		Log.d(TAG,"Showing alert dialog: " + messageForAlert); 
		bld.create().show(); 
	}
	
	
	/**
	 * Posts the ongoing notification under notifID. Tapping it reopens this activity, and
	 * FLAG_ACTIVITY_SINGLE_TOP reuses the activity when it is already on top instead of stacking a
	 * new one. FLAG_CANCEL_CURRENT replaces any earlier pending intent with this one.
	 */
	private void NotificationBuilder() { //Builds the notification
		//assumes v4 of support library is present
	    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this)
	        .setSmallIcon(R.drawable.bw_notify) // notification icon
	        .setContentTitle("Baby Monitor is ON") // title for notification
	        .setContentText("Click to return to App.") // message for notification
	        .setLargeIcon(((BitmapDrawable)getResources().getDrawable( R.drawable.ic_launcher)).getBitmap()) 
	        .setAutoCancel(false); // keep notification after click

	    Intent resultIntent = new Intent(this, BabyTransmitter.class);
		resultIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
	    PendingIntent detailsIntent = PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_CANCEL_CURRENT);

	    mBuilder.setContentIntent(detailsIntent);
	    NotificationManager mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
	    
	    mNotificationManager.notify(notifID, mBuilder.build()); 
	}

    @Override
    protected void onStart() {
       super.onStart();
    }
    @Override 
	protected void onResume() {
		super.onResume();
	}
    @Override
	protected void onRestart() {
		super.onRestart();
	}
	@Override
    protected void onPause() {
		super.onPause();
		Log.d(TAG,"onPause");
	}

	@Override
	protected void onStop() {
		 Log.d(TAG,"onStop");	
		super.onStop();
	}
	
	@Override
	protected void onDestroy() {
		Log.d(TAG,"onDestroy");		
		super.onDestroy();
		// Called after super.onDestroy, so it still runs the full shutdown, including the lock
		// releases and restoring the ringer and wifi sleep policy.
		if (status) MonitorOFF(); //Only a unit that is ON has the user's ringer mode and wifi setting to give back.
		Log.d(TAG, "Inside onDestroy after MonitorOFF");
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.monitor_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.help:
				// Opens the help screen by action string; startActivity throws if no activity is
				// declared for that action.
				Intent i= new Intent("com.solderio.monitorwififull.HELPDIALOG");
				startActivity(i); 
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
	}
}
