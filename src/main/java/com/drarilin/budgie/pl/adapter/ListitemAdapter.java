/*
 * ArrayAdapter that renders one UserModel per row. It shows the profile image through Glide with a
 * silhouette placeholder, the name, "@" plus the screen name, a relationship arrow and the
 * discovery date. Rows are recycled through convertView.
 */
package com.drarilin.budgie.pl.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.drarilin.budgie.R;
import com.drarilin.budgie.dl.model.UserModel;

import java.text.SimpleDateFormat;
import java.util.List;

/**
 * ユーザー一覧の 1 行
 */
public class ListitemAdapter extends ArrayAdapter<UserModel> {
    /**
     * This layout must contain the listItem views that getView looks up by ID.
     */
    private int mLayout;

    public ListitemAdapter(Context context, int layout, List<UserModel> users) {
        super(context, layout, users);
        mLayout = layout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row still shows its previous user, so every view below is overwritten,
        // including the empty cases.
        View v = convertView != null ? convertView
                : LayoutInflater.from(getContext()).inflate(mLayout, parent, false);
        UserModel u = getItem(position);

        ImageView img = (ImageView) v.findViewById(R.id.listItemImg);
        Glide.with(getContext())
                .load(u.getBiggerProfileImageURL())
                .fitCenter()
                .placeholder(R.drawable.silhouette)
                .crossFade()
                .into(img);

        ((TextView) v.findViewById(R.id.listItemName)).setText(u.getName());
        ((TextView) v.findViewById(R.id.listItemScreenName)).setText("@" + u.getScreenName());

        // フォロー関係アイコン
        ImageView ar = (ImageView) v.findViewById(R.id.listItemArrow);
        // Follower and followed gives arrow_lr, follower only gives arrow_r, and followed only
        // gives arrow_l. Otherwise the transparent image clears any arrow left from a recycled
        // row.
        if (u.isFollower()) {
            ar.setImageResource(u.isFollow() ? R.drawable.arrow_lr : R.drawable.arrow_r);
        } else if (u.isFollow()) {
            ar.setImageResource(R.drawable.arrow_l);
        } else {
            ar.setImageResource(R.drawable.transparent);
        }

        // 発見日時
        ((TextView) v.findViewById(R.id.listItemDate)).setText(u.getDiscoveryDate() == null ? ""
                : SimpleDateFormat.getDateTimeInstance().format(u.getDiscoveryDate()));
        return v;
    }
}
