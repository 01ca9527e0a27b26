/*
 * Fetches the context's ConnectivityManager once, at construction, and casts it.
 */
package network

import android.content.Context
import android.net.ConnectivityManager

class NetworkHandles(val context: Context) {
    val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
}
