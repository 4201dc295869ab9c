/*
 * Handles clicks on the main activity's header and dialog controls, with the action picked by
 * kind. Kinds 0 to 8 come from the header constructor and act through the owning panel: they start
 * a purchase, open the privacy or code-redemption dialog, or run a panel action. Kind 9 validates
 * the manual pairing form, records an analytics event and asks the desktop client to pair over
 * every usable address. Kind 10 validates a premium code from the redemption dialog, claims the
 * redeeming flag and posts the code to the redemption endpoint.
 */
package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import animation.DiscoveryProtocol;
import app.core.StateHolder;
import com.ralvovan.controlpad.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

import app.util.Results;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

/**
 * One listener class for several header controls; kind picks the action, and kinds 0, 2, 4 and 5
 * all start the purchase.
 * Kind 9 handles the manual pairing dialog, kind 10 the premium code redemption dialog.
 */
public final class DialogClickListener implements View.OnClickListener {
    public final int kind;
    /**
     * Set only by the header constructor; null for kinds 9 and 10.
     */
    public final HeaderPanel owner;
    /**
     * The EditText read by kinds 9 and 10: the address field for kind 9 and the code field for
     * kind 10. It is null for header kinds.
     */
    public final EditText codeInput;
    /**
     * Taken from the panel for header kinds and passed in directly for kinds 9 and 10.
     */
    public final MainActivity activity;
    /**
     * Holds the AlertDialog in kind 10 and the code EditText in kind 9. The casts in onClick rely
     * on this pairing.
     */
    public final KeyEvent.Callback target;

    /**
     * Header constructor: kinds 0 to 8 use only the panel and its activity, so the dialog fields
     * stay null.
     */
    public DialogClickListener(HeaderPanel headerPanel, int i) {
        this.kind = i;
        this.owner = headerPanel;
        this.codeInput = null;
        this.activity = headerPanel.activity;
        this.target = null;
    }

