/*
 * Connects a Unity game to an external in-app billing service bound through AIDL, and sends
 * purchase results back to Unity with UnitySendMessage. The constructor stores the credentials in
 * static fields and captures the current activity. init then registers the result receiver and
 * binds the service; once the service connects, any pending service ID is bought automatically
 * through Click. Click encrypts the purchase data, asks the service to prepare billing and fires
 * the returned PendingIntent on a worker thread. The service later broadcasts the outcome, which
 * AppmartReceiver checks and confirms before telling Unity. APPMART_SERVICE_ID also marks a
 * pending purchase: an empty string means none is in progress.
 */
package jp.calvetia.plugin;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import javax.crypto.Cipher;

import jp.calvetia.service.AppmartInBillingInterface;

public class PNUnityPlugin_AppMart {
	String TAG = "unity AppMart";
	public static final String APP_PACKAGE = "jp.calvetia";
	public static final String APP_PATH = "jp.calvetia.service.AppmartInBillingService";
	
	public static final String RESULT_KEY = "resultKey";
	public static final String RESULT_CODE = "resultCode";
	public static final String PENDING = "appmart_pending_intent";
	public static final String BROADCAST = "appmart_broadcast_return_service_payment";	
	public static final String SERVICE_ID = "appmart_service_trns_id";
	public static final String SERVICE_NEXT_ID = "appmart_service_next_trns_id";
	public static final String APPMART_RESULT_KEY = "appmart_result_key";
	
	private Context mContext;
	PendingIntent pIntent;
	private AppmartInBillingInterface service;
	private ServiceConnection mConnection;
	private AppmartReceiver receiver;
	private boolean isConnected = false;
	private String resultKey;
	private String transactionId;
	private String nextTransactionId;
	/**
	 * Holds the last confirmation code as text, and is reset to "Error" after a successful
	 * confirmation.
	 */
	public String ResultReturn="Error";
	/**
	 * Set to true when Click starts a purchase and to false once the confirmation call returns,
	 * whatever its code.
	 */
	public boolean IsResultReturn = false;
	public boolean isDebug = false;
	
	public static String APPMART_DEVELOPER_ID = "";
	public static String APPMART_LICENSE_KEY = "";
	public static String APPMART_PUBLIC_KEY = "";
	public static String APPMART_APP_ID = "";
	public static String APPMART_SERVICE_ID  = "";
	public static String objEvent = "shop";
	public static String objEventRecievedResultAppMart = "RecievedResultAppMart";
	
	public Activity mActivity;
	public static PNUnityPlugin_AppMart inst;

	public PNUnityPlugin_AppMart(){
		if(inst==null) inst = this;
	}
	
	/**
	 * Overwrites the static credentials and Unity target names for every instance, so the last
	 * constructor call wins. mActivity comes from UnityPlayer.currentActivity, so construct this
	 * only while the Unity activity is current. Any nonzero iDebug turns on logging.
	 */
	public PNUnityPlugin_AppMart(String ObjEvent, 
			String ObjEventRecievedResultAppMart,
			String mAPPMART_DEVELOPER_ID,
			String mAPPMART_LICENSE_KEY,
			String mAPPMART_PUBLIC_KEY,
			String mAPPMART_APP_ID,int iDebug	
			){
		if(inst==null) inst = this;
		
		objEvent = ObjEvent;
		objEventRecievedResultAppMart = ObjEventRecievedResultAppMart;
		APPMART_DEVELOPER_ID = mAPPMART_DEVELOPER_ID;
		APPMART_LICENSE_KEY = mAPPMART_LICENSE_KEY;
		APPMART_PUBLIC_KEY = mAPPMART_PUBLIC_KEY;
		APPMART_APP_ID = mAPPMART_APP_ID;
		mActivity = UnityPlayer.currentActivity;
		
		if (iDebug != 0) isDebug = true; else isDebug = false;
	}
	
