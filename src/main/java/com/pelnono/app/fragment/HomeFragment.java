/*
 * Builds the search tab, where a typed query and a tap on the site grid both open WebViewActivity,
 * one with a "word" extra and the other with a "url" extra. The grid and the hot list are each
 * filled from a pair of string-array resources that loadEntries zips by index into NetBean items.
 * searchInput is assigned in onCreateView and read later by search, so search only works once the
 * view exists.
 */
package com.pelnono.app.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.pelnono.app.R;
import com.pelnono.app.activity.WebViewActivity;
import com.pelnono.app.adapter.RankAdapter;
import com.pelnono.app.adapter.TitleBadgeAdapter;
import com.pelnono.app.bean.NetBean;
import com.pelnono.app.views.ExpandGridView;

import java.util.ArrayList;

/**
 * The "搜索" tab: a search box, the site grid and the hot list.
 */
public class HomeFragment extends Fragment {

    private EditText searchInput;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_home, container, false);
        searchInput = view.findViewById(R.id.et_search);
        searchInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the keyboard's search action is consumed; other actions return false so the
                // EditText handles them as usual.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        view.findViewById(R.id.tv_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });

        // Declared final so the click listener can read it; the grid position indexes the same
        // list the adapter displays.
        final ArrayList<NetBean> sites = loadEntries(R.array.site_titles, R.array.site_urls);
        ExpandGridView siteGrid = view.findViewById(R.id.gv_site);
        siteGrid.setAdapter(new TitleBadgeAdapter(getContext(), sites));
        siteGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                Intent intent = new Intent(getContext(), WebViewActivity.class);
                intent.putExtra("url", sites.get(position).url);
                startActivity(intent);
            }
        });

        RecyclerView hotList = view.findViewById(R.id.rv_hot);
        hotList.setLayoutManager(new LinearLayoutManager(getContext()));
        hotList.setAdapter(new RankAdapter(getContext(), loadEntries(R.array.hot_titles, R.array.hot_urls)));
        return view;
    }

    private void search() {
        // Trimmed first, so input made only of spaces counts as empty and nothing is started.
        String word = searchInput.getText().toString().trim();
        if (TextUtils.isEmpty(word)) {
            return;
        }
        Intent intent = new Intent(getContext(), WebViewActivity.class);
        intent.putExtra("word", word);
        startActivity(intent);
    }

    /**
     * Pairs titles[i] with urls[i]. The loop length comes from titles, so the url array must have
     * at least as many items or an ArrayIndexOutOfBoundsException is thrown, and extra urls are
     * dropped. Example: titles {A, B} with urls {a, b, c} yields two entries.
     */
    private ArrayList<NetBean> loadEntries(int titlesId, int urlsId) {
        String[] titles = getResources().getStringArray(titlesId);
        String[] urls = getResources().getStringArray(urlsId);
        ArrayList<NetBean> list = new ArrayList<>();
        for (int i = 0; i < titles.length; i++) {
            list.add(new NetBean(titles[i], urls[i]));
        }
        return list;
    }
}
