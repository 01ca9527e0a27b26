/*
 * Holds a shared AudioManager and stores a reported error on its result.
 */
package shared

import android.media.AudioManager
import core.VoidResult

object Globals {
    @Volatile var audioManager: AudioManager? = null

    fun reportError(result: VoidResult, e: Exception) { result.error = e }
}
