/*
 * Drives one ActionBar tab whose content is a NewUserListFragment, added under mTag to the
 * mainListParent container. Selecting and unselecting the tab only attaches and detaches that
 * fragment. A new fragment with fresh "mode" and "accountModel" arguments is built only on the
 * first selection, or by refreshUserList, which setAccountModel calls. refreshUserList keeps the
 * tab's visible state: if the old fragment was attached, the new one stays attached, and otherwise
 * it is added detached.
 */
package com.drarilin.budgie.pl.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;

import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.model.AccountModel;

/**
 * TabListener実装クラス。<br/>
 * リストデータの切り替えはタブ選択の毎回ではなく、refreshUserListが呼ばれたときだけ行う。
 */
public class UserListTabListener
        implements
        ActionBar.TabListener {
    /** アカウントデータ */
    private AccountModel mAccountModel;
    /** リストデータの種別 */
    private int mMode;
    /** 表示対象のフラグメント */
    private NewUserListFragment mFragment;
    /** フラグメントを操作するアクティビティ */
    private FragmentActivity mActivity;
    /** タブのタグ名 */
    private String mTag;

    /**
     * 唯一のコンストラクタ
     * @param activity フラグメントを操作するアクティビティ
     * @param mode 表示対象のリスト種別
     * @param tag　表示対象のフラグメントのタグ
     */
    public UserListTabListener(FragmentActivity activity, int mode, String tag) {
        mActivity = activity;
        mMode = mode;
        mTag = tag;

        // 再生成された（？）フラグメントがあれば取得、Detachをさせておく
        FragmentManager fm = mActivity.getSupportFragmentManager();
        // A fragment that the manager restored under this tag is detached here, so it stays hidden
        // until its tab is selected; the transaction is committed even when there is nothing to
        // detach.
        FragmentTransaction ft = fm.beginTransaction();
        final Fragment fr = fm.findFragmentByTag(mTag);
        if (fr != null) {
            ft.detach(fr);
        }
        ft.commit();
    }

    /**
     * アカウントデータをセットし、ユーザリストの更新を行う。
     * @param accountModel 設定対象のアカウントデータ
     */
    public void setAccountModel(final AccountModel accountModel) {
        mAccountModel = accountModel;

        // リスト更新
        refreshUserList();
    }

    /**
     * ユーザーリストを更新する。今表示されてるリストを削除し、作り直して追加する。
     */
    public void refreshUserList() {
        // When both fragments are found, mFragment's state is checked last and decides. For
        // example, if fr is attached and mFragment is detached, isVisible ends up false.
        boolean isVisible = false;

        FragmentManager fm = mActivity.getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();

        // 再生性された旧フラグメントがあれば取得、削除させておく
        final Fragment fr = fm.findFragmentByTag(mTag);
        if (fr != null) {
            // 表示されている場合は、再表示させる必要あり
            if (!fr.isDetached()) {
                isVisible = true;
            } else {
                isVisible = false;
            }

            // 旧リストの削除
            ft.remove(fr);
        }

        // 現在のフラグメントを取得、削除させておく
        if (mFragment != null) {
            // 表示されている場合は、再表示させる必要あり
            if (!mFragment.isDetached()) {
                isVisible = true;
            } else {
                isVisible = false;
            }

            // 旧リストの削除
            ft.remove(mFragment);
        }

        // If setAccountModel has not run yet, the new fragment receives a null accountModel.
        mFragment = new NewUserListFragment();

        // フラグメントに渡す値のセット
        Bundle b = new Bundle();
        b.putInt("mode", mMode);
        b.putParcelable("accountModel", mAccountModel);

        mFragment.setArguments(b);

        // The same tag is reused, so later findFragmentByTag calls find this fragment; the
        // removals queued earlier in this transaction run before this add.
        ft.add(R.id.mainListParent, mFragment, mTag);

        // 表示されていない場合はデタッチしておく
        if (!isVisible) {
            ft.detach(mFragment);
        }

        // commitAllowingStateLoss lets a refresh run even after the activity has saved its state;
        // in that case this change may be missing from the saved state.
        ft.commitAllowingStateLoss();
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        FragmentManager fm = mActivity.getSupportFragmentManager();

        // 再生性されたフラグメントがあれば取得、表示しておく
        final Fragment fr = fm.findFragmentByTag(mTag);
        // No fragment exists under the tag on the first selection, so one is created; accountModel
        // is left out of the arguments until it has been set.
        if (fr == null) {
            mFragment = new NewUserListFragment();

            // フラグメントに渡す値のセット
            Bundle b = new Bundle();
            b.putInt("mode", mMode);
            if (mAccountModel != null) {
                b.putParcelable("accountModel", mAccountModel);
            }
            mFragment.setArguments(b);

            ft.add(R.id.mainListParent, mFragment, mTag);
        } else {
            // Detachされているので反映
            ft.attach(fr);
            // Keeping the found fragment in mFragment lets onTabUnselected and refreshUserList act
            // on it.
            mFragment = (NewUserListFragment) fr;
        }
        // コミットは ActionBar が行う
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // フラグメントをバックに回したいので、反映させておく
        if (mFragment != null) {
            // Detaching destroys the view but keeps the fragment in the manager, so onTabSelected
            // can find it by tag and attach it again.
            ft.detach(mFragment);
        }
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
