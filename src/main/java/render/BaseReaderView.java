package render;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

/** The plain View that the PDF reader view draws its pages on. */
public class BaseReaderView extends View {

    public BaseReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
