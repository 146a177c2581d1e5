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

    @Override
    public void onHighlightColor(int color) {
    }

    /**
     * onSearch, onUnderlineColor, onWavyLineColor and onThoughtColor have no body here, so
     * subclasses must implement them.
     */
    @Override
    public void onNote() {
    }
}
