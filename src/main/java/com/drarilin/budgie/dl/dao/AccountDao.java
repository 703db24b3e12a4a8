/*
 * Stores sign-in accounts (user id, name, token and token secret) in a one-table SQLite file, with
 * methods to insert, list, delete one and delete all. Each method opens a fresh connection through
 * the shared helper and closes it before returning. If the connection can't be opened, the method
 * returns early with no effect, and getAccounts returns null. Opening the file runs onCreate or
 * onUpgrade, and the static sUpdateDb records that an upgrade emptied the table.
 */
package com.drarilin.budgie.dl.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import com.drarilin.budgie.dl.model.AccountModel;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class AccountDao {

	/**
	 * Values for sUpdateDb; UPDATE_DB_2 means the version 1 to 2 upgrade ran and deleted every
	 * stored account.
	 */
	public static final int UPDATE_DB_NONE = 0;
	public static final int UPDATE_DB_2 = 2;
	
	/**
	 * Static, so it is shared by all instances; it is set only in onUpgrade and never reset here.
	 */
	private static int sUpdateDb = UPDATE_DB_NONE;
	public static int getUpdateDb() {
		return sUpdateDb;
	}

	private static class AcDbOpenHelper extends SQLiteOpenHelper {

		private WeakReference<Context> mContext;

		public AcDbOpenHelper(Context context) {
			super(context, "budgie_account.db", null, 2);
			mContext = new WeakReference<Context>(context);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("CREATE TABLE tbl_account " + 
					"(_id INTEGER PRIMARY KEY AUTOINCREMENT," + 
					"user_id INTEGER NOT NULL," + 
					"user_name TEXT NOT NULL," + 
					"token TEXT NOT NULL," + 
					"token_secret TEXT NOT NULL);");
			// When the table is first created and TwitterDao reports an id above zero, that one
			// account is copied in as the first row.
			if(TwitterDao.getTwitterID(mContext.get())>0){
				ContentValues v = new ContentValues();
				v.put("user_id", TwitterDao.getTwitterID(mContext.get()));
				v.put("user_name", TwitterDao.getTwitterName(mContext.get()));
				v.put("token", TwitterDao.getTwitterToken(mContext.get()));
				v.put("token_secret", TwitterDao.getTwitterTokenSecret(mContext.get()));
				db.insert("tbl_account", null, v);				
			}
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// Upgrading from version 1 keeps the table but deletes all its rows. It then sets the
			// flag so that callers can learn this through getUpdateDb.
			if (oldVersion <= 1) {
				db.execSQL("DELETE FROM tbl_account;");
				sUpdateDb = UPDATE_DB_2;
			}
		}
	}
	
	private AcDbOpenHelper mAcHelper;
	
	public AccountDao(Context c){
		mAcHelper = new AcDbOpenHelper(c);
	}
	
	/**
	 * Always appends a row. user_id has no unique constraint, so calling this twice with the same
	 * id stores two rows.
	 */
	public void setAccount(long userId, String userName, String token, String tokenSec){
		SQLiteDatabase db = null;
		try{
			db = mAcHelper.getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		ContentValues v = new ContentValues();
		v.put("user_id", userId);
		v.put("user_name", userName);
		v.put("token", token);
		v.put("token_secret", tokenSec);
		db.insert("tbl_account", null, v);		
		db.close();
	}
	
	public void setAccount(AccountModel accountModel){
		setAccount(accountModel.getId(), accountModel.getName(), accountModel.getToken(), accountModel.getTokenSecret());
	}
	
	/**
	 * Returns null if the database can't be opened, and an empty list if there are no rows. There
	 * is no ORDER BY, so rows come back in whatever order the query yields.
	 */
	public ArrayList<AccountModel> getAccounts(){
		ArrayList<AccountModel> list = null;
		SQLiteDatabase db = null;
		try{
			db = mAcHelper.getReadableDatabase();
		}catch (SQLiteException e) {
			return list;
		}
		Cursor c = db.query("tbl_account", null, null, null, null, null, null);
		list = new ArrayList<AccountModel>(c.getCount());
		if (c.moveToFirst()) {
			do {
				AccountModel ac = new AccountModel();
				ac.setId(c.getLong(c.getColumnIndex("user_id")));
				ac.setName(c.getString(c.getColumnIndex("user_name")));
				ac.setToken(c.getString(c.getColumnIndex("token")));
				ac.setTokenSecret(c.getString(c.getColumnIndex("token_secret")));
				list.add(ac);
			} while (c.moveToNext());
		}
		c.close();
		db.close();
		return list;
	}
	
	public void clearAllAccount(){
		SQLiteDatabase db = null;
		try{
			db = mAcHelper.getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		db.delete("tbl_account", null, null);
		db.close();
	}
	
	public void removeAccount(long twitterId){
		SQLiteDatabase db = null;
		try{
			db = mAcHelper.getWritableDatabase();
		}catch (SQLiteException e) {
			return;
		}
		// Deletes every row with this user_id, including duplicates; an unknown id deletes
		// nothing.
		db.delete("tbl_account", "user_id=?", new String[]{Long.toString(twitterId)});
		db.close();
	}
}
