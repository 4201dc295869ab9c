package widget;

import android.content.Context;
import android.widget.Switch;

/**
 * The on/off switch of the trackpad header ("Show keyboard with trackpad"): a plain platform Switch
 * with no text of its own, since the row beside it carries the label.
 */
public class ToggleSwitch extends Switch {
    public ToggleSwitch(Context context) {
        super(context);
        setShowText(false);
        setText(null);
    }
}
