/*
 * Implements every HighlightPanel.Listener callback as an empty method, so a subclass passed to
 * addListener overrides only the events it handles and silently ignores the rest.
 */
package highlight;

// HighlightPanel.Listener的适配器, 子类只需覆盖关心的方法
public abstract class ListenerAdapter implements HighlightPanel.Listener {
    // 以下所有方法空方法体, 即不做任何行为
    @Override
    public void onTranslate() {
    }

    @Override
    public void onClose() {
    }

    @Override
    public void onCopy() {
    }

    @Override
    public void onDictionary() {
    }

    /**
     * Color callbacks receive the chosen int color; this base version drops it.
     */
    @Override
    public void onHighlightColor(int color) {
    }

    @Override
    public void onNote() {
    }

    @Override
    public void onSearch() {
    }

    @Override
    public void onUnderlineColor(int color) {
    }

    @Override
    public void onWavyLineColor(int color) {
    }

    @Override
    public void onThoughtColor(int color) {
    }

    @Override
    public void onDelete() {
    }
}
