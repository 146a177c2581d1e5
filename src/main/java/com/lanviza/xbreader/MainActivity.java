/*
 * Hosts bottom navigation (home, discover, mine) through a NavController and routes opened files
 * and URIs to the HomeFragment. currentTab tracks the selected destination. Before an import, the
 * discover or mine destination is popped, the tab is marked home, and the import runs after a
 * delay; by then homeFragment must have been supplied through setHomeFragment. onCreate also
 * starts the update check, loads a PDF count, starts pending cloud typesetting downloads and
 * queues uploads for local books. Installing an update may first need the unknown-sources
 * permission, which is handled across request codes 9 and 10.
 */
package com.lanviza.xbreader;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import config.AppConfig;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lanviza.xbreader.base.BaseActivity;
import com.lanviza.xbreader.cloud.CloudDownloadService;
import com.lanviza.xbreader.cloud.UploadService;
import com.lanviza.xbreader.ui.home.HomeFragment;

import app.storage.AppPaths;

import app.note.BookFileHelper;
import app.note.FileUtils;
import app.note.PdfCounter;
import app.note.StringUtils;

import app.pdf.core.BookData;

import java.io.File;

import app.thread.ThreadUtils;

public class MainActivity extends BaseActivity {

    /**
     * URI waiting on the request code 6 permission result; onRequestPermissionsResult imports it
     * and then clears it.
     */
    public Uri pendingUri = null;

    public BottomNavigationView bottomNav;
    /**
     * Holds a navigation destination id such as R.id.navigation_home, and is 0 until set.
     */
    public int currentTab = 0;

    public HomeFragment homeFragment;
    public NavController navController;

    /**
     * Created in update(); installUpdate, the listener and both result callbacks assume it is
     * already set.
     */
    public UpdateManager updateManager = null;

    public final int PERMISSION_INSTALL_PACKAGES_REQUEST_CODE = 9;
    public final int INSTALL_PACKAGES_REQUEST_CODE = 10;

    /**
     * Pops the current discover or mine destination inclusively and records home as the tab.
     * homeFragment.importPdfFile then runs 800 ms later on the UI thread.
     */
    public void openFragment(String filePath){
        if(currentTab == R.id.navigation_discover) {
            navController.popBackStack(R.id.navigation_discover, true);
        }else if(currentTab == R.id.navigation_mine){
            navController.popBackStack(R.id.navigation_mine, true);
        }

        currentTab = R.id.navigation_home;
        ThreadUtils.runOnUiThreadDelayed(()->{
            openPath(filePath);
        },800);
    }

    public final void openPath(String filePath){
        homeFragment.importPdfFile(filePath);
    }

    public void setCurrentTab(int tab) {
        currentTab = tab;
    }

