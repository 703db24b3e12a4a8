/*
 * Turns one account's user-id records into full user models, caching lookups in a static map keyed
 * first by account id and then by user id. loadInBackground fetches only the ids missing from that
 * cache, in one TwitterDao call, and stores what comes back. It returns models in the input order,
 * each stamped with its record's date. Every start forces a background load, and clearCache and
 * clearAllCache empty the cache for one account or for all accounts.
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

public class NewRemoverLoader extends
		AsyncTaskLoader<ArrayList<UserModel>> {

	/**
	 * Shared by all instances; a user id mapped to null marks a user a successful fetch did not
	 * return, so that id is not requested again.
	 */
	private static Map<Long, Map<Long, UserModel>> sUserModelMap = Collections.synchronizedMap(new HashMap<Long, Map<Long, UserModel>>());

	public static void clearAllCache(){
		sUserModelMap = Collections.synchronizedMap(new HashMap<Long, Map<Long, UserModel>> ());
	}

	private AccountModel mAccountModel;
	private List<UserIdModel> mUserIdModels;
	private TwitterException mTwitterException;

	public NewRemoverLoader(Context context, AccountModel am, List<UserIdModel> userIdModels) {
		super(context);
		mAccountModel = am;
		mUserIdModels = userIdModels;
		// Creates the per-account cache up front; loadInBackground repeats the check because
		// clearAllCache may replace the outer map in between.
		if(!sUserModelMap.containsKey(am.getId())){
			Map<Long, UserModel> userModelMap = Collections.synchronizedMap(new HashMap<Long, UserModel>());
			sUserModelMap.put(am.getId(), userModelMap);
		}
	}

	public TwitterException getTwitterException() {
		return mTwitterException;
	}

	@Override
	public ArrayList<UserModel> loadInBackground() {
		mTwitterException = null;

		Map<Long, UserModel> userModelMap = sUserModelMap.get(mAccountModel.getId());
		if(userModelMap == null){
			userModelMap = Collections.synchronizedMap(new HashMap<Long, UserModel>());
			sUserModelMap.put(mAccountModel.getId(), userModelMap);
		}

		ArrayList<Long> idsAry = new ArrayList<Long>();
		for(int i = 0; i < mUserIdModels.size(); i++){
			long id = mUserIdModels.get(i).getUserId();
			// Uses containsKey rather than get, so ids cached as null are skipped as well.
			if(!userModelMap.containsKey(id)){
				idsAry.add(id);
			}
		}
		Map<Long, UserModel> ud = null;
		if(idsAry.size() > 0){
			long[] ids = new long[idsAry.size()];
			for(int i = 0; i < idsAry.size(); i++){
				ids[i] = idsAry.get(i);
			}
			TwitterDao td = new TwitterDao(getContext(), mAccountModel);
			try {
				ud = td.getUsersMapByIds(ids);
			} catch (TwitterException e) {
				e.printStackTrace();
				// On failure ud stays null and the exception is kept for the callbacks to read,
				// while already cached users are still returned below.
				mTwitterException = e;
			}
		}

		ArrayList<UserModel> ret = new ArrayList<UserModel>();
		for(int i = 0; i < mUserIdModels.size(); i++){

			UserIdModel userIdModel = mUserIdModels.get(i);

			long id = userIdModel.getUserId();
			UserModel um = null;
			if(userModelMap.containsKey(id)) {
				um = userModelMap.get(id);
			} else if ( (ud != null) && ud.containsKey(id)){
				um = ud.get(id);
				userModelMap.put(id, um);
			} else if (mTwitterException == null) {
				userModelMap.put(id, null);
			}

			if(um != null){
				// Sets the date on the cached model object itself, so later results for the same
				// user carry whatever date was set last.
				um.setDiscoveryDate(userIdModel.getDate());
				ret.add(um);
			}
		}

		// Writes this account's map back into the outer map, replacing whatever map is stored
		// there at this moment.
		sUserModelMap.put(mAccountModel.getId(), userModelMap);

		return ret;
	}

	@Override
	public void deliverResult(ArrayList<UserModel> data) {
		if (isReset()) {
			// The Loader has been reset; ignore the result.
		} else {
			super.deliverResult(data);
		}
	}

	@Override
	protected void onStartLoading() {
		// Always loads in the background, even when every id is cached; the cache only saves the
		// network call.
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

	public void clearCache(){
		Map<Long, UserModel> userModelMap = Collections.synchronizedMap(new HashMap<Long, UserModel>());
		sUserModelMap.put(mAccountModel.getId(), userModelMap);
	}

}
