/*
 * Connects a LoaderManager to a CallbacksListener that turns one account's user-id records into
 * user models. onCreateLoader builds a NewRemoverLoader from the stored context, account and id
 * list. onLoadFinished hands the result and any stored exception to the listener, and results are
 * dropped when the listener is null.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;
import com.drarilin.budgie.dl.model.UserModel;

import java.util.ArrayList;
import java.util.List;

import twitter4j.TwitterException;

public class NewRemoverLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<UserModel>> {

	private Context mContext;
	private AccountModel mAccountModel;
	private List<UserIdModel> mUserIdModels;
	private CallbacksListener mCallbacksListener;

	public interface CallbacksListener {
		public void onLoadFinished(AccountModel am, ArrayList<UserModel> newRemoverList, TwitterException twitterException);
		public void onLoadError(AccountModel am, TwitterException te);
	}

	public NewRemoverLoaderCallbacks(Context context, AccountModel am, List<UserIdModel> userIdModels, CallbacksListener listener) {
		mContext = context;
		mAccountModel = am;
		mUserIdModels = userIdModels;
		mCallbacksListener = listener;
	}

	@Override
	public Loader<ArrayList<UserModel>> onCreateLoader(int id, Bundle args) {
		// The id list is passed by reference, so the loader reads whatever the list holds when
		// loadInBackground runs.
		return new NewRemoverLoader(mContext, mAccountModel, mUserIdModels);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<UserModel>> loader, ArrayList<UserModel> data) {
		if(mCallbacksListener != null) {
			if(data != null) {
				// A list can arrive together with a non-null exception, when the fetch failed but
				// cached users were still returned, so the exception is passed along rather than
				// treated as a failure.
				mCallbacksListener.onLoadFinished(mAccountModel, data, ((NewRemoverLoader)loader).getTwitterException());
			} else {
				mCallbacksListener.onLoadError(mAccountModel, ((NewRemoverLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<UserModel>> loader) {
	}

}
