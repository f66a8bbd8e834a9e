/*
 * Starts RemoteService when any broadcast arrives, and ignores any exception the start throws.
 */
package app.melderix.tv

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(ctx: Context, intent: Intent) { runCatching { RemoteService.start(ctx) } }
}
