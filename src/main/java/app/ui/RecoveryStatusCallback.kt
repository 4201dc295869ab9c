package app.ui

import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

/**
 * The answer to one recovery probe: DesktopClient.checkDeviceStatus asked GET /device/status with
 * the stored token at addresses[index], another address of the paired desktop. A 2xx answer means
 * the desktop is reachable there and still knows the token, so the client moves to that address
 * (SocketEventTask kind 3, which first checks the desktop is still the active one). Anything else,
 * or no answer, goes on to the next address (RetryAction). Both run on the main thread.
 */
class RecoveryStatusCallback(
    val client: DesktopClient,
    val desktop: DesktopInfo,
    val addresses: ArrayList<String>,
    val token: String,
    val index: Int,
    val address: String,
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        val next = RetryAction(client, desktop, addresses, token, index, 1)
        client.postCallback { next.invoke() }
    }

    override fun onResponse(call: Call, response: Response) {
        val reachable = response.use { it.isSuccessful }
        if (reachable) {
            // Every DesktopInfo is a NearbyDesktop (DesktopInfo is abstract).
            val connect = SocketEventTask(client, token, desktop as NearbyDesktop, address)
            client.postCallback { connect.invoke() }
        } else {
            val next = RetryAction(client, desktop, addresses, token, index, 0)
            client.postCallback { next.invoke() }
        }
    }
}
