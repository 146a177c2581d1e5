/*
 * Membership purchase screen. onCreate registers with EventBus, then binds the four plan tiles,
 * the pay and login buttons, the agreement checkbox and the contact rows. It also loads plan
 * prices from PayApi into views that first show preset, struck-through original prices. Tapping a
 * tile stores its day count in selectedDays. Paying checks the agreement box and that WeChat is
 * installed, requests an order for that count, and hands the returned PayReq to the WeChat API. A
 * PayResultEvent triggers a confirmation call; on success a UserChangedEvent is posted and the
 * screen closes.
 */
package com.lanviza.xbreader.member;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import account.PayResultEvent;
import account.UserChangedEvent;
import account.UserManager;

import analytics.ApiClient;
import analytics.Result;

import app.net.PayApi;
import app.net.PdfCatalogInfo;

import app.storage.ConfigPreferences;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.WebViewActivity;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.base.XBReaderApplication;
import com.tencent.mm.opensdk.modelpay.PayReq;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class PayActivity extends BaseActivity {
    public CheckBox protocolCheckBox;
    public Button loginButton;
    public Button payButton;
    /**
     * Plan tiles in the order year, half-year, quarter, month. selectPlan walks this list to set
     * each tile's background.
     */
    public List<View> planViews = new ArrayList<>();

    // 缺省为全年套餐
    public long selectedDays = 365;

    /**
     * Must run after setContentView. It fills planViews and assigns payButton, loginButton and
     * protocolCheckBox, which payWithWeChat and onResume use later.
     */
    private void bindViews() {
        this.planViews.add(findViewById(R.id.E5));
        findViewById(R.id.E5).setOnClickListener(this::onYearClick);
        this.planViews.add(findViewById(R.id.C5));
        findViewById(R.id.C5).setOnClickListener(this::onHalfYearClick);
        this.planViews.add(findViewById(R.id.F5));
        findViewById(R.id.F5).setOnClickListener(this::onQuarterClick);
        this.planViews.add(findViewById(R.id.D5));
        findViewById(R.id.D5).setOnClickListener(this::onMonthClick);

        this.payButton = (Button) findViewById(R.id.W6);
        this.payButton.setOnClickListener(this::payWithWeChat);

        this.loginButton = (Button) findViewById(R.id.N1);
        this.loginButton.setOnClickListener(this::openLoginActivity);

        this.protocolCheckBox = (CheckBox) findViewById(R.id.h);

        // 缺省不选，需要用户主动同意协议
        String agreed = ConfigPreferences.getPreferenceOrDefault("MEMBER_PROTOCOL", "0");
        // Only the stored string "1" counts as agreed. A missing preference falls back to "0", so
        // the box starts unchecked.
        boolean isAgreed = agreed.equals("1");
        this.protocolCheckBox.setChecked(isAgreed);

        // The listener is attached after setChecked, so restoring the saved state does not write
        // the preference back.
        this.protocolCheckBox.setOnCheckedChangeListener(PayActivity::onProtocolCheckedChanged);

        findViewById(R.id.o2).setOnClickListener(this::openMembershipAgreement);

        findViewById(R.id.u0).setOnClickListener(this::copyWechatAccount);

        findViewById(R.id.t0).setOnClickListener(this::copyQqAccount);

        findViewById(R.id.s0).setOnClickListener(this::copyEmailAddress);
    }

    /**
     * equals with a Long literal matches only a Long id of 365. The half-year, quarter and month
     * tests below use the same shape with 183, 90 and 30, the same counts selectPlan stores.
     */
    public static boolean isYearPlan(PdfCatalogInfo plan) {
        return plan.getPdfId().equals(365L);
    }

    /**
     * catalogStart feeds the current price and catalogEnd the original price, each divided by
     * 100.0f. For example, catalogStart 16800 shows as 168.0 and catalogEnd 20280 as 原价202.8元.
     */
    public static void bindYearPlan(TextView priceView, TextView originalPriceView, PdfCatalogInfo plan) {
        float originalPrice = plan.getCatalogEnd() / 100.0f;
        float realPrice = plan.getCatalogStart() / 100.0f;
        priceView.setText(realPrice + "");
        originalPriceView.setText(Html.fromHtml("原价" + originalPrice + "元"));
    }

    public static boolean isHalfYearPlan(PdfCatalogInfo plan) {
        return plan.getPdfId().equals(183L);
    }

    public static void bindHalfYearPlan(TextView priceView, TextView originalPriceView, PdfCatalogInfo plan) {
        float originalPrice = plan.getCatalogEnd() / 100.0f;
        float realPrice = plan.getCatalogStart() / 100.0f;
        priceView.setText(realPrice + "");
        originalPriceView.setText(Html.fromHtml("原价" + originalPrice + "元"));
    }

    public static boolean isQuarterPlan(PdfCatalogInfo plan) {
        return plan.getPdfId().equals(90L);
    }

    public static void bindQuarterPlan(TextView priceView, TextView originalPriceView, PdfCatalogInfo plan) {
        float originalPrice = plan.getCatalogEnd() / 100.0f;
        float realPrice = plan.getCatalogStart() / 100.0f;
        priceView.setText(realPrice + "");
        originalPriceView.setText(Html.fromHtml("原价" + originalPrice + "元"));
    }

    public static boolean isMonthPlan(PdfCatalogInfo plan) {
        return plan.getPdfId().equals(30L);
    }

    public static void bindMonthPlan(TextView priceView, TextView originalPriceView, PdfCatalogInfo plan) {
        float originalPrice = plan.getCatalogEnd() / 100.0f;
        float realPrice = plan.getCatalogStart() / 100.0f;
        priceView.setText(realPrice + "");
        originalPriceView.setText(Html.fromHtml("原价" + originalPrice + "元"));
    }

    /**
     * Static, so it reads no activity state. Every toggle writes "1" or "0" under MEMBER_PROTOCOL,
     * which bindViews reads on the next visit.
     */
    public static void onProtocolCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        ConfigPreferences.putPreference("MEMBER_PROTOCOL", isChecked ? "1" : "0");
    }

    /**
     * Behaves like the copy helper in CancelActivity. A missing view or blank text is ignored, and
     * every occurrence of the three prefixes is removed before the text goes to the clipboard
     * under the description label.
     */
    private void copyContactText(final int id, final String description) {
        TextView textView = findViewById(id);
        if (textView == null) {
            return;
        }
        CharSequence text = textView.getText();
        String content = text.toString().trim();
        if (content.isEmpty()) {
            return;
        }
        // 剔除开头可能存在的前缀（例如 "微信: " 或 "qq: " 或 "邮件: "）
        content = content
                .replace("微信: ", "")
                .replace("qq: ", "")
                .replace("邮件: ", "");
        // 执行复制
        android.content.ClipboardManager cm = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData.newPlainText(description, content);
        cm.setPrimaryClip(clip);
        showToast("已复制到剪贴板");
    }

    public final void copyWechatAccount(View view) {
        copyContactText(R.id.U6, "微信");
    }

    public final void copyQqAccount(View view) {
        copyContactText(R.id.i4, "QQ");
    }

    public final void copyEmailAddress(View view) {
        copyContactText(R.id.H0, "邮件");
    }

    public final void onWxPayReady(Result result) {
        dismissProgress();
        // The cast assumes the success data of requestWechatOrderAsync is a PayReq. sendReq hands
        // that request to the WeChat API; this screen handles payment outcomes in
        // onWxPaySuccessEvent.
        PayReq data = (PayReq) result.getData();
        XBReaderApplication.wxApi.sendReq(data);
    }

    public final void onPayRequestFailed(Result result) {
        showToast(result.getMessage());
        dismissProgress();
    }

    /**
     * The checks run in order: the agreement first, then the WeChat install. An unchecked box is
     * therefore reported even when WeChat is missing. Progress is shown and an order requested for
     * selectedDays only when both checks pass.
     */
    public final void payWithWeChat(View view) {
        boolean checked = this.protocolCheckBox.isChecked();
        if (!checked) {
            showToast("请先阅读并同意《会员服务协议》!");
            return;
        }
        if (!XBReaderApplication.wxApi.isWXAppInstalled()) {
            showToast("未安装微信，不能使用微信支付!");
            return;
        }

        showProgress("请稍候...");

        PayApi.requestWechatOrderAsync(this.selectedDays)
                .onSuccess(this::onWxPayReady)
                .onFailure(this::onPayRequestFailed);
    }

    /**
     * Stores the day count, then gives the clicked tile background s and every other tile
     * background t. After any tile click, exactly one tile in planViews looks selected.
     */
    public final void selectPlan(View view, long days) {
        this.selectedDays = days;
        for (View v : this.planViews) {
            if (v == view) {
                v.setBackgroundResource(R.drawable.s);
            } else {
                v.setBackgroundResource(R.drawable.t);
            }
        }
    }

    public final void onYearClick(View view) {
        selectPlan(view, 365);
    }

    private void onHalfYearClick(View view) {
        selectPlan(view, 183);
    }

    public final void onQuarterClick(View view) {
        selectPlan(view, 90);
    }

    public final void onMonthClick(View view) {
        selectPlan(view, 30);
    }

    /**
     * Fills the four price pairs from the returned plan list. For each plan kind, the first item
     * with a matching id wins and later duplicates are ignored. A kind with no match keeps the
     * preset original-price text from loadPlans, and its price view is left unchanged.
     */
    public final void onPlansLoaded(TextView priceView, TextView originalPriceView,
                               TextView priceView6, TextView originalPriceView6,
                               TextView priceView4, TextView originalPriceView4,
                               TextView priceView3, TextView originalPriceView3,
                               Result result) {
        dismissProgress();

        // 加载结果
        List<PdfCatalogInfo> data = (List<PdfCatalogInfo>) result.getData();
        data.stream().filter(PayActivity::isYearPlan).findFirst().ifPresent((plan) -> {
            bindYearPlan(priceView, originalPriceView, plan);
        });
        data.stream().filter(PayActivity::isHalfYearPlan).findFirst().ifPresent((plan) -> {
            bindHalfYearPlan(priceView6, originalPriceView6, plan);
        });
        data.stream().filter(PayActivity::isQuarterPlan).findFirst().ifPresent((plan) -> {
            bindQuarterPlan(priceView4, originalPriceView4, plan);
        });
        data.stream().filter(PayActivity::isMonthPlan).findFirst().ifPresent((plan) -> {
            bindMonthPlan(priceView3, originalPriceView3, plan);
        });
    }

    /**
     * Only shows the message, because loadPlans opens no progress dialog that would need
     * dismissing.
     */
    public final void onPlansFailed(Result result) {
        showToast(result.getMessage());
    }

    public final void loadPlans() {
        TextView yearPriceView = (TextView) findViewById(R.id.A3);
        TextView halfYearPriceView = (TextView) findViewById(R.id.y3);
        TextView quarterPriceView = (TextView) findViewById(R.id.B3);
        TextView monthPriceView = (TextView) findViewById(R.id.z3);
        TextView yearOriginalPriceView = (TextView) findViewById(R.id.c4);
        // setFlags replaces the paint's flags with strike-through plus anti-aliasing, so a line is
        // drawn through the original price. The text set next stays until onPlansLoaded overwrites
        // it.
        yearOriginalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        yearOriginalPriceView.setText(Html.fromHtml("原价202.8元"));
        TextView halfYearOriginalPriceView = (TextView) findViewById(R.id.a4);
        halfYearOriginalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        halfYearOriginalPriceView.setText(Html.fromHtml("原价101.4元"));
        TextView quarterOriginalPriceView = (TextView) findViewById(R.id.d4);
        quarterOriginalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        quarterOriginalPriceView.setText(Html.fromHtml("原价50.7元"));
        TextView monthOriginalPriceView = (TextView) findViewById(R.id.b4);
        monthOriginalPriceView.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
        monthOriginalPriceView.setText(Html.fromHtml("原价19.9元"));

        // The lambda captures the eight views so onPlansLoaded can fill them when the list
        // arrives. The argument order pairs each price view with its own original-price view.
        PayApi.fetchSkuListAsync().onSuccess(
                (result) -> onPlansLoaded(yearPriceView, yearOriginalPriceView,
                        halfYearPriceView, halfYearOriginalPriceView,
                        quarterPriceView, quarterOriginalPriceView,
                        monthPriceView, monthOriginalPriceView,
                        result)).onFailure(this::onPlansFailed);
    }

    public final void openLoginActivity(View view) {
        Intent intent = new Intent(PayActivity.this, RegisterAndLoginActivity.class);
        PayActivity.this.startActivity(intent);
    }

    public final void openMembershipAgreement(View view) {
        Intent intent = new Intent(PayActivity.this, WebViewActivity.class);
        intent.putExtra("TITLE", "会员服务协议");
        // Points WebViewActivity at member.html in the app's asset folder, under the given title.
        intent.putExtra("WEB_PAGE_URL", "file:android_asset/" + "member.html");
        PayActivity.this.startActivity(intent);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.u);
        applyStatusBarStyle();

        // Registration lets onWxPaySuccessEvent receive events; onDestroy undoes it.
        EventBus.getDefault().register(this);

        bindViews();
        loadPlans();

        ApiClient.reportAction("付款页");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onResume() {
        // Runs on every resume, so coming back from RegisterAndLoginActivity after logging in
        // swaps the login button for the pay button.
        if (UserManager.getInstance().isLoggedIn()) {
            this.loginButton.setVisibility(View.GONE);
            this.payButton.setVisibility(View.VISIBLE);
        } else {
            this.loginButton.setVisibility(View.VISIBLE);
            this.payButton.setVisibility(View.GONE);
        }

        super.onResume();
    }

    // 微信支付事件处理
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onWxPaySuccessEvent(PayResultEvent event) {
        // 微信支付请求结果处理
        String orderId = event.getOrderId();

        // ThreadMode.MAIN delivers this handler on the main thread, so it can show progress
        // directly. The event's order id is then sent to requestPrepayAsync.
        showProgress("请稍候...");

        PayApi.requestPrepayAsync(orderId)
                .onSuccess(this::onPaySuccess)
                .onFailure(this::onPayResultFailed);
        }
    
        public final void onPaySuccess(Result result) {
        dismissProgress();

        showToast("支付成功!");
        // The posted UserChangedEvent lets subscribers refresh account state before this screen
        // closes.
        EventBus.getDefault().post(new UserChangedEvent());
        finish();
    }

            public final void onPayResultFailed(Result result) {
    
                dismissProgress();
                showToast(result.getMessage());
            }
}
