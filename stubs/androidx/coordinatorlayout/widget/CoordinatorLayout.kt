// Stand-in for androidx.coordinatorlayout.widget.CoordinatorLayout, whose fields are private: a ViewGroup with its insets state.
package androidx.coordinatorlayout.widget

import android.content.Context
import android.view.ViewGroup
import view.ViewInsets

class CoordinatorLayout(context: Context) : ViewGroup(context) {
    var mLastInsets: ViewInsets? = null
    var mDrawStatusBarBackground = false

    /**
     * Places no children, unlike CoordinatorLayout, which positions each one.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {}
}
