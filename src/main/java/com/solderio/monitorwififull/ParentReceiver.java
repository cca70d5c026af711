/*
 * Runs the parent's side of a wifi baby monitor: it shows whether wifi is on and this device's
 * address, and starts or stops the ReceiverPlays service that the monitor's on/off state tracks.
 * For talk-back, it stops that service and waits until it is gone. A background thread then learns
 * the baby unit's address from one incoming UDP packet and streams microphone audio to it until
 * the sendToBaby flag is cleared by the Talk dialog, its dismissal or onPause. cleanUpTalkDialog
 * then releases the recorder and restarts the service if the monitor was on. The fields status and
 * speakToBabyStatus survive recreation through the saved-instance bundle.
 */
package com.solderio.monitorwififull;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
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

/**
 * Also listens for dialog dismissals and the Talk dialog's neutral button, which both end
 * talk-back.
 */
public class ParentReceiver extends FragmentActivity implements DialogInterface.OnDismissListener, TalkDialogFragment.TalkDialogListener{

	private static final String TAG = ParentReceiver.class.getSimpleName();
	private static final boolean VERBOSE = false;
	AlertDialog alert;
	AudioRecord recorder;
	int notifID = 45404540;
	private ImageView statusCircle;
	private TextView streamingLabelRcv;
	private TextView streamingLabelRcv2;
	private Button donateButton;	
	private WifiManager wifi;
	/**
	 * Raw wifi address from getNetInfo, with the first octet in the low byte; myIP is its dotted
	 * form, and onResume compares against it.
	 */
	private int iWinfo;
	private String myIP;
	private String currentIP;
	/**
	 * True while the monitor is on; saved under "onoroffstatus", and cleanUpTalkDialog restarts
	 * the service only when it is true.
	 */
	private boolean status = false;
	/**
	 * Defaults to true so a fresh launch turns the monitor on; after recreation it is overwritten
	 * from the bundle.
	 */
	private boolean oldState = true;
	private boolean socketTimeOut = false;
	private int countShowDonate = 0;
	private InetAddress babysAddress = null;
	/**
	 * Destination port of the microphone datagrams sent to the baby's unit.
	 */
	private int talkToBabyPort =50035;
	private boolean speakToBabyStatus = false;
	DatagramSocket socketB = null;
	DatagramSocket socketBB = null;
	private byte[] bufferB;
	protected Socket socketPing;
	protected boolean babyIsThere = false;
	/**
	 * Set once the discovery socket binds, which ends the retry loop; reset when that socket is
	 * closed so the next talk-back binds again.
	 */
	private boolean connected = false;	
	/**
	 * Keeps repeated NoBaby broadcasts from stacking alerts; cleared by the alert's OK button and
	 * by MonitorON.
	 */
	private boolean alertIsShowing = false;
	DialogFragment newFragment;
	
  // Constants that indicate the current connection state
    static final int MSG_SERVICE_OFF = 1;
      
    
  /**
   * Registered in onResume for the action "com.solderio.monitorwififull"; an extra equal to
   * "NoBaby" raises a blocking alert unless one is already up.
   */
  private BroadcastReceiver myReceiver = new BroadcastReceiver() {
	    @Override
	    public void onReceive(Context context, Intent intent) {
	        Bundle myBundle = intent.getExtras();
	        if (myBundle != null) {
	        	String thisMessage = myBundle.getString("com.solderio.monitorwififull.NOBABYMESSAGE");
	            // Only the exact text "NoBaby" shows the alert; OK clears the flag and cancels the
	            // same notification id that MonitorOFF cancels.
	            if(thisMessage.equals("NoBaby") && !alertIsShowing){
	    			AlertDialog.Builder alert = new AlertDialog.Builder(getBaseContext());
	    			alert.setTitle("Check Baby's Unit");
	    			alert.setMessage(R.string.NoBabyMessage).setCancelable(false);
	    			alert.setNeutralButton("OK",new DialogInterface.OnClickListener(){
	    				public void onClick(DialogInterface dialog, int id){
	    					alertIsShowing = false;
	    					NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	    			    	mNotificationManager.cancel(45403305);
	    					return;
	    				}
	    			});
	    			AlertDialog d = alert.create();
	    			// The builder uses the base context rather than the activity, so the window is
	    			// given the system-alert type before it is shown.
	    			d.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
	    			d.show();
	    			alertIsShowing = true;	    			
	            }
	        }
	    }
  };
  
  
    String response = null;
    
