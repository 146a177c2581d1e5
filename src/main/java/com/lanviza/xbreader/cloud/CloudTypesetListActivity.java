/*
 * Shows the list of cloud-typeset PDFs fetched through PdfApi. onCreate installs an adapter over
 * items and calls loadList, which shows a progress dialog and fetches the list asynchronously;
 * onListLoaded appends the results and refreshes the adapter, while onListFailed hides the
 * progress dialog and shows the message.
 */
package com.lanviza.xbreader.cloud;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import app.net.PdfApi;
import app.net.PdfFileInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import analytics.Result;

public class CloudTypesetListActivity extends BaseActivity {



    public ListView listView;
    /**
     * Backing list read by the adapter; results are appended rather than replaced, so each
     * loadList call adds rows to the existing ones.
     */
    public List<PdfFileInfo> items = new ArrayList<>();
    public final void onListLoaded(Result result) {
        // Expects the result data to be a collection of PdfFileInfo.
        items.addAll((Collection<PdfFileInfo>) result.getData());
        ((BaseAdapter)listView.getAdapter()).notifyDataSetChanged();
        dismissProgress();
    }
    public final void onListFailed(Result result) {
        dismissProgress();
        showToast(result.getMessage());
    }
    public final void loadList() {
        showProgress("正在加载列表...");
        PdfApi.fetchPdfListAsync()
                .onSuccess(this::onListLoaded)
                .onFailure(this::onListFailed);
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_cloud_typeset_list);
        applyStatusBarStyle();
        listView = (ListView) findViewById(R.id.list_view);
        listView.setAdapter(new BaseAdapter() {
            public int getCount() {
                return items.size();
            }

            public Object getItem(int position) {
                return items.get(position);
            }

            public long getItemId(int position) {
                return (long) position;
            }

            // Reuses the recycled row view when one is passed and inflates item_cloud_typeset only
            // for a new row.
            public View getView(int position, View view, ViewGroup parent) {
                if (view == null) {
                    view = LayoutInflater.from(getBaseContext()).inflate(R.layout.item_cloud_typeset, null);
                }

                // Only the first row shows the header; the else branch is needed because a
                // recycled view may still carry the header made visible at position 0.
                if (position == 0) {
                    view.findViewById(R.id.header).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.header).setVisibility(View.GONE);
                }

                PdfFileInfo item = (PdfFileInfo) items.get(position);
                ((TextView) view.findViewById(R.id.name)).setText(item.getName());
                ((TextView) view.findViewById(R.id.page_count)).setText(item.getPageCount() + "页");
                ((TextView) view.findViewById(R.id.create_time)).setText(item.getCreateTime());
                return view;
            }
        });
        loadList();
    }
}
