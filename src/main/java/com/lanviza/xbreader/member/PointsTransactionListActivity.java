/*
 * Points transaction history screen. onCreate locks portrait unless auto-rotate is enabled,
 * attaches an adapter backed by the records list, shows progress and requests the list from
 * AccountApi. On success the records are appended and the adapter redrawn; on failure a toast
 * shows the message. Each row shows four fields of a ServerReply.
 */
package com.lanviza.xbreader.member;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import analytics.Result;

import app.net.AccountApi;
import app.net.ServerReply;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class PointsTransactionListActivity extends BaseActivity {

    public ListView recordList;
    public List<ServerReply> records = new ArrayList<>();

    private void onRecordsLoaded(Result result) {
        // Appends rather than replaces. The cast assumes the result data is a collection of
        // ServerReply.
        this.records.addAll((Collection<ServerReply>) result.getData());
        ((BaseAdapter) recordList.getAdapter()).notifyDataSetChanged();

        dismissProgress();
    }

    private void onRecordsFailed(Result result) {
        dismissProgress();
        showToast(result.getMessage());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Uses the same layout and list id as OrderListActivity.
        setContentView(R.layout.s);
        applyStatusBarStyle();

        this.recordList = (ListView) findViewById(R.id.M1);
        // The adapter reads the records list directly, so it needs notifyDataSetChanged after
        // every change to that list.
        this.recordList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                return records.size();
            }

            @Override
            public Object getItem(int position) {
                return records.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // A row layout is inflated only when no recycled view is passed in.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    view = inflater.inflate(R.layout.t0, null);
                }
                // Only the first row shows the Z0 view. The else branch resets recycled rows that
                // were shown first before.
                if (position == 0) {
                    view.findViewById(R.id.Z0).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.Z0).setVisibility(View.GONE);
                }

                // Appending "" to getCode makes a String, so setText shows the value as text
                // instead of taking a number as a string-resource id.
                ServerReply record = records.get(position);
                ((TextView) view.findViewById(R.id.l)).setText(record.getCode() + "");
                ((TextView) view.findViewById(R.id.t6)).setText(record.getMessage());
                ((TextView) view.findViewById(R.id.x0)).setText(record.getTitle());
                ((TextView) view.findViewById(R.id.G4)).setText(record.getPath());
                return view;
            }
        });

        // The request starts after the adapter is attached, because onRecordsLoaded reads the
        // adapter back from recordList.
        showProgress("正在加载数据...");
        AccountApi.fetchPointsListAsync()
                .onSuccess(this::onRecordsLoaded)
                .onFailure(this::onRecordsFailed);
    }

}
