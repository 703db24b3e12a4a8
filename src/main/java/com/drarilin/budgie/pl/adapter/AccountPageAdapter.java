/*
 * Pager adapter that gives each account in the list one TopFragment page, passing the account in
 * the fragment's arguments. As a FragmentStatePagerAdapter it creates pages on demand and may drop
 * off-screen ones while keeping their saved state.
 */
package com.drarilin.budgie.pl.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.pl.fragment.TopFragment;

import java.util.ArrayList;

/**
 * 上段のページャ。ログイン済みアカウント 1 件に TopFragment 1 ページ
 */
public class AccountPageAdapter extends FragmentStatePagerAdapter {
    /**
     * The caller's list is kept by reference, so getCount and getItem see later changes to it.
     */
    private ArrayList<AccountModel> mAccountModelList;

    public AccountPageAdapter(FragmentManager fm, ArrayList<AccountModel> accountModelList) {
        super(fm);
        mAccountModelList = accountModelList;
    }

    @Override
    public Fragment getItem(int position) {
        // A new fragment is built on every call. The page learns its account only from the
        // arguments Bundle.
        TopFragment fragment = new TopFragment();
        Bundle b = new Bundle();
        b.putParcelable(TopFragment.KEY_ACCOUNT_MODEL, mAccountModelList.get(position));
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public int getCount() {
        return mAccountModelList.size();
    }
}
