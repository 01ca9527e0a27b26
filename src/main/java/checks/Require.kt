/*
 * Returns the value unchanged, or throws a NullPointerException when it is null.
 */
package checks

object Require {
    fun <T> notNull(value: T?): T = value ?: throw NullPointerException()
}
