/*
 * Lets a fragment reuse its host activity's dialog, progress and toast helpers. Each call is
 * forwarded only when the host is a BaseActivity. Otherwise, including when the fragment is
 * detached and getActivity() is null, the call does nothing.
 */
package com.lanviza.xbreader.base;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {
    public void showAlert(CharSequence msg, DialogInterface.OnClickListener listener) {
        // Follows the same default chain as BaseActivity, ending in showConfirmDialog with no
        // negative listener.
        showAlertWithTitle("提示", msg, listener);
    }

    public void showAlertWithTitle(String title, CharSequence msg, DialogInterface.OnClickListener listener) {
        showConfirmDialog(title, msg, listener, null);
    }

    public void showConfirmDialog(String title, CharSequence msg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showConfirmDialog(title, msg, positiveListener, negativeListener);
        }
    }

    public void showDialogWithButtons(String title, CharSequence msg, final DialogInterface.OnClickListener positiveListener, final DialogInterface.OnClickListener negativeListener, String buttonTitle1, String buttonTitle2) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showDialogWithButtons(title, msg, positiveListener, negativeListener, buttonTitle1, buttonTitle2);
        }
    }

    public void showProgress(String msg) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showProgress(msg);
        }
    }

    public void dismissProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).dismissProgress();
        }
    }

    public void showToast(String msg) {
        // Uses LENGTH_SHORT, so the activity's throttle holds further toasts back for 2000 ms.
        showToastWithDuration(msg, Toast.LENGTH_SHORT);
    }

    public void showToastWithDuration(String msg, int duration) {
        // Goes through showToastOnUi, so calls from background threads are moved to the main
        // thread.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).showToastOnUi(msg, duration);
        }
    }
}