	/**
	 * Needs mActivity to be set. The receiver is registered before binding, so a result broadcast
	 * cannot arrive before anything is listening.
	 */
	public void init(){
		mContext = mActivity.getApplicationContext();
		setReceiver();
		
		Intent i = new Intent();
		i.setClassName(APP_PACKAGE, APP_PATH);
		PackageManager pm = mContext.getPackageManager();
		List<ResolveInfo> list = pm.queryIntentServices(i, 0);
		
		// When no component resolves for the service class, the pending ID is cleared and Unity
		// receives "Error Not AppMart" instead of a purchase.
		if (list.isEmpty()) 
		{
			debugMess("no_appmart_installed");		
			APPMART_SERVICE_ID = "";
			returnMSGForUnity("Error Not AppMart");
		} else {
			debugMess("appmart_installed");
			mConnection = new ServiceConnection(){
				public void onServiceConnected(ComponentName name, IBinder boundService) {
					service = AppmartInBillingInterface.Stub.asInterface(boundService);
					isConnected = true;
					// Resumes a purchase that Click stored before a connection existed.
					if (!"".equals(APPMART_SERVICE_ID)) Click(APPMART_SERVICE_ID);
					debugMess("appmart_connection_success");
	    		}
	    		public void onServiceDisconnected(ComponentName name) {
		    		service = null;
		    		APPMART_SERVICE_ID = "";
		    		debugMess("NO appmart_connection_success");
				}
			};

			try {
				mActivity.bindService(i, mConnection, Context.BIND_AUTO_CREATE);
			} catch (Exception e) {
				APPMART_SERVICE_ID = "";
				e.printStackTrace();
				debugMess("appmart_connection_not_possible");
			}
		}
	}
	
