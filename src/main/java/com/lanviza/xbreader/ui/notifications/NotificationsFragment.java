/*
 * Builds a menu screen whose rows each open another screen. onCreateView inflates the layout into
 * rootView, then setupClickListeners binds a listener to each row and reports a simple action
 * through ApiClient. Five rows open WebViewActivity with a title and a page address made by
 * appending a fixed path to a base address supplied by the listener. The other two rows open
 * AboutActivity and SettingActivity directly.
 */
package com.lanviza.xbreader.ui.notifications;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.lanviza.xbreader.AboutActivity;
import com.lanviza.xbreader.MainActivity;
import com.lanviza.xbreader.WebViewActivity;
import com.lanviza.xbreader.setting.SettingActivity;

import app.idle.IdRes;
import app.idle.LayoutIds;

import analytics.ApiClient;

public class NotificationsFragment extends Fragment {
    /**
     * Holds the layout inflated in onCreateView and stays null until then, so setupClickListeners
     * can only run after inflation.
     */
    public View rootView;

    /**
     * Each web-page opener builds an explicit intent for WebViewActivity carrying the title under
     * TITLE and the full address under WEB_PAGE_URL. The address is plain string concatenation and
     * the path has no leading slash, so baseUrl must end with one.
     */
    private void openContactPage(String baseUrl, View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("TITLE", "联系我们");
        intent.putExtra("WEB_PAGE_URL", baseUrl + "xbrweb/contact.html");
        startActivity(intent);
    }

    private void openTypesettingParamsPage(String baseUrl, View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("TITLE", "排版参数详解");
        intent.putExtra("WEB_PAGE_URL", baseUrl + "xbrweb/param/param.html");
        startActivity(intent);
    }

    private void openFaqPage(String baseUrl, View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("TITLE", "常见问题");
        intent.putExtra("WEB_PAGE_URL", baseUrl + "xbrweb/problem/problem.html");
        startActivity(intent);
    }

    private void openTypesettingFeedbackPage(String baseUrl, View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("TITLE", "自动排版问题反馈");
        intent.putExtra("WEB_PAGE_URL", baseUrl + "xbrweb/typesetting.html");
        startActivity(intent);
    }

    private void openWatermarkRemovalPage(String baseUrl, View view) {
        Intent intent = new Intent(getActivity(), WebViewActivity.class);
        intent.putExtra("TITLE", "去除页面水印");
        intent.putExtra("WEB_PAGE_URL", baseUrl + "xbrweb/qsy.html");
        startActivity(intent);
    }

    /**
     * The view argument is there only to match the click-listener signature, which lets this
     * method be passed as a method reference.
     */
    private void openAboutPage(View view) {
        Intent intent = new Intent(getActivity(), AboutActivity.class);
        startActivity(intent);
    }

    private void openSettingsPage(View view) {
        Intent intent = new Intent(getActivity(), SettingActivity.class);
        startActivity(intent);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to container
        // itself.
        rootView = inflater.inflate(LayoutIds.fragment_notifications, container, false);
        // This call must follow the inflate above, since the listener setup looks up rows through
        // rootView.
        setupClickListeners();
        ((MainActivity) getActivity()).setCurrentTab(IdRes.navigationNotifications);
        return rootView;
    }

    /**
     * Runs on every onCreateView, so the closing analytics report fires once per view creation,
     * including each time the view is recreated.
     */
    public final void setupClickListeners() {
        // 关于我们
        rootView.findViewById(IdRes.aboutView).setOnClickListener(this::openAboutPage);

        // 常见问题
        rootView.findViewById(IdRes.faqView).setOnClickListener(v -> {
            // Every web row passes the same literal base address, so changing the host means
            // editing each listener.
            openFaqPage("http://help-pages.example/", v);
        });

        // 设置
        rootView.findViewById(IdRes.stView).setOnClickListener(this::openSettingsPage);

        // 自动排版问题反馈
        rootView.findViewById(IdRes.typesettingFeedbackView).setOnClickListener(v -> {
            openTypesettingFeedbackPage("http://help-pages.example/", v);
        });

        // 排版参数详解
        rootView.findViewById(IdRes.typesettingParamsView).setOnClickListener(v -> {
            openTypesettingParamsPage("http://help-pages.example/", v);
        });

        // 联系我们
        rootView.findViewById(IdRes.cusView).setOnClickListener(v -> {
            openContactPage("http://help-pages.example/", v);
        });

        // 去除页面水印
        rootView.findViewById(IdRes.wmView).setOnClickListener(v -> {
            openWatermarkRemovalPage("http://help-pages.example/", v);
        });

        // 上报
        ApiClient.reportSimpleAction("更多页");
    }
}
