/*
 * Reads and writes a few app settings in one private SharedPreferences file. Each getter returns a
 * fixed default when its key was never written. Each setter opens a fresh editor and calls commit,
 * which writes synchronously, so the value is stored by the time the setter returns.
 */
package com.drarilin.budgie.sl;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;

public class Pref {
	private static final String SPNAME = "budgie_data";
	
	private Context context;
	
	public Pref(Context context) {
		this.context=context;
	}
	
	/**
	 * Fetched anew on every call rather than held; the context passed to the constructor must stay
	 * usable for this object's whole life.
	 */
	private SharedPreferences getSP() {
		return context.getSharedPreferences(SPNAME, Context.MODE_PRIVATE);
	}

	private SharedPreferences.Editor getEditor() {
		return getSP().edit();
	}
	
	public boolean getIsCheckUpdate() {
		// Defaults to true when the key was never written.
		return getSP().getBoolean("isCheckUpdate", true);
	}
	
	public void setIsCheckUpdate(boolean value) {
		SharedPreferences.Editor editor=getEditor();
		editor.putBoolean("isCheckUpdate", value);
		editor.commit();
	}
	

	public int getCheckUpdateInterval() {
		// Defaults to 60 when unset; the unit is decided by whoever reads it.
		return getSP().getInt("checkUpdateInterval", 60);
	}
	
	public void setCheckUpdateInterval(int value) {
		SharedPreferences.Editor editor=getEditor();
		editor.putInt("checkUpdateInterval", value);
		editor.commit();
	}
	
	public Date getUpdateDate() {
		// Stored as epoch milliseconds, with -1 as the never-set marker; any stored value of 0 or
		// below comes back as null.
		long t = getSP().getLong("update_date", -1);
		return (t>0) ? new Date(t) :null;
	}
	
	public void setUpdateDate(Date date) {
		SharedPreferences.Editor editor=getEditor();
		// A null date throws NullPointerException here because getTime is called on it directly.
		editor.putLong("update_date",date.getTime());
		editor.commit();
	}
	
	public boolean getAddFollowerList() {
		return getSP().getBoolean("add_follower_list", false);
	}
	
	public void setAddFollowerList(boolean flg) {
		SharedPreferences.Editor editor=getEditor();
		editor.putBoolean("add_follower_list", flg);
		editor.commit();
	}
	
	public int getListCount() {
		// Defaults to 20 when unset.
		return getSP().getInt("list_count", 20);
	}
	
	public void setListCount(int cnt) {
		SharedPreferences.Editor editor=getEditor();
		editor.putInt("list_count", cnt);
		editor.commit();
	}	
}
