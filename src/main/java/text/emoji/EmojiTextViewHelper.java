/*
 * Controls emoji processing for a TextView through its input filter list and its transformation
 * method. The constructor picks EnabledTextViewHelper, which edits both directly, or
 * DisabledTextViewHelper. DisabledTextViewHelper wraps an enabled helper and checks
 * androidx.emoji2.text.e_2.h() on every call before passing it on. EnabledTextViewHelper keeps one
 * boolean that decides whether filters are added or stripped and whether the transformation is
 * wrapped or unwrapped. setEnabled changes that boolean and reapplies both.
 */
package text.emoji;

import android.text.InputFilter;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.util.SparseArray;
import android.widget.TextView;

import coreutil.Preconditions;

public final class EmojiTextViewHelper {

    public final TextViewHelperBase delegate;

    /**
     * The choice depends only on the flag and is fixed for the helper's lifetime.
     */
    public EmojiTextViewHelper(TextView textView, boolean expectInitializedEmojiCompat) {
        Preconditions.checkNotNull(textView, "textView cannot be null");
        if (!expectInitializedEmojiCompat) {
            delegate = new DisabledTextViewHelper(textView);
        } else {
            delegate = new EnabledTextViewHelper(textView);
        }
    }

    public InputFilter[] applyFilters(final InputFilter[] filters) {
        return delegate.applyFilters(filters);
    }

    public void setTransformationEnabled(boolean enabled) {
        delegate.setTransformationEnabled(enabled);
    }

    public void setEnabled(boolean enabled) {
        delegate.setEnabled(enabled);
    }



    public abstract static class TextViewHelperBase {
        public abstract InputFilter[] applyFilters(InputFilter[] filters);
        public abstract void setTransformationEnabled(boolean enabled);
        public abstract void setEnabled(boolean enabled);
    }

    public static class DisabledTextViewHelper extends TextViewHelperBase {

        public final EnabledTextViewHelper enabledHelper;

        public DisabledTextViewHelper(TextView textView) {
            // The inner enabled helper is built at once, so it holds the same TextView and its own
            // emoji filter from the start.
            enabledHelper = new EnabledTextViewHelper(textView);
        }

        @Override
        public InputFilter[] applyFilters(InputFilter[] filters) {
            // When e_2.h() returns false, the filters pass through unchanged.
            if (isEmojiUnsupported()) {
                return filters;
            }
            return enabledHelper.applyFilters(filters);
        }

        @Override
        public void setTransformationEnabled(boolean enabled) {
            if (isEmojiUnsupported()) {
                return;
            } else {
                enabledHelper.setTransformationEnabled(enabled);
            }
        }

        @Override
        public void setEnabled(boolean enabled) {
            if (isEmojiUnsupported()) {
                // While the check fails, only the flag is recorded, without touching filters or
                // transformation. Later calls then act on the stored state.
                enabledHelper.setEnabledSilently(enabled);
            } else {
                enabledHelper.setEnabled(enabled);
            }
        }

        /**
         * Negation of e_2.h(), re-evaluated on every call rather than cached.
         */
        public final boolean isEmojiUnsupported() {
            return !androidx.emoji2.text.e_2.h();
        }
    }

    public static class EnabledTextViewHelper extends TextViewHelperBase {

        /**
         * The EmojiInputFilter that gets added to the set of filters when transformation is enabled
         */
        public final EmojiInputFilter emojiFilter;

        /**
         * The TextView that we are assisting the use of transformation for
         */
        public final TextView textView;

        public EnabledTextViewHelper(TextView textView) {
            this.textView = textView;
            // Starts enabled, so the first applyFilters adds the emoji filter.
            enabled = true;
            // One filter instance per helper; addEmojiFilter recognises it by identity.
            emojiFilter = new EmojiInputFilter(textView);
        }

        @Override
        public InputFilter[] applyFilters(final InputFilter[] filters) {
            if (!enabled) {
                return removeEmojiFilters(filters);
            }
            return addEmojiFilter(filters);
        }

        @Override
        public void setEnabled(boolean enabled) {
            // The flag must change before both updates, since each of them reads it.
            this.enabled = enabled;
            updateTransformation();
            updateFilters();
        }

