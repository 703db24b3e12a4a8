/*
 * Connects a LoaderManager to a CallbacksListener for one account's follower ids. onCreateLoader
 * builds a TwitterDaoFollowerIdsLoader, and onLoadFinished passes a non-null array to
 * onLoadFinished, or passes the loader's stored TwitterException to onLoadError when the array is
 * null. A null listener drops results.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.drarilin.budgie.dl.model.AccountModel;

import twitter4j.TwitterException;

public class TwitterDaoFollowerIdsLoaderCallbacks implements LoaderManager.LoaderCallbacks<long[]> {

	private Context mContext;
	private AccountModel mAccountModel;
	private CallbacksListener mCallbacksListener;

	public interface CallbacksListener {
		public void onLoadFinished(AccountModel am, long[] followerIds);
		public void onLoadError(AccountModel am, TwitterException te);
	}

	public TwitterDaoFollowerIdsLoaderCallbacks(Context context, AccountModel am, CallbacksListener listener) {
		mContext = context;
		mAccountModel = am;
		mCallbacksListener = listener;
	}

	@Override
	public Loader<long[]> onCreateLoader(int id, Bundle args) {
		return new TwitterDaoFollowerIdsLoader(mContext, mAccountModel);
	}

	@Override
	public void onLoadFinished(Loader<long[]> loader, long[] data) {
		if(mCallbacksListener != null) {
			if(data != null) {
				mCallbacksListener.onLoadFinished(mAccountModel, data);
			} else {
				// The loader returns null when its fetch throws, after storing the exception read
				// here; an empty array still counts as success.
				mCallbacksListener.onLoadError(mAccountModel, ((TwitterDaoFollowerIdsLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<long[]> loader) {
	}

}
