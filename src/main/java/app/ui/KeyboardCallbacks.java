package app.ui;

import com.ralvovan.controlpad.MainActivity;

import java.util.List;

/**
 * Holds one of several keyboard actions; kind picks what a(), b() and c() forward to, and the
 * receiver must match that choice.
 */
public final class KeyboardCallbacks extends z2.f implements y2.a_2, y2.p_2, y2.q_2 {
    public final int kind;

    // kind 2 and 4 reference keyboardKeyEvent, kind 3 keyboardReset, any other kind keyboardKey.
    public KeyboardCallbacks(int kind, Object receiver) {
        // The leading number equals the parameter count of the named method: 0 for keyboardReset,
        // 3 for keyboardKeyEvent, 2 for keyboardKey.
        super(kind == 3 ? 0 : (kind == 2 || kind == 4) ? 3 : 2, receiver, DesktopClient.class,
                kind == 3 ? "keyboardReset" : (kind == 2 || kind == 4) ? "keyboardKeyEvent" : "keyboardKey",
                kind == 3 ? "keyboardReset()V"
                        : (kind == 2 || kind == 4) ? "keyboardKeyEvent(Ljava/lang/String;ZZ)V"
                        : "keyboardKey(Ljava/lang/String;Ljava/util/List;)V");
        this.kind = kind;
    }

    /**
     * Fixes kind 0, the only kind a() routes to hideCamera.
     */
    public KeyboardCallbacks(MainActivity mainActivity) {
        super(0, mainActivity, MainActivity.class, "hideCamera", "hideCamera()V");
        this.kind = 0;
    }

    @Override
    public Object a() {
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.b_2;
                int i = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.hideCamera();
                return m2.h_2.a;
            }
            default: {
                // Every kind but 0 ends here and sends a keyboard reset event, so the receiver
                // must be a DesktopClient.
                DesktopClient client = (DesktopClient) this.b_2;
                c2.p_2 message = new c2.p_2();
                message.i("type", "keyboard.event");
                message.i("event", "reset");
                client.send(message);
                return m2.h_2.a;
            }
        }
    }

    @Override
    public void b(Object o, Object o1, Object o2) {
        // Both branches are identical: every kind forwards to keyboardKeyEvent.
        switch (this.kind) {
            case 2: {
                String key = (String) o;
                // Unboxing throws NullPointerException if a flag arrives as null.
                boolean first = (Boolean) o1;
                boolean second = (Boolean) o2;
                ((DesktopClient) this.b_2).keyboardKeyEvent(key, first, second);
                return;
            }
            default: {
                String key = (String) o;
                boolean first = (Boolean) o1;
                boolean second = (Boolean) o2;
                ((DesktopClient) this.b_2).keyboardKeyEvent(key, first, second);
                return;
            }
        }
    }

    @Override
    public Object c(Object o, Object o1) {
        String key = (String) o;
        List list = (List) o1;
        ((DesktopClient) this.b_2).keyboardKey(key, list);
        return m2.h_2.a;
    }
}
