/*
 * Connects a LoaderManager to a CallbacksListener for one account. onCreateLoader builds a
 * NewRemoverDBLoader from the stored context and account. onLoadFinished then sends a non-null
 * list to the listener's onLoadFinished, or sends a null result to onLoadError together with the
 * loader's TwitterException. Results are dropped when the listener is null.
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

public class NewRemoverDBLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<UserIdModel>> {

	private Context mContext;
	private AccountModel mAccountModel;
	private CallbacksListener mCallbacksListener;

	public interface CallbacksListener {
		public void onLoadFinished(AccountModel am, ArrayList<UserIdModel> newRemoverList);
		public void onLoadError(AccountModel am, TwitterException te);
	}

	public NewRemoverDBLoaderCallbacks(Context context, AccountModel am, CallbacksListener listener) {
		mContext = context;
		mAccountModel = am;
		mCallbacksListener = listener;
	}

	@Override
	public Loader<ArrayList<UserIdModel>> onCreateLoader(int id, Bundle args) {
		return new NewRemoverDBLoader(mContext, mAccountModel);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<UserIdModel>> loader, ArrayList<UserIdModel> data) {
		if(mCallbacksListener != null) {
			if(data != null) {
				mCallbacksListener.onLoadFinished(mAccountModel, data);
			} else {
				// A null list is the only failure signal here, and the cast relies on the loader
				// being the one onCreateLoader returned.
				mCallbacksListener.onLoadError(mAccountModel, ((NewRemoverDBLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<UserIdModel>> loader) {
	}

}
