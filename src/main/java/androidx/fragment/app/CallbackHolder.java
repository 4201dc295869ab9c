package androidx.fragment.app;

import android.graphics.Bitmap;
import android.util.Log;

import java.io.IOException;

import app.ui.BitmapDelivery;
import app.ui.CallbackTask;
import app.ui.ClientTask;
import app.ui.DesktopClient;
import app.ui.ErrorReporter;
import app.ui.NullDeliveryAction;
import app.ui.RetryOnErrorAction;

import kotlin.jvm.functions.Function1;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The app's own holder for two uses (not the androidx library). Built with one argument it is the
 * USB permission state of AccessoryConnection: owner the key mapper, c the key of the request in
 * flight, d the key that was refused. Built as (client, b, c, kind) it is a DesktopClient HTTP
 * callback: 7 the asset download, 8 a JSON request parsed into class d for handler c, 9 the
 * device status check; every result is posted to the main thread through client.postCallback.
 */
public final class CallbackHolder implements Callback {
    // Responses larger than this are not decoded; DesktopClient.decodeBitmap refuses them too.
    public static final long MAX_ASSET_BYTES = 24L * 1024L * 1024L;

    public final int kind;
    public Object owner;
    public Object first;
    public Object second;

    /** The USB permission state, holding the accessory key mapper. */
    public CallbackHolder(Object mapper) {
        this.kind = 0;
        this.owner = mapper;
    }

    public CallbackHolder(DesktopClient client, Object c, Object d, int kind) {
        this.kind = kind;
        this.owner = client;
        this.first = c;
        this.second = d;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        DesktopClient client = (DesktopClient) this.owner;
        switch (this.kind) {
            case 7:
                client.postCallback(new NullDeliveryAction((Function1) this.first, 1));
                return;
            case 8:
                client.postCallback(new CallbackTask(this.first, 2, e));
                return;
            case 9:
                // The status check could not run: the socket is opened directly.
                client.postCallback(new ClientTask(client, (String) this.first, (String) this.second));
                return;
            default:
                throw new IllegalStateException("CallbackHolder kind " + this.kind + " is not an HTTP callback");
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        DesktopClient client = (DesktopClient) this.owner;
        switch (this.kind) {
            case 7: {
                Function1 callback = (Function1) this.first;
                String assetId = (String) this.second;
                Bitmap bitmap = null;
                try {
                    ResponseBody body = response.body();
                    if (response.isSuccessful() && body != null && body.contentLength() <= MAX_ASSET_BYTES) {
                        bitmap = client.decodeBitmap(body.bytes());
                    }
                } catch (Exception error) {
                    Log.w("WingDeck", "Asset " + assetId + " could not be read", error);
                } finally {
                    response.close();
                }
                // Only a decoded bitmap is cached; a failed download or decode delivers null.
                if (bitmap != null) {
                    client.assetCache.put(assetId, bitmap);
                    client.postCallback(new BitmapDelivery(callback, bitmap, 0));
                } else {
                    client.postCallback(new NullDeliveryAction(callback, 0));
                }
                return;
            }
            case 8: {
                Object handler = this.first;
                Class type = (Class) this.second;
                try {
                    ResponseBody body = response.body();
                    String text = body != null ? body.string() : "";
                    if (!response.isSuccessful()) {
                        client.postCallback(new ClientTask((Function1) handler, response, text));
                        return;
                    }
                    Object value = client.json.fromJson(text, type);
                    if (value == null) {
                        throw new IOException("Empty response from the desktop");
                    }
                    client.postCallback(new CallbackTask(handler, 1, value));
                } catch (IOException error) {
                    client.postCallback(new CallbackTask(handler, 2, error));
                } catch (RuntimeException error) {
                    // A body that is not the expected JSON.
                    client.postCallback(new ErrorReporter((Function1) handler, error, 0));
                } finally {
                    response.close();
                }
                return;
            }
            case 9: {
                int code = response.code();
                response.close();
                // RetryOnErrorAction drops the pairing on 401/403 and otherwise opens the socket.
                client.postCallback(new RetryOnErrorAction(client, (String) this.first, (String) this.second, code));
                return;
            }
            default:
                response.close();
                throw new IllegalStateException("CallbackHolder kind " + this.kind + " is not an HTTP callback");
        }
    }
}
