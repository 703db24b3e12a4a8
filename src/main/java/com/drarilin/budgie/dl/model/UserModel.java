/*
 * Display snapshot of a Twitter user. The constructor copies profile fields from a twitter4j User
 * and takes the relationship flags and owning account from the caller, such as
 * TwitterDao.getUsersByIds. The discovery date starts as null and is set later through its setter.
 * Parcelable support lets instances pass between screens, with dates written as milliseconds and
 * -1 marking null.
 */
package com.drarilin.budgie.dl.model;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

import twitter4j.User;

/**
 * 一覧や詳細に表示する Twitter ユーザー
 */
public class UserModel implements Parcelable {
	private long mId;
	private String mName;
	private String mScreenName;
	private String mBiggerProfileImageURL;
	private String mLocation;
	private String mURL;
	private String mDescription;
	private Date mCreatedAt;
	private int mStatusesCount;
	private int mFriendsCount;
	private int mFollowersCount;
	/** アカウントがこのユーザーをフォローしているか */
	private boolean mIsFollow;
	/** このユーザーがアカウントをフォローしているか */
	private boolean mIsFollower;
	/** 発見日時 */
	private Date mDiscoveryDate;
	/** このユーザーを取得したアカウント */
	private AccountModel mAccountModel;

	/**
	 * Values are copied once, so the model does not change when the User does. mDiscoveryDate
	 * stays null until setDiscoveryDate.
	 */
	public UserModel(User user, AccountModel accountModel, boolean isFollow, boolean isFollower) {
		mId = user.getId();
		mName = user.getName();
		mScreenName = user.getScreenName();
		mBiggerProfileImageURL = user.getBiggerProfileImageURL();
		mLocation = user.getLocation();
		mURL = user.getURL();
		mDescription = user.getDescription();
		mCreatedAt = user.getCreatedAt();
		mStatusesCount = user.getStatusesCount();
		mFriendsCount = user.getFriendsCount();
		mFollowersCount = user.getFollowersCount();
		mAccountModel = accountModel;
		mIsFollow = isFollow;
		mIsFollower = isFollower;
	}

	public long getId() {
		return mId;
	}

	public String getName() {
		return mName;
	}

	public String getScreenName() {
		return mScreenName;
	}

	public String getBiggerProfileImageURL() {
		return mBiggerProfileImageURL;
	}

	public String getLocation() {
		return mLocation;
	}

	public String getURL() {
		return mURL;
	}

	public String getDescription() {
		return mDescription;
	}

	public Date getCreatedAt() {
		return mCreatedAt;
	}

	public int getStatusesCount() {
		return mStatusesCount;
	}

	public int getFriendsCount() {
		return mFriendsCount;
	}

	public int getFollowersCount() {
		return mFollowersCount;
	}

	public boolean isFollow() {
		return mIsFollow;
	}

	/**
	 * Of the two relationship flags, only the follow flag can change after construction.
	 * isFollower has no setter.
	 */
	public void setIsFollow(boolean isFollow) {
		mIsFollow = isFollow;
	}

	public boolean isFollower() {
		return mIsFollower;
	}

	public Date getDiscoveryDate() {
		return mDiscoveryDate;
	}

	public void setDiscoveryDate(Date discoveryDate) {
		mDiscoveryDate = discoveryDate;
	}

	public AccountModel getAccountModel() {
		return mAccountModel;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeLong(mId);
		dest.writeString(mName);
		dest.writeString(mScreenName);
		dest.writeString(mBiggerProfileImageURL);
		dest.writeString(mLocation);
		dest.writeString(mURL);
		dest.writeString(mDescription);
		// A null date is written as -1, and the reader turns any negative value back into null.
		dest.writeLong(mCreatedAt == null ? -1 : mCreatedAt.getTime());
		dest.writeInt(mStatusesCount);
		dest.writeInt(mFriendsCount);
		dest.writeInt(mFollowersCount);
		// Booleans travel as ints, and the reader treats only 1 as true.
		dest.writeInt(mIsFollow ? 1 : 0);
		dest.writeInt(mIsFollower ? 1 : 0);
		dest.writeLong(mDiscoveryDate == null ? -1 : mDiscoveryDate.getTime());
		// The account is nested as a Parcelable. Reading it back needs AccountModel's class
		// loader, as the reader supplies.
		dest.writeParcelable(mAccountModel, flags);
	}

	/**
	 * Reads fields in exactly the order writeToParcel wrote them. Any field added there must be
	 * read here at the same position.
	 */
	private UserModel(Parcel in) {
		mId = in.readLong();
		mName = in.readString();
		mScreenName = in.readString();
		mBiggerProfileImageURL = in.readString();
		mLocation = in.readString();
		mURL = in.readString();
		mDescription = in.readString();
		long createdAt = in.readLong();
		mCreatedAt = createdAt < 0 ? null : new Date(createdAt);
		mStatusesCount = in.readInt();
		mFriendsCount = in.readInt();
		mFollowersCount = in.readInt();
		mIsFollow = in.readInt() == 1;
		mIsFollower = in.readInt() == 1;
		long discoveryDate = in.readLong();
		mDiscoveryDate = discoveryDate < 0 ? null : new Date(discoveryDate);
		mAccountModel = in.readParcelable(AccountModel.class.getClassLoader());
	}

	public static final Parcelable.Creator<UserModel> CREATOR = new Parcelable.Creator<UserModel>() {
		@Override
		public UserModel createFromParcel(Parcel in) {
			return new UserModel(in);
		}

		@Override
		public UserModel[] newArray(int size) {
			return new UserModel[size];
		}
	};
}
