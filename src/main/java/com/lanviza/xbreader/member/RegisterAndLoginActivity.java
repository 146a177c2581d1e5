/*
 * Runs a sign-in screen that registers and logs in with a phone number and an SMS code. Tapping
 * the send button checks the number and starts a 60-second countdown that locks the button and the
 * phone field. It then requests a code through AccountApi, and a failed request cancels the
 * countdown and unlocks both. Tapping login checks the number again, checks the code length and
 * calls the combined register-login API. Success posts a UserChangedEvent on the default EventBus
 * and closes the screen, while a failure shows the result's message as a toast.
 */
package com.lanviza.xbreader.member;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.lanviza.xbreader.R;
import com.lanviza.xbreader.base.BaseActivity;

import analytics.ApiClient;
import analytics.Result;

import app.net.AccountApi;

import account.UserChangedEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * 登录/注册页 - 共用（一键登录/注册）
 */
public class RegisterAndLoginActivity extends BaseActivity {

    public EditText phoneInput;
    public EditText codeInput;
    public Button sendCodeButton;
    public CountDownTimer countDownTimer;
    /**
     * startCountDown reads this each time it creates a timer, so a change here only affects
     * countdowns started afterwards.
     */
    public long countDownMillis = 60 * 1000L; // 60秒

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_and_login);

        applyStatusBarStyle();

        phoneInput = findViewById(R.id.et_phone);
        phoneInput.requestFocus();

        // 显示软键盘
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

        // 发送验证码按钮
        sendCodeButton = findViewById(R.id.btn_send_code);
        sendCodeButton.setOnClickListener(this::onSendCodeClick);

        // 验证码
        codeInput = findViewById(R.id.et_code);

        // 一键登录/注册按钮
        findViewById(R.id.btn_login).setOnClickListener(this::onLoginClick);

        // 登记当前动作
        ApiClient.reportAction("登录页");
    }

    /**
     * 发送验证码按钮按下
     */
    private void onSendCodeClick(View v) {
        String phone = phoneInput.getText().toString();
        if (phone.isEmpty()) {
            showToast("请输入手机号码");
            return;
        }

        // 手机校验
        if (!isValidPhone(phone)) {
            showToast("请输入正确的手机号码");
            return;
        }

        showProgress("正在获取验证码...");
        // The countdown starts before the request returns, so the button is already disabled while
        // the request is in flight and a second tap cannot send another one.
        startCountDown();
        AccountApi.sendCaptchaAsync(phone)
                .onSuccess(this::onCodeSent)
                .onFailure(this::onCodeFailed);
    }

    /**
     * 验证码发送成功
     */
    private void onCodeSent(Result result) {
        dismissProgress();
        showToast("验证码已发送至手机");
    }

    /**
     * 验证码发送失败
     */
    private void onCodeFailed(Result result) {
        dismissProgress();
        // This puts the views back the way onFinish would, so the user can retry at once instead
        // of waiting out the countdown.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        sendCodeButton.setEnabled(true);
        phoneInput.setEnabled(true);
        sendCodeButton.setText("获取验证码");
        showToast(result.getMessage());
    }

    /**
     * 开始倒计时
     */
    public void startCountDown() {
        sendCodeButton.setEnabled(false);
        phoneInput.setEnabled(false);
        // The timer ticks every 1000 ms, and the time left is cut to whole seconds, e.g. 59999 ms
        // shows as 59.
        countDownTimer = new CountDownTimer(countDownMillis, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int secondsLeft = (int) (millisUntilFinished / 1000);
                sendCodeButton.setText("剩余" + secondsLeft + "秒");
            }

            @Override
            public void onFinish() {
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText("获取验证码");
                phoneInput.setEnabled(true);
            }
        }.start();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancelling stops later onTick and onFinish calls that would touch this screen's views
        // after it is gone.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * 手机校验
     */
    public final boolean isValidPhone(String phone) {
        if (phone == null || phone.isEmpty()) {
            return false;
        }
        // The length check rejects wrong lengths before the regex runs. The pattern then needs a
        // leading 1, a second digit from 3 to 9 and nine more digits, so 13000000000 passes and
        // 12000000000 fails.
        if (phone.length() != 11) {
            return false;
        }
        // 使用正则表达式验证是否为合法的手机号码
        return phone.matches("^1[3-9]\\d{9}$");
    }

    /**
     * 登录/注册按钮按下
     */
    private void onLoginClick(View v) {
        String phone = phoneInput.getText().toString();
        if (phone.isEmpty()) {
            showToast("请输入手机号码");
            return;
        }

        // 手机校验
        if (!isValidPhone(phone)) {
            showToast("请输入正确的手机号码");
            return;
        }

        String code = codeInput.getText().toString();
        if (code.isEmpty()) {
            showToast("请输入验证码");
            return;
        }

        // Only the length is checked, and the text is sent as typed.
        if (code.length() != 6) {
            showToast("请输入6位数字验证码");
            return;
        }

        showProgress("正在注册登录...");
        AccountApi.registerLoginAsync(phone, code)
                .onSuccess(this::onLoginSuccess)
                .onFailure(this::onLoginFailed);
    }

    /**
     * 登录完成
     */
    public final void onLoginSuccess(Result result) {
        dismissProgress();
        showToast("登录成功");
        // 发送登录事件
        EventBus.getDefault().post(new UserChangedEvent());
        // The screen closes only on success, after the event is posted, and a failure leaves it
        // open for another try.
        finish();
    }

    /**
     * 登录失败
     */
    public final void onLoginFailed(Result result) {
        dismissProgress();
        showToast(result.getMessage());
    }
}
