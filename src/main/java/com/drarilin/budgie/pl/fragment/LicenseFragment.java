/*
 * Dialog showing the license title and text from string resources, with an OK button that only
 * closes it.
 */
package com.drarilin.budgie.pl.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.drarilin.budgie.R;

/**
 * 同梱ライブラリのライセンス表示
 */
public class LicenseFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.licenses_title)
				.setMessage(R.string.licenses_text)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
