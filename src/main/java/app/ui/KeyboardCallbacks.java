/*
 * Function-reference objects that bind keyboard actions to a DesktopClient, or hiding the camera
 * to a MainActivity. The constructor passes arity, owner class, name and JVM signature to
 * FunctionReferenceImpl, all picked from kind. Each invoke overload reads the receiver as the type
 * it expects, so a caller must use the overload whose arity matches the chosen kind.
 */
package app.ui;

import com.ralvovan.controlpad.MainActivity;

import java.util.List;

import com.google.gson.JsonObject;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.functions.Function3;
import kotlin.jvm.internal.FunctionReferenceImpl;

/**
 * Holds one of several keyboard actions; kind picks what each invoke forwards to, and the
 * receiver must match that choice.
 */
public final class KeyboardCallbacks extends FunctionReferenceImpl implements Function0, Function2, Function3 {
    public final int kind;

    // kind 2 and 4 reference keyboardKeyEvent, kind 3 keyboardReset, any other kind keyboardKey.
    public KeyboardCallbacks(int kind, Object receiver) {
        // Arity is 0 for kind 3, 3 for kinds 2 and 4, and 2 otherwise. For example, kind 1 gets
        // arity 2 and the keyboardKey signature taking a String and a List.
        super(kind == 3 ? 0 : (kind == 2 || kind == 4) ? 3 : 2, receiver, DesktopClient.class,
                kind == 3 ? "keyboardReset" : (kind == 2 || kind == 4) ? "keyboardKeyEvent" : "keyboardKey",
                kind == 3 ? "keyboardReset()V"
                        : (kind == 2 || kind == 4) ? "keyboardKeyEvent(Ljava/lang/String;ZZ)V"
                        : "keyboardKey(Ljava/lang/String;Ljava/util/List;)V", 0);
        this.kind = kind;
    }

    /**
     * Fixes kind 0, the only kind invoke() routes to hideCamera.
     */
    public KeyboardCallbacks(MainActivity mainActivity) {
        super(0, mainActivity, MainActivity.class, "hideCamera", "hideCamera()V", 0);
        this.kind = 0;
    }

    @Override
    public Object invoke() {
        // Kind 0 treats the receiver as MainActivity and hides the camera. Every other kind treats
        // it as DesktopClient and sends a keyboard.event message with event reset through
        // sendMessage.
        switch (this.kind) {
            case 0: {
                MainActivity mainActivity = (MainActivity) this.receiver;
                int i = MainActivity.DEFAULT_SCREEN_FLAG;
                mainActivity.hideCamera();
                return Unit.INSTANCE;
            }
            default: {
                DesktopClient client = (DesktopClient) this.receiver;
                JsonObject message = new JsonObject();
                message.addProperty("type", "keyboard.event");
                message.addProperty("event", "reset");
                client.sendMessage(message);
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(Object keyArg, Object downArg, Object repeatArg) {
        // Both branches forward the key, down flag and repeat flag to sendKeyEvent, so kind makes
        // no difference for this overload.
        switch (this.kind) {
            case 2: {
                String key = (String) keyArg;
                boolean down = (Boolean) downArg;
                boolean repeat = (Boolean) repeatArg;
                ((DesktopClient) this.receiver).sendKeyEvent(key, down, repeat);
                return Unit.INSTANCE;
            }
            default: {
                String key = (String) keyArg;
                boolean down = (Boolean) downArg;
                boolean repeat = (Boolean) repeatArg;
                ((DesktopClient) this.receiver).sendKeyEvent(key, down, repeat);
                return Unit.INSTANCE;
            }
        }
    }

    @Override
    public Object invoke(Object keyArg, Object modifiersArg) {
        // This overload ignores kind: the key and modifier list always go to sendKeyboardEvent on
        // a DesktopClient receiver.
        String key = (String) keyArg;
        List modifiers = (List) modifiersArg;
        ((DesktopClient) this.receiver).sendKeyboardEvent(key, modifiers);
        return Unit.INSTANCE;
    }
}
