/*
 * Creates a NewFollowerDBLoader for one fixed account and forwards its result to a listener
 * together with that account. A non-null list goes to onLoadFinished, and a null one goes to
 * onLoadError with the exception stored on the loader. Because the loader turns a null dao result
 * into an empty list, "no new followers" arrives as an empty list through onLoadFinished, not as
 * an error.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;

import java.util.ArrayList;

import twitter4j.TwitterException;

public class NewFollowerDBLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<UserIdModel>>{
    public interface CallbacksListener {
    	public void onLoadFinished(AccountModel accountModel,ArrayList<UserIdModel> list);
    	public void onLoadError(AccountModel accountModel,TwitterException exception);
    }	

    private Context mContext;
    private AccountModel mAccountModel;
    private CallbacksListener mCallbacksListener;

    public NewFollowerDBLoaderCallbacks(Context context,AccountModel accountModel,CallbacksListener callbacksListener) {
    	mContext=context;
    	mAccountModel=accountModel;
    	mCallbacksListener=callbacksListener;
    }

	@Override
	public Loader<ArrayList<UserIdModel>> onCreateLoader(int id, Bundle args) {
		return new NewFollowerDBLoader(mContext,mAccountModel);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<UserIdModel>> loader, ArrayList<UserIdModel> result) {
		if (mCallbacksListener!=null) {
			if (result != null) {
				mCallbacksListener.onLoadFinished(mAccountModel, result);
			} else {
				// The cast relies on onCreateLoader returning only NewFollowerDBLoader.
				mCallbacksListener.onLoadError(mAccountModel, ((NewFollowerDBLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<UserIdModel>> loader) {
	}
}
