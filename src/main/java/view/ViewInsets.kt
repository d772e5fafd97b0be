/*
 * Wraps framework window insets in a data class so that equality follows them, and declares one
 * listener for page events and applied insets.
 */
package view

import android.view.View
import android.view.WindowInsets

// Framework insets; two are equal when their insets are.
data class ViewInsets(val source: WindowInsets) {
    val systemWindowInsetTop get() = source.systemWindowInsetTop
}

interface PageAndInsetsListener {
    fun onPageSelected(position: Int)
    fun onPageScrolled(position: Int, positionOffset: Float)
    fun onPageScrollStateChanged(state: Int)
    fun onApplyWindowInsets(view: View, insets: ViewInsets): ViewInsets
}
