/*
 * Turns a list of user id records for one account into full user profiles, asking Twitter only for
 * ids not already held in a static per-account cache. The cache is a synchronized map from account
 * id to a synchronized map from user id to UserModel, shared by every instance; the constructor
 * makes sure an entry exists for the account. Results follow the order of the given records and
 * carry each record's date. Ids that could not be fetched are left out. After a lookup failure the
 * cached part is still returned, and the exception is kept on the loader.
 */
package com.drarilin.budgie.sl.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;

import com.drarilin.budgie.dl.dao.TwitterDao;
import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.dl.model.UserIdModel;
import com.drarilin.budgie.dl.model.UserModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import twitter4j.TwitterException;

public class NewFollowerLoader extends AsyncTaskLoader<ArrayList<UserModel>> {
	/**
	 * The outer key is the account id and the inner key is the user id.
	 */
	private static Map<Long,Map<Long,UserModel>> sUserModelMap = Collections.synchronizedMap(new HashMap<Long,Map<Long,UserModel>> ());
	public static void clearAllCache() {
		// Replaces the whole outer map, dropping cached users for every account. A load already
		// running still puts its own account's inner map into the new map when it ends.
		sUserModelMap=Collections.synchronizedMap(new HashMap<Long,Map<Long,UserModel>>());
	}
	
	private TwitterException mTwitterException;	
	public TwitterException getTwitterException() {
		return mTwitterException;
	}
	
	private AccountModel mAccountModel;
	private List<UserIdModel> mUserIdModels;

	public NewFollowerLoader(Context context, AccountModel accountModel,List<UserIdModel> userIdModels) {
		super(context);
		this.mAccountModel=accountModel;
		this.mUserIdModels=userIdModels;
		
		if (!sUserModelMap.containsKey(accountModel.getId())) {
			Map<Long,UserModel> map = Collections.synchronizedMap(new HashMap<Long,UserModel> ());
			sUserModelMap.put(accountModel.getId(),map);
		}

	}

	@Override
	public ArrayList<UserModel> loadInBackground() {
		// Reset on each load, so an error from an earlier run does not attach to this result.
		mTwitterException=null;
		Map<Long,UserModel> userModelMap = sUserModelMap.get(mAccountModel.getId());
		// The entry can be missing if clearAllCache replaced the outer map after the constructor
		// ran.
		if (userModelMap==null) {
			userModelMap = Collections.synchronizedMap(new HashMap<Long,UserModel> ());
			sUserModelMap.put(mAccountModel.getId(),userModelMap);
		}
		
		ArrayList<Long> idsAry = new ArrayList<Long> ();
		for (int i=0;i<mUserIdModels.size();i++) {
			long uid = mUserIdModels.get(i).getUserId();
			// Only uncached ids are requested. For example, records for users 1, 2 and 3 with 2
			// already cached produce a request for {1, 3}.
			if (!userModelMap.containsKey(uid)) {
				idsAry.add(uid);
			}
		}
		Map<Long,UserModel> userMap=null;
		// When every id is already cached, no network call is made and userMap stays null.
		if (idsAry.size()>0) {
			long[] ids= new long[idsAry.size()];
			for (int i=0;i<idsAry.size();i++) {
				ids[i]=idsAry.get(i);
			}
			TwitterDao twitterDao = new TwitterDao (getContext(), mAccountModel);
			try {
				userMap = twitterDao.getUsersMapByIds(ids);
			} catch (TwitterException e) {
				e.printStackTrace();
				mTwitterException= e;
			}
		}
		
		ArrayList<UserModel> ret = new ArrayList<UserModel> ();
		for (int i=0;i<mUserIdModels.size();i++) {
			UserIdModel userIdModel = mUserIdModels.get(i);
			long uid = userIdModel.getUserId();
			UserModel userModel = null;
			// The cache is checked first, then the fresh lookup; freshly fetched users are added
			// to the cache so later loads skip them.
			if (userModelMap.containsKey(uid)) {
				userModel = userModelMap.get(uid);
			} else if (userMap!=null && userMap.containsKey(uid)) {
				userModel = userMap.get(uid);
				userModelMap.put(uid, userModel);
			}
			if (userModel != null) {
				// This sets the date on the cached UserModel itself, so a shared object carries
				// the date from whichever load ran last.
				userModel.setDiscoveryDate(userIdModel.getDate());
				ret.add(userModel);
			}
		}
		
		// Writes the inner map back so it is present even if the outer map was replaced during
		// this load.
		sUserModelMap.put(mAccountModel.getId(), userModelMap);		
	
		return ret;
	}

	@Override 
	public void deliverResult(ArrayList<UserModel> result) {
	    if (isReset()) {
	        return;
	    }

	    super.deliverResult(result);
	}

	@Override
	protected void onStartLoading() {
	    forceLoad();
    }

	@Override
	protected void onStopLoading() {
		cancelLoad();
    }

	@Override 
	protected void onReset() {
		super.onReset();
		onStopLoading();
    }
	
	/**
	 * Replaces only this account's user cache, so the next load fetches all of its users again.
	 */
	public void clearCache () {
		Map<Long,UserModel> map = Collections.synchronizedMap(new HashMap<Long,UserModel> ());
		sUserModelMap.put(mAccountModel.getId(),map);
	}

}
