/*
 * Loads the ids an account follows through TwitterDao in the background. Successful results are
 * cached in a static map keyed by account id and shared by all instances. onStartLoading serves a
 * cached copy for the account when one exists, otherwise it runs a load. onReset drops only that
 * account's entry. A failure returns null, is not cached, and leaves the exception on the loader.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;

import java.util.HashMap;
import java.util.Map;

import twitter4j.TwitterException;

public class FollowIdsLoader extends AsyncTaskLoader<long[]> {
	/**
	 * A plain HashMap holding boxed arrays. Values are copied element by element on the way in and
	 * out, so callers never hold the stored array.
	 */
	private static Map<Long,Long[]> sFollowIds=new HashMap<Long,Long[]> ();
	
	/**
	 * Each primitive is boxed into a new array, for example {5, 9} is stored as Long[]{5L, 9L}.
	 */
	private static void setFollowIds(long accountId,long[] followIds) {
		Long[] longs = new Long[followIds.length];
		for (int i=0;i<followIds.length;i++) {
			longs[i]=followIds[i];
		}
		sFollowIds.put(accountId, longs);
	}
	
	/**
	 * Returns null when the account has no entry, otherwise a fresh primitive copy of the stored
	 * ids.
	 */
	private static long[] getFollowIds(long accountId) {
		long[] ret=null;
		if (sFollowIds.containsKey(accountId)) {
			Long[] longs = sFollowIds.get(accountId);
			ret=new long[longs.length];
			for (int i=0;i<longs.length;i++) {
				ret[i]=longs[i];
			}
		}
		
		return ret;
	}
	
	private AccountModel mAccountModel;
	
	private TwitterException mTwitterException;
	public TwitterException getTwitterException() {
		return mTwitterException;
	}
	public void setTwitterException(TwitterException mTwitterException) {
		this.mTwitterException = mTwitterException;
	}
	
	public FollowIdsLoader(Context context, AccountModel accountModel) {
		super(context);
		mAccountModel=accountModel;
	}

	@Override
	public long[] loadInBackground() {
		TwitterDao twitterDao=new TwitterDao (getContext(), mAccountModel);
		long[] ret=null;
		try {
			ret=twitterDao.getFollows();
		} catch(TwitterException e) {
			e.printStackTrace();
			mTwitterException=e;
		}
		
		return ret;
	}
	
    @Override 
    public void deliverResult(long[] result) {
        if (isReset()) {
            return;
        }

        // Only non-null results are cached, so a failed load is retried on the next start.
        if (result != null) {
            setFollowIds(mAccountModel.getId(), result);
        }
        super.deliverResult(result);
    }

    @Override protected void onStartLoading() {
    	// A cache hit delivers immediately, with no background task and no network call.
    	if (sFollowIds.containsKey(mAccountModel.getId())) {
    		deliverResult(getFollowIds(mAccountModel.getId()));
    	} else {
    		forceLoad();
    	}
    }

    @Override protected void onStopLoading() {
        // Attempt to cancel the current load task if possible.
        cancelLoad();
    }

    @Override protected void onReset() {
        super.onReset();

        // Ensure the loader is stopped
        onStopLoading();
        // Removes only this account's entry; cached ids for other accounts survive.
        sFollowIds.remove(mAccountModel.getId());
    }

}
