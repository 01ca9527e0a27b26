package util

/**
 * Plain equality: value 3 matches ordinal 3 only.
 */
object EnumOrdinals {
    // Whether value is the constant of that 1-based ordinal.
    fun matches(value: Int, ordinal: Int) = value == ordinal
}
