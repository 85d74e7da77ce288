/*
 * Shows a ranked list. Each row has a title and a rank number that starts at 1. The first three
 * positions also get a tag and a colored rank background, and later positions show neither.
 * Tapping one of the first two rows sends an ACTION_VIEW intent for its url to another app and
 * shows a toast when none can take it; other rows open the url in WebViewActivity. The item list
 * is held by reference, not copied.
 */
package com.pelnono.app.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import com.pelnono.app.R;
import com.pelnono.app.activity.WebViewActivity;
import com.pelnono.app.bean.NetBean;

import java.util.ArrayList;

public class RankAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private Context context;
    /**
     * Shared with the caller, so its changes show once the adapter is notified.
     */
    private ArrayList<NetBean> items;

    class RankViewHolder extends RecyclerView.ViewHolder {
        TextView rankView;
        TextView tagView;
        TextView titleView;

        public RankViewHolder(View itemView) {
            super(itemView);
            this.titleView = itemView.findViewById(R.id.title_textView);
            this.rankView = itemView.findViewById(R.id.rank_textView);
            this.tagView = itemView.findViewById(R.id.tag_textView);
        }
    }

    public RankAdapter(Context con, ArrayList<NetBean> items) {
        this.context = con;
        this.items = items;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(this.context).inflate(R.layout.item_rank, parent, false);
        return new RankViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint({"RecyclerView"}) final int position) {
        RankViewHolder rankViewHolder = (RankViewHolder) holder;
        final NetBean bean = this.items.get(position);
        Log.e("hyw", "data:" + bean.toString());
        if (bean != null) {
            rankViewHolder.titleView.setText(bean.title);
            // Rank numbers start at 1; for example position 0 shows "1".
            rankViewHolder.rankView.setText("" + (position + 1));
            // Made visible on each bind because a recycled row may have been hidden by the branch
            // for later positions.
            rankViewHolder.tagView.setVisibility(View.VISIBLE);
            // Position picks the style: 0 and 2 use the hot tag, 1 the new tag, each with its own
            // rank background, and position 2 falls to the final else.
            if (position == 0) {
                rankViewHolder.tagView.setText("沸");
                rankViewHolder.tagView.setBackground(this.context.getDrawable(R.drawable.bg_tag_hot));
                rankViewHolder.rankView.setBackground(this.context.getDrawable(R.drawable.bg_rank_1));
                rankViewHolder.rankView.setTextColor(this.context.getResources().getColor(R.color.text_white));
            } else if (position == 1) {
                rankViewHolder.tagView.setText("新");
                rankViewHolder.tagView.setBackground(this.context.getDrawable(R.drawable.bg_tag_new));
                rankViewHolder.rankView.setBackground(this.context.getDrawable(R.drawable.bg_rank_2));
                rankViewHolder.rankView.setTextColor(this.context.getResources().getColor(R.color.text_white));
            } else if (position != 2) {
                rankViewHolder.tagView.setVisibility(View.GONE);
                rankViewHolder.rankView.setBackground(null);
                rankViewHolder.rankView.setTextColor(this.context.getResources().getColor(R.color.text_gray));
            } else {
                rankViewHolder.tagView.setText("热");
                rankViewHolder.tagView.setBackground(this.context.getDrawable(R.drawable.bg_tag_hot));
                rankViewHolder.rankView.setBackground(this.context.getDrawable(R.drawable.bg_rank_3));
                rankViewHolder.rankView.setTextColor(this.context.getResources().getColor(R.color.text_white));
            }
            rankViewHolder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first two entries open in an external app, the rest in the in-app browser
                    if (position == 0 || position == 1) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(Intent.ACTION_VIEW);
                            intent.setData(Uri.parse(bean.url));
                            // Starting an activity from a Context that may not be an Activity
                            // needs FLAG_ACTIVITY_NEW_TASK.
                            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            // resolveActivity returns null when no installed app can handle the
                            // url, which leads to the toast and no start.
                            if (intent.resolveActivity(RankAdapter.this.context.getPackageManager()) != null) {
                                RankAdapter.this.context.startActivity(intent);
                                return;
                            } else {
                                Toast.makeText(RankAdapter.this.context, "未安装相关应用", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(RankAdapter.this.context, "未安装相关应用", Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // Reached for positions 2 and up, which open inside the app.
                    Intent intent = new Intent(RankAdapter.this.context, WebViewActivity.class);
                    intent.putExtra("url", bean.url);
                    RankAdapter.this.context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }
}
