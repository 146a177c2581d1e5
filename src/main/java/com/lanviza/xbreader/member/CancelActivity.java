/*
 * Account cancellation screen. The user asks for a verification code, which goes to the phone
 * number held by UserManager, types it in, and submits it to AccountApi to cancel the account.
 * Asking for a code disables the code button and runs a 60-second countdown on it. That state ends
 * when the countdown finishes, when the request fails, or in onDestroy. Three contact rows copy
 * their text to the clipboard. After a successful cancellation a UserChangedEvent is posted, the
 * user is logged out and the screen closes.
 */
package com.lanviza.xbreader.member;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import account.UserChangedEvent;
import account.UserManager;

import analytics.ApiClient;
import analytics.Result;

import app.net.AccountApi;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import org.greenrobot.eventbus.EventBus;

public class CancelActivity extends BaseActivity {

    public Button codeButton;
    public EditText codeInput;

    /**
     * Countdown length in milliseconds. With the 1000 ms tick below, the button gets about sixty
     * label updates before onFinish.
     */
    public long countdownMillis = 60_000;
    public CountDownTimer countDownTimer;

    //启动倒计时
    public void startCountdown() {
        // 禁用按钮
        codeButton.setEnabled(false);
        // 创建一个 CountDownTimer，60秒，每间隔1秒回调一次
        countDownTimer = new CountDownTimer(countdownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so 59,800 ms left shows as 59 seconds.
                int secondsRemaining = (int) (millisUntilFinished / 1000);
                codeButton.setText("剩余" + secondsRemaining + "秒");
            }
            @Override
            public void onFinish() {
                // Re-enabling the button here is what lets the user ask for a new code once the
                // countdown ends.
                codeButton.setEnabled(true);
                codeButton.setText("获取验证码");
            }
        };
        // Each call replaces the reference in countDownTimer, so onCodeFailed and onDestroy can
        // cancel only the most recent timer.
        countDownTimer.start();
    }

    /**
     * The countdown starts before the request answers, so the button locks at once. If the request
     * fails, onCodeFailed undoes the lock.
     */
    private void requestCode(View view) {
        showProgress("正在获取验证码...");
        startCountdown();
        AccountApi.sendCaptchaAsync(UserManager.getInstance().getPhone())
                .onSuccess(this::onCodeSent)
                .onFailure(this::onCodeFailed);
    }

    public final void onCodeSent(Result result) {
        dismissProgress();
        showToast("验证码已发送至手机");
    }

    public final void onCodeFailed(Result result) {
        dismissProgress();

        // Cancelling first keeps a later onTick from overwriting the label that is restored below.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        codeButton.setEnabled(true);
        codeButton.setText("获取验证码");

        showToast(result.getMessage());
    }

    /**
     * Copies the text of the TextView with the given id to the clipboard, using description as the
     * clip label. A missing view or blank text does nothing.
     */
    public final void copyContactText(final int id, final String description) {
        TextView textView = findViewById(id);
        if (textView == null) {
            return;
        }
        CharSequence text = textView.getText();
        // Trimming first means text made only of spaces counts as empty and is not copied. Each
        // replace below removes every occurrence of its prefix wherever it sits, so "微信: abc"
        // becomes "abc".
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

    private void copyWechatAccount(View view) {
        copyContactText(R.id.U6, "微信");
    }

    private void copyQqAccount(View view) {
        copyContactText(R.id.i4, "QQ");
    }

    public final void copyEmailAddress(View view) {
        copyContactText(R.id.H0, "邮件");
    }

    /**
     * Runs only after the server accepts the code. The posted event lets subscribers react to the
     * account change, and finish closes this screen.
     */
    public final void onCancelSuccess(Result result) {
        dismissProgress();
        showToast("注销成功");

        EventBus.getDefault().post(new UserChangedEvent());
        UserManager.getInstance().logout();

        finish();
    }

    public final void onCancelFailed(Result result) {
        dismissProgress();
        showToast(result.getMessage());
    }

    /**
     * Validates the code before any network call. Empty input and a length other than six each
     * stop with a toast. For example, "12345" gets the six-digit prompt, while any six characters
     * are passed on to cancelAccountAsync.
     */
    public final void submitCancel(View view) {
        CharSequence text = this.codeInput.getText();
        String code = text.toString();
        if (code.isEmpty()) {
            showToast("请输入验证码");
            return;
        }
        if (code.length() != 6) {
            showToast("请输入6位数字验证码");
            return;
        }

        showProgress("正在注销...");
        AccountApi.cancelAccountAsync(code)
                .onSuccess(this::onCancelSuccess)
                .onFailure(this::onCancelFailed);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.d);
        applyStatusBarStyle();

        // codeButton must be assigned before a click can reach requestCode, because startCountdown
        // and onCodeFailed both use it.
        this.codeButton = (Button) findViewById(R.id.R);
        this.codeButton.setOnClickListener(this::requestCode);

        findViewById(R.id.u0).setOnClickListener(this::copyWechatAccount);

        findViewById(R.id.t0).setOnClickListener(this::copyQqAccount);

        findViewById(R.id.s0).setOnClickListener(this::copyEmailAddress);

        this.codeInput = (EditText) findViewById(R.id.Q);
        findViewById(R.id.P).setOnClickListener(this::submitCancel);

        // Records one visit to this screen through ApiClient on each onCreate.
        ApiClient.reportAction("注销页");
    }

    @Override
    public void onDestroy() {
        // Cancelling a running countdown stops its callbacks from touching this screen's views
        // after it is destroyed.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        super.onDestroy();
    }

}
