/*
 * Holds one target object. The no-argument constructor makes it an ordered LinkedHashSet of
 * listeners; the other two constructors store a given object, and the MainActivity constructor
 * keeps only the section state.
 */
package app.ui;

import android.os.Build;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ralvovan.controlpad.MainActivity;

import java.util.LinkedHashSet;
import java.util.WeakHashMap;

import okhttp3.Route;

public final class CompatHelper {
    public final Object target;

    public CompatHelper(Object target) {
        this.target = target;
    }

    public CompatHelper(MainActivity mainActivity, SectionState sectionState) {
        this.target = sectionState;
    }

    /**
     * Casts target to LinkedHashSet, so this only works on instances from the no-argument
     * constructor; any other target throws ClassCastException. It is synchronized on this
     * instance.
     */
    public synchronized void removeListener(Route listener) {
        ((LinkedHashSet) this.target).remove(listener);
    }

    public CompatHelper() {
        this.target = new LinkedHashSet();
    }
}
