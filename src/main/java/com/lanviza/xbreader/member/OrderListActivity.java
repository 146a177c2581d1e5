/*
 * Order history screen. onCreate locks portrait unless auto-rotate is enabled, attaches a list
 * adapter that reads straight from the orders field, and starts one PayApi request. On success the
 * returned orders are appended to that list and the adapter is told to redraw. On failure a toast
 * shows the message. Each row shows a title, an amount, a subtitle and a status word.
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

import app.net.PagedInfo;
import app.net.PayApi;

import config.AppConfig;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class OrderListActivity extends BaseActivity {

    public ListView orderList;
    public List<PagedInfo> orders = new ArrayList<>();

    /**
     * Maps a numeric status to display text. Null and any value outside 0 to 4 give 未知; for
     * example, 3 gives 超时关闭.
     */
    public final String toStatusText(Integer status) {
        if (status == null) {
            return "未知";
        }
        switch (status) {
            case 0:
                return "未支付";
            case 1:
                return "支付成功";
            case 2:
                return "支付失败";
            case 3:
                return "超时关闭";
            case 4:
                return "退款";
            default:
                return "未知";
        }
    }

    private void onOrdersLoaded(Result result) {
        // Appends rather than replaces. The cast assumes the result data is a collection of
        // PagedInfo.
        this.orders.addAll((Collection<PagedInfo>) result.getData());
        ((BaseAdapter) orderList.getAdapter()).notifyDataSetChanged();

        // The progress shown by loadOrders is dismissed only after the list has been refreshed.
        dismissProgress();
    }

    private void onOrdersFailed(Result result) {
        dismissProgress();
        showToast(result.getMessage());
    }

    private void loadOrders() {
        showProgress("正在加载订单...");
        PayApi.fetchOrderListAsync()
                .onSuccess(this::onOrdersLoaded)
                .onFailure(this::onOrdersFailed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is forced only when the config turns auto-rotate off.
        if (!AppConfig.getInstance().isAutoRotate()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.s);
        applyStatusBarStyle();

        this.orderList = (ListView) findViewById(R.id.M1);
        this.orderList.setAdapter(new BaseAdapter() {
            @Override
            public int getCount() {
                // The adapter keeps no copy of the data. It reads the activity's orders list, so
                // every change to that list must be followed by notifyDataSetChanged.
                return orders.size();
            }

            @Override
            public Object getItem(int position) {
                return orders.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(int position, View view, ViewGroup parent) {
                // Recycled rows arrive as view, so a new row is inflated only when none is
                // supplied.
                if (view == null) {
                    LayoutInflater inflater = LayoutInflater.from(getBaseContext());
                    view = inflater.inflate(R.layout.q0, null);
                }
                // Only the first row shows the Z0 view. Both branches are needed because a
                // recycled row may still carry the visibility from an earlier position.
                if (position == 0) {
                    view.findViewById(R.id.Z0).setVisibility(View.VISIBLE);
                } else {
                    view.findViewById(R.id.Z0).setVisibility(View.GONE);
                }

                // The total is divided by 100.0f before "元" is appended, so 1990 shows as 19.9元.
                PagedInfo order = orders.get(position);
                ((TextView) view.findViewById(R.id.h3)).setText(order.getTitle());
                ((TextView) view.findViewById(R.id.x3)).setText(order.getTotal() / 100.0f + "元");

                TextView createTimeView = (TextView) view.findViewById(R.id.C3);
                createTimeView.setText(order.getSubtitle());

                TextView stateView = (TextView) view.findViewById(R.id.N5);
                // The order's limit value supplies the status code passed to toStatusText.
                String state = toStatusText(order.getLimit());
                stateView.setText(state);
                return view;
            }
        });

        // Called after the adapter is set, because onOrdersLoaded reads the adapter back from
        // orderList.
        loadOrders();
    }

}
