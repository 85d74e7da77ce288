/*
 * Inflates the "me" tab and routes its four rows to activities. Bookmark and history both open
 * BookmarkActivity and differ only by the pageType extra, while feedback and about-us each open
 * their own activity. The fragment itself is the single listener for all four rows, and taps
 * inside the shared fast-click window are dropped.
 */
package com.pelnono.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.pelnono.app.R;
import com.pelnono.app.activity.AboutUsActivity;
import com.pelnono.app.activity.BookmarkActivity;
import com.pelnono.app.activity.FeedbackActivity;
import com.sytezo.core.utils.AppUtil;

/**
 * The "我的" tab: bookmarks, history, feedback and about us.
 */
public class AboutFragment extends Fragment implements View.OnClickListener {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        view.findViewById(R.id.tv_bookmark).setOnClickListener(this);
        view.findViewById(R.id.tv_history).setOnClickListener(this);
        view.findViewById(R.id.tv_feedback).setOnClickListener(this);
        view.findViewById(R.id.tv_about_us).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // AppUtil keeps one static click time, so a tap here within 500 ms of an accepted tap
        // anywhere else that uses it is also ignored.
        if (AppUtil.isFastClick()) {
            return;
        }
        int id = v.getId();
        if (id == R.id.tv_bookmark || id == R.id.tv_history) {
            Intent intent = new Intent(getContext(), BookmarkActivity.class);
            // This extra is the only difference between the two rows: "SP_BOOKMARK" for the
            // bookmark row, "SP_HISTORY" for history.
            intent.putExtra("pageType", id == R.id.tv_bookmark ? "SP_BOOKMARK" : "SP_HISTORY");
            startActivity(intent);
        } else if (id == R.id.tv_feedback) {
            startActivity(new Intent(getContext(), FeedbackActivity.class));
        } else if (id == R.id.tv_about_us) {
            startActivity(new Intent(getContext(), AboutUsActivity.class));
        }
    }
}
