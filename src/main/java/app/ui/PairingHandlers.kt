package app.ui

import com.ralvovan.controlpad.model.PairResponse
import com.ralvovan.controlpad.model.PairingSession

// DesktopClient's names for the two pairing steps; the code is RetryContinuation's and
// PairingCallback's.

/**
 * The pairing-session request (RetryContinuation kind 2). Every caller of
 * DesktopClient.requestPairing hands in a PairingResultHandler (the pairing screen's, passed on by
 * RetryContinuation and CallbackTask), the type RetryContinuation keeps as next.
 */
class PairingSessionHandler(
    owner: DesktopClient,
    address: String,
    desktop: DesktopInfo?,
    pin: String,
    requestId: String,
    callback: (Result<PairResponse>) -> Unit,
    addresses: List<String>,
    index: Int,
) : RetryContinuation(owner, address, desktop, pin, requestId, callback as PairingResultHandler, addresses, index)

/** The pairing confirmation (PairingCallback): connects, then hands the token to callback. */
class PairResponseHandler(
    client: DesktopClient,
    pairAddress: String,
    session: PairingSession,
    desktop: DesktopInfo?,
    baseAddress: String,
    fingerprint: String?,
    callback: (Result<PairResponse>) -> Unit,
) : PairingCallback(client, pairAddress, session, desktop as NearbyDesktop?, baseAddress, fingerprint, callback)
