/*
 * Runs the adapters as callers use them and prints what is left: the multi-value map after
 * removals, the layout's inset state and the LRU cache text.
 */
package app.menu

import android.graphics.Insets
import android.view.WindowInsets
import androidx.coordinatorlayout.widget.CoordinatorLayout
import collection.SlotMap
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import view.ViewInsets

// The example: adapters made as callers make them, and what they give back.
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        val adapter = CallbackAdapter(10)
        adapter.appendValue("fruit", "apple")
        adapter.appendValue("fruit", "pear")
        adapter.appendValue("veg", "leek")
        adapter.removeMapping("fruit", "apple")
        adapter.removeAllWithValue("leek")
        val map = adapter.target as SlotMap
        // fruit held apple and pear, so pear remains as a one-element list; leek was veg's only
        // value, so veg is null.
        println("fruit: ${map.get("fruit")}, veg: ${map.get("veg")}")

        val layout = CoordinatorLayout(RuntimeEnvironment.getApplication())
        val insets = WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, 24, 0, 0)).build()
        CallbackAdapter(6, layout).onApplyWindowInsets(layout, ViewInsets(insets))
        // A top inset of 24 is stored and turns the status bar background on.
        println("top inset: ${layout.mLastInsets?.systemWindowInsetTop}, status bar drawn: ${layout.mDrawStatusBarBackground}")
        println(CallbackAdapter(0))
    }
}
