/*
 * Backs the main screen's pager with two fixed pages, a HomeFragment and an AboutFragment, both
 * created once in the constructor. It also inflates the custom tab views. Index i of fragments,
 * tabTitles and tabIcons describes the same tab: getItem returns the page and getTabView builds
 * the label and icon for it.
 */
package com.pelnono.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import com.pelnono.app.R;
import com.pelnono.app.fragment.AboutFragment;
import com.pelnono.app.fragment.HomeFragment;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter {
    private Context context;
    /**
     * Created up front, so getItem returns the same fragment objects each time.
     */
    ArrayList<Fragment> fragments;
    String[] tabTitles;
    int[] tabIcons = {R.drawable.ic_tab_search, R.drawable.ic_tab_mine};

    public MainPagerAdapter(FragmentManager fm, Context context) {
        super(fm);
        this.fragments = new ArrayList<>();
        this.tabTitles = new String[]{"搜索", "我的"};
        this.context = context;
        this.fragments.add(new HomeFragment());
        this.fragments.add(new AboutFragment());
    }

    @Override
    public Fragment getItem(int position) {
        return this.fragments.get(position);
    }

    public View getTabView(int position) {
        // Inflated with no parent, so the root's layout params are dropped; the caller attaches
        // the view to its tab.
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_tab, null);
        TextView tv = view.findViewById(R.id.button_textView);
        tv.setText(this.tabTitles[position]);
        ImageView img = view.findViewById(R.id.button_img);
        // The icon is set as a background, so it stretches to the ImageView's size.
        img.setBackgroundResource(this.tabIcons[position]);
        return view;
    }

    @Override
    public int getCount() {
        // Fixed at 2, so it must match the lengths of the three arrays, or getItem and
        // getTabView go out of range.
        return 2;
    }
}
