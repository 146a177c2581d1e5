/*
 * Builds the account and shortcuts tab. onCreateView inflates the layout, then initViews wires
 * each row to an activity or to a WebViewActivity page and draws the account area once from
 * UserManager through refreshMemberInfo. The fragment registers with EventBus in onCreate and
 * unregisters in onDestroy. A UserChangedEvent repaints at once from cached UserManager data,
 * starts an asynchronous user-info fetch, and repaints again when the fetch succeeds or fails. Web
 * pages are opened by passing a TITLE and a WEB_PAGE_URL extra, built from a base server address
 * plus a relative path.
 */
package com.lanviza.xbreader.ui.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.lanviza.xbreader.AboutActivity;
import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.R;
import com.lanviza.xbreader.WebViewActivity;
import com.lanviza.xbreader.ad.RewardVideoActivity;
import com.lanviza.xbreader.base.BaseFragment;
import com.lanviza.xbreader.cloud.CloudTypesetListActivity;
import com.lanviza.xbreader.member.OrderListActivity;
import com.lanviza.xbreader.member.PayActivity;
import com.lanviza.xbreader.member.PointsTransactionListActivity;
import com.lanviza.xbreader.member.RegisterAndLoginActivity;
import com.lanviza.xbreader.pdf.optimizer.PDFOptimizerStartActivity;
import com.lanviza.xbreader.setting.SettingActivity;
import com.lanviza.xbreader.setting.TypesetServiceSettingActivity;

import app.net.AccountApi;

import app.note.DateFormatter;
import app.util.DateFormats;
import app.note.StringUtils;

import analytics.ApiClient;
import analytics.Result;

import account.UserManager;

