package widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * One line slot of the lyrics overlay. LyricsView sets its text, colour, typeface and auto-size
 * range; the view itself is a plain TextView.
 */
public class LyricLineView extends TextView {
    public LyricLineView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
