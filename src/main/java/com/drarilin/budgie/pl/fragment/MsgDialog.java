/*
 * One DialogFragment type serves plain messages, OK/Cancel confirmations and a loading spinner,
 * each under its own fragment tag. open puts the message in the arguments and the listeners in
 * plain fields, replaces any fragment with the same tag, and commits allowing state loss. Because
 * listeners are not saved, onCreate closes restored non-cancelable dialogs. onCreateDialog chooses
 * a ProgressDialog purely by tag.
 */
package com.drarilin.budgie.pl.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.drarilin.budgie.R;

/**
 * メッセージ、確認、ローディングのダイアログ
 */
public class MsgDialog extends DialogFragment {
	/**
	 * The tag both finds the loading dialog and makes onCreateDialog build a ProgressDialog.
	 */
	private static final String TAG_LOADING = "loadingDialog";

	/**
	 * Not saved with the fragment, so both are null after the activity is recreated.
	 */
	private DialogInterface.OnClickListener mOkListener;
	private DialogInterface.OnClickListener mCancelListener;

	/**
	 * OK ボタンだけのメッセージを表示します
	 */
	public static void show(FragmentActivity activity, String message) {
		open(activity, message, null, null, "msgDialog");
	}

	/**
	 * OK / キャンセルの確認を表示します
	 */
	public static void showConfirm(FragmentActivity activity, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		open(activity, message, okListener, cancelListener, "confirmDialog");
	}

	/**
	 * Twitter の認証の許可を求めます
	 */
	public static void showTwitterConf(FragmentActivity activity,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
		open(activity, activity.getString(R.string.twitter_conf_msg), okListener, cancelListener,
				"twitterConfDialog");
	}

	/**
	 * ローディングを表示または消去します
	 */
	public static void showLoading(boolean show, FragmentActivity activity) {
		// Does nothing with a null activity.
		if (activity == null) {
			return;
		}
		Fragment loading = activity.getSupportFragmentManager().findFragmentByTag(TAG_LOADING);
		// Keeps at most one loading dialog: showing is skipped when one exists, and hiding is
		// skipped when none does.
		if (show && loading == null) {
			open(activity, null, null, null, TAG_LOADING);
		} else if (!show && loading != null) {
			((MsgDialog) loading).dismissAllowingStateLoss();
		}
	}

	private static void open(FragmentActivity activity, String message,
			DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener,
			String tag) {
		MsgDialog dialog = new MsgDialog();
		Bundle args = new Bundle();
		args.putString("message", message);
		dialog.setArguments(args);
		dialog.mOkListener = okListener;
		dialog.mCancelListener = cancelListener;
		// Only dialogs with a cancel listener are non-cancelable, so confirmations require a
		// button press. Messages and loading can be dismissed with Back.
		dialog.setCancelable(cancelListener == null);

		// 画面の再生成で残った同じダイアログは置き換える
		FragmentManager fm = activity.getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		Fragment old = fm.findFragmentByTag(tag);
		if (old != null) {
			ft.remove(old);
		}
		ft.add(dialog, tag);
		// Allows the commit after onSaveInstanceState without throwing, at the cost that the
		// dialog may not be restored.
		ft.commitAllowingStateLoss();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 画面の再生成で復元された確認はボタンの処理を持たないので閉じる
		if (savedInstanceState != null && !isCancelable()) {
			dismissAllowingStateLoss();
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (TAG_LOADING.equals(getTag())) {
			ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setMessage(getString(R.string.text_loading));
			return progress;
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setMessage(getArguments().getString("message"));
		// With a null listener, OK just closes the dialog.
		builder.setPositiveButton(android.R.string.ok, mOkListener);
		if (mCancelListener != null) {
			builder.setNegativeButton(android.R.string.cancel, mCancelListener);
		}
		return builder.create();
	}
}
