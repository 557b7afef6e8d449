package com.calnetia

/**
 * Maps a list index to the result of [transform] applied to the element at that index.
 */
class ArrayMapper(
    private val transform: (Any?) -> Any,
    private val elements: Array<Any?>,
) : (Any?) -> Any {
    /**
     * The index must be a Number; 2.9 truncates to 2, and an out-of-range index throws.
     */
    override fun invoke(index: Any?): Any =
        transform(elements[(index as Number).toInt()])
}
