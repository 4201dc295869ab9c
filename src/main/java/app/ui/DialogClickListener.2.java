package app.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.ralvovan.controlpad.MainActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Pattern;

// Mode 0 handles the manual pairing dialog, mode 1 the premium code redemption dialog.
public final class DialogClickListener implements View.OnClickListener {
    /**
     * Set only by the constructor: 1 for the redemption constructor, 0 for the pairing
     * constructor.
     */
    public final int mode;
    public final EditText codeInput;
    public final MainActivity activity;
    /**
     * Holds the AlertDialog in mode 1 and the code EditText in mode 0. The casts in onClick rely
     * on this pairing.
     */
    public final KeyEvent.Callback target;

    /**
     * Redemption dialog: codeInput is the premium code field, and target is the dialog closed
     * after a valid submit.
     */
    public DialogClickListener(AlertDialog alertDialog, EditText editText, MainActivity mainActivity) {
        this.mode = 1;
        this.codeInput = editText;
        this.activity = mainActivity;
        this.target = alertDialog;
    }

    /**
     * Pairing dialog: the first field holds the address and the second the six-digit code.
     */
    public DialogClickListener(MainActivity mainActivity, EditText editText, EditText editText2) {
        this.mode = 0;
        this.activity = mainActivity;
        this.codeInput = editText;
        this.target = editText2;
    }

    @Override
    public final void onClick(View view) {
        switch (this.mode) {
            case 0: {
                EditText codeField = (EditText) this.target;
                String address = this.codeInput.getText().toString();
                String code = codeField.getText().toString();
                // A click while pairing is in progress does nothing and shows no message.
                if (!activity.pairingInProgress) {
                    if (g3.k_2.u0(address)) {
                        activity.showMessage("Pairing failed", "Choose a nearby computer or enter its address.");
                    } else {
                        Pattern pattern = Pattern.compile("\\d{6}");
                        // Exactly six digits are required. "12345" or "1234567" gets the six-digit
                        // message instead.
                        if (pattern.matcher(code).matches()) {
                            // Set before pair is called, so further clicks are ignored while this
                            // flag stays set.
                            activity.pairingInProgress = true;
                            Analytics analytics = Analytics.INSTANCE;
                            m2.a_2 resultPair = new m2.a_2("result", "started");
                            String transport = activity.manualEntry ? "manual" : "discovery";
                            analytics.logEvent("wingdeck_pairing_result",
                                    n2.u_2.c(resultPair, new m2.a_2("transport", transport)));
                            // The incremented attempt number is passed to the handler together
                            // with this request.
                            int attempt = ++activity.pairingAttempt;
                            View pairingView = activity.pairingView;
                            if (pairingView != null) {
                                // The pair button is disabled and dimmed to show the attempt has
                                // started.
                                View pairButton = (Button) pairingView.findViewWithTag("pair-button");
                                if (pairButton != null) {
                                    pairButton.setEnabled(false);
                                    pairButton.setAlpha(0.55F);
                                }
                            }
                            // Prefer the selected computer, otherwise one that matches the entered address.
                            DiscoveredComputer computer = null;
                            Iterator iterator = activity.discoveredComputers.iterator();
                            while (iterator.hasNext()) {
                                DiscoveredComputer candidate = (DiscoveredComputer) iterator.next();
                                if (Objects.equals(candidate.id, activity.selectedComputerId)) {
                                    computer = candidate;
                                    break;
                                }
                            }
                            // The address match is tried only when no discovered computer has the
                            // selected id. Either the host or any listed address counts.
                            if (computer == null) {
                                Iterator byAddress = activity.discoveredComputers.iterator();
                                while (byAddress.hasNext()) {
                                    DiscoveredComputer candidate = (DiscoveredComputer) byAddress.next();
                                    if (Objects.equals(candidate.host, address) || candidate.addresses.contains(address)) {
                                        computer = candidate;
                                        break;
                                    }
                                }
                            }
                            ControlClient client = activity.client;
                            String requestId = UUID.randomUUID().toString();
                            PairingResultHandler handler = new PairingResultHandler(attempt, activity);
                            List hosts = i0.n_2.I(address);
                            List knownAddresses = computer != null ? computer.addresses : null;
                            // Candidates are the hosts parsed from the entered address plus the
                            // matched computer's addresses, when one was found.
                            ArrayList candidates = n2.j_2.w0(hosts, knownAddresses == null ? n2.r_2.a : knownAddresses);
                            // Hosts that fail to normalize are skipped.
                            ArrayList normalizedHosts = new ArrayList<>();
                            int size = candidates.size();
                            for (int i = 0; i < size; i++) {
                                String host = (String) candidates.get(i);
                                Object result;
                                try {
                                    result = i0.n_2.L(host);
                                } catch (Throwable e) {
                                    result = i0.n_2.o(e);
                                }
                                // The caught exception is wrapped by o, and an m2.b result is
                                // treated as having no host.
                                if (result instanceof m2.b) {
                                    result = null;
                                }
                                String normalized = (String) result;
                                if (normalized != null) {
                                    normalizedHosts.add(normalized);
                                }
                            }
                            // Each click sends a fresh UUID as the request id.
                            client.pair(n2.j_2.r0(normalizedHosts), computer, code, requestId, 0, null, handler);
                            return;
                        }
                        activity.showMessage("Pairing failed", "Enter the six-digit code shown in WingDeck on your computer.");
                    }
                }
                return;
            }
            default: {
                Dialog dialog = (AlertDialog) this.target;
                String code = g3.k_2.E0(this.codeInput.getText().toString()).toString();
                a0.j_2 monetization = activity.monetization;
                PremiumCodeService service = (PremiumCodeService) monetization.b_2;
                String error;
                // These checks report on the field and keep the dialog open. The same checks run
                // again below and report through the callback instead.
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
                    this.codeInput.setError(error);
                } else {
                    a0.j_2 currentMonetization = activity.monetization;
                    RedeemObserver observer = (RedeemObserver) currentMonetization.c;
                    if (observer != null) {
                        observer.onStart();
                    }
                    PremiumCodeService redeemService = (PremiumCodeService) currentMonetization.b_2;
                    MonetizationCallback callback = new MonetizationCallback(currentMonetization, 2);
                    AtomicBoolean redeeming = redeemService.redeeming;
                    String normalizedCode = PremiumCodeService.normalizeCode(code);
                    if (normalizedCode == null) {
                        m2.b failure = i0.n_2.o(new IOException("Enter a complete 20-character WingDeck Premium code"));
                        callback.onResult(new m2.c_2(failure));
                    } else if (!redeeming.compareAndSet(false, true)) {
                        m2.b failure = i0.n_2.o(new IOException("A redemption is already being verified"));
                        callback.onResult(new m2.c_2(failure));
                    } else if (redeemService.remainingCooldown() > 0L) {
                        // Released here because no request is sent that could release it.
                        redeeming.set(false);
                        m2.b failure = i0.n_2.o(new IOException(PremiumCodeService.cooldownMessage(redeemService.remainingCooldown())));
                        callback.onResult(new m2.c_2(failure));
                    } else {
                        redeemService.request("v1/codes/redeem", "POST",
                                redeemService.json.encode(n2.u_2.b(new m2.a_2("code", normalizedCode))),
                                new ResponseHandler(redeemService, 6, callback));
                    }
                    // Reached once the field checks pass, even when a later check reports failure
                    // through the callback.
                    dialog.dismiss();
                }
                return;
            }
        }
    }
}
