/*
 * Logs through android.util.Log and drops a line whose level is below the current one, so at level
 * 2 debug lines are dropped and warnings kept.
 */
package logging

import android.util.Log

object Logger {
    // 1 logs debug lines and warnings, 2 only warnings.
    @Volatile var level = 2

    fun isDebugEnabled() = level == 1

    fun log(level: Int, tag: String, format: String, vararg args: Any?) {
        if (level < Logger.level) return
        val message = String.format(format, *args)
        if (level == 1) Log.d(tag, message) else Log.w(tag, message)
    }
}