import account.UserChangedEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MoreFragment extends BaseFragment {
    /**
     * Set in onCreateView before initViews runs, because every lookup in initViews goes through
     * it.
     */
    public View rootView;
    public TextView nameView;
    public TextView expireView;
    public TextView renewView;

    public TextView pointsView;

    public View buyPointsView;

    public View redeemView;

    /**
     * Request code that onUserInfoClick passes to startActivityForResult when it opens the login
     * screen.
     */
    public static int REQUEST_LOGIN = 1;

    /**
     * Must run after rootView is inflated. The member views are looked up before the
     * refreshMemberInfo call at the end, because that call writes to each of them.
     */
    public final void initViews() {
        // Base address for the server-hosted help pages. Each web-page handler appends its
        // relative path to it, and the lambdas below capture it.
        String appServerUrl = "https://reader.example/";

        rootView.findViewById(R.id.o0).setOnClickListener(v -> openContactPage(appServerUrl, v));
        rootView.findViewById(R.id.u3).setOnClickListener(v -> openParamPage(appServerUrl, v));
        rootView.findViewById(R.id.e4).setOnClickListener(v -> openFaqPage(appServerUrl, v));
        rootView.findViewById(R.id.G6).setOnClickListener(v -> openTypesettingFeedback(appServerUrl, v));
        rootView.findViewById(R.id.j4).setOnClickListener(v -> openWatermarkRemovalPage(appServerUrl, v));
        rootView.findViewById(R.id.a).setOnClickListener(this::openAboutPage);
        rootView.findViewById(R.id.t5).setOnClickListener(this::openSettingPage);

        rootView.findViewById(R.id.x6).setOnClickListener(this::openTypesetServiceSettings);

        nameView = rootView.findViewById(R.id.s2);
        // The name row also works as the login entry point; see onUserInfoClick.
        nameView.setOnClickListener(this::onUserInfoClick);

        expireView = rootView.findViewById(R.id.n2);
        pointsView = rootView.findViewById(R.id.R3);

        // Tapping the expiry text opens the same PayActivity as the renew button.
        expireView.setOnClickListener(this::openVipPage);
        renewView = rootView.findViewById(R.id.L4);
        renewView.setOnClickListener(this::openPayPage);
        rootView.findViewById(R.id.g3).setOnClickListener(this::openOrderList);

        rootView.findViewById(R.id.d0).setOnClickListener(this::openCloudTypesetList);
        rootView.findViewById(R.id.Q3).setOnClickListener(this::openRewardVideo);
        rootView.findViewById(R.id.U3).setOnClickListener(this::openPointsRule);
        rootView.findViewById(R.id.V3).setOnClickListener(this::openPointsTransactionList);
        rootView.findViewById(R.id.L6).setOnClickListener(this::openRechargePage);
        rootView.findViewById(R.id.E3).setOnClickListener(this::openPdfOptimizer);

        buyPointsView = rootView.findViewById(R.id.S3);
        redeemView = rootView.findViewById(R.id.T3);

        // Keep this after the lookups above: refreshMemberInfo sets nameView, expireView,
        // renewView, pointsView, buyPointsView and redeemView.
        refreshMemberInfo();
        // 记录事件: 更多页
        ApiClient.logEvent("更多页");
    }

    /**
     * WebViewActivity shows the TITLE extra and loads WEB_PAGE_URL. The View parameter is unused
     * and only lets the method fit the click-listener lambda.
     */
    public final void openContactPage(String appServerUrl, View widget) {
        Intent it = new Intent(getActivity(), WebViewActivity.class);
        it.putExtra("TITLE", "联系我们");
        it.putExtra("WEB_PAGE_URL", appServerUrl + "xbrweb/contact.html");
        startActivity(it);
    }

    public final void openParamPage(String appServerUrl, View widget) {
        Intent it = new Intent(getActivity(), WebViewActivity.class);
        it.putExtra("TITLE", "排版参数详解");
        it.putExtra("WEB_PAGE_URL", appServerUrl + "xbrweb/param/param.html");
        startActivity(it);
    }

    /**
     * 会员购买套餐,续费
     */
    public final void openPayPage(View widget) {
        // Starts PayActivity with no extras, the same screen that openRechargePage and openVipPage
        // open.
        Intent it = new Intent(getActivity(), PayActivity.class);
        startActivity(it);
    }


    public final void openOrderList(View widget) {
        // Logged-out users are sent to the login screen with a plain startActivity, so no result
        // comes back here. Unlike onUserInfoClick, this uses isLoggedIn rather than the token and
        // nickname test.
        if (!UserManager.getInstance().isLoggedIn() ) {
            Intent it = new Intent(getActivity(), RegisterAndLoginActivity.class);
            startActivity(it);
            return;
        }
        Intent it = new Intent(getActivity(), OrderListActivity.class);
        startActivity(it);
    }

    public final void openCloudTypesetList(View widget) {
        if (!UserManager.getInstance().isLoggedIn()) {
            Intent it = new Intent(getActivity(), RegisterAndLoginActivity.class);
            startActivity(it);
            return;
        }
        Intent it = new Intent(getActivity(), CloudTypesetListActivity.class);
        startActivity(it);
    }

    /**
     * Not gated on login, unlike the order list and the cloud typeset list.
     */
    public final void openRewardVideo(View widget) {
        Intent it = new Intent(getActivity(), RewardVideoActivity.class);
        startActivity(it);
    }

    public final void openPointsRule(View widget) {
        Intent it = new Intent(getActivity(), WebViewActivity.class);
        it.putExtra("TITLE", "积分规则");
        // The points rules come from a bundled asset page, not from the server base address.
        it.putExtra("WEB_PAGE_URL", "file:android_asset/" + "points_rule.html");
        startActivity(it);
    }

    public final void openPointsTransactionList(View widget) {
        Intent it = new Intent(getActivity(), PointsTransactionListActivity.class);
        startActivity(it);
    }

    public final void openRechargePage(View widget) {
        Intent it = new Intent(getActivity(), PayActivity.class);
        startActivity(it);
    }

    public final void openPdfOptimizer(View widget) {
        Intent it = new Intent(getActivity(), PDFOptimizerStartActivity.class);
        startActivity(it);
    }

    public final void openFaqPage(String appServerUrl, View widget) {
        Intent it = new Intent(getActivity(), WebViewActivity.class);
        it.putExtra("TITLE", "常见问题");
        it.putExtra("WEB_PAGE_URL", appServerUrl + "xbrweb/problem/problem.html");
        startActivity(it);
    }

    public final void openTypesettingFeedback(String appServerUrl, View view) {
        Intent it = new Intent(getActivity(), WebViewActivity.class);
        it.putExtra("TITLE", "自动排版问题反馈");
        it.putExtra("WEB_PAGE_URL", appServerUrl + "xbrweb/typesetting.html");
        startActivity(it);
    }

    public final void openWatermarkRemovalPage(String appServerUrl, View view) {
        Intent webPageIntent = new Intent(getActivity(), WebViewActivity.class);
        webPageIntent.putExtra("TITLE", "去除页面水印");
        webPageIntent.putExtra("WEB_PAGE_URL", appServerUrl + "xbrweb/qsy.html");
        startActivity(webPageIntent);
    }

    public final void openAboutPage(View view) {
        Intent it = new Intent(getActivity(), AboutActivity.class);
        startActivity(it);
    }

    public final void openSettingPage(View view) {
        Intent it = new Intent(getActivity(), SettingActivity.class);
        startActivity(it);
    }

    public final void openTypesetServiceSettings(View view) {
        Intent it = new Intent(getActivity(), TypesetServiceSettingActivity.class);
        startActivity(it);
    }


    /**
     * Uses the same logged-out test as refreshMemberInfo: an empty token or an empty nickname. A
     * click while logged in does nothing.
     */
    public final void onUserInfoClick(View view) {
        UserManager m = UserManager.getInstance();
        if (StringUtils.isEmpty(m.getToken()) || StringUtils.isEmpty(m.getNickname())) {
            Intent it = new Intent(getActivity(), RegisterAndLoginActivity.class);
            startActivityForResult(it, REQUEST_LOGIN);
        }
    }


    public final void openVipPage(View widget) {
        Intent it = new Intent(getActivity(), PayActivity.class);
        startActivity(it);
    }

    /**
     * Both fetch callbacks repaint, so the view shows whatever UserManager holds after the fetch
     * attempt, whether it succeeded or failed.
     */
    public final void onUserInfoLoaded(Result result) {
        refreshMemberInfo();
    }

    public final void onUserInfoLoadFailed(Result result) {
        refreshMemberInfo();
    }

    /**
     * Delivered on the main thread because the handler changes views.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onClientUserInfoRefreshEvent(UserChangedEvent event) {
        // The fetch result arrives later through the callbacks, so the next line first repaints
        // from the data UserManager already holds.
        AccountApi.fetchUserInfoAsync().onSuccess(this::onUserInfoLoaded).onFailure(this::onUserInfoLoadFailed);
        refreshMemberInfo();
    }

    /**
     * Without both a token and a nickname, the user counts as logged out: only the name row stays
     * visible and it shows a register/login prompt. A logged-in user always sees their name and
     * points, and the expiry area depends on whether an expire time is set.
     */
    public final void refreshMemberInfo() {
        UserManager m = UserManager.getInstance();
        if (StringUtils.isEmpty(m.getToken()) || StringUtils.isEmpty(m.getNickname())) {
            nameView.setText("注册/登录");
            expireView.setVisibility(View.GONE);
            renewView.setVisibility(View.GONE);
            buyPointsView.setVisibility(View.GONE);
            redeemView.setVisibility(View.GONE);
            pointsView.setVisibility(View.GONE);
        } else {
            nameView.setText(m.getNickname());
            expireView.setVisibility(View.VISIBLE);
            pointsView.setVisibility(View.VISIBLE);
            pointsView.setText("积分:" + m.getPoints());
            // A null expire time is treated as a non-member: a join-membership prompt is shown and
            // the renew button is hidden. In this branch buyPointsView and redeemView keep their
            // previous visibility.
            if (m.getExpireTime() == null) {
                expireView.setText("点击成为会员，享受更多功能");
                renewView.setVisibility(View.GONE);
            } else {
                // The stored expire time is converted to a Date by DateFormatter, then formatted
                // by DateFormats for display.
                String expireSting = DateFormats.formatDate(DateFormatter.toDate(m.getExpireTime()));
                expireView.setText("到期时间:" + expireSting);
                renewView.setVisibility(View.VISIBLE);
                // With an expiry set, the redeem and buy-points entries appear only for a positive
                // balance. For example, 5 points shows both and 0 points hides both.
                if (m.getPoints() > 0) {
                    redeemView.setVisibility(View.VISIBLE);
                    buyPointsView.setVisibility(View.VISIBLE);
                } else {
                    redeemView.setVisibility(View.GONE);
                    buyPointsView.setVisibility(View.GONE);
                }
            }
        }


    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the unregister in onDestroy, so the bus stops delivering to this fragment
        // once it is destroyed.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.b0, container, false);
        // Views must exist before the cast below runs. The cast assumes the host activity is
        // MainActivity.
        initViews();
        ((MainActivity) getActivity()).setCurrentTab(R.id.navigation_mine);
        return rootView;
    }
}
