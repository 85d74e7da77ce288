/*
 * Lists saved links for either bookmarks or history, chosen by the "pageType" intent extra, which
 * is also the preferences key the list is stored under. initData loads that list into the adapter
 * and shows either the list or the empty view. The title-bar button flips edit mode. The delete
 * button removes the checked items from the stored list, writes the list back, reloads it through
 * initData and leaves edit mode.
 */
package com.pelnono.app.activity;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.pelnono.app.adapter.BookmarkAdapter;
import com.pelnono.app.bean.NetBean;
import com.pelnono.app.views.MyTitleBar;
import com.sytezo.core.R;
import com.sytezo.core.activity.BaseActivity;
import com.sytezo.core.utils.PreferencesUtils;

import java.util.ArrayList;

public class BookmarkActivity extends BaseActivity {

    private MyTitleBar titleBar;
    private RecyclerView recyclerView;
    private BookmarkAdapter adapter;
    private TextView emptyView;

    public boolean editMode;
    private TextView deleteButton;
    private String pageType = "";
    private boolean bookmarkMode;

    /**
     * Flips edit mode, swaps the right-hand title label and shows the delete button only while
     * editing; notifyDataSetChanged then rebinds every row after the flag has changed.
     */
    private void toggleEditMode() {
        editMode = !editMode;
        if (editMode) {
            titleBar.setRightText("取消");
            deleteButton.setVisibility(View.VISIBLE);
        } else {
            titleBar.setRightText("编辑");
            deleteButton.setVisibility(View.GONE);
        }

        adapter.notifyDataSetChanged();
    }

    private void initData() {
        Intent intent = getIntent();
        pageType = intent.getStringExtra("pageType");
        Log.e("hyw","pageType:"+pageType);
        // Only the exact value "SP_BOOKMARK" selects bookmark mode; any other value, including a
        // missing extra, gets the history title.
        if("SP_BOOKMARK".equals(pageType)){
            bookmarkMode = true;
            titleBar.setTitleText("书签");
        }else {
            titleBar.setTitleText("历史");
        }

        Log.e("hyw","isBookMark:"+bookmarkMode);
        ArrayList<NetBean> netBeans = (ArrayList<NetBean>) PreferencesUtils.getInstance(mContext).
                getData(pageType,new TypeToken<ArrayList<NetBean>>(){}.getType());
        // A missing key (null) and an empty list both end with the list hidden and the empty view
        // shown.
        if(netBeans != null){
            adapter.setItems(netBeans);

            recyclerView.setVisibility(View.VISIBLE);
            if(netBeans.size()==0){
                recyclerView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        }else {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);

        }
    }

    private void initViews() {
        titleBar = findViewById(R.id.md_title_bar);
        titleBar.setRightText("编辑");
        titleBar.setRightTextVisible(View.VISIBLE);
        titleBar.setRightTextListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                toggleEditMode();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        // The adapter starts with no items; initData supplies them after initViews has run.
        adapter = new BookmarkAdapter(this, null);
        recyclerView.setAdapter(adapter);

        emptyView = findViewById(R.id.tv_empty);

        deleteButton = findViewById(R.id.tv_delete);
        deleteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the adapter's per-row checked flags and re-reads the stored list, pairing
                // flag i with stored entry i, so the two must have the same order and length.
                ArrayList<Boolean> statusList = adapter.checkedStates;

                Log.e("hyw","statusList:"+statusList.toString());
                ArrayList<NetBean> delPos = new ArrayList<>();
                ArrayList<NetBean> netBeans = (ArrayList<NetBean>) PreferencesUtils.getInstance(mContext).
                        getData(pageType,new TypeToken<ArrayList<NetBean>>(){}.getType());
                for (int i=0;i<statusList.size();i++){
                    if(statusList.get(i)){
                        delPos.add(netBeans.get(i));
                    }
                }
                if(delPos.size()==0){
                    showToast("请选择要删除的数据");
                    return;
                }
                Log.e("hyw","delPos:"+delPos);
                Log.e("hyw","netBeans:"+netBeans);
                // removeAll drops every stored entry equal to any selected one, and the shorter
                // list is saved under the same key before the screen reloads.
                netBeans.removeAll(delPos);
                PreferencesUtils.getInstance(mContext).putData(pageType,netBeans);
                Log.e("hyw","netBeans2:"+netBeans.size());
                initData();
                toggleEditMode();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bookmark);
        initViews();
        initData();
    }
}
