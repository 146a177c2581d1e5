/*
 * Adds emoji handling to an EditText through EditTextHelperImpl. On construction it installs an
 * EmojiTextWatcher and the EmojiEditableFactory. It then wraps key listeners and input connections
 * on request, and forwards setEnabled to the watcher. Listeners and connections that are already
 * wrapped come back unchanged, so repeated calls don't stack wrappers.
 */
package text.emoji;

import android.text.method.KeyListener;
import android.text.method.NumberKeyListener;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import coreutil.Preconditions;

public final class EmojiEditTextHelper {

    public final EditTextHelperBase helper;

    public int maxEmojiCount = Integer.MAX_VALUE;

    public int emojiReplaceStrategy = 0;

    /**
     * The EditText is checked with Preconditions.checkNotNull before the helper attaches anything
     * to it. The flag is passed on to the text watcher.
     */
    public EmojiEditTextHelper(EditText editText,boolean expectInitialized) {
        Preconditions.checkNotNull(editText, "editText cannot be null");
        helper = new EditTextHelperImpl(editText, expectInitialized);
    }

    public KeyListener wrapKeyListener(KeyListener keyListener) {
        return helper.wrapKeyListener(keyListener);
    }

    public InputConnection createInputConnection(InputConnection connection, EditorInfo outAttrs) {
        // A null connection returns null without reaching the helper.
        if (connection == null) {
            return null;
        }
        return helper.createInputConnection(connection, outAttrs);
    }

    public void setEnabled(boolean enabled) {
        helper.setEnabled(enabled);
    }

    public static class EditTextHelperImpl extends EditTextHelperBase {

        public final EditText editText;
        public final EmojiTextWatcher textWatcher;

        public EditTextHelperImpl(EditText editText, boolean expectInitializedEmojiCompat) {
            this.editText = editText;
            textWatcher = new EmojiTextWatcher(editText, expectInitializedEmojiCompat);
            // The watcher and the editable factory are installed at construction, so no separate
            // setup call is needed.
            this.editText.addTextChangedListener(textWatcher);
            this.editText.setEditableFactory(EmojiEditableFactory.getInstance());
        }

        @Override
        public KeyListener wrapKeyListener(KeyListener keyListener) {
            // Checks run in order: an already wrapped listener or null comes back as is, and a
            // NumberKeyListener is left unwrapped. Any other listener is wrapped in an
            // EmojiKeyListener.
            if (keyListener instanceof EmojiKeyListener) {
                return keyListener;
            } else if (keyListener == null) {
                return null;
            } else if (keyListener instanceof NumberKeyListener) {
                return keyListener;
            } else {
                return new EmojiKeyListener(keyListener);
            }
        }

        @Override
        public InputConnection createInputConnection(InputConnection inputConnection, EditorInfo editorInfo) {
            // An existing EmojiInputConnection is returned as is rather than wrapped a second
            // time.
            if (inputConnection instanceof EmojiInputConnection) {
                return inputConnection;
            } else {
                return new EmojiInputConnection(editText, inputConnection, editorInfo);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            // Only the watcher is toggled; wrapped listeners and connections are left as they are.
            textWatcher.setEnabled(enabled);
        }
    }

    public abstract static class EditTextHelperBase {
        public abstract KeyListener wrapKeyListener(KeyListener keyListener);
        public abstract InputConnection createInputConnection(InputConnection inputConnection, EditorInfo editorInfo);
        public abstract void setEnabled(boolean enabled);
    }


}
