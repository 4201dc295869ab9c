/*
 * A tagged holder that plays one of several roles: each constructor sets the final kind and fills
 * the two untyped slots, primary and secondary, and each method casts those slots to the one role
 * it serves. The roles include an encrypted string store over private SharedPreferences, where
 * putString writes, getString reads and deriveSecureKey supplies the keys for the format used
 * below API 23. Other roles are Premium and reward requests whose HTTP replies come back through
 * onResponse and onFailure, a WebSocket listener that forwards every socket event to a
 * DesktopClient, an icon painter that reuses one Paint and one Path, and a growable int table with
 * insert and remove offsets. A holder must be built with the constructor for its role before its
 * methods are called, because a mismatched slot fails at the first cast. It also picks object
 * constructors for a TypeToken and holds gradient stops or an animation.
 */
package app.core;

import android.animation.Animator;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.content.res.XmlResourceParser;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.Selection;
import android.util.Base64;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;
import android.util.Xml;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import androidx.emoji2.text.EmojiSpan;
import androidx.fragment.app.SharedSteps;

import factories.ConstructorFactory;

import widgets.AnimatedViewHolder;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.RewardEntitlement;

import animation.DiscoveryProtocol;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.net.ProtocolException;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ConcurrentNavigableMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.ArrayDeque;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import okhttp3.ResponseBody;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okio.ByteString;

import kotlin.io.CloseableKt;

import security.SecureStore;

import app.ui.CallbackAdapter;
import app.ui.CallbackRunnable;
import app.ui.CallbackTask;
import app.ui.SocketEventTask;
import app.ui.MediaPacket;
import app.ui.ClientConnectTask;
import app.ui.DesktopClient;
import app.ui.RequestCallback;
import app.ui.MonetizationController;
import app.ui.RewardClient;

import kotlin.Pair;
import kotlin.Result.Failure;
import kotlin.ResultKt;
import kotlin.TuplesKt;
import kotlin.collections.ArraysKt;
import kotlin.collections.MapsKt;
import kotlin.Unit;

import app.util.Results;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import com.google.gson.Gson;
import com.google.gson.JsonIOException;
import com.google.gson.internal.$Gson$Types;
import com.google.gson.internal.LinkedTreeMap;
import com.google.gson.internal.ObjectConstructor;
import com.google.gson.internal.UnsafeAllocator;
import com.google.gson.internal.reflect.ReflectionHelper;
import com.google.gson.reflect.TypeToken;

import androidx.collection.SimpleArrayMap;
import androidx.collection.LongSparseArray;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Because it extends WebSocketListener and implements OkHttp's Callback, one instance can be
 * handed straight to OkHttp as a socket listener or as the callback of an enqueued call. The kind
 * tag, not the Java type, decides which of those roles an instance can actually serve.
 */
public final class StateHolder extends WebSocketListener implements Callback, MonetizationController {
    /**
     * Each constructor sets it once. onFailure, onResponse and toString switch on it, and every
     * other method assumes the caller picked an instance built for that method.
     */
    public final int kind;
    /**
     * Its content depends on the constructor: a Path, SharedPreferences, a LongSparseArray, a
     * RewardClient, the socket token and so on. Methods cast it without checking, so an instance
     * built for another role fails with ClassCastException at the first cast.
     */
    public Object primary;
    /**
     * This slot is paired with primary and holds, for example, the Paint for drawing, the int
     * table for offsets, or the DesktopClient for the socket. ensureIntCapacity replaces it with a
     * larger array when the table grows.
     */
    public Object secondary;

    /**
     * Leaves primary and secondary null; the boolean is not read.
     */
    public StateHolder(int kind, boolean unused) {
        this.kind = kind;
    }

    /**
     * Passes bounds.top as the origin to SharedSteps.yAtFraction. drawIcon uses it for the
     * vertical coordinates of arcs, ovals and curves, while drawPolyline computes its y values
     * inline as top + height × fraction.
     */
    public static final float mapY(RectF bounds, float fraction) {
        return SharedSteps.yAtFraction(bounds, fraction, bounds.top);
    }

    public static int countWrappedLines(int count, int perLine) {
        int column = 0;
        int lines = 0;
        for (int index = 0; index < count; index++) {
            if (++column == perLine) {
                lines++;
                column = 0;
            } else if (column > perLine) {
                lines++;
                column = 1;
            }
        }
        return column + 1 > perLine ? lines + 1 : lines;
    }

    /**
     * Handler.post queues the action on the main looper even when called from the main thread, so
     * the action runs later and not inline. The Function0 is handed over inside a
     * CallbackRunnable, the Runnable form that post takes.
     */
    public static void postOnMainThread(Function0 action) {
        new Handler(Looper.getMainLooper()).post(new CallbackRunnable(action, 1));
    }