    public DialogClickListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity) {
        this.kind = 10;
        this.owner = null;
        this.codeInput = editText;
        this.activity = mainActivity;
        this.target = alertDialog;
    }

    /**
     * The address field is stored in codeInput and the six-digit code field in target.
     */
    public DialogClickListener(MainActivity mainActivity, EditText addressField, EditText codeField) {
        this.kind = 9;
        this.owner = null;
        this.activity = mainActivity;
        this.codeInput = addressField;
        this.target = codeField;
    }

    @Override // android.view.View.OnClickListener
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                HeaderPanel headerPanel = this.owner;
                MonetizationController monetizationController = headerPanel.monetization;
                monetizationController.startPurchase();
                break;
            case 1:
                HeaderPanel headerPanel2 = this.owner;
                MainActivity mainActivity = headerPanel2.activity;
                mainActivity.getClass();
                // Shows two privacy options. SettingsDialogListener with kind 5 receives the
                // chosen item, and Cancel just closes the dialog.
                new AlertDialog.Builder(mainActivity).setTitle("Privacy").setItems(new String[]{"Clipboard Sharing", "Anonymous Analytics"}, new SettingsDialogListener(mainActivity, 5)).setNegativeButton("Cancel", null).show();
                break;
            case 2:
                HeaderPanel headerPanel3 = this.owner;
                MonetizationController monetizationController2 = headerPanel3.monetization;
                monetizationController2.startPurchase();
                break;
            case 3:
                HeaderPanel headerPanel4 = this.owner;
                MainActivity mainActivity2 = headerPanel4.activity;
                mainActivity2.getClass();
                EditText editText = new EditText(mainActivity2);
                editText.setHint("XXXXX-XXXXX-XXXXX-XXXXX");
                Context context = editText.getContext();
                Intrinsics.checkNotNullExpressionValue(context, "getContext(...)");
                editText.setTypeface(DiscoveryProtocol.getInputTypeface(context));
                editText.setSingleLine(true);
                editText.setInputType(528385);
                editText.setImeOptions(6);
                editText.setSelectAllOnFocus(true);
                // Redeem gets no click listener here; the DialogShowListener set next receives the
                // dialog, the field and the activity once the dialog is shown.
                AlertDialog alertDialogCreate = new AlertDialog.Builder(mainActivity2).setTitle("Redeem Premium Code").setMessage("Enter the code exactly as provided. Premium time is verified securely online.").setView(editText).setNegativeButton("Cancel", null).setPositiveButton("Redeem", null).create();
                // The show listener has to be set before show() for it to fire.
                alertDialogCreate.setOnShowListener(new DialogShowListener(alertDialogCreate, editText, mainActivity2));
                alertDialogCreate.show();
                editText.requestFocus();
                break;
            case 4:
                HeaderPanel headerPanel5 = this.owner;
                MonetizationController monetizationController3 = headerPanel5.monetization;
                monetizationController3.startPurchase();
                break;
            case 5:
                HeaderPanel headerPanel6 = this.owner;
                MonetizationController monetizationController4 = headerPanel6.monetization;
                monetizationController4.startPurchase();
                break;
            case 6:
                HeaderPanel headerPanel7 = this.owner;
                // Kinds 6, 7 and 8 only run the matching action stored on the panel.
                headerPanel7.checkUpdateAction.invoke();
                break;
            case 7:
                HeaderPanel headerPanel8 = this.owner;
                headerPanel8.exitDemoAction.invoke();
                break;
            case 8:
                HeaderPanel headerPanel9 = this.owner;
                headerPanel9.switchComputerAction.invoke();
                break;
            case 9: {
                EditText codeField = (EditText) this.target;
                String address = this.codeInput.getText().toString();
                String code = codeField.getText().toString();
                // While an earlier pairing attempt is in progress, the click is ignored and no
                // message is shown.
                if (!activity.pairingInProgress) {
                    if (StringsKt.isBlank(address)) {
                        activity.showMessage("Pairing failed", "Choose a nearby computer or enter its address.");
                    } else {
                        Pattern pattern = Pattern.compile("\\d{6}");
                        // matches() requires the whole input to be six digits: "123456" passes,
                        // while "1234567" or "12a456" fails and shows the six-digit message.
                        if (pattern.matcher(code).matches()) {
                            // The in-progress flag is set before any other work, so the check
                            // above turns away a second tap; this method never clears it.
                            activity.pairingInProgress = true;
                            Analytics analytics = Analytics.instance;
                            Pair resultPair = new Pair("result", "started");
                            // The transport is reported as manual or discovery, based on the
                            // activity's manualPairingActive flag.
                            String transport = activity.manualPairingActive ? "manual" : "discovery";
                            analytics.track("wingdeck_pairing_result",
                                    MapsKt.mapOf(resultPair, new Pair("transport", transport)));
                            // Each accepted submission gets the next attempt number, which is
                            // passed to the result handler along with the activity.
                            int attempt = ++activity.pairingAttempt;
                            View pairingView = activity.discoveryLayout;
                            if (pairingView != null) {
                                // The pair button is found by its view tag, then disabled and
                                // dimmed to 55% alpha.
                                View pairButton = (Button) pairingView.findViewWithTag("pair-button");
                                if (pairButton != null) {
                                    pairButton.setEnabled(false);
                                    pairButton.setAlpha(0.55F);
                                }
                            }
                            // Prefer the selected computer, otherwise one that matches the entered address.
                            DiscoveredComputer computer = null;
                            Iterator iterator = activity.nearbyDesktops.iterator();
                            while (iterator.hasNext()) {
                                DiscoveredComputer candidate = (DiscoveredComputer) iterator.next();
                                if (Objects.equals(candidate.id, activity.selectedDesktopId)) {
                                    computer = candidate;
                                    break;
                                }
                            }
                            // Second pass: look for a computer whose main URL, or any of its
                            // candidate URLs, equals the typed address exactly.
                            if (computer == null) {
                                Iterator byAddress = activity.nearbyDesktops.iterator();
                                while (byAddress.hasNext()) {
                                    DiscoveredComputer candidate = (DiscoveredComputer) byAddress.next();
                                    if (Objects.equals(candidate.url, address) || candidate.candidateUrls.contains(address)) {
                                        computer = candidate;
                                        break;
                                    }
                                }
                            }
                            DesktopClient client = activity.client;
                            String requestId = UUID.randomUUID().toString();
                            PairingResultHandler handler = new PairingResultHandler(attempt, activity);
                            // The typed address always comes first, followed by the matched
                            // computer's candidate URLs, or by nothing when no computer matched.
                            List hosts = CollectionsKt.listOf(address);
                            List knownAddresses = computer != null ? computer.candidateUrls : null;
                            List candidates = CollectionsKt.plus(hosts, knownAddresses == null ? CollectionsKt.emptyList() : knownAddresses);
                            // Hosts that fail to normalize are skipped.
                            ArrayList normalizedHosts = new ArrayList<>();
                            int size = candidates.size();
                            for (int i = 0; i < size; i++) {
                                String host = (String) candidates.get(i);
                                Object result;
                                // normalize may throw; the exception becomes a Result failure
                                // instead of stopping the loop.
                                try {
                                    result = HttpUrlHelper.normalize(host);
                                } catch (Throwable e) {
                                    result = ResultKt.createFailure(e);
                                }
                                // A failed normalize (Result.Failure) counts as no host.
                                if (result instanceof Result.Failure) {
                                    result = null;
                                }
                                String normalized = (String) result;
                                if (normalized != null) {
                                    normalizedHosts.add(normalized);
                                }
                            }
                            // distinct keeps the first occurrence of each host in order, so a
                            // candidate URL that normalizes to the same string as the typed
                            // address is tried only once, in first place.
                            client.requestPairing(CollectionsKt.distinct(normalizedHosts), computer, code, requestId, 0, null, handler);
                            return;
                        }
                        // Reached only with a non-blank address and a code that is not exactly six
                        // digits.
                        activity.showMessage("Pairing failed", "Enter the six-digit code shown in WingDeck on your computer.");
                    }
                }
                return;
            }
            case 10: {
                Dialog dialog = (AlertDialog) this.target;
                String code = StringsKt.trim((CharSequence) this.codeInput.getText().toString()).toString();
                StateHolder monetization = activity.monetization;
                RewardClient service = (RewardClient) monetization.secondary;
                String error;
                // First round of checks, used to show an error on the field: the code must
                // normalize, no redemption may be running, and the cooldown must have expired. The
                // first failing check wins.
                if (PremiumCodeService.normalizeCode(code) == null) {
                    error = "Enter a complete 20-character WingDeck Premium code";
                } else if (service.redeeming.get()) {
                    error = "A redemption is already being verified";
                } else if (service.remainingCooldown() > 0L) {
                    error = PremiumCodeService.cooldownMessage(service.remainingCooldown());
                } else {
                    error = null;
                }
                if (error != null) {
                    // On a validation error the message is set on the field and the dialog stays
                    // open.
                    this.codeInput.setError(error);
                } else {
                    StateHolder currentMonetization = activity.monetization;
                    // When present, the primary slot is a no-argument function that runs before
                    // the redemption starts.
                    Function0 observer = (Function0) currentMonetization.primary;
                    if (observer != null) {
                        observer.invoke();
                    }
                    RewardClient redeemService = (RewardClient) currentMonetization.secondary;
                    // This callback receives each failure below and is also handed to the response
                    // handler for the server reply.
                    MonetizationCallback callback = new MonetizationCallback(currentMonetization, 2);
                    AtomicBoolean redeeming = redeemService.redeeming;
                    String normalizedCode = PremiumCodeService.normalizeCode(code);
                    // The checks run again because state may have changed since the first round;
                    // here a failure goes to the callback as a boxed Result instead of to the
                    // field.
                    if (normalizedCode == null) {
                        Object failure = ResultKt.createFailure(new IOException("Enter a complete 20-character WingDeck Premium code"));
                        callback.invoke(Results.box(failure));
                    } else if (!redeeming.compareAndSet(false, true)) {
                        Object failure = ResultKt.createFailure(new IOException("A redemption is already being verified"));
                        callback.invoke(Results.box(failure));
                    } else if (redeemService.remainingCooldown() > 0L) {
                        // The flag was just claimed, so it is released before the cooldown is
                        // reported; otherwise later redemptions would be refused as already
                        // running.
                        redeeming.set(false);
                        Object failure = ResultKt.createFailure(new IOException(RewardClient.cooldownMessage(redeemService.remainingCooldown())));
                        callback.invoke(Results.box(failure));
                    } else {
                        // POSTs {"code": normalized} as JSON to the redeem path, with a kind 6
                        // ResponseHandler given the service and the callback.
                        redeemService.request("v1/codes/redeem", "POST",
                                redeemService.encoder.toJson(MapsKt.mapOf(new Pair("code", normalizedCode))),
                                new ResponseHandler(redeemService, 6, callback));
                    }
                    // The dialog closes once the second round has run, whether it failed early or
                    // sent the request.
                    dialog.dismiss();
                }
                return;
            }
        }
    }
}
