/*
 * Connects a LoaderManager to a CallbacksListener for a batch of user ids. onCreateLoader builds a
 * TwitterDaoUserLoader from the stored context, account and ids. onLoadFinished passes a non-null
 * list on, or reports the loader's TwitterException through onLoadError. The account is not
 * forwarded to the listener.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserModel;

import java.util.List;

import twitter4j.TwitterException;

public class TwitterDaoUserLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<UserModel>> {

	private Context mContext;
	private AccountModel mAccountModel;
	private long[] mIds;
	private CallbacksListener mCallbacksListener;

	public interface CallbacksListener {
		public void onLoadFinished(List<UserModel> users);
		public void onLoadError(TwitterException te);
	}

	public TwitterDaoUserLoaderCallbacks(Context context, AccountModel am, long[] ids, CallbacksListener listener) {
		mContext = context;
		mAccountModel = am;
		mIds = ids;
		mCallbacksListener = listener;
	}

	@Override
	public Loader<List<UserModel>> onCreateLoader(int id, Bundle args) {
		return new TwitterDaoUserLoader(mContext, mAccountModel, mIds);
	}

	@Override
	public void onLoadFinished(Loader<List<UserModel>> loader, List<UserModel> data) {
		if(mCallbacksListener != null) {
			if(data != null) {
				mCallbacksListener.onLoadFinished(data);
			} else {
				// The loader also returns null when it found no users without any exception being
				// thrown, so te may be null here.
				mCallbacksListener.onLoadError(((TwitterDaoUserLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<List<UserModel>> loader) {
	}

}