    /**
     * Removes a whole EmojiSpan instead of one character when the cursor sits at or inside one.
     * forward chooses which edge counts: the span's start for forward deletion, its end for
     * backward deletion. Returns true after deleting, and false when the text is left untouched.
     */
    public static boolean handleSpanDeletion(Editable editable, KeyEvent keyEvent, boolean forward) {
        // Any held modifier skips span handling entirely and returns false.
        if (KeyEvent.metaStateHasNoModifiers(keyEvent.getMetaState())) {
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            // Only a collapsed cursor is handled. -1 means the editable has no selection, and a
            // range selection is left alone.
            if (selectionStart != -1 && selectionEnd != -1 && selectionStart == selectionEnd) {
                EmojiSpan[] spans = editable.getSpans(selectionStart, selectionEnd, EmojiSpan.class);
                if (spans != null && spans.length > 0) {
                    for (EmojiSpan span : spans) {
                        int spanStart = editable.getSpanStart(span);
                        int spanEnd = editable.getSpanEnd(span);
                        // Example: a span covering 4..6 is removed with the cursor at 6 when
                        // forward is false, or at 4 when forward is true. A cursor at 5 removes it
                        // in either direction because it lies strictly inside.
                        if ((forward && spanStart == selectionStart) || ((!forward && spanEnd == selectionStart) || (selectionStart > spanStart && selectionStart < spanEnd))) {
                            // Only the first matching span is deleted; further matches are not
                            // examined in this call.
                            editable.delete(spanStart, spanEnd);
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Draws an oval in a box given as fractions of bounds, using the Paint in holder.secondary.
     * The right and bottom edges are left + width and top + height, so (0.14, 0.14, 0.72, 0.72)
     * spans 0.14 to 0.86 on both axes.
     */
    public static final void drawEllipse(StateHolder holder, Canvas canvas, RectF bounds, float left, float top, float width, float height, boolean fill) {
        Paint paint = (Paint) holder.secondary;
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawOval(new RectF(mapX(bounds, left), mapY(bounds, top), mapX(bounds, left + width), mapY(bounds, top + height)), paint);
        // The style goes back to STROKE after every shape, so later strokes are not filled by
        // accident; drawPolyline does the same.
        paint.setStyle(Paint.Style.STROKE);
    }

    /**
     * Builds a polyline in the shared Path from holder.primary and draws it with the Paint in
     * holder.secondary. Each point is a Pair of Numbers giving fractions of bounds. The Path is
     * reset first, so nothing drawn earlier is kept, and the two slots cannot serve two drawings
     * at once.
     */
    public static final void drawPolyline(StateHolder holder, Canvas canvas, RectF bounds, Pair[] points, boolean close, boolean fill) {
        Path path = (Path) holder.primary;
        Paint paint = (Paint) holder.secondary;
        path.reset();
        int index = 0;
        for (Pair point : points) {
            int next = index + 1;
            // The first point starts the contour with moveTo and each later point adds a straight
            // segment. An empty array leaves the path empty.
            if (index == 0) {
                float x = mapX(bounds, ((Number) point.getFirst()).floatValue());
                float y = ((Number) point.getSecond()).floatValue();
                // Example: top 10, height 80 and fraction 0.5 give y = 80 × 0.5 + 10 = 50.
                path.moveTo(x, bounds.height() * y + bounds.top);
            } else {
                float x = mapX(bounds, ((Number) point.getFirst()).floatValue());
                float y = ((Number) point.getSecond()).floatValue();
                path.lineTo(x, bounds.height() * y + bounds.top);
            }
            index = next;
        }
        // close adds a segment back to the first point, which closed outlines and filled triangles
        // need; open strokes leave it out.
        if (close) {
            path.close();
        }
        paint.setStyle(fill ? Paint.Style.FILL : Paint.Style.STROKE);
        canvas.drawPath(path, paint);
        paint.setStyle(Paint.Style.STROKE);
    }

    // Bit 0x10 of the mask leaves the polyline open.
    public static void drawPolylineMasked(StateHolder holder, Canvas canvas, RectF bounds, Pair[] points, int mask) {
        // Callers pass 32 or 48. 32 & 0x10 is 0, so the shape is closed; 48 & 0x10 is 16, so it
        // stays open. Either way it is stroked, never filled.
        drawPolyline(holder, canvas, bounds, points, (mask & 0x10) == 0, false);
    }

    /**
     * The corner radius is a fraction of the bounds' width, used for both the x and y radii, so
     * corners stay circular even on non-square bounds. Example: width 90 and radius 0.1 give
     * 9-pixel corners. The Paint keeps whatever style it currently has.
     */
    public static final void drawRoundedRect(Canvas canvas, RectF bounds, StateHolder holder, float left, float top, float right, float bottom, float radius) {
        canvas.drawRoundRect(new RectF(mapX(bounds, left), mapY(bounds, top), mapX(bounds, right), mapY(bounds, bottom)),
                bounds.width() * radius, bounds.width() * radius, (Paint) holder.secondary);
    }

    public static void drawRoundedSquare(Canvas canvas, RectF bounds, StateHolder holder, float left, float top, float right, float bottom) {
        // Uses a fixed corner radius of 6% of the bounds' width, so width 90 gives 5.4-pixel
        // corners.
        drawRoundedRect(canvas, bounds, holder, left, top, right, bottom, 0.06F);
    }

    /**
     * The x counterpart of mapY, passing bounds.left as the origin.
     */
    public static final float mapX(RectF bounds, float fraction) {
        return SharedSteps.xAtFraction(bounds, fraction, bounds.left);
    }

    /**
     * Makes index a valid position in the int table held in secondary and fills every new slot
     * with -1, so it reads as unset. The array may be replaced, so callers must re-read secondary
     * afterwards instead of keeping the old reference.
     */
    public void ensureIntCapacity(int index) {
        int[] values = (int[]) this.secondary;
        if (values == null) {
            // First allocation has length max(index, 10) + 1: index 3 gives 11 slots, index 25
            // gives 26.
            int[] created = new int[Math.max(index, 10) + 1];
            this.secondary = created;
            Arrays.fill(created, -1);
            return;
        }
        if (index >= values.length) {
            int length = values.length;
            // Doubles until the length passes index. Example: length 11 with index 30 goes to 22,
            // then 44.
            while (length <= index) {
                length *= 2;
            }
            this.secondary = new int[length];
            // Old values keep their positions; only the new tail, from the old length onward, gets
            // -1.
            System.arraycopy(values, 0, (int[]) this.secondary, 0, values.length);
            int[] grown = (int[]) this.secondary;
            Arrays.fill(grown, values.length, grown.length, -1);
        }
    }

    /**
     * Chooses how instances of key's type are built. A no-arg constructor wins and is made
     * accessible if needed. Otherwise collection and map types get a default implementation, and
     * anything else gets the fallback factory built from rawType and type.
     * This is Gson's ConstructorConstructor.get; the factories are the lambdas it builds, and the
     * accessibility step is gson 2.11's ReflectionHelper.
     */
    public ObjectConstructor constructCollectionOrMap(TypeToken key) {
        Type type = key.getType();
        Class rawType = key.getRawType();
        Map map = (Map) this.secondary;
        if (map.get(type) != null) {
            throw new ClassCastException();
        }
        if (map.get(rawType) != null) {
            throw new ClassCastException();
        }
        ObjectConstructor objectConstructor = null;
        AnimatedViewHolder defaultConstructor = null;
        try {
            // With no arguments, getDeclaredConstructor finds only a no-arg constructor, private
            // ones included. When there is none, it throws NoSuchMethodException, which the catch
            // below absorbs.
            Constructor declaredConstructor = rawType.getDeclaredConstructor();
            if (!declaredConstructor.isAccessible()) {
                ReflectionHelper.makeAccessible(declaredConstructor);
            }
            defaultConstructor = new AnimatedViewHolder(15, declaredConstructor);
        } catch (NoSuchMethodException e) {
            // no no-arg constructor: fall back to the collection and map defaults
        }
        if (defaultConstructor != null) {
            return defaultConstructor;
        }
        // Branch order matters because the interfaces nest: a SortedSet is also a Set, and a
        // ConcurrentNavigableMap is both a ConcurrentMap and a SortedMap, so testing the wider
        // type first would hide the narrower case. Only types without a no-arg constructor get
        // here, such as the interfaces List or Map.
        if (Collection.class.isAssignableFrom(rawType)) {
            if (SortedSet.class.isAssignableFrom(rawType)) {
                objectConstructor = new ConstructorFactory(16);
            } else if (EnumSet.class.isAssignableFrom(rawType)) {
                // Only this branch passes the full generic type on instead of using a bare factory
                // number.
                objectConstructor = new AnimatedViewHolder(16, type);
            } else if (Set.class.isAssignableFrom(rawType)) {
                objectConstructor = new ConstructorFactory(17);
            } else if (Queue.class.isAssignableFrom(rawType)) {
                objectConstructor = new ConstructorFactory(18);
            } else {
                // Any other Collection, such as List or Collection itself, gets factory 19.
                objectConstructor = new ConstructorFactory(19);
            }
        } else if (Map.class.isAssignableFrom(rawType)) {
            if (ConcurrentNavigableMap.class.isAssignableFrom(rawType)) {
                objectConstructor = new ConstructorFactory(20);
            } else if (ConcurrentMap.class.isAssignableFrom(rawType)) {
                objectConstructor = new ConstructorFactory(12);
            } else if (SortedMap.class.isAssignableFrom(rawType)) {
                objectConstructor = new ConstructorFactory(13);
            } else if (type instanceof ParameterizedType
                    && !String.class.isAssignableFrom($Gson$Types.getRawType($Gson$Types.canonicalize(((ParameterizedType) type).getActualTypeArguments()[0])))) {
                objectConstructor = new ConstructorFactory(14);
            } else {
                objectConstructor = new ConstructorFactory(15);
            }
        }
        // A rawType that is neither Collection nor Map leaves objectConstructor null and falls
        // through to the allocator.
        if (objectConstructor != null) {
            return objectConstructor;
        }
        // Last resort for a type with no no-arg constructor: UnsafeAllocator creates the instance
        // without running any constructor, so its fields keep their default values. A failure
        // shows up only when the returned constructor is called, wrapped in a RuntimeException
        // that names the type.
        return () -> {
            try {
                return UnsafeAllocator.INSTANCE.newInstance(rawType);
            } catch (Exception e) {
                throw new RuntimeException("Unable to invoke no-args constructor for " + type + ". Registering an InstanceCreator with Gson for this type may fix this problem.", e);
            }
        };
    }

    /**
     * Reads a value written by putString. There are two stored formats. One is a value with
     * the "legacy-v1:" prefix, written below API 23: Base64 of the IV, the CBC ciphertext and an
     * HMAC. The other is an unprefixed value that SecureStore decrypts on API 23 and later. A
     * missing key, a format the running API level cannot read, or any decoding or verification
     * failure all give null; nothing is thrown.
     */
    public String getString(String key) {
        // primary is the private preferences file opened by the ContextWrapper constructor.
        SharedPreferences preferences = (SharedPreferences) this.primary;
        String stored = preferences.getString(key, null);
        if (stored != null) {
            if (StringsKt.startsWith(stored, "legacy-v1:", false)) {
                // A legacy value is decoded only below API 23.
                if (Build.VERSION.SDK_INT < 23) {
                    String encoded = StringsKt.removePrefix(stored, "legacy-v1:");
                    Object result;
                    try {
                        // The same NO_WRAP flag as the encoder in putString.
                        byte[] decoded = Base64.decode(encoded, Base64.NO_WRAP);
                        // 48 bytes is the 16-byte IV plus the 32-byte HMAC, so a value must be
                        // longer to hold any ciphertext. Example: 64 decoded bytes leave 16 bytes
                        // of ciphertext. Bad Base64 also throws IllegalArgumentException and is
                        // caught below.
                        if (decoded.length <= 48) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        // iv + ciphertext, followed by a 32-byte HMAC
                        byte[] payload = ArraysKt.copyOfRange(decoded, 0, decoded.length - 32);
                        byte[] storedMac = ArraysKt.copyOfRange(decoded, decoded.length - 32, decoded.length);
                        // The MAC covers the IV and ciphertext and is checked with
                        // MessageDigest.isEqual before any decryption, so an altered or truncated
                        // value never reaches the cipher. A key derived from a different package
                        // name or device ID also fails here.
                        Mac mac = Mac.getInstance("HmacSHA256");
                        byte[] authenticationKey = deriveSecureKey("authentication");
                        mac.init(new SecretKeySpec(authenticationKey, "HmacSHA256"));
                        byte[] computedMac = mac.doFinal(payload);
                        if (!MessageDigest.isEqual(computedMac, storedMac)) {
                            throw new IllegalArgumentException("Failed requirement.");
                        }
                        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                        // Only the first 16 bytes of the 32-byte digest are used, giving an
                        // AES-128 key. putString truncates the same way, and the two must
                        // stay in step.
                        byte[] encryptionKey = Arrays.copyOf(deriveSecureKey("encryption"), 16);
                        SecretKeySpec secretKeySpec = new SecretKeySpec(encryptionKey, "AES");
                        // The IV is the first 16 bytes of the payload, the order putString writes.
                        byte[] iv = ArraysKt.copyOfRange(payload, 0, 16);
                        cipher.init(Cipher.DECRYPT_MODE, secretKeySpec, new IvParameterSpec(iv));
                        // doFinal also strips the PKCS5 padding; a padding error throws and is
                        // caught below.
                        byte[] plaintext = cipher.doFinal(ArraysKt.copyOfRange(payload, 16, payload.length));
                        result = new String(plaintext, Charsets.UTF_8);
                    } catch (Throwable th) {
                        // Every failure (bad Base64, a short value, a MAC mismatch or a cipher
                        // error) becomes a Result failure instead of propagating.
                        result = ResultKt.createFailure(th);
                    }
                    // A Failure maps to null; success gives the decoded UTF-8 string.
                    return (String) (!(result instanceof Failure) ? result : null);
                }
                // A legacy value found on API 23 or later is deleted from the preferences and null
                // is returned, because this branch can decode it only below API 23. apply() writes
                // the removal asynchronously.
                preferences.edit().remove(key).apply();
                return null;
            }
            // An unprefixed value goes to SecureStore only on API 23 and later. Below that it
            // stays stored and the method returns null.
            if (Build.VERSION.SDK_INT >= 23) {
                return SecureStore.decrypt(stored);
            }
        }
        return null;
    }

    /**
     * Counts down from the granted ad-free seconds using elapsedRealtime, which ignores wall-clock
     * changes. Example: 600 seconds granted with 125,400 ms elapsed since the sync: integer
     * division gives 125, so 475 remain.
     */
    public long remainingSeconds() {
        RewardClient rewardClient = (RewardClient) this.secondary;
        long remaining = rewardClient.adFreeSeconds - (SystemClock.elapsedRealtime() - rewardClient.syncedAtMillis) / 1000;
        // Clamped at zero once the grant has run out, so callers never see a negative count.
        if (remaining < 0L) {
            return 0L;
        }
        return remaining;
    }

    /**
     * Clears only the SparseIntArray in secondary; for the kind 20 holder, the one in primary
     * keeps its entries.
     */
    public void clearCounts() {
        ((SparseIntArray) this.secondary).clear();
    }

    /**
     * Returns a 32-byte SHA-256 digest over a fixed label, the purpose, the package name and the
     * ANDROID_ID, joined with '|'. Different purposes give separate keys for the HMAC and the
     * cipher. Because the package name and device ID feed the digest, a change in either makes
     * every legacy value fail verification and read as null.
     */
    public byte[] deriveSecureKey(String purpose) throws NoSuchAlgorithmException {
        Context context = (ContextWrapper) this.secondary;
        String androidId = Settings.Secure.getString(context.getContentResolver(), "android_id");
        // A missing ANDROID_ID is replaced by an empty string so that the digest can still be
        // built.
        String deviceId = androidId == null ? "" : androidId;
        MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
        byte[] bytes = ("WingDeck legacy secure store|" + purpose + "|" + context.getPackageName() + "|" + deviceId).getBytes(Charsets.UTF_8);
        return messageDigest.digest(bytes);
    }

    /**
     * Opens count slots at position in the int table and moves later entries up. It does nothing
     * when no table exists yet or when position is past the end. Unless position + count reaches
     * the length, the array is not grown, so the last count entries fall off. Example: with length
     * 10, inserting 2 at 3 moves entries 3..7 to 5..9 and drops 8 and 9. The new slots hold -1.
     * This is RecyclerView's LazySpanLookup.offsetForAddition; the full-span items it then moves need
     * recyclerview's package-private FullSpanItem, and this holder never keeps any.
     */
    public void insertRange(int position, int count) {
        int[] values = (int[]) this.secondary;
        if (values != null && position < values.length) {
            int end = position + count;
            ensureIntCapacity(end);
            int[] resized = (int[]) this.secondary;
            System.arraycopy(resized, position, resized, end, resized.length - position - count);
            Arrays.fill((int[]) this.secondary, position, end, -1);
        }
    }

    /**
     * Closes count slots starting at position. Later entries move down and the freed tail is
     * filled with -1. ensureIntCapacity(end) first makes position + count a valid source index.
     * Example: with length 10, removing 2 at 3 moves 5..9 to 3..7 and sets 8 and 9 to -1.
     * This is LazySpanLookup.offsetForRemoval, likewise without the full-span items.
     */
    public void removeRange(int position, int count) {
        int[] values = (int[]) this.secondary;
        if (values != null && position < values.length) {
            int end = position + count;
            ensureIntCapacity(end);
            int[] resized = (int[]) this.secondary;
            System.arraycopy(resized, end, resized, position, resized.length - position - count);
            int[] shifted = (int[]) this.secondary;
            Arrays.fill(shifted, shifted.length - count, shifted.length, -1);
        }
    }

    /**
     * Writes the format that getString expects. A null value removes the key instead of
     * storing anything. Any exception, checked ones included, is rethrown unchanged through
     * rethrowUnchecked. apply() writes to disk asynchronously.
     */
    public void putString(String key, String value) {
        try {
            SharedPreferences preferences = (SharedPreferences) this.primary;
            // Removing the key means getString then returns null, the same as for a value never
            // stored.
            if (value == null) {
                preferences.edit().remove(key).apply();
                return;
            }
            String stored;
            if (Build.VERSION.SDK_INT >= 23) {
                // On API 23 and later, AES-GCM uses SecureStore's key. init is given no IV, so the
                // cipher picks a fresh random one, which getIV reads back.
                Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
                cipher.init(Cipher.ENCRYPT_MODE, SecureStore.secretKey());
                byte[] iv = cipher.getIV();
                byte[] bytes = value.getBytes(Charsets.UTF_8);
                byte[] ciphertext = cipher.doFinal(bytes);
                // Stored as Base64 of the IV followed by the ciphertext with its GCM tag, without
                // a prefix, so getString routes it to SecureStore.decrypt.
                stored = Base64.encodeToString(ArraysKt.plus(iv, ciphertext), Base64.NO_WRAP);
            } else {
                // A fresh random IV for each write, so storing the same value twice gives
                // different stored strings.
                byte[] iv = new byte[16];
                new SecureRandom().nextBytes(iv);
                Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
                byte[] encryptionKey = Arrays.copyOf(deriveSecureKey("encryption"), 16);
                cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(encryptionKey, "AES"), new IvParameterSpec(iv));
                byte[] bytes = value.getBytes(Charsets.UTF_8);
                byte[] ciphertext = cipher.doFinal(bytes);
                byte[] payload = ArraysKt.plus(iv, ciphertext);
                // The MAC is computed over IV plus ciphertext after encryption and appended last,
                // the order getString verifies. Example: a 5-byte value pads to one 16-byte
                // block, so the stored bytes are 16 + 16 + 32 = 64 before Base64.
                Mac mac = Mac.getInstance("HmacSHA256");
                byte[] authenticationKey = deriveSecureKey("authentication");
                mac.init(new SecretKeySpec(authenticationKey, "HmacSHA256"));
                byte[] payloadMac = mac.doFinal(payload);
                String encoded = Base64.encodeToString(ArraysKt.plus(payload, payloadMac), Base64.NO_WRAP);
                // Only this prefix sends a value down the legacy path in getString; without
                // it the value would be handed to SecureStore.
                stored = "legacy-v1:".concat(encoded);
            }
            preferences.edit().putString(key, stored).apply();
        } catch (Throwable th) {
            throw rethrowUnchecked(th);
        }
    }

    /**
     * Kind 11: the Premium purchase (the buy, upgrade, restore and ads buttons all come here). The
     * store's billing service is asked first; an unpaid answer grants nothing. A paid purchase is
     * only a claim until the reward service has verified it; its answer is then stored like the
     * entitlement check's and the listener is told.
     */
    public void startPurchase() {
        RewardClient rewardClient = (RewardClient) this.secondary;
        // Only a non-null purchaseToken from the billing call leads to the verify request; a null
        // one ends the purchase with nothing sent.
        StoreBilling.purchase(StoreBilling.PREMIUM_PRODUCT_ID, purchaseToken -> {
            if (purchaseToken != null) {
                // The JSON body names this app's package, the product and the token. onResponse
                // maps the package-mismatch and product-mismatch error codes to one shared
                // message.
                String body = rewardClient.encoder.toJson(MapsKt.mapOf(
                        TuplesKt.to("packageName", rewardClient.context.getPackageName()),
                        TuplesKt.to("productId", StoreBilling.PREMIUM_PRODUCT_ID),
                        TuplesKt.to("purchaseToken", purchaseToken)));
                // The answer goes through the same RequestCallback and CallbackAdapter pair as the
                // entitlement request sent by the MainActivity constructor, so both results are
                // handled alike.
                rewardClient.request("v1/subscriptions/google/verify", "POST", body,
                        new RequestCallback(rewardClient, 4, new CallbackAdapter(this, 0)));
            }
            // A Kotlin Function1 must return a value, and Unit.INSTANCE stands for none.
            return Unit.INSTANCE;
        });
    }

    /**
     * Searches from the end for the same instance, marks that slot DELETED and sets garbage
     * instead of shifting the array, which leaves compaction for later. Only the last match is
     * cleared. The container's record, if any, is then removed.
     * This is RecyclerView's ViewInfoStore.removeViewHolder; returning the record to its pool needs
     * recyclerview's package-private InfoRecord.
     */
    public void removeEntry(RecyclerView.ViewHolder holder) {
        LongSparseArray oldChangedHolders = (LongSparseArray) this.primary;
        int index = oldChangedHolders.size() - 1;
        while (index >= 0) {
            // Compares by identity, not equals, so only this exact ViewHolder instance matches.
            if (holder != oldChangedHolders.valueAt(index)) {
                index--;
                continue;
            }
            oldChangedHolders.removeAt(index);
            break;
        }
        ((SimpleArrayMap) this.secondary).remove(holder);
    }

    /**
     * Runs the CallbackTask in primary when one is set. primary is not cleared, so a second call
     * runs the task again.
     */
    public void closeResource() {
        CallbackTask callbackTask = (CallbackTask) this.primary;
        if (callbackTask != null) {
            callbackTask.invoke();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        switch (this.kind) {
            // Reward requests report transport errors to the callback as a failed Outcome. Every
            // other kind is never enqueued as an HTTP callback.
            case 12: {
                Function1 callback = (Function1) this.secondary;
                Object failure = ResultKt.createFailure(e);
                callback.invoke(Results.box(failure));
                return;
            }
        }
    }

    /**
     * For kind 12, turns an HTTP reply into a result for the callback in secondary. A 2xx body is
     * parsed as a RewardEntitlement; anything else becomes an IOException with a readable message.
     * primary is the RewardClient whose Gson instance decodes the body.
     */
    @Override
    public void onResponse(Call call, Response response) {
        switch (this.kind) {
            case 12: {
                int code = response.code();
                Function1 callback = (Function1) this.secondary;
                Gson jsonCodec = ((RewardClient) this.primary).encoder;
                try {
                    ResponseBody body = response.body();
                    String text;
                    // A missing body is read as an empty string, so parsing fails inside the try
                    // blocks instead of meeting null.
                    if (body != null) {
                        text = body.string();
                    } else {
                        text = null;
                    }
                    if (text == null) {
                        text = "";
                    }
                    // Only 200..299 count as success; a 304 or 404 takes the error path.
                    if (!(code >= 200 && code < 300)) {
                        Object parsedError;
                        try {
                            // The error body is expected to be a JSON object with a string "error"
                            // field. An unparseable body, a non-object body or a non-string field
                            // all end as a null error code.
                            Object fromJson = jsonCodec.fromJson(text, Map.class);
                            Object error = ((Map) fromJson).get("error");
                            if (error instanceof String) {
                                parsedError = (String) error;
                            } else {
                                parsedError = null;
                            }
                        } catch (Throwable th) {
                            parsedError = ResultKt.createFailure(th);
                        }
                        String errorCode = (String) (!(parsedError instanceof Failure) ? parsedError : null);
                        // Known error codes map to fixed messages, and both mismatch codes share
                        // one. Status 429 is checked only when the code is none of these, so a 429
                        // naming code_invalid still gets the invalid-code message. Example: status
                        // 500 with {"error":"boom"} gives "Reward service returned 500".
                        String message = "code_already_used".equals(errorCode)
                                ? "This Premium code was already redeemed and cannot be reused"
                                : "code_invalid".equals(errorCode) ? "This code is invalid, expired, or fully used"
                                : "google_verification_unavailable".equals(errorCode)
                                ? "Subscription verification is temporarily unavailable"
                                : "google_verification_not_configured".equals(errorCode)
                                ? "Subscription verification is not configured yet"
                                : !"subscription_package_mismatch".equals(errorCode)
                                && !"subscription_product_mismatch".equals(errorCode)
                                ? code == 429 ? "Too many attempts. Please wait before trying again"
                                : "Reward service returned " + code
                                : "This Google Play purchase does not match WingDeck Premium";
                        Object failure = ResultKt.createFailure(new IOException(message));
                        callback.invoke(Results.box(failure));
                    } else {
                        Object entitlement;
                        try {
                            // A 2xx body that fails to parse is passed on as a failure instead of
                            // being thrown.
                            entitlement = jsonCodec.fromJson(text, RewardEntitlement.class);
                        } catch (Throwable th) {
                            entitlement = ResultKt.createFailure(th);
                        }
                        callback.invoke(Results.box(entitlement));
                    }
                } catch (Throwable th) {
                    // closeFinally closes the response with the exception attached, and the
                    // exception is then rethrown unchanged.
                    CloseableKt.closeFinally(response, th);
                    throw rethrowUnchecked(th);
                }
                // On the normal path, the response is closed only after the callback has run.
                response.close();
                return;
            }
        }
    }

    // Kind 10 is the app's WebSocket listener: secondary is the DesktopClient, primary the token the
    // socket was opened with. Every event is handed to the main thread through postCallback, where
    // the tasks drop it unless this socket and token are still the client's current ones.
    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        DesktopClient desktopClient = (DesktopClient) this.secondary;
        // Open and close share ClientConnectTask and are told apart by the last argument: 0 here,
        // 1 in onClosed.
        desktopClient.postCallback(new ClientConnectTask(desktopClient, webSocket, (String) this.primary, 0));
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        DesktopClient desktopClient = (DesktopClient) this.secondary;
        // Text frames go through SocketEventTask with 2. Binary packets use 1 and failures use 0.
        desktopClient.postCallback(new SocketEventTask(desktopClient, webSocket, (String) this.primary, text, 2));
    }

    @Override
    public void onMessage(WebSocket webSocket, ByteString bytes) {
        // Binary frames carry media packets; a frame that is not one is dropped.
        MediaPacket packet = DiscoveryProtocol.parseMediaFrame(bytes.toByteArray());
        if (packet == null) {
            return;
        }
        DesktopClient desktopClient = (DesktopClient) this.secondary;
        desktopClient.postCallback(new SocketEventTask(desktopClient, webSocket, (String) this.primary, packet, 1));
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        // Answer the desktop's close frame, so that OkHttp finishes the close and calls onClosed.
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        DesktopClient desktopClient = (DesktopClient) this.secondary;
        // OkHttp calls this once the close handshake has finished. The DesktopClient hears about
        // it on the main thread through the same task type as onOpen.
        desktopClient.postCallback(new ClientConnectTask(desktopClient, webSocket, (String) this.primary, 1));
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        // The response, when there is one, tells a refused token (401/403) from a dropped link.
        DesktopClient desktopClient = (DesktopClient) this.secondary;
        // response is null when no HTTP reply arrived, and the task receives it as is.
        desktopClient.postCallback(new SocketEventTask(desktopClient, webSocket, (String) this.primary, response, 0));
    }

    public void dispatchPreCreate(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchPostCreate(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchActivityCreated(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchViewCreated(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchStarted(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchResumed(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchAttached(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchPaused(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchStopped(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchSaveInstanceState(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchViewDestroyed(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchDestroyed(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchDetached(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    public void dispatchCreated(boolean recursive) {
        Iterator iterator = ((CopyOnWriteArrayList) this.secondary).iterator();
        if (iterator.hasNext()) {
            if (iterator.next() != null) {
                throw new ClassCastException();
            }
            if (recursive) {
                throw null;
            }
            throw null;
        }
    }

    // Draws the named icon in the given color, inset by 5% of the bounds.
    public void drawIcon(Canvas canvas, RectF bounds, String icon, int color) {
        // primary is the shared Path and secondary the Paint set up by the kind 14 constructor;
        // every shape below reuses both.
        Path path = (Path) this.primary;
        // The inset uses the width for all four sides. Example: bounds of 100 × 60 shrink by 5 on
        // each side to 90 × 50.
        float inset = bounds.width() * 0.05F;
        RectF area = new RectF(bounds.left + inset, bounds.top + inset, bounds.right - inset, bounds.bottom - inset);
        Paint paint = (Paint) this.secondary;
        paint.setColor(color);
        // The stroke is 8.2% of the inset width, at least 2.2 pixels. Area width 90 gives 7.38;
        // width 20 gives 1.64, which is raised to 2.2.
        paint.setStrokeWidth(Math.max(2.2F, area.width() * 0.082F));
        Paint.Style style = Paint.Style.STROKE;
        // Setting STROKE here resets the FILL style that the pause case leaves behind.
        paint.setStyle(style);
        // Names match exactly and are case-sensitive. An unknown name draws the default rounded
        // square, and a null name throws NullPointerException from the string switch.
        switch (icon) {
            case "volume-up":
            case "volume-down":
            case "volume-mute":
                // Mask 32 closes the speaker outline; the 48 strokes further down stay open.
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.1F, 0.41F), TuplesKt.to(0.29F, 0.41F), TuplesKt.to(0.51F, 0.22F),
                        TuplesKt.to(0.51F, 0.78F), TuplesKt.to(0.29F, 0.59F), TuplesKt.to(0.1F, 0.59F)}, 32);
                // Mute draws a cross and returns before the sound-wave arcs.
                if ("volume-mute".equals(icon)) {
                    drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.66F, 0.36F), TuplesKt.to(0.89F, 0.64F)}, 48);
                    drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.89F, 0.36F), TuplesKt.to(0.66F, 0.64F)}, 48);
                    return;
                }
                path.reset();
                // The arc starts at -48° and sweeps 96° clockwise from the 3 o'clock direction, so
                // it opens to the right and is symmetric about the horizontal center line.
                path.addArc(new RectF(mapX(area, 0.4F), mapY(area, 0.25F), mapX(area, 0.79F), mapY(area, 0.75F)), -48.0F, 96.0F);
                canvas.drawPath(path, paint);
                // Only volume-up adds the wider second arc; volume-down keeps one.
                if ("volume-up".equals(icon)) {
                    path.reset();
                    path.addArc(new RectF(mapX(area, 0.34F), mapY(area, 0.12F), mapX(area, 0.96F), mapY(area, 0.88F)), -48.0F, 96.0F);
                    canvas.drawPath(path, paint);
                }
                return;
            case "sliders":
            case "settings":
                // A ring with a radius of 22% of the width and a filled center dot of 7%, followed
                // by four short ticks at the top, bottom, left and right.
                canvas.drawCircle(mapX(area, 0.5F), mapY(area, 0.5F), area.width() * 0.22F, paint);
                paint.setStyle(Paint.Style.FILL);
                canvas.drawCircle(mapX(area, 0.5F), mapY(area, 0.5F), area.width() * 0.07F, paint);
                paint.setStyle(style);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.06F), TuplesKt.to(0.5F, 0.24F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.76F), TuplesKt.to(0.5F, 0.94F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.06F, 0.5F), TuplesKt.to(0.24F, 0.5F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.76F, 0.5F), TuplesKt.to(0.94F, 0.5F)}, 48);
                return;
            case "circle":
                drawEllipse(this, canvas, area, 0.14F, 0.14F, 0.72F, 0.72F, false);
                return;
            case "eraser":
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.34F, 0.18F), TuplesKt.to(0.82F, 0.44F),
                        TuplesKt.to(0.64F, 0.84F), TuplesKt.to(0.16F, 0.58F)}, 32);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.52F, 0.28F), TuplesKt.to(0.34F, 0.68F)}, 48);
                return;
            case "expand":
            case "fullscreen":
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.12F, 0.36F), TuplesKt.to(0.12F, 0.12F), TuplesKt.to(0.36F, 0.12F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.64F, 0.12F), TuplesKt.to(0.88F, 0.12F), TuplesKt.to(0.88F, 0.36F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.88F, 0.64F), TuplesKt.to(0.88F, 0.88F), TuplesKt.to(0.64F, 0.88F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.36F, 0.88F), TuplesKt.to(0.12F, 0.88F), TuplesKt.to(0.12F, 0.64F)}, 48);
                return;
            case "previous":
            case "next": {
                // previous and next mirror each other. next puts the triangle's flat edge at 0.25,
                // its tip at 0.68 and the bar at 0.76; previous uses 0.75, 0.32 and 0.24.
                boolean next = "next".equals(icon);
                float edgeX = next ? 0.25F : 0.75F;
                float tipX = next ? 0.68F : 0.32F;
                // The triangle is closed and filled, and drawPolyline sets the style back to
                // STROKE afterwards.
                drawPolyline(this, canvas, area, new Pair[]{TuplesKt.to(edgeX, 0.22F), TuplesKt.to(tipX, 0.5F), TuplesKt.to(edgeX, 0.78F)}, true, true);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(next ? 0.76F : 0.24F, 0.22F), TuplesKt.to(next ? 0.76F : 0.24F, 0.78F)}, 48);
                return;
            }
            case "layers":
            case "group":
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.12F, 0.34F), TuplesKt.to(0.5F, 0.13F),
                        TuplesKt.to(0.88F, 0.34F), TuplesKt.to(0.5F, 0.55F)}, 32);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.14F, 0.53F), TuplesKt.to(0.5F, 0.74F), TuplesKt.to(0.86F, 0.53F)}, 48);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.14F, 0.7F), TuplesKt.to(0.5F, 0.9F), TuplesKt.to(0.86F, 0.7F)}, 48);
                return;
            case "lyrics":
                drawRoundedRect(canvas, area, this, 0.12F, 0.18F, 0.88F, 0.72F, 0.1F);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.31F, 0.72F), TuplesKt.to(0.24F, 0.88F), TuplesKt.to(0.49F, 0.72F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.29F, 0.38F), TuplesKt.to(0.71F, 0.38F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.29F, 0.53F), TuplesKt.to(0.61F, 0.53F)}, 48);
                return;
            case "search":
            case "zoom-in":
            case "zoom-out":
                drawEllipse(this, canvas, area, 0.13F, 0.12F, 0.56F, 0.56F, false);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.62F, 0.62F), TuplesKt.to(0.87F, 0.87F)}, 48);
                // Search stops after the lens and handle. Both zoom icons add a horizontal bar,
                // and zoom-in adds a vertical one to make a plus.
                if (!"search".equals(icon)) {
                    drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.27F, 0.4F), TuplesKt.to(0.55F, 0.4F)}, 48);
                    if ("zoom-in".equals(icon)) {
                        drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.41F, 0.26F), TuplesKt.to(0.41F, 0.54F)}, 48);
                        return;
                    }
                }
                return;
            case "select":
            case "square":
            case "frame":
                // square gets 3% corners; select and frame get 1%.
                drawRoundedRect(canvas, area, this, 0.15F, 0.15F, 0.85F, 0.85F, "square".equals(icon) ? 0.03F : 0.01F);
                return;
            case "stream":
                // A filled center dot, then two right-facing 98° arcs at growing radii.
                drawEllipse(this, canvas, area, 0.42F, 0.42F, 0.16F, 0.16F, true);
                path.reset();
                path.addArc(new RectF(mapX(area, 0.24F), mapY(area, 0.24F), mapX(area, 0.76F), mapY(area, 0.76F)), -49.0F, 98.0F);
                canvas.drawPath(path, paint);
                path.reset();
                path.addArc(new RectF(mapX(area, 0.08F), mapY(area, 0.08F), mapX(area, 0.92F), mapY(area, 0.92F)), -49.0F, 98.0F);
                canvas.drawPath(path, paint);
                return;
            case "palette":
                // The outline is five cubic curves that start and end at (0.5, 0.14) and are then
                // closed; four filled dots sit inside.
                path.reset();
                path.moveTo(mapX(area, 0.5F), mapY(area, 0.14F));
                path.cubicTo(mapX(area, 0.74F), mapY(area, 0.14F), mapX(area, 0.86F), mapY(area, 0.28F),
                        mapX(area, 0.86F), mapY(area, 0.46F));
                path.cubicTo(mapX(area, 0.86F), mapY(area, 0.64F), mapX(area, 0.8F), mapY(area, 0.86F),
                        mapX(area, 0.68F), mapY(area, 0.86F));
                path.cubicTo(mapX(area, 0.58F), mapY(area, 0.86F), mapX(area, 0.52F), mapY(area, 0.76F),
                        mapX(area, 0.42F), mapY(area, 0.84F));
                path.cubicTo(mapX(area, 0.32F), mapY(area, 0.9F), mapX(area, 0.14F), mapY(area, 0.78F),
                        mapX(area, 0.14F), mapY(area, 0.58F));
                path.cubicTo(mapX(area, 0.14F), mapY(area, 0.3F), mapX(area, 0.3F), mapY(area, 0.14F),
                        mapX(area, 0.5F), mapY(area, 0.14F));
                path.close();
                canvas.drawPath(path, paint);
                drawEllipse(this, canvas, area, 0.66F, 0.52F, 0.1F, 0.1F, true);
                drawEllipse(this, canvas, area, 0.3F, 0.32F, 0.08F, 0.08F, true);
                drawEllipse(this, canvas, area, 0.48F, 0.26F, 0.08F, 0.08F, true);
                drawEllipse(this, canvas, area, 0.68F, 0.32F, 0.08F, 0.08F, true);
                return;
            case "forward":
            case "back": {
                // forward points right and back points left; the only difference is that the x
                // values of the three points are swapped.
                boolean forward = "forward".equals(icon);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(forward ? 0.3F : 0.7F, 0.15F), TuplesKt.to(forward ? 0.7F : 0.3F, 0.5F),
                        TuplesKt.to(forward ? 0.3F : 0.7F, 0.85F)}, 48);
                return;
            }
            case "scissors":
                canvas.drawCircle(mapX(area, 0.21F), mapY(area, 0.71F), area.width() * 0.13F, paint);
                canvas.drawCircle(mapX(area, 0.21F), mapY(area, 0.29F), area.width() * 0.13F, paint);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.3F, 0.35F), TuplesKt.to(0.86F, 0.76F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.3F, 0.65F), TuplesKt.to(0.86F, 0.24F)}, 48);
                return;
            case "collapse":
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.24F, 0.36F), TuplesKt.to(0.5F, 0.64F), TuplesKt.to(0.76F, 0.36F)}, 48);
                return;
            case "pointer":
            case "hand":
            case "move":
                // Three names share one closed seven-point outline.
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.22F, 0.1F), TuplesKt.to(0.75F, 0.54F), TuplesKt.to(0.49F, 0.59F),
                        TuplesKt.to(0.64F, 0.87F), TuplesKt.to(0.5F, 0.94F), TuplesKt.to(0.35F, 0.64F), TuplesKt.to(0.2F, 0.82F)},
                        32);
                return;
            case "gamepad":
                // A closed body of six cubic curves, then a plus-shaped pad on the left and two
                // filled buttons on the right.
                path.reset();
                path.moveTo(mapX(area, 0.25F), mapY(area, 0.28F));
                path.cubicTo(mapX(area, 0.15F), mapY(area, 0.3F), mapX(area, 0.08F), mapY(area, 0.56F),
                        mapX(area, 0.1F), mapY(area, 0.76F));
                path.cubicTo(mapX(area, 0.15F), mapY(area, 0.9F), mapX(area, 0.25F), mapY(area, 0.73F),
                        mapX(area, 0.34F), mapY(area, 0.69F));
                path.cubicTo(mapX(area, 0.44F), mapY(area, 0.61F), mapX(area, 0.56F), mapY(area, 0.61F),
                        mapX(area, 0.66F), mapY(area, 0.69F));
                path.cubicTo(mapX(area, 0.75F), mapY(area, 0.73F), mapX(area, 0.85F), mapY(area, 0.9F),
                        mapX(area, 0.9F), mapY(area, 0.76F));
                path.cubicTo(mapX(area, 0.92F), mapY(area, 0.56F), mapX(area, 0.85F), mapY(area, 0.3F),
                        mapX(area, 0.75F), mapY(area, 0.28F));
                path.cubicTo(mapX(area, 0.59F), mapY(area, 0.2F), mapX(area, 0.41F), mapY(area, 0.2F),
                        mapX(area, 0.25F), mapY(area, 0.28F));
                path.close();
                canvas.drawPath(path, paint);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.25F, 0.48F), TuplesKt.to(0.43F, 0.48F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.34F, 0.39F), TuplesKt.to(0.34F, 0.57F)}, 48);
                drawEllipse(this, canvas, area, 0.67F, 0.38F, 0.1F, 0.1F, true);
                drawEllipse(this, canvas, area, 0.78F, 0.49F, 0.1F, 0.1F, true);
                return;
            case "app":
            case "monitor":
                drawRoundedRect(canvas, area, this, 0.1F, 0.16F, 0.9F, 0.78F, 0.06F);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.1F, 0.34F), TuplesKt.to(0.9F, 0.34F)}, 48);
                // monitor adds a stand; app stops after the title bar line.
                if ("monitor".equals(icon)) {
                    drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.78F), TuplesKt.to(0.5F, 0.9F)}, 48);
                    drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.32F, 0.9F), TuplesKt.to(0.68F, 0.9F)}, 48);
                    return;
                }
                return;
            case "mic":
                drawRoundedRect(canvas, area, this, 0.34F, 0.1F, 0.66F, 0.62F, 0.16F);
                path.reset();
                // A sweep from 0 to 180 degrees clockwise from 3 o'clock covers the lower half,
                // forming a cradle under the capsule.
                path.addArc(new RectF(mapX(area, 0.2F), mapY(area, 0.2F), mapX(area, 0.8F), mapY(area, 0.8F)), 0.0F, 180.0F);
                canvas.drawPath(path, paint);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.8F), TuplesKt.to(0.5F, 0.92F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.34F, 0.92F), TuplesKt.to(0.66F, 0.92F)}, 48);
                return;
            case "new":
                drawRoundedRect(canvas, area, this, 0.2F, 0.12F, 0.8F, 0.88F, 0.04F);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.34F), TuplesKt.to(0.5F, 0.68F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.33F, 0.51F), TuplesKt.to(0.67F, 0.51F)}, 48);
                return;
            case "pen":
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.76F, 0.14F), TuplesKt.to(0.46F, 0.46F)}, 48);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.46F, 0.46F), TuplesKt.to(0.22F, 0.78F), TuplesKt.to(0.38F, 0.84F),
                        TuplesKt.to(0.58F, 0.54F)}, 32);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.22F, 0.78F), TuplesKt.to(0.36F, 0.64F)}, 48);
                return;
            case "web":
                canvas.drawCircle(mapX(area, 0.5F), mapY(area, 0.5F), area.width() * 0.37F, paint);
                canvas.drawOval(new RectF(mapX(area, 0.32F), mapY(area, 0.13F), mapX(area, 0.68F), mapY(area, 0.87F)), paint);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.14F, 0.5F), TuplesKt.to(0.86F, 0.5F)}, 48);
                return;
            case "copy":
                drawRoundedSquare(canvas, area, this, 0.28F, 0.27F, 0.84F, 0.85F);
                drawRoundedSquare(canvas, area, this, 0.13F, 0.13F, 0.69F, 0.71F);
                return;
            case "crop":
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.24F, 0.1F), TuplesKt.to(0.24F, 0.72F), TuplesKt.to(0.86F, 0.72F)}, 48);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.1F, 0.28F), TuplesKt.to(0.72F, 0.28F), TuplesKt.to(0.72F, 0.9F)}, 48);
                return;
            case "play":
                // A closed, filled triangle pointing right.
                drawPolyline(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.3F, 0.17F), TuplesKt.to(0.82F, 0.5F), TuplesKt.to(0.3F, 0.83F)}, true, true);
                return;
            case "redo":
            case "undo": {
                // redo and undo mirror the x values of the arrowhead and the curve. The curve
                // starts near the arrowhead's tip and bends across to the far side.
                boolean redo = "redo".equals(icon);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(redo ? 0.61F : 0.39F, 0.19F),
                        TuplesKt.to(redo ? 0.84F : 0.16F, 0.4F), TuplesKt.to(redo ? 0.61F : 0.39F, 0.61F)}, 48);
                path.reset();
                path.moveTo(mapX(area, redo ? 0.82F : 0.18F), mapY(area, 0.4F));
                path.cubicTo(mapX(area, 0.5F), mapY(area, 0.3F), mapX(area, redo ? 0.17F : 0.83F),
                        mapY(area, 0.47F), mapX(area, redo ? 0.17F : 0.83F), mapY(area, 0.79F));
                canvas.drawPath(path, paint);
                return;
            }
            case "save":
                drawRoundedSquare(canvas, area, this, 0.15F, 0.12F, 0.85F, 0.88F);
                drawRoundedRect(canvas, area, this, 0.29F, 0.12F, 0.71F, 0.38F, 0.02F);
                drawRoundedRect(canvas, area, this, 0.28F, 0.58F, 0.72F, 0.88F, 0.03F);
                return;
            case "type":
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.16F, 0.2F), TuplesKt.to(0.84F, 0.2F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.2F), TuplesKt.to(0.5F, 0.82F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.31F, 0.82F), TuplesKt.to(0.69F, 0.82F)}, 48);
                return;
            case "brush":
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.72F, 0.14F), TuplesKt.to(0.5F, 0.38F)}, 48);
                path.reset();
                path.moveTo(mapX(area, 0.52F), mapY(area, 0.36F));
                path.lineTo(mapX(area, 0.38F), mapY(area, 0.5F));
                path.cubicTo(mapX(area, 0.34F), mapY(area, 0.62F), mapX(area, 0.24F), mapY(area, 0.72F),
                        mapX(area, 0.2F), mapY(area, 0.82F));
                path.cubicTo(mapX(area, 0.3F), mapY(area, 0.86F), mapX(area, 0.44F), mapY(area, 0.76F),
                        mapX(area, 0.48F), mapY(area, 0.66F));
                path.lineTo(mapX(area, 0.64F), mapY(area, 0.48F));
                path.close();
                canvas.drawPath(path, paint);
                return;
            case "close":
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.23F, 0.23F), TuplesKt.to(0.77F, 0.77F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.77F, 0.23F), TuplesKt.to(0.23F, 0.77F)}, 48);
                return;
            case "magic":
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.18F, 0.82F), TuplesKt.to(0.6F, 0.4F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.74F, 0.12F), TuplesKt.to(0.74F, 0.32F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.64F, 0.22F), TuplesKt.to(0.84F, 0.22F)}, 48);
                drawEllipse(this, canvas, area, 0.34F, 0.24F, 0.05F, 0.05F, true);
                drawEllipse(this, canvas, area, 0.78F, 0.44F, 0.05F, 0.05F, true);
                return;
            case "paste":
                drawRoundedSquare(canvas, area, this, 0.2F, 0.22F, 0.8F, 0.89F);
                drawRoundedSquare(canvas, area, this, 0.34F, 0.12F, 0.66F, 0.32F);
                return;
            case "pause":
                // Two filled bars drawn directly on the canvas, with corners of 4% of the width.
                // The style stays FILL until the next drawIcon call resets it.
                paint.setStyle(Paint.Style.FILL);
                canvas.drawRoundRect(new RectF(mapX(area, 0.24F), mapY(area, 0.17F), mapX(area, 0.42F), mapY(area, 0.83F)),
                        area.width() * 0.04F, area.width() * 0.04F, paint);
                canvas.drawRoundRect(new RectF(mapX(area, 0.58F), mapY(area, 0.17F), mapX(area, 0.76F), mapY(area, 0.83F)),
                        area.width() * 0.04F, area.width() * 0.04F, paint);
                return;
            case "stamp":
                drawEllipse(this, canvas, area, 0.42F, 0.14F, 0.16F, 0.16F, false);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.5F, 0.3F), TuplesKt.to(0.5F, 0.52F)}, 48);
                drawPolylineMasked(this, canvas, area, new Pair[]{TuplesKt.to(0.24F, 0.52F), TuplesKt.to(0.76F, 0.52F)}, 48);
                drawRoundedRect(canvas, area, this, 0.2F, 0.62F, 0.8F, 0.82F, 0.04F);
                return;
            case "video":
                drawRoundedSquare(canvas, area, this, 0.14F, 0.24F, 0.66F, 0.76F);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.66F, 0.39F), TuplesKt.to(0.88F, 0.27F),
                        TuplesKt.to(0.88F, 0.73F), TuplesKt.to(0.66F, 0.61F)}, 32);
                return;
            case "keyboard":
                drawRoundedRect(canvas, area, this, 0.09F, 0.2F, 0.91F, 0.8F, 0.07F);
                // Two rows of five keys, each 0.07 square and spaced 0.14 apart. Example: row 1,
                // column 4 gives keyX 0.56 and keyY 0.19, so the key spans x 0.73 to 0.80 and y
                // 0.50 to 0.57.
                for (int row = 0; row < 2; row++) {
                    for (int column = 0; column < 5; column++) {
                        float keyX = column * 0.14F;
                        float keyY = row * 0.19F;
                        drawRoundedRect(canvas, area, this, keyX + 0.17F, keyY + 0.31F, keyX + 0.24F, keyY + 0.38F, 0.01F);
                    }
                }
                // A wide space bar below the keys.
                drawRoundedRect(canvas, area, this, 0.31F, 0.68F, 0.69F, 0.74F, 0.01F);
                return;
            case "comment":
                drawRoundedRect(canvas, area, this, 0.1F, 0.15F, 0.9F, 0.73F, 0.1F);
                drawPolylineMasked(this, canvas, area,
                        new Pair[]{TuplesKt.to(0.32F, 0.73F), TuplesKt.to(0.2F, 0.9F), TuplesKt.to(0.53F, 0.73F)}, 48);
                return;
            default:
                // Fallback for any icon name not listed above.
                drawRoundedRect(canvas, area, this, 0.14F, 0.14F, 0.86F, 0.86F, 0.08F);
                return;
        }
    }

    @Override
    public String toString() {
        // Only kind 6 prints the map in secondary; every other kind uses Object's default.
        switch (this.kind) {
            case 6:
                return ((Map) this.secondary).toString();
            default:
                return super.toString();
        }
    }

    /**
     * General form: stores whatever the caller passes in both slots. The kind must match what
     * later calls will cast them to.
     */
    public StateHolder(Object primary, int kind, Object secondary) {
        this.kind = kind;
        this.primary = primary;
        this.secondary = secondary;
    }

    /**
     * Same as the general form but with secondary first; the boolean is not read.
     */
    public StateHolder(Object secondary, Object primary, int kind, boolean unused) {
        this.kind = kind;
        this.secondary = secondary;
        this.primary = primary;
    }

    /**
     * Kind 11 stores the RewardClient and sends the entitlement GET at once, so constructing one
     * starts a network request. primary stays null.
     */
    public StateHolder(MainActivity activity, RewardClient rewardClient) {
        this.kind = 11;
        this.secondary = rewardClient;
        CallbackAdapter callbackAdapter = new CallbackAdapter(this, 0);
        rewardClient.request("v1/entitlement", "GET", null, new RequestCallback(rewardClient, 4, callbackAdapter));
    }

    public StateHolder(ContextWrapper context) {
        this.kind = 13;
        this.secondary = context;
        // These preferences back getString and putString, and
        // the context backs deriveSecureKey. Renaming the file would leave existing values
        // unreachable.
        this.primary = context.getSharedPreferences("control_pad_secure", Context.MODE_PRIVATE);
    }

    /**
     * Kind 14 builds the drawing tools. Kind 20 holds two empty SparseIntArrays. Kind 23 holds the
     * map and LongSparseArray that removeEntry uses. Any other kind gets a shared empty map in
     * secondary and null in primary.
     */
    public StateHolder(int kind) {
        this.kind = kind;
        switch (kind) {
            case 14: {
                // The round caps and joins and the shared Path
                // are what drawIcon and the shape helpers draw with.
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setStyle(Paint.Style.STROKE);
                paint.setStrokeCap(Paint.Cap.ROUND);
                paint.setStrokeJoin(Paint.Join.ROUND);
                this.secondary = paint;
                this.primary = new Path();
                return;
            }
            case 20:
                this.secondary = new SparseIntArray();
                this.primary = new SparseIntArray();
                return;
            case 23:
                this.secondary = new SimpleArrayMap();
                this.primary = new LongSparseArray();
                return;
            default: {
                // Collections.EMPTY_MAP cannot be modified, so putting into it throws
                // UnsupportedOperationException.
                this.secondary = Collections.EMPTY_MAP;
                return;
            }
        }
    }

    /**
     * Kind 4 keeps the FragmentManager in primary and a new, empty CopyOnWriteArrayList in
     * secondary, the list that the dispatch methods iterate.
     */
    public StateHolder(FragmentManager manager) {
        this.kind = 4;
        this.secondary = new CopyOnWriteArrayList<>();
        this.primary = manager;
    }

    /**
     * Kind 8 keeps the Runnable in secondary and a new, empty CopyOnWriteArrayList in primary.
     */
    public StateHolder(Runnable runnable) {
        this.kind = 8;
        this.primary = new CopyOnWriteArrayList<>();
        this.secondary = runnable;
    }

    /**
     * Kind 0 holds gradient stops: colors go to secondary as ints and positions to primary as
     * floats, index by index. positions needs at least as many entries as colors; a shorter list
     * throws IndexOutOfBoundsException, and a null element throws NullPointerException on
     * unboxing. Extra positions are ignored.
     */
    public StateHolder(ArrayList colors, ArrayList positions) {
        this.kind = 0;
        int size = colors.size();
        this.secondary = new int[size];
        this.primary = new float[size];
        for (int index = 0; index < size; index++) {
            ((int[]) this.secondary)[index] = (Integer) colors.get(index);
            ((float[]) this.primary)[index] = (Float) positions.get(index);
        }
    }

    /**
     * Two stops, at 0 and 1.
     */
    public StateHolder(int startColor, int endColor) {
        this.kind = 0;
        this.secondary = new int[]{startColor, endColor};
        this.primary = new float[]{0.0F, 1.0F};
    }

    /**
     * Three stops, with the center color at 0.5.
     */
    public StateHolder(int startColor, int centerColor, int endColor) {
        this.kind = 0;
        this.secondary = new int[]{startColor, centerColor, endColor};
        this.primary = new float[]{0.0F, 0.5F, 1.0F};
    }

    /**
     * Kind 3 holds either an Animation in secondary or an Animator in primary, and the other slot
     * is null.
     */
    public StateHolder(Animation animation) {
        this.kind = 3;
        this.secondary = animation;
        this.primary = null;
    }

    public StateHolder(Animator animator) {
        this.kind = 3;
        this.secondary = null;
        this.primary = animator;
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast is unchecked and erased, so it does nothing at run time and the original
        // throwable, checked or not, propagates. The RuntimeException return type only lets
        // callers write throw rethrowUnchecked(th), so the compiler sees that path end.
        throw (T) thrown;
    }
}
