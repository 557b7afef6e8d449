package com.calnetia

/**
 * Maps a list index to the result of [transform] applied to the element at that index; the result may be null.
 */
class ArrayMapperCopy(
    private val transform: (Any?) -> Any?,
    private val elements: Array<Any?>,
) : (Any?) -> Any? {
    fun mapElementCopy(index: Int): Any? = transform(elements[index])

    /**
     * A non-Number argument throws; 2.9 reads element 2.
     */
    override fun invoke(p1: Any?): Any? = mapElementCopy((p1 as Number).toInt())
}
