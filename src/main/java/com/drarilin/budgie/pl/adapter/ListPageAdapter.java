/*
 * Pager adapter with two fixed pages of NewUserListFragment for a single account: new followers
 * and removers. FragmentPagerAdapter keeps page fragments in the FragmentManager and reuses them
 * by position, so instantiateItem may hand back a fragment built for an earlier adapter's account.
 * The override swaps the account in and has the fragment reload. Created pages are remembered in
 * mFragments so notifyListDataSetChanged can refresh them all.
 */
package com.drarilin.budgie.pl.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.ViewGroup;

import com.drarilin.budgie.dl.model.AccountModel;
import com.drarilin.budgie.pl.fragment.NewUserListFragment;

/**
 * 下段のページャ。新着フォロワーとリムーバーの 2 ページ
 */
public class ListPageAdapter extends FragmentPagerAdapter {
    /**
     * Order defines page positions: 0 is new followers and 1 is removers. Titles must follow the
     * same order.
     */
    private static final int[] MODES = {
            NewUserListFragment.MODE_FOLLOWER, NewUserListFragment.MODE_REMOVER};

    private AccountModel mAccountModel;
    /**
     * Needs at least MODES.length entries, or getPageTitle fails for the missing position.
     */
    private String[] mTitles;
    /**
     * Slots stay null until instantiateItem fills them, and notifyListDataSetChanged skips nulls.
     */
    private NewUserListFragment[] mFragments = new NewUserListFragment[MODES.length];

    public ListPageAdapter(FragmentManager fm, AccountModel accountModel, String[] titles) {
        super(fm);
        mAccountModel = accountModel;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        NewUserListFragment fragment = new NewUserListFragment();
        Bundle b = new Bundle();
        b.putInt(NewUserListFragment.KEY_MODE, MODES[position]);
        b.putParcelable(NewUserListFragment.KEY_ACCOUNT_MODEL, mAccountModel);
        fragment.setArguments(b);
        return fragment;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        NewUserListFragment fragment = (NewUserListFragment) super.instantiateItem(container, position);
        // 前のアダプタのページが再利用された場合はこのアカウントで読み直す
        if (fragment.getArguments().getParcelable(NewUserListFragment.KEY_ACCOUNT_MODEL) != mAccountModel) {
            fragment.getArguments().putParcelable(NewUserListFragment.KEY_ACCOUNT_MODEL, mAccountModel);
            fragment.notifyAccountChange();
        }
        mFragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return MODES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles[position];
    }

    /**
     * 各ページのリストを再描画します
     */
    public void notifyListDataSetChanged() {
        for (NewUserListFragment fragment : mFragments) {
            if (fragment != null) {
                fragment.notifyListUpdate();
            }
        }
    }
}
