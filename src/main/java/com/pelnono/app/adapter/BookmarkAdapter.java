/*
 * Lists bookmarks for BookmarkActivity as rows of title and url; tapping a row opens its url in
 * WebViewActivity. In the activity's edit mode each row shows a checkbox, and checkedStates holds
 * one flag per item at the same index in a public list. The adapter keeps its own copy of the
 * items, and setItems replaces the contents and resets every flag to false.
 */
package com.pelnono.app.adapter;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnono.app.R;
import com.pelnono.app.activity.BookmarkActivity;
import com.pelnono.app.activity.WebViewActivity;
import com.pelnono.app.bean.NetBean;

import java.util.ArrayList;
import java.util.Collections;

public class BookmarkAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private BookmarkActivity activity;
    private ArrayList<NetBean> items;
    /**
     * Parallel to items: index i is the checked flag of item i. Both lists must stay the same
     * size, or the get and set calls in onBindViewHolder throw.
     */
    public ArrayList<Boolean> checkedStates = new ArrayList<>();

    class BookmarkViewHolder extends RecyclerView.ViewHolder {
        CheckBox checkBox;
        TextView titleView;
        TextView urlView;

        public BookmarkViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title_textView);
            this.urlView = itemView.findViewById(R.id.url_textView);
            this.checkBox = itemView.findViewById(R.id.checkBox);
        }
    }

    public BookmarkAdapter(BookmarkActivity activity, ArrayList<NetBean> items) {
        this.activity = activity;
        // A private copy of the list, so later changes to the caller's list don't show until
        // setItems is called.
        this.items = new ArrayList<>();
        this.checkedStates = new ArrayList<>();
        if (items != null) {
            this.items.addAll(items);
            // Example: three items give [false, false, false].
            this.checkedStates = new ArrayList<>(Collections.nCopies(items.size(), false));
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.activity).inflate(R.layout.item_bookmark, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint({"RecyclerView"}) final int position) {
        BookmarkViewHolder bookmarkViewHolder = (BookmarkViewHolder) holder;
        final NetBean bean = this.items.get(position);
        if (bean != null) {
            bookmarkViewHolder.titleView.setText(bean.title);
            bookmarkViewHolder.urlView.setText(bean.url);
            bookmarkViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The url is passed as the "url" extra for WebViewActivity to read.
                    Intent intent = new Intent(BookmarkAdapter.this.activity, WebViewActivity.class);
                    intent.putExtra("url", bean.url);
                    BookmarkAdapter.this.activity.startActivity(intent);
                }
            });
            // editMode is read on each bind, so toggling it shows or hides the checkboxes only
            // after the rows are bound again.
            if (this.activity.editMode) {
                bookmarkViewHolder.checkBox.setVisibility(View.VISIBLE);
            } else {
                bookmarkViewHolder.checkBox.setVisibility(View.GONE);
            }
            // The listener is replaced before setChecked, so on a recycled row the setChecked
            // below writes this row's flag and not the previous row's.
            bookmarkViewHolder.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton v, boolean b) {
                    Log.e("hyw", "position:" + position + "    b:" + b);
                    // position is captured at bind time, so it stays right only while every change
                    // to items is followed by a full rebind.
                    BookmarkAdapter.this.checkedStates.set(position, b);
                }
            });
            bookmarkViewHolder.checkBox.setChecked(this.checkedStates.get(position));
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void setItems(ArrayList<NetBean> list) {
        this.items.clear();
        if (list != null) {
            this.items.addAll(list);
        }
        // Rebuilt at the new size, which also clears every selection.
        this.checkedStates = new ArrayList<>(Collections.nCopies(this.items.size(), false));
        notifyDataSetChanged();
    }
}
