/*
 * Function object that ignores its argument and always returns null.
 */
package com.calnetia

object NoOpFunction : (Any?) -> Void? {
    override fun invoke(p1: Any?): Void? = null
}
