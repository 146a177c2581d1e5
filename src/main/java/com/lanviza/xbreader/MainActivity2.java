/*
 * A drawer-based main screen that hosts a single HomeFragment in R.id.fragment_container and
 * forwards files opened from other apps to it. The drawer has five menu entries, each opening
 * WebViewActivity with "TITLE" and "WEB_PAGE_URL" extras. Three entries load pages under one
 * remote base URL and two load pages bundled with the app. View intents, at launch or through
 * onNewIntent, are imported through the fragment after a 1000 ms delay.
 */
package com.lanviza.xbreader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.ui.home.HomeFragment;

import app.note.DeviceUtils;

import app.thread.ThreadUtils;

public class MainActivity2 extends BaseActivity {


    public HomeFragment homeFragment;

    public FragmentManager fragmentManager;

    public FragmentTransaction transaction;
    public DrawerLayout drawerLayout;


    /**
     * The base URL is fixed here and each page handler appends its own path to it. The View
     * arguments are passed along but ignored.
     */
    public final void bindMenuClicks() {
        String webUrl = "http://portal.example/";
        findViewById(R.id.contact_us).setOnClickListener(view -> openContactPage(webUrl, view));
        findViewById(R.id.layout_params).setOnClickListener(view -> openLayoutParamsPage(webUrl, view));
        findViewById(R.id.faq).setOnClickListener(view -> openFaqPage(webUrl, view));
        findViewById(R.id.user_agreement).setOnClickListener(view -> openUserAgreement(view));
        findViewById(R.id.privacy_policy).setOnClickListener(view -> openPrivacyPolicy(view));
    }

    public final void openContactPage(String webUrl, View view) {
        Intent newIntent = new Intent( MainActivity2.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "联系我们");
        newIntent.putExtra("WEB_PAGE_URL", webUrl + "xbrweb/contact.html");
        startActivity(newIntent);
    }

    public final void openLayoutParamsPage(String webUrl, View view) {
        Intent newIntent = new Intent( MainActivity2.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "排版参数详解");
        newIntent.putExtra("WEB_PAGE_URL", webUrl + "xbrweb/param/param.html");
        startActivity(newIntent);
    }

    public final void openFaqPage(String webUrl, View view) {
        Intent newIntent = new Intent( MainActivity2.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "常见问题");
        newIntent.putExtra("WEB_PAGE_URL", webUrl + "xbrweb/problem/problem.html");
        startActivity(newIntent);
    }

    public final void openUserAgreement(View view) {
        Intent newIntent = new Intent(MainActivity2.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "用户协议");
        newIntent.putExtra("WEB_PAGE_URL", "file:android_asset/" + "yhxy.html");
        startActivity(newIntent);
    }

    public final void openPrivacyPolicy(View view) {
        Intent newIntent = new Intent( MainActivity2.this,WebViewActivity.class);
        newIntent.putExtra("TITLE", "隐私政策");
        newIntent.putExtra("WEB_PAGE_URL", "file:android_asset/" + "yszc.html");
        startActivity(newIntent);
    }
    public final void handleViewIntent(Uri uri){
        homeFragment.importUri(uri);
    }

    public final void handleNewIntentUri(Uri uri){
        homeFragment.importUri(uri);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        // The toolbar is installed as the action bar and then hidden at once, so no action bar
        // shows.
        setSupportActionBar(findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        DeviceUtils.setSystemBarColors(this,getResources().getColor(android.R.color.transparent, getTheme()),0);
        DeviceUtils.setLightStatusBarMode(this);
        drawerLayout = findViewById(R.id.drawer_layout);
        fragmentManager = getSupportFragmentManager();
        // The fragment is created or restored here, so homeFragment is non-null once onCreate has run.
        if (savedInstanceState != null
                && fragmentManager.findFragmentById(R.id.fragment_container) instanceof HomeFragment) {
            homeFragment = (HomeFragment) fragmentManager.findFragmentById(R.id.fragment_container);
        } else {
            homeFragment = new HomeFragment();

            transaction = fragmentManager.beginTransaction();
            // 将 HomeFragment 添加到容器
            transaction.add(R.id.fragment_container, homeFragment);
            transaction.commit();
        }
        bindMenuClicks();

        Intent intent = getIntent();
        // As in MainActivity, ACTION_VIEW data is imported 1000 ms later through homeFragment.
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri uri = intent.getData();
            ThreadUtils.runOnUiThreadDelayed(()->{
                handleViewIntent(uri);
            },1000);

        }
    }

    /**
     * Opens the drawer from the start edge with animation.
     */
    public void openDrawer(){
        drawerLayout.openDrawer(GravityCompat.START,true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (null != intent.getData()) {

                // There are no tabs to reset here, so only the delayed import through homeFragment
                // is done.
                Uri uri2 = intent.getData();
                // 延迟1秒后处理导入URI
                ThreadUtils.runOnUiThreadDelayed(() -> {
                    handleNewIntentUri(uri2);
                }, 1000);
            }
        }
    }
}
