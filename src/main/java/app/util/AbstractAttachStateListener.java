/*
 * Abstract base that implements neither attach-state callback, so subclasses must supply both.
 */
package app.util;

import android.view.View;

public abstract class AbstractAttachStateListener implements View.OnAttachStateChangeListener {
}
