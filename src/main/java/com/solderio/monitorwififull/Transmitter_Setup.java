package com.solderio.monitorwififull;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

/**
 * Collects the other unit's IP address and port, then starts BabyTransmitter with both passed as
 * extras. The IP field is prefilled with the last sent IP or, if none was saved, the current
 * network prefix.
 */
public class Transmitter_Setup extends Activity {
	/**
	 * Intent extra keys for the IP address (EXTRA_MESSAGE) and port (EXTRA_MESSAGE2).
	 */
	public final static String EXTRA_MESSAGE = "com.solderio.monitorwififull.MESSAGE";
	public final static String EXTRA_MESSAGE2 = "com.solderio.monitorwififull.MESSAGE2";
	private EditText editText;
    private EditText portEditText;
    private TextView StatusText;
    private TextView WifiNetwork;
    private Button ContinueButton;
    private WifiManager wifi;
    private int iWinfo;
    private String myIP;
    private String sWinfo;
    private String HistoricalIP;
    
    /** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	setContentView(R.layout.setup_trans);
		    	
		Log.d("TS", "Inside onCreate");
		
	    // Locate all the views;
    	editText = (EditText) findViewById(R.id.edit_message);
		portEditText = (EditText) findViewById(R.id.editText2);
		StatusText = (TextView) findViewById(R.id.textView1);
		WifiNetwork = (TextView) findViewById(R.id.textView5);		
		ContinueButton = (Button) findViewById(R.id.buttonC);
		
		// Load the last used IP Address and store it in the HistoricalIP variable
    	loadData();
		
		// get the WiFi IP
    	getNetID();

    	//Change all the labels if required
    	changeLabels();
    }
    
    protected void getNetID() {
    	// This method will get the network details from the phone (current WiFi)
    	Log.d("TS", "Inside getNetID");

    	wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
		Log.d("VS", "after wifi");
		WifiInfo Winfo = wifi.getConnectionInfo();
		Log.d("VS", "after Winfo");
        iWinfo = Winfo.getIpAddress();
        Log.d("VS", "ip address is" + iWinfo );
        sWinfo = Winfo.getSSID();        	
    }
    
    
    protected void changeLabels() {
    	Log.d("TS", "Inside changeLabels");
    	try {
	
	    	// myIP is refreshed only here, and sendMessage relies on the value from the last call.
	    	myIP = String.format("%d.%d.%d.%d", 
	        		(iWinfo & 0xff), 
	        		(iWinfo >> 8 & 0xff),
	        		(iWinfo >> 16 & 0xff),
	                (iWinfo >> 24 & 0xff));
	                
	    	// split takes a regex, so the dot is escaped. The format above always yields four
	    	// parts.
	    	String[] IP = myIP.split("\\.");
	    	
	        Log.d("VS", "ip address is: " + myIP + " Most sig quartet " + (iWinfo & 0xff) );
	        
	    	if (wifi.isWifiEnabled()) {
	
	    		//If wifi is enabled but we are not connected to a network.
	    		if (sWinfo==null)
	    		{
	    			StatusText.setText("Wifi is ON but not connected to a network. Connect to a Wifi network.");
	    			editText.setText("Not on Wifi network.");
	    			WifiNetwork.setText("Not Available.");
	    			portEditText.setText("None.");
	    		//If we are connected to a network but our IP address is 0
	    		} else if (myIP.equals("0.0.0.0")) {
	    			StatusText.setText("IP address cannot be 0.0.0.0. Connect to a valid Wifi network.");
	    			editText.setText("Not Available.");
	    			WifiNetwork.setText("Not Available.");
	    			portEditText.setText("None.");
	    		//else: all good
	    		} else {
	    			Log.d("TS", "inside else, sWinfo not null");
			    	StatusText.setText(R.string.provide_ip);
	    			WifiNetwork.setText(sWinfo);
	    			portEditText.setText("50015");
	    			//Without a stored IP address, build the prefix of the current network.
					// E.g. if phone has IP 192.168.1.10; it will create 192.168.1.
					if (HistoricalIP.equals("None.")) {
						Log.d("TS", "Inside H IP 1");
			    		editText.setText(IP[0] + "." + IP[1] + "." + IP[2] + ".");
			    	//This sets the last used IP address as the historical IP.
					} else {
						Log.d("TS", "Inside H IP 2");
						editText.setText(HistoricalIP);
					}
	    			
	    			
	    			
	        		Log.d("VS", "inside wifi enabled");
	    		};
	    	} else {
    			Log.d("VS", "inside wifi NOT enabled");
    			
    			StatusText.setText("Wifi is not enabled. Enable Wifi first.");
    			editText.setText("Wifi Not Enabled.");
    			WifiNetwork.setText("Not Available.");
    			portEditText.setText("None.");
		        }
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    public void sendMessage(View view) {
    	Log.d("TS", "Inside sendMessage");
		if (wifi.isWifiEnabled()) {
			if (sWinfo!=null)
			{
					// split drops trailing empty strings, so the prefilled "192.168.1." gives 3
					// parts and is rejected until the last octet is typed.
					String[] IParray = editText.getText().toString().split("\\.");
					  
					if (IParray.length == 4)
					{
						boolean IsValid;
						boolean Octet1;
						boolean Octet2;
						boolean Octet3;
						boolean Octet4;
					        				
						// An empty or non-numeric part throws NumberFormatException and marks the
						// input invalid.
						try {
							Octet1 = Integer.valueOf(IParray[0]) < 256;
							Octet2 = Integer.valueOf(IParray[1]) < 256;
							Octet3 = Integer.valueOf(IParray[2]) < 256;
							Octet4 = Integer.valueOf(IParray[3]) < 256;
					          
							// If all 4 Octets < 256 and none carries a minus sign, set IsValid to true.
							IsValid = Octet1 & Octet2 & Octet3 & Octet4 && !editText.getText().toString().contains("-");
						} catch (NumberFormatException e) {
							IsValid = false;
						}
					      
						if (IsValid)
						{
								
							if (myIP.equals("0.0.0.0")) {
							CharSequence zerosToastStr = "Connect to a valid Wifi network.";
							Toast zerosToast = Toast.makeText(getApplicationContext(), zerosToastStr, Toast.LENGTH_LONG);				
							zerosToast.show();
							} else {
							
								StatusText.setText(R.string.provide_ip);
								
								Intent intent = new Intent(this, BabyTransmitter.class);
								
					    		String message = editText.getText().toString();
					    		// Saved before BabyTransmitter starts, so the next launch prefills
					    		// this address. commit() writes synchronously.
					    		HistoricalIP = message;
					    		saveData();
					    		String message2 = portEditText.getText().toString();
					    		intent.putExtra(EXTRA_MESSAGE, message);
					    		intent.putExtra(EXTRA_MESSAGE2, message2);
								startActivity(intent);	
							}
							
						} else {
			    			StatusText.setText("Invalid IP Address. Enter a valid IP Address.");
							CharSequence textToast = getString(R.string.invalid_ip);
							Toast messageToast = Toast.makeText(getApplicationContext(), textToast, Toast.LENGTH_SHORT);
							messageToast.show();
						}
				} else {
	    			StatusText.setText("Invalid IP Address. Enter a valid IP Address.");
					CharSequence textToast = getString(R.string.invalid_ip);
					Toast messageToast = Toast.makeText(getApplicationContext(), textToast, Toast.LENGTH_SHORT);
					messageToast.show();
				}			
			} else {
    	    	CharSequence wifiToast1 = "Connect to a Wifi network.";
    			Toast notonnetToast = Toast.makeText(getApplicationContext(), wifiToast1, Toast.LENGTH_SHORT);
    			notonnetToast.show();
			}
		} else {
			StatusText.setText("Wifi is not enabled. Enable Wifi first.");
			CharSequence textToast1 = "Enable Wifi.";
			Toast messageToast1 = Toast.makeText(getApplicationContext(), textToast1, Toast.LENGTH_SHORT);
			messageToast1.show();
		}
    }    
    
    /** Called when the activity is about to be destroyed. */
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /** Called when another activity is taking focus. */
    @Override
    protected void onPause() {
        super.onPause();
    }
    
    /** Called when the activity has become visible. */
    @Override
    protected void onResume() {
        // Each resume rewrites all the fields, so an edit that was never sent is replaced by the
        // saved IP or the prefix.
        super.onResume();
        
        getNetID();
        changeLabels();
    }
    
    /** Save the IP address specified by the Parent */
	void saveData() {
		// The preference file name and key must match those used in loadData.
		SharedPreferences HIP = getSharedPreferences("BabyMonitor", Context.MODE_PRIVATE);
		HIP.edit().putString("HistoricalIPStatus", HistoricalIP).commit();
		Log.d("TS", "Saved data: HistoricalIP  = " + HistoricalIP);
	}
	/** Load the IP address specified by the Parent */
	void loadData() {
		Log.d("TS", "Inside loadData");
		SharedPreferences HIP = getSharedPreferences("BabyMonitor", Context.MODE_PRIVATE);
		HistoricalIP = HIP.getString("HistoricalIPStatus", "None.");
		Log.d("TS", "Loaded data: HistoricalIP  = " + HistoricalIP);
	}
}
