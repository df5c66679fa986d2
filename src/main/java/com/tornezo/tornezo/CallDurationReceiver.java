/*
 * Watches phone call state, and when a broadcast arrives while the phone is idle and the stored
 * "listener" preference is still true, saves the call start time to preferences and opens
 * MainActivity. Each onReceive unregisters the previous PhoneStateListener and registers a fresh
 * one. That listener stamps the static startDateTime on going off-hook, and getCallDetails later
 * formats it. State lives in static fields because each broadcast may be handled by a new receiver
 * instance.
 */
package com.tornezo.tornezo;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

public class CallDurationReceiver extends BroadcastReceiver {

	public static boolean wasRinging = false;
	TelephonyManager telephony;
	static Context context;
	static int from;
	static boolean isFinishCall;
	Date endDateTime;
	static Date startDateTime;
	/**
	 * The listener of the latest broadcast, the only one left registered.
	 */
	static PhoneStateListener listener;
	static long end_time;
	static long start_time;

	@Override
	public void onReceive(Context ctx, Intent intent) {
		context = ctx;

		MyPhoneStateListener phoneListener = new MyPhoneStateListener();
		telephony = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// Dropping the previous broadcast's listener keeps only one registered; without this,
		// every broadcast would add another listener that fires on each state change.
		if (listener != null)
			telephony.listen(listener, PhoneStateListener.LISTEN_NONE);
		listener = phoneListener;
		telephony.listen(phoneListener, PhoneStateListener.LISTEN_CALL_STATE);

		intent.getExtras();
		from = SharedPreferencesHelper.getInstance(ctx).getInt("callFrom",0);
		if (SharedPreferencesHelper.getInstance(ctx)
				.getBoolean("listener", true)) {
			if (telephony.getCallState() == TelephonyManager.CALL_STATE_IDLE) {
				// Cleared before getCallDetails, so later idle broadcasts skip this branch while
				// the flag stays false.
				SharedPreferencesHelper.getInstance(ctx).setBoolean("listener",
						false);
				getCallDetails(context);

			}
		}
	}
   
	/**
	 * Relies on the TelephonyManager that onReceive stored on this same instance.
	 */
	public void onDestroy() {
		telephony.listen(null, PhoneStateListener.LISTEN_NONE);
	}

	public class MyPhoneStateListener extends PhoneStateListener {

		Date endDateTime;

		public void onCallStateChanged(int state, String incomingNumber) {

			switch (state) {
			case TelephonyManager.CALL_STATE_IDLE:
				Log.d("Call", "Outgoing Call finished");
				// Writes the listener's own endDateTime, which shadows the receiver field of the
				// same name.
				endDateTime = new Date();

				break;

			case TelephonyManager.CALL_STATE_OFFHOOK:

				if (wasRinging == true) {
					Log.d("call", "answard the call");
				}
				Log.d("Call", "Outgoing Call Starting");
				// Static so that getCallDetails, which is static and may run during a later
				// broadcast, can read the off-hook time.
				startDateTime = new Date();
				Log.d("Call", startDateTime.toString());
				break;

			case TelephonyManager.CALL_STATE_RINGING:
				Log.i("Call", "Ringing");
				wasRinging = true;
				break;

			default:
				break;

			}
		}
	}

	public static void getCallDetails(Context context) {

		isFinishCall = true;
		SharedPreferencesHelper.getInstance(context).getBoolean("cameFromLastCall", true);
		
		Intent intent = new Intent(context, MainActivity.class);
		SharedPreferencesHelper.getInstance(context).setBoolean("callMade", true);
		// The 'Z' is a quoted literal, so the local time is written followed by a Z. If no
		// off-hook time was recorded, the current time is used instead.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
		SharedPreferencesHelper.getInstance(context).setString("callstartDateTime",
				startDateTime == null ? formatter.format(new Date())
						: formatter.format(startDateTime));
		    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		    context.startActivity(intent);
	}
   
}
