/*
 * Creates a NewFollowerLoader for one fixed account and id list and forwards its result to a
 * listener together with that account. A non-null list goes to onLoadFinished along with the
 * loader's exception; that exception is set when the Twitter lookup failed but cached users were
 * still returned. A null list goes to onLoadError. Listeners should therefore check the exception
 * even on the success path.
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

public class NewFollowerLoaderCallbacks implements LoaderManager.LoaderCallbacks<ArrayList<UserModel>> {
    public interface CallbacksListener {
    	public void onLoadFinished(AccountModel accountModel,ArrayList<UserModel> list,TwitterException twitterException);
    	public void onLoadError(AccountModel accountModel,TwitterException exception);
    }	

    private Context mContext;
    private AccountModel mAccountModel;
    /**
     * The same list object is handed to every loader this instance creates.
     */
    private List<UserIdModel> mUserIdModels;
    private CallbacksListener mCallbacksListener;

    public NewFollowerLoaderCallbacks(Context context,AccountModel accountModel,List<UserIdModel> userIdModels,CallbacksListener callbacksListener) {
    	mContext=context;
    	mAccountModel=accountModel;
    	mUserIdModels=userIdModels;
    	mCallbacksListener=callbacksListener;
    }

	@Override
	public Loader<ArrayList<UserModel>> onCreateLoader(int id, Bundle args) {
		return new NewFollowerLoader(mContext,mAccountModel,mUserIdModels);
	}

	@Override
	public void onLoadFinished(Loader<ArrayList<UserModel>> loader, ArrayList<UserModel> result) {
		if (mCallbacksListener!=null) {
			if (result != null) {
				// A non-null exception here means the list holds only users that were already
				// cached, possibly none.
				mCallbacksListener.onLoadFinished(mAccountModel, result,((NewFollowerLoader)loader).getTwitterException());
			} else {
				mCallbacksListener.onLoadError(mAccountModel, ((NewFollowerLoader)loader).getTwitterException());
			}
		}
	}

	@Override
	public void onLoaderReset(Loader<ArrayList<UserModel>> loader) {
	}
}