        public final void updateFilters() {
            final InputFilter[] inputFilters = textView.getFilters();
            // setFilters receives either the original array or a new copy with the filter added or
            // removed.
            textView.setFilters(applyFilters(inputFilters));
        }

        /**
         * Reapplies the text view's transformation method so that it matches the current enabled state.
         */
        public void updateTransformation() {
            // The current method is resolved against the enabled flag, so reapplying leaves it
            // wrapped or unwrapped as needed.
            TransformationMethod tm = resolveTransformation(textView.getTransformationMethod());
            textView.setTransformationMethod(tm);
        }

        /**
         * Example: [A, B] becomes [A, B, emojiFilter]. If this helper's filter is already present,
         * the same array is returned unchanged.
         */
        public final InputFilter[] addEmojiFilter(InputFilter[] filters) {
            final int length = filters.length;
            for (int i = 0; i < length; i++) {
                final InputFilter inputFilter = filters[i];
                if (inputFilter == emojiFilter) {
                    return filters;
                }
            }
            final InputFilter[] newArray = new InputFilter[filters.length + 1];
            System.arraycopy(filters, 0, newArray, 0, length);
            newArray[length] = emojiFilter;
            return newArray;
        }

        /**
         * Maps each array index to its filter. It matches any EmojiInputFilter instance, not only
         * this helper's own.
         */
        public final SparseArray getEmojiFilters(InputFilter[] filters) {
            final SparseArray sparseArray = new SparseArray(1);
            for (int i = 0; i < filters.length; i++) {
                final InputFilter inputFilter = filters[i];
                if (inputFilter instanceof EmojiInputFilter) {
                    sparseArray.put(i, inputFilter);
                }
            }
            return sparseArray;
        }

        /**
         * Example: [A, E1, B, E2] gives keys {1, 3} and returns [A, B]. With no emoji filters the
         * original array is returned.
         */
        public final InputFilter[] removeEmojiFilters(InputFilter[] filters) {
            final SparseArray emojiFilters = getEmojiFilters(filters);
            if (emojiFilters.size() == 0) {
                return filters;
            }
            final int length = filters.length;
            final InputFilter[] newArray = new InputFilter[filters.length - emojiFilters.size()];

            int newArrayIndex = 0;
            for (int i = 0; i < length; i++) {
                if (emojiFilters.indexOfKey(i) >= 0) {
                    continue;
                }
                newArray[newArrayIndex] = filters[i];
                newArrayIndex++;
            }
            return newArray;
        }

        public final TransformationMethod unwrapTransformation(final TransformationMethod method) {
            // Unwrapping returns the inner method; any other method, including null, is returned
            // as is.
            if (method instanceof EmojiTransformationMethod) {
                return ((EmojiTransformationMethod) method).getTransformation();
            }
            return method;
        }

        public final TransformationMethod wrapTransformation(final TransformationMethod method) {
            // Password transformations stay unwrapped, and a method already wrapped is not wrapped
            // twice. A null method is wrapped, since null is not an instance of either type.
            if (method instanceof EmojiTransformationMethod) {
                return method;
            } else if (method instanceof PasswordTransformationMethod) {
                return method;
            }
            return new EmojiTransformationMethod(method);
        }

        public TransformationMethod resolveTransformation(final TransformationMethod transformationMethod) {
            if (enabled) {
                return wrapTransformation(transformationMethod);
            } else {
                return unwrapTransformation(transformationMethod);
            }
        }

        @Override
        public void setTransformationEnabled(boolean enabled) {
            // Passing false does nothing; true reapplies the transformation under the current
            // flag.
            if (enabled) {
                updateTransformation();
            }
        }

        /**
         * Directly sets the enabled state. If you call this you must manually reapply filters and
         * transformations yourself. In most cases {@link #setEnabled(boolean)} is the method you want to
         * call.
         *
         * @param enabled the new state
         */
        public void setEnabledSilently(boolean enabled) {
            this.enabled = enabled;
        }

        /**
         * True when we apply transformation through the {@link #resolveTransformation(TransformationMethod)} method, and false when we don't.
         */
        public boolean enabled;

    }

}