	/**
	 * When the service is not yet connected, the ID is only stored and init is called;
	 * onServiceConnected then calls Click again. The IPC call and the encryption run on a new
	 * thread, not on the caller's thread.
	 */
	public void Click(final String APPMART_SERVICE) {
		APPMART_SERVICE_ID = APPMART_SERVICE; 
		IsResultReturn = true;
		debugMess("UnitAppMart item "+APPMART_SERVICE);
		if (isConnected && service != null)
		{
			debugMess("start_information_handle" );		
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						String dataEncrypted = createEncryptedData(APPMART_SERVICE_ID,APPMART_DEVELOPER_ID,APPMART_LICENSE_KEY,APPMART_PUBLIC_KEY);
						Bundle bundleForPaymentInterface = service.prepareForBillingService(APPMART_APP_ID, dataEncrypted);
						if (bundleForPaymentInterface != null)
						{
		        			int statusId = bundleForPaymentInterface.getInt(RESULT_CODE);
		        			debugMess("UnitAppMart return new "+Integer.toString(statusId));	  
	
		        			// A result code of 1 means the service accepted the request. Any other
		        			// code clears the pending ID, and no message is sent to Unity.
		        			if (statusId != 1)
		        			{
		        					// error occurred
		        				APPMART_SERVICE_ID = "";
		        			} else {
		        				pIntent = bundleForPaymentInterface.getParcelable(PENDING);
		        				// Kept so that AppmartReceiver can match the later broadcast to
		        				// this request.
		        				resultKey = bundleForPaymentInterface.getString(RESULT_KEY);			        				
		
		        				try	{
		        					// Launches the service's payment flow. Its result comes back
		        					// only as a broadcast.
		        					pIntent.send(mContext, 0, new Intent());
			        			} catch (CanceledException e) {
			        				e.printStackTrace();
			        			}
		        			}
		        		}
					} catch (Exception e) {
						APPMART_SERVICE_ID = "";
		        				debugMess("UnitAppMart"+e.getMessage());
		        				e.printStackTrace();
		        		}					
				}
			}).start();
		} else {
			init();
		}		
	}
	
	/**
	 * Call only after init has bound the service and registered the receiver, because both are
	 * released here.
	 */
	public void onDestroy() {
		debugMess("on destroy");
		mActivity.unbindService(mConnection);
		service = null;
		mActivity.unregisterReceiver(receiver);
	}
     /**
      * set the broadcast receiver
      */
     private void setReceiver() {
         IntentFilter filter = new IntentFilter(BROADCAST);
         receiver = new AppmartReceiver();
         mActivity.registerReceiver(receiver, filter);         
     }
     
	// Receives the payment result broadcast sent by the AppMart service.
    private class AppmartReceiver extends BroadcastReceiver {
    	@Override
    	public void onReceive(Context context, Intent intent)
    	{
    		try {
    			debugMess("settlement_confirmed");
	        	transactionId = intent.getExtras().getString(SERVICE_ID); 		
	        	String resultKeyCurrentTransaction = intent.getExtras().getString(APPMART_RESULT_KEY);
	        	debugMess("UnitAppMart APPMART_RESULT_KEY:  "+resultKeyCurrentTransaction);
	        	debugMess("UnitAppMart resultKey:  "+resultKey);
	        	
	        	// A broadcast without a result key is accepted. Otherwise the key must equal the
	        	// one from the last prepareForBillingService call, so broadcasts for other
	        	// requests are ignored.
	        	if ((resultKeyCurrentTransaction == null) || 
	        			resultKeyCurrentTransaction.equals(resultKey)){
	        	
	        		nextTransactionId = intent.getExtras().getString(SERVICE_NEXT_ID);
	        		debugMess(nextTransactionId);
			        // Waits one second on the receiving thread before the confirmation thread
			        // starts.
			        Thread.sleep(1000);
	
	        		new Thread(new Runnable()
	        		{
					@Override
					public void run() {
		        			try	{
			        			// confirm the finished transaction with AppMart
			        			int res = service.confirmFinishedTransaction(transactionId,APPMART_SERVICE_ID,APPMART_DEVELOPER_ID);  
				        		ResultReturn = Integer.toString(res); 
				        		IsResultReturn = false;
				        		
				        		// Code 1 means the transaction is confirmed, and Unity receives
				        		// the purchased service ID itself as the success message. Every
				        		// other code sends "Error".
				        		if (res==1){		        		
				        			debugMess("return "+APPMART_SERVICE_ID);
				        			if (!"Error".equals(APPMART_SERVICE_ID)) returnMSGForUnity(APPMART_SERVICE_ID);
				        			ResultReturn = "Error";        			
				        		} else {
				        			debugMess(" return Error "+ResultReturn);
				        			returnMSGForUnity("Error");
				        		}
				        		// Cleared on every path, including the exception path below, so
				        		// the next Click starts with no pending purchase.
				        		APPMART_SERVICE_ID = "";
		        			} catch (Exception e) {
		        				debugMess(" Exceptoion = "+e.getMessage());
		        				APPMART_SERVICE_ID = "";
		        				returnMSGForUnity("Error");
		        				e.printStackTrace();
		        			}	
					}}).start();
	        	}
    		} catch (Exception e) {
    			e.printStackTrace();
    		}
    	}
    }    
    
    private void debugMess(String mess){
    	if (isDebug) Log.d(TAG,TAG+"=>"+mess );
    }
    
   
    /**
     * Only the back key is handled: it reports "Error" to Unity and returns true to mark the event
     * as consumed. All other keys return false.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
   	 
   	 boolean ret = false;   	 
   	 debugMess("Key Code4");
   	 	switch(keyCode) {
   	 		case KeyEvent.KEYCODE_BACK: // back button
   	 			debugMess("UnitAppMart Back button");	   	 		
   	 			returnMSGForUnity("Error");
   	 			ret = true;
   	 			break;
   	 		default:
   	 			break;
   	 	}
   	 	
   	 	return ret;
    }
 
	
	public void returnMSGForUnity(String msg){
		debugMess("UnitAppMart msg:  "+msg);
		UnityPlayer.UnitySendMessage(objEvent, objEventRecievedResultAppMart, msg);		
	}
	
	/**
	 * Joins the fields as "serviceId&developId&licenseKey", for example "s1&d2&k3". It encrypts
	 * this with an RSA key decoded from Base64 X.509 form. PKCS#1 padding limits the plaintext to
	 * the key size minus 11 bytes, which is 245 bytes for a 2048-bit key. On any failure the
	 * method returns an empty string.
	 */
	public String createEncryptedData(String serviceId, String developId, String strLicenseKey, String strPublicKey){
        StringBuilder infoDataSB = new StringBuilder();
        // service id
        infoDataSB.append(serviceId).append("&");
        // developer id
        infoDataSB.append(developId).append("&");
        // licence_key
        infoDataSB.append(strLicenseKey);
        String strEncryInfoData = "";
        try {
        	KeyFactory keyFac = KeyFactory.getInstance("RSA");
        	KeySpec keySpec = new X509EncodedKeySpec(Base64.decode(strPublicKey.getBytes(), Base64.DEFAULT));
        	Key publicKey = keyFac.generatePublic(keySpec);
        	if (publicKey != null) {
		        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
		        byte[] EncryInfoData = cipher.doFinal(infoDataSB.toString().getBytes());
		        strEncryInfoData = new String(Base64.encode(EncryInfoData, Base64.DEFAULT));
        	}
        } catch (Exception ex) {
        	ex.printStackTrace();
        	strEncryInfoData = "";
        	debugMess("data_encryption_failed");
        }
        // Base64.DEFAULT wraps its output with line breaks, so CR and LF are removed to give a
        // single-line string.
        return strEncryInfoData.replaceAll("(\\r|\\n)", "");
	}
}
