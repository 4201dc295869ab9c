package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.ralvovan.controlpad.MainActivity;

import java.util.LinkedHashSet;
import java.util.WeakHashMap;

import a1.NumberUtils;

/**
 * target holds a different type depending on which constructor built it. Each method casts it, so
 * calling a method on an instance built another way fails with ClassCastException.
 */
public final class CompatHelper implements m1.a_2, t1.g_2, i0.w_2 {
    public final Object target;

    public CompatHelper(Object obj) {
        this.target = obj;
    }

    public CompatHelper(TextView textView) {
        // API 19 and later get a helper wrapping the view. Older versions get a fallback object.
        if (Build.VERSION.SDK_INT >= 19) {
            this.target = new q0.h_2(textView);
        } else {
            this.target = new y1.e_2(29);
        }
    }

    public CompatHelper(EditText editText) {
        if (Build.VERSION.SDK_INT >= 19) {
            this.target = new q0.a_2(editText);
        } else {
            this.target = new y1.e_2(26);
        }
    }

    /**
     * Only sectionState is kept; the activity argument is not stored.
     */
    public CompatHelper(MainActivity mainActivity, SectionState sectionState) {
        this.target = sectionState;
    }

    /**
     * Valid only for the no-argument constructor, where target is a LinkedHashSet. Synchronized on
     * this instance.
     */
    public synchronized void removeListener(k3.d0_2 listener) {
        ((LinkedHashSet) this.target).remove(listener);
    }

    @Override
    public i0.v1_2 b(View view, i0.v1_2 insets) {
        boolean hasInset;
        i0.t1_2 impl = insets.a;
        CoordinatorLayout coordinatorLayout = (CoordinatorLayout) this.target;
        // Work runs only when the new insets differ from the ones already stored.
        if (!NumberUtils.y(coordinatorLayout.n, insets)) {
            coordinatorLayout.n = insets;
            if (insets.d() > 0) {
                hasInset = true;
            } else {
                hasInset = false;
            }
            coordinatorLayout.o = hasInset;
            // The layout skips drawing only when there is neither a positive inset nor a
            // background.
            coordinatorLayout.setWillNotDraw(!hasInset && coordinatorLayout.getBackground() == null);
            if (!impl.m()) {
                int childCount = coordinatorLayout.getChildCount();
                for (int i = 0; i < childCount; i++) {
                    View childAt = coordinatorLayout.getChildAt(i);
                    WeakHashMap weakHashMap = i0.x0_2.a;
                    if (i0.g0_2.b(childAt) && ((w.d_2) childAt.getLayoutParams()).a != null && impl.m()) {
                        break;
                    }
                }
            }
            coordinatorLayout.requestLayout();
        }
        return insets;
    }

    public CompatHelper() {
        this.target = new LinkedHashSet();
    }
}
