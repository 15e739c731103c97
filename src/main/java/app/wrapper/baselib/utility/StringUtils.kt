/*
 * Treats null and zero-length text alike as empty.
 */
package app.wrapper.baselib.utility

object StringUtils {
    fun isEmpty(text: CharSequence?): Boolean = text == null || text.length == 0
}
