/*
 * Backs a list or grid where each entry shows its title and a badge holding the title's first
 * character. The badges rotate through seven backgrounds by position. Row views are reused through
 * convertView, with a holder in the view's tag caching the two TextViews. The list is held by
 * reference; setItems swaps it without notifying, so callers must call notifyDataSetChanged for
 * the change to show.
 */
package com.pelnono.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pelnono.app.R;
import com.pelnono.app.bean.NetBean;

import java.util.ArrayList;

public class TitleBadgeAdapter extends BaseAdapter {
    private Context context;
    private ArrayList<NetBean> items;

    /**
     * Caches the row's two TextViews so findViewById runs once per inflated row and not on every
     * getView.
     */
    class LetterViewHolder {
        private TextView badgeView;
        private TextView titleView;
    }

    public TitleBadgeAdapter(Context con, ArrayList<NetBean> items) {
        this.context = con;
        this.items = items;
    }

    public void setItems(ArrayList<NetBean> list) {
        this.items = list;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns null for every position, so callers must look items up in their own list.
        return null;
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow position and not item identity.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View view;
        LetterViewHolder letterViewHolder;
        // Inflates only when there is no view to reuse.
        if (convertView == null) {
            letterViewHolder = new LetterViewHolder();
            // Inflated with no parent, so the root's layout params are dropped and the list
            // supplies its own.
            view = LayoutInflater.from(this.context).inflate(R.layout.item_title_badge, null);
            letterViewHolder.titleView = view.findViewById(R.id.tv_badge_title);
            letterViewHolder.badgeView = view.findViewById(R.id.title);
            view.setTag(letterViewHolder);
        } else {
            view = convertView;
            letterViewHolder = (LetterViewHolder) convertView.getTag();
        }
        letterViewHolder.titleView.setText(this.items.get(position).title);
        // Titles must be non-empty, since charAt(0) throws on an empty string; for example "Maps"
        // gives the badge "M".
        letterViewHolder.badgeView.setText("" + this.items.get(position).title.charAt(0));
        // Cycle through seven badge backgrounds
        switch (position % 7) {
            case 0:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_1));
                break;
            case 1:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_2));
                break;
            // Example: position 9 gives 9 % 7 = 2, so bg_badge_3; every case sets a background, so
            // a reused row never keeps an old color.
            case 2:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_3));
                break;
            case 3:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_4));
                break;
            case 4:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_5));
                break;
            case 5:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_6));
                break;
            case 6:
                letterViewHolder.badgeView.setBackground(this.context.getResources().getDrawable(R.drawable.bg_badge_7));
                break;
        }
        return view;
    }
}
