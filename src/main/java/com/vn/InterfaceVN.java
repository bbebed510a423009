/*
 * Bridges a Unity game to Android screens: a caller posts an integer code through
 * SendUnityMessage, the Handler hands it to handleMessage on the looper of the thread that built
 * the object, and each code starts an activity from UnityPlayer.currentActivity. Codes 1 and 3
 * open the same web screen with a different "from" extra, 2 opens payment, 6 logout and 7 share.
 * SetPaymentString must be called before code 2 is posted.
 */
package com.vn;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.alterio.lovedance.LogOutActivity;
import com.alterio.lovedance.ShareActivity;
import com.alterio.lovedance.WebActivity;
import com.alterio.lovedance.WebPayActivity;
import com.unity3d.player.UnityPlayer;

public class InterfaceVN implements Handler.Callback{

	
	public final String TAG = "Unity";   
	
	/**
	 * Set by the constructor, so Instance() returns null until one object exists and the most
	 * recently built one afterwards.
	 */
	public static InterfaceVN m_Instance = null;
	private String m_PaymentString;
	private Handler m_Handler = null;
	
	public InterfaceVN(){
		m_Instance = this;
		m_Handler = new Handler(this);
	}
	
	public static InterfaceVN Instance(){
		return m_Instance;
	}
		
	/**
	 * Codes other than 1, 2, 3, 6 and 7 do nothing but are still reported as handled.
	 */
	public boolean handleMessage(Message msg) {
        
        switch (msg.what) {
            case 1:
            	doSdkLogin();
                break;
            case 2:
            	doSdkPay();
                break;
            case 3:
            	accountSetting();
            	break;
            case 6:
            	logOut();
            	break;
            case 7:
            	share();
            	break;
        }
		return true;
	}

	private void share() {
		Activity context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, ShareActivity.class);
	    context.startActivity(intent);  
	}

	private void doSdkPay() {
		Activity context = UnityPlayer.currentActivity;
		
		// Payment string has the form "<userId>_<serverId>"
		String []strArr = m_PaymentString.split("_");
		// For "42_7" this gives userId "42" and serverId "7"; a string without an underscore
		// throws here on index 1.
		String userId = strArr[0];
		String serverId = strArr[1];
		
	    Bundle bundle = new Bundle();
	    bundle.putString("USERID", userId);
	    bundle.putString("SERVERID", serverId);
	    Intent intent = new Intent(context, WebPayActivity.class);
	    intent.putExtras(bundle);
	    context.startActivity(intent);
	}
	
	public void SendUnityMessage(int nWhat) {
		if(m_Handler != null){
			// Only queues the code, so this returns before any activity starts.
			m_Handler.sendEmptyMessage(nWhat);
		}
	}

	public void SetPaymentString(String strPayment) {
		m_PaymentString = strPayment;
	}
	
	protected void doSdkLogin() {
		Activity context = UnityPlayer.currentActivity;
		Intent intent = new Intent(context, WebActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "login");
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	private void logOut() {
		Activity context = UnityPlayer.currentActivity;

		Intent intent = new Intent(context, LogOutActivity.class);
		context.startActivity(intent);
	}

	private void accountSetting() {
		Activity context = UnityPlayer.currentActivity;
		
		Intent intent = new Intent(context, WebActivity.class);
		Bundle bundle = new Bundle();
		bundle.putString("from", "accountStting");
		intent.putExtras(bundle);
		context.startActivity(intent);
	}

}
