/*
 * Holds a signed-in account: its Twitter user ID, screen name and OAuth token and secret. The
 * setters are filled in after sign-in, and Parcelable lets the model travel in Bundles and Intents
 * between screens.
 */
package com.drarilin.budgie.dl.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * ログイン済みの Twitter アカウント
 */
public class AccountModel implements Parcelable {
	/**
	 * Twitter user ID. Accounts are matched by this value, for example in AccountFragment.indexOf.
	 */
	private long mId;
	private String mName;
	/**
	 * Token and secret become the access token of TwitterDao's client.
	 */
	private String mToken;
	private String mTokenSecret;

	public AccountModel() {
	}

	public long getId() {
		return mId;
	}

	public void setId(long id) {
		mId = id;
	}

	public String getName() {
		return mName;
	}

	public void setName(String name) {
		mName = name;
	}

	public String getToken() {
		return mToken;
	}

	public void setToken(String token) {
		mToken = token;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		mTokenSecret = tokenSecret;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes a long and then three strings. createFromParcel must read them in exactly this
		// order, so changing one side means changing the other.
		dest.writeLong(mId);
		dest.writeString(mName);
		dest.writeString(mToken);
		dest.writeString(mTokenSecret);
	}

	public static final Parcelable.Creator<AccountModel> CREATOR = new Parcelable.Creator<AccountModel>() {
		@Override
		public AccountModel createFromParcel(Parcel in) {
			AccountModel ac = new AccountModel();
			ac.mId = in.readLong();
			ac.mName = in.readString();
			ac.mToken = in.readString();
			ac.mTokenSecret = in.readString();
			return ac;
		}

		@Override
		public AccountModel[] newArray(int size) {
			return new AccountModel[size];
		}
	};
}
