package app.ui;

import android.content.Context;

import app.core.StateHolder;
import app.util.Results;

import com.ralvovan.controlpad.MainActivity;
import com.ralvovan.controlpad.WingDeckApplication;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * The redeem dialog's result callback: hands the answer to the reward holder (CallbackAdapter mode
 * 2, which refreshes the modes header) and, when the redemption failed, shows the app's message
 * for it, as the dialog closed when the code was sent.
 */
public final class MonetizationCallback implements Function1 {
    public final StateHolder holder;
    public final CallbackAdapter next;

    public MonetizationCallback(StateHolder holder, int mode) {
        this.holder = holder;
        this.next = new CallbackAdapter(holder, mode);
    }

    @Override
    public final Object invoke(Object result) {
        next.invoke(result);
        Throwable error = Results.exceptionOrNull(result);
        if (error != null) {
            Context context = ((RewardClient) holder.secondary).context;
            StateHolder.postOnMainThread(() -> {
                MainActivity activity = context instanceof WingDeckApplication ? ((WingDeckApplication) context).mainActivity : null;
                if (activity != null) {
                    activity.showMessage("Redeem Premium Code", error.getMessage());
                }
                return Unit.INSTANCE;
            });
        }
        return Unit.INSTANCE;
    }
}
