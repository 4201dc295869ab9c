/*
 * Builds a Handler on the given looper whose messages are asynchronous, which lets them pass the
 * looper's sync barriers. API 28 and later use the static createAsync factory. Earlier versions
 * use a three-argument constructor, and a plain Handler is the last resort.
 */
package app.mainhandler

import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Choreographer

object MainHandler {
    @Volatile
    private var choreographer: Choreographer? = null

    fun createHandler(looper: Looper): Handler {
        if (Build.VERSION.SDK_INT >= 28) {
            // createAsync is static, so the reflective invoke takes null as its receiver.
            return Handler::class.java
                .getDeclaredMethod("createAsync", Looper::class.java)
                .invoke(null, looper) as Handler
        }
        // Older platforms only expose the async flag through a hidden constructor.
        val constructor = try {
            Handler::class.java
                .getDeclaredConstructor(
                    Looper::class.java,
                    Handler.Callback::class.java,
                    Boolean::class.javaPrimitiveType
                )
        } catch (e: NoSuchMethodException) {
            // Without that constructor the handler's messages are ordinary synchronous ones.
            return Handler(looper)
        }
        // Passes null for the callback and true for the async flag.
        return constructor.newInstance(looper, null, true)
    }
}
