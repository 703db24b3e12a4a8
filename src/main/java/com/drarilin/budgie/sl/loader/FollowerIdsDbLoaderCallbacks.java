/*
 * Creates a FollowerIdsDbLoader for one fixed account and forwards whatever list it delivers, null
 * included, to the listener along with that account. There is no error path: the listener has only
 * onLoadFinished, so it must handle a null list itself. onLoaderReset takes no action, so no
 * notice is sent when the data goes away.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;

import java.util.List;

public class FollowerIdsDbLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<UserIdModel>> {
    public interface CallbacksListener {
    	public void onLoadFinished(AccountModel accountModel,List<UserIdModel> userIdModelList);
    }	
	private Context mContext;
	private AccountModel mAccountModel;
	private CallbacksListener mCallbacksListener;
	public FollowerIdsDbLoaderCallbacks (Context context,AccountModel accountModel,CallbacksListener callbacksListener) {
		mContext=context;
		mAccountModel = accountModel;
		mCallbacksListener=callbacksListener;
	}	
	
	@Override
	public Loader<List<UserIdModel>> onCreateLoader(int id, Bundle args) {
		return new FollowerIdsDbLoader(mContext, mAccountModel);
	}

	@Override
	public void onLoadFinished(Loader<List<UserIdModel>> loader, List<UserIdModel> userIdModelList) {
		if (mCallbacksListener!=null) {
			mCallbacksListener.onLoadFinished(mAccountModel,userIdModelList);
		}
	}

	@Override
	public void onLoaderReset(Loader<List<UserIdModel>> loader) {
	}

}
