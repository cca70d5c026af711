package com.solderio.monitorwififull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

public class Receiver_Setup extends Activity{

	private TextView Text1;
	private TextView Text2;
	private TextView Text3;
	private TextView Text4;
	
	private String myIP;
	private WifiManager wifi;
	private int iWinfo;
	/**
	 * A null value selects the "not connected" branch in changeLabels and clickContinue.
	 */
	private String sWinfo;

	
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.activity_receiver__setup);
		Log.d("VS", "Inside OnCreate Receiver Setup");
		
		Text1 = (TextView) findViewById(R.id.textView1);
		Text2 = (TextView) findViewById(R.id.textView2);
		Text3 = (TextView) findViewById(R.id.textView3);
		Text4 = (TextView) findViewById(R.id.textView4);
		
    	
    	getNetID();
    	changeLabels();
    }

    protected void getNetID() {
    	wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Log.d("VS", "after wifi RS getNetID");
		WifiInfo Winfo = wifi.getConnectionInfo();
		Log.d("VS", "after Winfo");
        iWinfo = Winfo.getIpAddress();
        
        myIP = String.format("%d.%d.%d.%d", 
        		(iWinfo & 0xff), 
        		(iWinfo >> 8 & 0xff),
        		(iWinfo >> 16 & 0xff),
                (iWinfo >> 24 & 0xff));
                
        Log.d("VS", "ip address is:" + iWinfo );
        sWinfo = Winfo.getSSID();        	
    }
    
    protected void changeLabels() {
    	Log.d("VS", "1");
    	
    	try {
    		Log.d("VS", "2");
	    	// Order matters: a missing SSID is reported before a zero address. Only when both
	    	// checks pass are the real network name, IP and port shown.
	    	if (wifi.isWifiEnabled()) {
	    		Log.d("VS", "3");
				
				Log.d("VS", "4");
				//If wifi is enabled but we are not connected to a network.
	    		if (sWinfo==null)
	    		{
	    			Log.d("VS", "5");
	    			Text1.setText("Wifi is ON but not connected to a network. Connect to a Wifi network.");
	    			Text2.setText("Wifi Network: \n" + "Not Available");
	    			Text3.setText("IP Address: \n" + "Not Available");
	    			Text4.setText("Port Number: \n" + "Not Available");
	    		//if we are connected to a network but our IP address is 0
	    		} else if (myIP.equals("0.0.0.0")) {
	    			Text1.setText("IP address cannot be 0.0.0.0. Connect to a valid Wifi network.");
	    			Text2.setText("Wifi Network: \n" + "Not Available");
	    			Text3.setText("IP Address: \n" + "Not Available");
	    			Text4.setText("Port Number: \n" + "Not Available");		    			
	    		//else: all good
	    		} else {
		    		Text1.setText("Provide IP information to the Baby's Unit then click Continue.");
		    		Text2.setText("Wifi Network: \n" + sWinfo);
		    		Text3.setText("IP Address: \n" + myIP);
		    		Text4.setText("Port Number: \n" + "50015");

	    		};
	    	} else  {	    			
		        Log.d("VS", "10");
		        Log.d("VS", "11");
		        Text1.setText(R.string.no_wifi_message);
				Text2.setText("Wifi Network: \n" + "Not Available");
				Text3.setText("IP Address: \n" + "Not Available");
				Text4.setText("Port Number: \n" + "Not Available");
	    	} 
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * The same checks as changeLabels are applied to the values read by the last getNetID call,
     * without querying Wi-Fi again. The view argument is not used.
     */
    public void clickContinue(View view) {

		if (wifi.isWifiEnabled()) {

    		if (sWinfo==null)
    		{
    	    	CharSequence wifiToast1 = "Connect to a Wifi network.";
    			Toast notonnetToast = Toast.makeText(getApplicationContext(), wifiToast1, Toast.LENGTH_LONG);
    			notonnetToast.show();
    		} else if (myIP.equals("0.0.0.0")) {
    			CharSequence zerosToastStr = "Connect to a valid Wifi network.";
    			Toast zerosToast = Toast.makeText(getApplicationContext(), zerosToastStr, Toast.LENGTH_LONG);				
    			zerosToast.show();
    		} else {
	    		Intent intent = new Intent(this, ParentReceiver.class);
	    		startActivity(intent);
	    		};

		} else {
			CharSequence textToast1 = "Enable Wifi.  Wifi is not enabled.";
			Toast messageToast1 = Toast.makeText(getApplicationContext(), textToast1, Toast.LENGTH_LONG);
			messageToast1.show();
		}
    }
    
    /** Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    /** Called when the activity has become visible. */
    @Override
    protected void onResume() {
        // Re-reading the connection here updates the labels after the user changes Wi-Fi elsewhere
        // and returns. Because onResume also follows onCreate, the first launch reads the
        // connection twice.
        Log.d("TS", "inside onResume");
        super.onResume();
        getNetID();
        changeLabels();

    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    /** Called when the activity is no longer visible. */
    @Override
    protected void onStop() {
        super.onStop();
    }

    /** Called when another activity is taking focus. */
    @Override
    protected void onPause() {
        super.onPause();
    }

}