    /**
     * Written on the UI thread and polled by the streaming thread's send loop; volatile so that
     * loop sees the change to false and exits.
     */
    protected volatile boolean sendToBaby = false;

    /**
     * Called when the activity is first created.
     */    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.babymonitorreceiver2);
        
        
    
        // Must run before the steps below, since oldState and speakToBabyStatus decide whether the
        // monitor and talk-back restart.
        if (savedInstanceState != null) {// probably an orientation change
        	restoreDataFromBundle(savedInstanceState);
        }
        
        alertIsShowing = false; // No alerts showing yet.
                
        loadData();
        
        statusCircle = (ImageView) findViewById(R.id.imageView3);
        streamingLabelRcv = (TextView) findViewById(R.id.textViewa);
        streamingLabelRcv2 = (TextView) findViewById(R.id.textViewb);
        donateButton = (Button) findViewById(R.id.buttonDonate);
		
        
        
        streamingLabelRcv2.setText("Baby Monitor is OFF.");
    
        // Must precede updateUI and MonitorON, which read the wifi manager and myIP that it sets.
        getNetInfo();
       
			updateUI();
        	
			// Persists the donate counter that updateUI just advanced.
			saveData();

		    if(oldState){
		    	if (!isMyServiceRunning(ReceiverPlays.class)){
		    		Intent intent = new Intent(this, ReceiverPlays.class);
		    		startService(intent);
		    	}
		    	MonitorON();
		    }        
  
			Log.d(TAG,"speakToBabyStatus is: " + speakToBabyStatus);
			// Talk-back was active before recreation, so the service is stopped and the loop spins
			// until it leaves the running list; only then does streaming restart.
			if(speakToBabyStatus){
			
				Log.d(TAG,"checking-- babyAddress not null");
				if (isMyServiceRunning(ReceiverPlays.class)){
					
					Intent intent = new Intent(this, ReceiverPlays.class);
		    		stopService(intent);
					Log.d(TAG,"speak to baby b");
				}
	
				Log.d(TAG,"speak to baby c");
				
				while(isMyServiceRunning(ReceiverPlays.class)) {}
				talkToBabyStreaming();
			}

    }

    
    protected void getNetInfo() {

    	wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
        Log.d(TAG,"after wifi");
		WifiInfo Winfo = wifi.getConnectionInfo( );
        Log.d(TAG,"after Winfo");

		iWinfo = Winfo.getIpAddress( );
        Log.d(TAG,"ip address is:"+iWinfo);
		myIP = String.format("%d.%d.%d.%d", (iWinfo & 0xff),(iWinfo >> 8 & 0xff),(iWinfo >> 16 & 0xff),(iWinfo >> 24 & 0xff)); 
		
        Log.d(TAG,"ip address is: "+myIP);
        

        
    }
    
    
    private void updateUI() {
    	if(wifi.isWifiEnabled() == true){
    		streamingLabelRcv.setText("Wifi is enabled.");
    	}
    	else{
    		streamingLabelRcv.setText("Wifi is not enabled. Please enable wifi first.  Both devices must be on the same wifi network.");
    	}
    	
    	// The counter alternates. A loaded value of 1 shows the button and becomes 2, which wraps
    	// to 0; a value of 0 hides it and becomes 1. So the button appears on every other
    	// creation.
    	if (countShowDonate ==1){
    		donateButton.setVisibility(View.VISIBLE);
    	}
    	else{
    		donateButton.setVisibility(View.GONE);
    	}
    	countShowDonate++;
    	if(countShowDonate >=2){
    		countShowDonate = 0;
    	}
    	
    }
    
    
    /**
     * Matches the class's full name against every service the ActivityManager reports as running;
     * true on the first match.
     */
    private boolean isMyServiceRunning(Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    } 
  
    /**
     * Same sequence as the restart path in onCreate: stop the service, wait until it is gone, then
     * start streaming.
     */
    public void speakToBabyButton(View view){
		Log.d(TAG,"speak to baby a");
		if (isMyServiceRunning(ReceiverPlays.class)){
			Intent intent = new Intent(this, ReceiverPlays.class);
    		stopService(intent);
			Log.d(TAG,"speak to baby b");
		}
		Log.d(TAG,"speak to baby c");
				
		while(isMyServiceRunning(ReceiverPlays.class)){}
		Log.d(TAG,"speak to baby d");
		
		talkToBabyStreaming();

    }

    protected void alert(String messageForAlert) {
    	Log.d(TAG,"Inside of alert");
		AlertDialog.Builder myAlertBuilder = new AlertDialog.Builder(this);    	
		myAlertBuilder.setMessage(messageForAlert);
		myAlertBuilder.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + messageForAlert);
			 
		// Kept in the field alert so the dialog object stays reachable after it is shown.
		alert = myAlertBuilder.create();
			 

			Log.d(TAG,"DIALOG ABOUT TO SHOW");

			alert.show();
		}
    
    	
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	// These three keys are read back by restoreDataFromBundle.
    	outState.putBoolean("onoroffstatus", status);
    	outState.putBoolean("speakToBabyStatus", speakToBabyStatus);
    	Log.d(TAG,"Inside onSaveInstance and socketTimeOut is: " + socketTimeOut);
    	outState.putBoolean("socketTimeOut", socketTimeOut);
    	if (status){
    		Log.d(TAG,"Status is true");
    	}
    	else{
    		Log.d(TAG,"Status is false");
    	}
    	
        super.onSaveInstanceState(outState); 
        
      }
    private void restoreDataFromBundle(Bundle savedInstanceState) {
    	// The saved on/off value feeds both oldState, which onCreate uses to turn the monitor on,
    	// and status.
    	oldState = savedInstanceState.getBoolean("onoroffstatus");
    	status = oldState;
    	Log.d(TAG,"Inside restoreDataFromBundle and oldState is: " + oldState);
    	speakToBabyStatus = savedInstanceState.getBoolean("speakToBabyStatus");
    	socketTimeOut = savedInstanceState.getBoolean("socketTimeOut");
    	Log.d(TAG,"Inside restoreDataFromBundle and socketTimeOut is: " + socketTimeOut);
    	
    	}
    private void createTalkDialog(){
	   		Log.d(TAG,"Inside createTalkDialog");
	   		String theMessage = getString(R.string.talking_to_baby);
	   
	   		// The tag "Talk" is how onDialogNeutralClick recognizes this dialog and how onPause
	   		// finds it to dismiss it.
	   		DialogFragment myFragementHere = TalkDialogFragment.newInstance("Talking to Baby",theMessage,"Done");
	   		myFragementHere.show(getSupportFragmentManager(), "Talk");    	
    	}

    @Override
    public void onDialogNeutralClick(DialogFragment dialog) {
    	Log.d(TAG,"Inside onDialogNeutralClick");
    	String tag = dialog.getTag();
    	// For the Talk dialog, clearing sendToBaby ends the send loop; clearing speakToBabyStatus
    	// keeps a recreation from restarting talk-back.
    	if(tag.equals("Talk")){
    		Log.d(TAG,"tag says it's Talk dialog Neutral button");
    		speakToBabyStatus = false;
    		sendToBaby = false;
    		cleanUpTalkDialog();
    	}
    	else if(tag.equals("NoBaby")){
    		Log.d(TAG,"tag says it's NoBaby dialog Neutral button");
    	}
   }

	@Override
	public void onDismiss(DialogInterface dialogIntfc) {
		Log.d(TAG,"Inside onDismiss");
		// Unlike the Done button, speakToBabyStatus is left as it was here.
		sendToBaby = false; // stops the talkToBabyStreaming thread, as Done does
		cleanUpTalkDialog();
	
		
	}
	/**
	 * Reached from Done, from dismissal and from onPause, so it can run more than once per
	 * talk-back. It restarts the service and the on display only if the monitor was on and the
	 * service is not already running.
	 */
	public void cleanUpTalkDialog(){
		if (recorder != null){
			recorder.release();
			Log.d(TAG,"Recorder released");
		}
		if (status){
			if(!isMyServiceRunning(ReceiverPlays.class)){
				Intent intent = new Intent(this, ReceiverPlays.class);
	    		startService(intent);
	    		MonitorON();
			}
		}
		
	}

    public void Donate(View view){
    	Log.d(TAG,"in Donate method 001");
	 Intent intentD = new Intent(this, Donate.class);
		Log.d(TAG,"in Donate method 002");
	  startActivity(intentD);
		Log.d(TAG,"in Donate method 003");

    }


    /**
     * Decides by whether the service is actually running, not by the status field.
     */
    public void toggleReceiverSwitch(View view){
    	
			if (isMyServiceRunning(ReceiverPlays.class)){
				MonitorOFF();
				Intent intent = new Intent(this, ReceiverPlays.class);
	    		stopService(intent);
			}
			else{
				MonitorON();
				Intent intent = new Intent(this, ReceiverPlays.class);
				startService(intent);
			}
    }
    private void MonitorOFF(){
    	status = false;
    	babyIsThere = false;
    	Log.d(TAG,"In MonitorOFF after status setting.");

	
		// Also clears babyIsThere, so the next talk-back needs a fresh packet from the baby unit.
		statusCircle.setImageResource(R.drawable.redbottom2b1);
		streamingLabelRcv2.setText("Parent's Unit is OFF.");
    	NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
    	mNotificationManager.cancel(45403305);
    	
    }
    private void MonitorON(){
    	// Also clears alertIsShowing so a new NoBaby broadcast can alert again.
    	status = true;
    	alertIsShowing = false; // reset this to false whenever the unit is turned ON.

    
    	Log.d(TAG,"inside MonitorON");
    	Log.d(TAG,"status is"+status);
    	Context context = getApplicationContext();
    	CharSequence text = "Press green button to turn unit OFF.";
    	int duration = Toast.LENGTH_SHORT;

    	Toast toast = Toast.makeText(context, text, duration);
    	toast.show();
   
    	statusCircle.setImageResource(R.drawable.greenbottom2b1);
        // Overwrites the wifi text from updateUI with the address the baby unit must be given.
        streamingLabelRcv.setText("Provide the following information to the Baby's Unit. \nIP Address: " + myIP +"\nPort Number: 50015");
 
        streamingLabelRcv2.setText("Parent's Unit is ON.");
        
    }    
    

	
	
    public void talkToBabyStreaming(){

    Log.d(TAG,"In talkToBabyStreaming method");
	   // The network and audio work run off the UI thread; the only UI work it posts back is the
	   // failure alert.
	   Thread babyStreamThread = new Thread(new Runnable(){
			DatagramSocket socket = null;
			DatagramSocket socketB;
			int timeoutForBabyTalk = 1000;

				@Override
				public void run() {

					//next section is to get the baby's IP address
				try{	
					Log.d(TAG,"getBabyIP a1");
					int counterx = 0;


					// Up to 20 tries to bind the receiving socket on Constants.port. Address reuse
					// is set before bind. A SocketException closes the half-made socket so the
					// next try creates a new one.
					while(!connected && counterx < 20){
						counterx++;

						try{
							Log.d(TAG,"Counterx: "+ counterx);

							if(socket == null){
								Log.d(TAG,"getBabyIP a2");
							    socket = new DatagramSocket(null);
							    Log.d(TAG,"getBabyIP a3");
							    socket.setReuseAddress(true);
							    Log.d(TAG,"getBabyIP a4");
								socket.setSoTimeout(timeoutForBabyTalk);
								Log.d(TAG,"getBabyIP a5");
								socket.bind(new InetSocketAddress(Constants.port));
								connected = true;
							}
						}
						catch (SocketException e) {
							Log.e(TAG, "SocketExceptionport is:" + Constants.port);
							if(socket != null){ socket.close(); socket = null; } // the next try binds a new socket
					 	}
						catch(Exception e){
								Log.d(TAG,"Exception e");
						} 


					}
						Log.d(TAG,"getBabyIP b");
					
                // Blocks up to timeoutForBabyTalk (1000 ms) for one datagram; its sender becomes
                // babysAddress. On timeout, babysAddress and babyIsThere keep their previous
                // values.
                byte[] packet_buffer = new byte[256];//
                Log.d(TAG,"getBabyIP c");
				 
			    DatagramPacket packet = new DatagramPacket(packet_buffer, packet_buffer.length);
	            Log.d(TAG,"getBabyIP d");
            	try{
            		socket.receive(packet);
		            Log.d(TAG,"getBabyIP e");
		
            		babysAddress = packet.getAddress();
            		Log.d(TAG,"getBabyIP f");
		
            		babyIsThere = true;
            		Log.d(TAG,"getBabyIP g");
           	
            		packet.setLength(packet_buffer.length);

            	}
            	catch (SocketTimeoutException e) {
            		Log.d(TAG,"SocketTimeoutException");
            		  
            	}
            	finally{
            	// Closes the discovery socket whether or not a packet arrived, and clears
            	// connected so a later call binds again.
            	if(socket != null){ 
        			socket.close();
        			connected = false;
        		  	Log.d(TAG,"getBabyIP socket closed");
            	}
            	}
					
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
				
				
				Log.d(TAG,"End of getBabyIP section of run");
	          // Streams only if the baby unit has been seen; otherwise the else branch shows an
	          // alert.
	          if(babyIsThere){
	    	     
	    		speakToBabyStatus = true;

	    		sendToBaby = true; 

	    		createTalkDialog();
	       		Log.d(TAG,"In talkToBabyStreaming section of run");
			

			try{             
	                 //Setup microphone
	                 
	    		socketB = new DatagramSocket();

				bufferB = new byte[256];

			    //send packets created from those encoded from mic
	
				int SAMPLERATE = 8000;
				
				// Mono 16-bit PCM at 8000 Hz is 16000 bytes per second, so the 256 * 63 =
				// 16128-byte internal buffer holds about one second; each 256-byte read is 128
				// samples, about 16 ms.
				recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLERATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 256 * 63);
		
				Log.d(TAG,"Recorder initialized");

	              
				 recorder.startRecording();
		       		Log.d(TAG,"after start recording");

				
	           
	          //this thread sends
		    DatagramPacket packetB = new DatagramPacket(bufferB, bufferB.length, babysAddress, talkToBabyPort);
		       		
				 // Exits only when sendToBaby becomes false; any exception from read or send also
				 // ends streaming, and the finally block closes the sending socket.
				 while (sendToBaby)
		         {	
					recorder.read(bufferB, 0, bufferB.length);
	
					if(babysAddress != null){// only send when there's somebody to talk to
						socketB.send(packetB);				
				    }
		         }
	          
	         }
	         catch(BindException ex){
	             Log.e(TAG, "BindException");
	         }
	         catch(PortUnreachableException ex){
	             Log.e(TAG, "PortUnreachableException");
	         }
	         catch (SocketException e1) {
	             Log.e(TAG, "SocketException");
	         }
	         catch (IOException e1) {
	             Log.e(TAG, "IOException");
	         }
             catch(Exception e){
                 e.printStackTrace();
             }
	         finally{
	             if(socketB != null) socketB.close();
	         }
	        }
	         else{
	        	 //notify parent unit needs baby's unit
	        	 runOnUiThread(new Runnable(){
	        		 @Override
	        		 public void run() {
	        			 alert("It seems the baby's unit has not been turned on.  Verify baby's unit is on.");
	        		 }
	        	 });
	         }
			}
		});// end of thread   
		babyStreamThread.start();
    }
 


	@Override
    protected void onResume( ) {
	    super.onResume( );
	    // Paired with unregisterReceiver in onDestroy.
	    registerReceiver(myReceiver, new IntentFilter("com.solderio.monitorwififull"));
	    Log.d(TAG,"Registered as Receiver"); 	
	    
	    wifi = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		WifiInfo Winfo = wifi.getConnectionInfo( );
		int iWinfo = Winfo.getIpAddress( );
        Log.d(TAG,"onResume ip address is: "+iWinfo);
		currentIP = String.format("%d.%d.%d.%d", (iWinfo & 0xff),(iWinfo >> 8 & 0xff),(iWinfo >> 16 & 0xff),(iWinfo >> 24 & 0xff));
        Log.d(TAG,"ip address is"+currentIP);
        streamingLabelRcv.setText("Provide the following information to the Baby's Unit. \nIP Address: " + currentIP + "\nPort Number: 50015");
        
        
        
		if (currentIP.equals(myIP)== false || currentIP.equals("0.0.0.0")){
			// The network changed or wifi is off, so shut down
			
			if (isMyServiceRunning(ReceiverPlays.class)){
				Intent intent = new Intent(this, ReceiverPlays.class);
	    		stopService(intent);	        
	    	}
			finish();
		}
	}

	  
		@Override
	    protected void onPause(){
	        super.onPause();
	    	// Leaving the screen ends talk-back. Dismissing the Talk dialog, clearing the flag and
	    	// cleaning up restores the service if the monitor was on.
	    	if(speakToBabyStatus){
	    		// if speak to baby is being used kill it now.
	    		DialogFragment df = (DialogFragment) getSupportFragmentManager().findFragmentByTag("Talk");
	    		if(df != null){
	    			df.dismiss();
	    		}
	    		sendToBaby = false; // This should cleanly stop the talkToBaby thread 
	    		
	    		cleanUpTalkDialog();   	

	    	} 
	    	 
	    }
	       

	    @Override
	    public void onStop(){
	        super.onStop();
	    }
	    @Override
	    protected void onDestroy(){
	        super.onDestroy();
	        // Called before stopping the service, so status is false and the on/off display and
	        // notification are cleared first.
	        MonitorOFF();
	        if (isMyServiceRunning(ReceiverPlays.class)){
				Intent intent = new Intent(this, ReceiverPlays.class);
	    		stopService(intent);	        
	    	}
	        Log.d(TAG,"Inside onDestroy after MonitorOFF");
	    	unregisterReceiver(myReceiver);
	    }
	    
		    @Override
		    public boolean onCreateOptionsMenu(Menu menu) {
		        // Inflate the menu; this adds items to the action bar if it is present.
		        getMenuInflater().inflate(R.menu.monitor_menu, menu);
		        return true;
		    }
		    
		    /*
			 * Controls the actionbar functions when pressed
			 */
			  @Override
			    public boolean onOptionsItemSelected(MenuItem item) {
			        // Handle item selection
			      boolean returnVal = false;
			        // Help opens whatever activity handles the
			        // "com.solderio.monitorwififull.HELPDIALOG" action; other items go to the
			        // default handling.
			        switch (item.getItemId()) {
			            case R.id.help:
			            	startActivity(new Intent("com.solderio.monitorwififull.HELPDIALOG"));
			            	returnVal = true;
			                break;
	
			            
			            default:
			                returnVal = super.onOptionsItemSelected(item);
			        }
			    return returnVal;
			 }
	    
		  /**
		   * Mode 0 is MODE_PRIVATE; commit writes synchronously, so the counter is stored before
		   * onCreate continues.
		   */
		  void saveData() {
		    	//Save the data's state by using shared preferences
		    	SharedPreferences state = getSharedPreferences("widgetTS", 0);
		    	SharedPreferences.Editor editor = state.edit();
		    	editor.putInt("donateCount", countShowDonate);
		    	editor.commit();
		    	Log.d(TAG, "Saved data: countShowDonate = " + String.valueOf(countShowDonate));
		    }
		    
		    /**
		     * With no stored value the counter starts at 0, so the donate button is hidden on the
		     * first creation.
		     */
		    void loadData() {
		    	//Load the statuses from shared preferences
		    	SharedPreferences state = getSharedPreferences("widgetTS", 0);
		    	countShowDonate = state.getInt("donateCount", 0);
		    	Log.d(TAG, "Loaded data: countShowDonate = " + String.valueOf(countShowDonate));
		    }	
}
