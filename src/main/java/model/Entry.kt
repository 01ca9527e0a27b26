/*
 * Wraps a single value of any type; equality compares that value.
 */
package model

data class Entry(val value: Any?)
