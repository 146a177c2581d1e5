/*
 * Lets fragments reuse the host activity's progress, toast and dialog helpers by forwarding each
 * call when the host is a BaseActivity. When the fragment is detached, getActivity() is null, so
 * the instanceof check fails and the call does nothing, as it also does under any other host type.
 */
package app.base;

import android.content.DialogInterface;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment {

    public void showProgress(String s) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showProgress(s);
        }
    }

    public void showToast(String msg, int duration) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showToast(msg, duration);
        }
    }

    /**
     * Goes through showConfirmDialog with a null negative listener, so the dialog still gets both
     * buttons.
     */
    public void showAlert(String msg, DialogInterface.OnClickListener positiveButtonInterface) {
        showAlertWithTitle("提示", msg, positiveButtonInterface);
    }

    public void showAlertWithTitle(String title, String msg, DialogInterface.OnClickListener positiveButtonInterface) {
        showConfirmDialog(title, msg, positiveButtonInterface, null);
    }

    public void showConfirmDialog(String title, String msg, DialogInterface.OnClickListener positiveButtonInterface, DialogInterface.OnClickListener negativeButtonInterface) {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).showConfirmDialog(title, msg, positiveButtonInterface, negativeButtonInterface);
        }
    }

    public void showShortToast(String s) {
        showToast(s, Toast.LENGTH_SHORT);
    }

    public void dismissProgress() {
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).dismissProgress();
        }
    }
}
