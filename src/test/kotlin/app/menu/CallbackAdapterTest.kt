/*
 * Checks under Robolectric what a CallbackAdapter does for each kind number: close and submenu
 * callbacks, delayed submenu opening on the main looper, item selection, item-change forwarding,
 * insets on a coordinator layout, a multi-value map over SlotMap and each kind's default target.
 */
package app.menu

import android.graphics.Insets
import android.os.Build
import android.os.Looper
import android.util.SparseArray
import android.view.WindowInsets
import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import cache.LockHolder
import collection.*
import com.sellelix.purenga.utils.StatusUtils
import host.MenuItemHolder
import java.time.Duration
import menu.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.fakes.RoboMenuItem
import org.robolectric.util.ReflectionHelpers
import view.ViewInsets
import widget.*

@RunWith(RobolectricTestRunner::class)
class CallbackAdapterTest {
    // Records closes as menu-to-flag pairs and item changes as the menu, in one list in call
    // order.
    private class Calls(val answer: Boolean = false) : MenuCallback, MenuItemsListener {
        val heard = ArrayList<Any>()
        override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) { heard += menu to allMenusAreClosing }
        override fun onOpenSubMenu(menu: MenuModel) = answer
        override fun onMenuItemsChanged(menu: MenuModel) { heard += menu }
    }

    @Test
    fun closingNestedMenuClosesRootAndTellsPresenter() {
        val root = MenuModel()
        val rootCalls = Calls().also { root.callback = it }
        val sub = NestedMenu(NestedMenu(root, MenuAnchor()), MenuAnchor())
        val presenter = Calls()
        val adapter = CallbackAdapter(1, MenuBarPresenter(root, presenter))
        // sub sits two levels down, yet closing it closes root with false while the presenter
        // hears sub with true; closing root itself leaves root heard only once.
        adapter.onCloseMenu(sub, true)
        adapter.onCloseMenu(root, true)
        assertEquals(listOf(root to false), rootCalls.heard)
        assertEquals(listOf(sub to true, root to true), presenter.heard)
    }

    @Test
    fun openSubMenuAsksPresenterCallbackExceptForOwnMenu() {
        val root = MenuModel()
        val sub = NestedMenu(root, MenuAnchor())
        val presenter = MenuBarPresenter(root)
        val adapter = CallbackAdapter(1, presenter)
        // With no presenter callback the answer is false; once one is set, a request for the
        // presenter's own menu is still false while sub gets the callback's true.
        assertFalse(adapter.onOpenSubMenu(sub))
        presenter.callback = Calls(true)
        assertFalse(adapter.onOpenSubMenu(root))
        assertTrue(adapter.onOpenSubMenu(sub))
    }

    @Test
    fun hoverOpensSubMenuAfterDelayUnlessCancelled() {
        val root = MenuModel()
        val deeper = NestedMenu(root, MenuAnchor())
        val deeperCalls = Calls().also { deeper.callback = it }
        val anchor = MenuAnchor()
        val sub = NestedMenu(root, anchor)
        val other = MenuAnchor().also { NestedMenu(root, it) }
        val popup = CascadingPopup()
        popup.pathEntries += listOf(MenuPathEntry(root), MenuPathEntry(deeper))
        val adapter = CallbackAdapter(3, popup)
        // Advances the main looper by the given milliseconds, then lists the menus on the popup's
        // path.
        val path = { ms: Long -> Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); popup.pathEntries.map { it.menu } }
        adapter.openSubMenuDelayed(root, other)
        adapter.openSubMenuDelayed(root, anchor)
        // Nothing moves at 199 ms; at 200 ms the later request wins, deeper is closed with false
        // and sub replaces it after root.
        assertEquals(listOf(root, deeper), path(199))
        assertEquals(listOf(root, sub), path(1))
        assertEquals(listOf(deeper to false), deeperCalls.heard)
        adapter.openSubMenuDelayed(root, other)
        // The cancelled request and one for a menu absent from the path leave the path unchanged.
        adapter.onCloseSubMenu(root, other)
        adapter.openSubMenuDelayed(MenuModel(), other)
        assertEquals(listOf(root, sub), path(200))
    }

    @Test
    fun firstProviderThatHandlesSelectionWins() {
        val asked = ArrayList<Int>()
        val toolbar = MenuToolbar()
        listOf(false, true, true).forEachIndexed { i, handles ->
            toolbar.menuHostHelper.menuProviders += MenuItemHolder { asked += i; handles }
        }
        val view = ActionMenuView()
        val adapter = CallbackAdapter(4, view)
        assertFalse(adapter.onMenuItemSelected(MenuModel(), RoboMenuItem()))
        view.mOnMenuItemClickListener = ToolbarMenuHolder(toolbar)
        // Unhandled without a toolbar listener; with one, asking stops at index 1, the first
        // provider returning true, so index 2 is never asked.
        assertTrue(adapter.onMenuItemSelected(MenuModel(), RoboMenuItem()))
        assertEquals(listOf(0, 1), asked)
    }

    @Test
    fun menuItemsChangedReachesBuilderCallback() {
        val view = ActionMenuView()
        val calls = Calls().also { view.mMenuBuilderCallback = it }
        val menu = MenuModel()
        CallbackAdapter(5, view).onMenuItemsChanged(menu)
        assertEquals(listOf(menu), calls.heard)
    }

    @Test
    fun newInsetsUpdateLayoutAndEqualOnesChangeNothing() {
        val layout = CoordinatorLayout(RuntimeEnvironment.getApplication())
        val adapter = CallbackAdapter(6, layout)
        val insets = { top: Int -> ViewInsets(WindowInsets.Builder().setSystemWindowInsets(Insets.of(0, top, 0, 0)).build()) }
        val top = insets(24)
        // A top inset of 24 is stored and returned as is, and turns on the status bar background,
        // drawing and a layout request.
        assertSame(top, adapter.onApplyWindowInsets(layout, top))
        assertSame(top, layout.mLastInsets)
        assertTrue(layout.mDrawStatusBarBackground && !layout.willNotDraw() && layout.isLayoutRequested)
        layout.layout(0, 0, 1, 1)
        // After a layout clears the request, equal insets in a new object keep the stored one and
        // request nothing; a top of 0 turns background and drawing off.
        adapter.onApplyWindowInsets(layout, insets(24))
        assertFalse(layout.mLastInsets !== top || layout.isLayoutRequested)
        adapter.onApplyWindowInsets(layout, insets(0))
        assertTrue(!layout.mDrawStatusBarBackground && layout.willNotDraw())
    }

    @Test
    fun appendValueListsDistinctValuesAndRemoveMappingDropsEmptiedKeys() {
        val adapter = CallbackAdapter(10)
        val map = adapter.target as SlotMap
        // Appending the same value twice keeps one plain value; a second distinct value makes the
        // entry a ValueList.
        adapter.appendValue("k", "a")
        adapter.appendValue("k", "a")
        assertEquals("a", map.get("k"))
        adapter.appendValue("k", "b")
        adapter.appendValue("s", "x")
        assertTrue(map.get("k") is ValueList)
        assertEquals(listOf("a", "b"), map.get("k"))
        // A missing key, a value absent from a list and a different single value all return false.
        assertFalse(adapter.removeMapping("missing", "a") || adapter.removeMapping("k", "c") || adapter.removeMapping("s", "y"))
        assertTrue(adapter.removeMapping("k", "a"))
        assertEquals(listOf("b"), map.get("k"))
        // A single value is compared with equals.
        assertTrue(adapter.removeMapping("k", "b") && adapter.removeMapping("s", String(charArrayOf('x'))))
        assertNull(map.get("k") ?: map.get("s"))
    }

    @Test
    fun removeAllWithValueClearsItFromEveryKeyOfAGrownMap() {
        val adapter = CallbackAdapter(10)
        val map = adapter.target as SlotMap
        // Odd keys hold only "v", even keys a ValueList of "v" and the key, and the map grows more
        // than once on the way.
        for (k in 0 until 100) {
            adapter.appendValue(k, "v")
            if (k % 2 == 0) adapter.appendValue(k, k)
        }
        adapter.removeAllWithValue("v")
        // Odd keys vanish and even keys keep a list of just the key, which equals listOf(k) since
        // ValueList is an ArrayList; 50 new keys follow the removals.
        assertEquals(50, map.keys.count { it != null })
        for (k in 100 until 150) adapter.appendValue(k, "w")
        for (k in 0 until 150) assertEquals(if (k >= 100) "w" else if (k % 2 == 0) listOf(k) else null, map.get(k))
    }

    @Test
    fun defaultTargetsFollowKind() {
        // Kind 6 has no default target; kind 7 gives a LinkedHashMap in access order, as reading
        // key 1 moves it last.
        assertNull(CallbackAdapter(6).target)
        @Suppress("UNCHECKED_CAST")
        val lru = CallbackAdapter(7).target as LinkedHashMap<Int, String>
        lru[1] = "a"
        lru[2] = "b"
        lru[1]
        assertEquals(listOf(2, 1), lru.keys.toList())
        assertTrue(CallbackAdapter(9).target is SparseArray<*>)
        assertTrue(CallbackAdapter(10).target is SlotMap)
        assertTrue(CallbackAdapter(3).target is LockHolder)
    }

    @Test
    fun lruTextApiCheckAndModelFlag() {
        // Kind 0 prints as an LRU cache of max size 16 with no hits or misses.
        assertEquals("LruCache[maxSize=16,hits=0,misses=0,hitRate=0%]", CallbackAdapter(0).toString())
        assertFalse(StatusUtils.getModelEnabled())
        // The check throws at the runner's level and passes at 28; the finally puts 35 back for
        // later tests.
        assertThrows(UnsupportedClassVersionError::class.java) { CallbackAdapter.assertBelowApi29() }
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 28)
        try {
            CallbackAdapter.assertBelowApi29()
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
