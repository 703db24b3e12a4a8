/*
 * Creates AccountLoader instances for a LoaderManager and turns their results into listener calls.
 * A non-null list goes to onLoadFinished; a null one goes to onLoadError with the exception the
 * loader kept. The id and args passed to onCreateLoader are ignored.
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

public class AccountLoaderCallbacks implements LoaderManager.LoaderCallbacks<List<UserModel>> {
    public interface CallbacksListener {
    	public void onLoadFinished(List<UserModel> users);
    	public void onLoadError(TwitterException exception);
    }

    private Context mContext;
    private CallbacksListener mCallbacksListener;
    private List<AccountModel> mAccountModels;
    public AccountLoaderCallbacks (Context context, List<AccountModel> accountModels, CallbacksListener callbacksListener) {
    	mContext=context;
    	mCallbacksListener=callbacksListener;
    	mAccountModels=accountModels;
    }

	@Override
	public Loader<List<UserModel>> onCreateLoader(int id, Bundle args) {
		return new AccountLoader(mContext,mAccountModels);
	}

	@Override
	public void onLoadFinished(Loader<List<UserModel>> loader,
			List<UserModel> users) {
		// With no listener, results are dropped.
		if (mCallbacksListener!=null) {
			if (users != null) {
				mCallbacksListener.onLoadFinished(users);
			} else {
				// The cast holds because onCreateLoader only returns AccountLoader. The exception
				// may be null when the account list was empty.
				mCallbacksListener.onLoadError(
						((AccountLoader)loader).getTwitterException());
			}

		}	
	}

	@Override
	public void onLoaderReset(Loader<List<UserModel>> loader) {
	}
}
