/*
 * Builds a FollowIdsLoader for one fixed account and passes each result to a listener together
 * with that account, so one listener can tell results for several accounts apart. A null id array
 * is reported through onLoadError with the exception the loader kept. A non-null array, even an
 * empty one, goes to onLoadFinished.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.drarilin.budgie.dl.model.AccountModel;

import twitter4j.TwitterException;

public class FollowIdsLoaderCallbacks implements LoaderManager.LoaderCallbacks<long[]> {
    public interface CallbacksListener {
    	public void onLoadFinished(AccountModel accountModel,long[] ids);
    	public void onLoadError(AccountModel accountModel,TwitterException exception);
    }	
	private Context mContext;
	private AccountModel mAccountModel;
	private CallbacksListener mCallbacksListener;
	public FollowIdsLoaderCallbacks (Context context,AccountModel accountModel,CallbacksListener callbacksListener) {
		mContext=context;
		mAccountModel = accountModel;
		mCallbacksListener=callbacksListener;
	}
	
	@Override
	public Loader<long[]> onCreateLoader(int id, Bundle args) {
		return new FollowIdsLoader(mContext, mAccountModel);
	}

	@Override
	public void onLoadFinished(Loader<long[]> loader, long[] ids) {
		if (mCallbacksListener!=null) {
			if (ids != null) {
				mCallbacksListener.onLoadFinished(mAccountModel,ids);
			} else {
				// The cast relies on onCreateLoader returning only FollowIdsLoader.
				mCallbacksListener.onLoadError(mAccountModel, ((FollowIdsLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<long[]> loader) {
	}

}