    public void setHomeFragment(HomeFragment homeFragment) {
        this.homeFragment = homeFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if(!AppConfig.getInstance().isAutoRotate()){
            //竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        setContentView(R.layout.activity_main);

        applyStatusBarStyle();

        bottomNav = findViewById(R.id.nav_view);

        // 配置底部导航与NavController关联
        AppBarConfiguration appBarConfiguration = new AppBarConfiguration.Builder(
                R.id.navigation_home, R.id.navigation_discover, R.id.navigation_mine)
                .build();
        navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupWithNavController(bottomNav, navController);

        if( currentTab == R.id.navigation_mine){
            bottomNav.setSelectedItemId(R.id.navigation_mine);
        }else {
            currentTab = R.id.navigation_home;
        }

        // A file opened from another app arrives as ACTION_VIEW. Its data URI is imported after
        // 1000 ms, so homeFragment must be set by then.
        Intent intent = getIntent();
        if (Intent.ACTION_VIEW.equals(intent.getAction())) {
            final Uri uri = intent.getData();
            ThreadUtils.runOnUiThreadDelayed(()->{
                handleViewIntent(uri);
            },1000);

        }

        update();
        PdfCounter.loadCountAsync();

        // 启动后台下载服务
        CloudDownloadService.startPendingTypesetting(this);
        importLocalConfigs();


    }

    private void handleViewIntent(Uri uri) {
        homeFragment.importUri(uri);
    }

    /**
     * Scans each subfolder of the PDF directory for a non-empty "config" file and parses it into
     * BookData. The book key is the folder name and dir is the folder path ending in a separator.
     * An upload is started for each such book, except those with lastReadTime -1 or auto crop on.
     * A missing or empty directory returns at once, and plain files are passed over.
     */
    public final void importLocalConfigs(){
        File mainDir = new File(AppPaths.getPdfDir());
        File[] files = mainDir.listFiles();
        if (files == null || files.length <= 0) {
            return;
        }
        for (File b : files) {
            if (!b.isDirectory()) {
                continue;
            }
            if (!FileUtils.fileExists(b.getAbsolutePath() + File.separator + "config")) {
                continue;
            }
            String content = FileUtils.readText(b.getAbsolutePath() + File.separator + "config");
            if(StringUtils.isEmpty(content)){
                continue;
            }
            BookData bookData = BookFileHelper.parseBookInfo(content);
            bookData.setBookKey(b.getName());
            bookData.setDir(b.getAbsolutePath()+File.separator);
            if (bookData.getLastReadTime() ==-1){
                continue;
            }
            if(bookData.isAutoCrop()){
                continue;
            }
            UploadService.startUpload(getApplicationContext(), bookData);
        }
    }


    private void handleNewIntentUri(Uri uri) {
        homeFragment.importUri(uri);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Asks the download service started in onCreate to stop along with this activity.
        CloudDownloadService.requestStop();
    }

    @Override
    public void recreate() {
        super.recreate();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Returning from the unknown-sources settings screen triggers the install whatever
        // resultCode says.
        if (requestCode == INSTALL_PACKAGES_REQUEST_CODE) {
            updateManager.installApk();
        }
    }

    public final void installUpdate() {
        updateManager.showUpdateTipDialog();
    }

    /**
     * Runs on a background thread. When checkUpdate reports an update, the tip dialog is shown on
     * the UI thread.
     */
    public final void checkForUpdate() {

        if (updateManager.checkUpdate()){
            ThreadUtils.runOnUiThread(() -> {
                installUpdate();
            });
        }

    }

    /**
     * The UpdateManager is built before the background check starts, so checkForUpdate finds it
     * set.
     */
    private void update(){
        UpdateManager.UpdateListener listener = new UpdateManager.UpdateListener() {
            @Override
            public void onDownloadComplete() {
                // From API 26, installing an APK needs the unknown-sources permission. Without it,
                // a request with code 9 is made; with it, or before API 26, installation starts at
                // once.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    boolean b = getPackageManager().canRequestPackageInstalls();
                    if (!b) {
                        //请求安装未知应用来源的权限
                        ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, PERMISSION_INSTALL_PACKAGES_REQUEST_CODE);
                    } else {
                        if (updateManager != null) {
                            updateManager.installApk();
                        }
                    }
                } else {
                    if (updateManager != null) {
                        updateManager.installApk();
                    }
                }
            }
        };
        updateManager = new UpdateManager(this, listener);
        ThreadUtils.runInBackground(this::checkForUpdate);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == PERMISSION_INSTALL_PACKAGES_REQUEST_CODE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                updateManager.installApk();
            } else {
                // If the permission was not granted, the user is sent to this package's
                // unknown-sources setting, or to security settings before API 26. The return
                // arrives in onActivityResult with code 10.
                Uri packageUri = Uri.parse("package:" + getPackageName());
                Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageUri);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    intent.setAction(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                } else {
                    intent.setAction(Settings.ACTION_SECURITY_SETTINGS);
                }
                startActivityForResult(intent, INSTALL_PACKAGES_REQUEST_CODE);
            }
        } else if (requestCode == 6) {
            // Code 6 checks no grant result: a pending URI is imported whatever the user chose.
            if (pendingUri != null) {
                homeFragment.importUri(pendingUri);
                //清除pendingUri
                pendingUri = null;
            }

        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Applied on every resume, so a change to the auto-rotate setting takes effect when the
        // user comes back.
        if(AppConfig.getInstance().isAutoRotate()){
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT );
        }
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (null != intent.getData()) {

                // A new intent with data follows the same route as openFragment: leave discover or
                // mine, mark home, then import after 1000 ms.
                if (currentTab == R.id.navigation_discover) {
                    navController.popBackStack(R.id.navigation_discover, true);
                }else if(currentTab == R.id.navigation_mine){
                    navController.popBackStack(R.id.navigation_mine, true);
                }

                currentTab = R.id.navigation_home;

                Uri uri = intent.getData();
                // 延迟1秒后处理导入URI
                ThreadUtils.runOnUiThreadDelayed(() -> {
                    handleNewIntentUri(uri);
                }, 1000);
            }
        }
    }
}
