/*
 * Turns the broadcast that UpdateService sends after an update into a single callback: a missing
 * error-message extra counts as success, otherwise the text goes to onError.
 */
package com.drarilin.budgie.sl.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.drarilin.budgie.sl.service.UpdateService;

public class UpdateReceiver extends BroadcastReceiver {
	private CallbacksListener mCallbacks;
	
	public UpdateReceiver()
	{
		// Without a listener, onReceive ignores every broadcast.
		this.mCallbacks = null;
	}
	
	public UpdateReceiver(CallbacksListener cb)
	{
		this.mCallbacks = cb;
	}
	 @Override
     public void onReceive(Context context, Intent intent)
     {
             if(mCallbacks != null){
            	 String errMsg = intent.getStringExtra(UpdateService.KEY_UPDATE_ERROR_MESSAGE);
            	 if(errMsg == null){
            		 mCallbacks.onSuccess();
            	 }else{
            		 mCallbacks.onError(errMsg);
            	 }
                 // Clearing the listener makes it fire at most once, so later broadcasts to this
                 // instance do nothing.
                 mCallbacks = null;
             }
     }
     
     public interface CallbacksListener {
             public void onSuccess();
             public void onError(String errMsg);
     }
}
