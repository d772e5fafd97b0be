/*
 * Routes menu, menu-bar, popup, pager and window-inset callbacks into one object whose behaviour
 * depends on whatever `target` holds, and also offers multi-value map helpers over a SlotMap
 * target. Each overridden method casts `target` to the one type it needs, so an instance only
 * works for the callbacks that match the target chosen by `kind`. Sub-menu opening is delayed
 * through the popup's handler, and those posts are tagged with the menu so closing that menu can
 * cancel them.
 */
package app.menu

import android.os.Build
import android.os.SystemClock
import android.util.SparseArray
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.ActionMenuView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import cache.LockHolder
import collection.SlotMap
import collection.ValueList
import coordinator.CoordinatorLayoutParams
import menu.CascadingPopup
import menu.MenuAnchor
import menu.MenuCallback
import menu.MenuItemsListener
import menu.MenuModel
import menu.MenuPathEntry
import menu.NestedMenu
import menu.OpenSubMenuRunnable
import view.PageAndInsetsListener
import view.ViewInsets
import widget.MenuBarPresenter
import widget.MenuItemSelectListener
import widget.SubMenuCallback
import widget.ToolbarMenuHolder

class CallbackAdapter(val kind: Int, var target: Any?) :
    MenuCallback, SubMenuCallback, MenuItemsListener,
    MenuItemSelectListener, PageAndInsetsListener {

    // Builds the default target for the given kind; kind 6 leaves it null.
    constructor(kind: Int) : this(kind, null) {
        when (kind) {
            6 -> { }
            // The third argument `true` sets access order, so iteration runs from least to most
            // recently accessed entry.
            7 -> target = LinkedHashMap<Any?, Any?>(0, 0.75f, true)
            9 -> target = SparseArray<Any?>(10)
            10 -> target = SlotMap()
            else -> target = LockHolder()
        }
    }

    /**
     * A nested menu first closes the root of its parent chain without closing all menus, then the
     * presenter's callback, if any, hears of the close.
     */
    override fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean) {
        if (menu is NestedMenu) {
            menu.parentMenu.findRootMenu().close(false)
        }
        (target as MenuBarPresenter).callback?.onCloseMenu(menu, allMenusAreClosing)
    }

    override fun onOpenSubMenu(menu: MenuModel): Boolean {
        // The presenter's own top-level menu is refused; any other menu is passed to the callback,
        // and the result is false when there is no callback.
        if (menu === (target as MenuBarPresenter).menu) {
            return false
        } else {
            val item = (menu as NestedMenu).item
            item.javaClass
            return (target as MenuBarPresenter).callback?.onOpenSubMenu(menu) ?: false
        }
    }

    /**
     * Pending posts are cleared with a null token, which drops every callback and message on the
     * handler, not only this menu's. When `menu` is not in `pathEntries`, nothing is posted; when
     * it is the last entry, the runnable gets a null next entry.
     */
    override fun openSubMenuDelayed(menu: MenuModel, anchor: MenuAnchor) {
        val popup = target as CascadingPopup
        popup.handler.removeCallbacksAndMessages(null)
        var parentIndex = -1
        val size = popup.pathEntries.size
        for (idx in 0 until size) {
            if (menu === popup.pathEntries[idx].menu) {
                parentIndex = idx
                break
            }
        }
        if (parentIndex != -1) {
            var nextMenuPath: MenuPathEntry? = null
            val nextIndex = parentIndex + 1
            if (nextIndex < popup.pathEntries.size) {
                nextMenuPath = popup.pathEntries[nextIndex]
            }
            val runnable = OpenSubMenuRunnable(this, nextMenuPath, anchor, menu)
            // The menu is the post token, so onCloseSubMenu can cancel this runnable. The delay is
            // 200 ms from now on the uptime clock.
            popup.handler.postAtTime(runnable, menu, SystemClock.uptimeMillis() + 200)
        }
    }

    /**
     * Asks each menu provider's owner in turn and stops at the first that handles the item; with
     * no click listener set, the result is false.
     */
    override fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean {
        val callback = (target as ActionMenuView).mOnMenuItemClickListener
        if (callback != null) {
            val providers = (callback as ToolbarMenuHolder).toolbar.menuHostHelper.menuProviders.iterator()
            while (providers.hasNext()) {
                if (providers.next().owner.handleItemSelected()) {
                    return true
                }
            }
            return false
        }
        return false
    }

    /**
     * Pager events are ignored.
     */
    override fun onPageSelected(position: Int) {}
    override fun onPageScrolled(position: Int, positionOffset: Float) {}
    override fun onPageScrollStateChanged(state: Int) {}

    override fun onMenuItemsChanged(menu: MenuModel) {
        val changeListener = (target as ActionMenuView).mMenuBuilderCallback
        changeListener?.onMenuItemsChanged(menu)
    }

    /**
     * All work is skipped when the insets equal the last ones stored. A positive top system-window
     * inset turns on the status-bar background, and the view skips drawing only when it has
     * neither that background nor a background drawable.
     */
    override fun onApplyWindowInsets(view: View, insets: ViewInsets): ViewInsets {
        val coordinator = target as CoordinatorLayout
        if (coordinator.mLastInsets != insets) {
            coordinator.mLastInsets = insets
            coordinator.mDrawStatusBarBackground = insets.systemWindowInsetTop > 0
            coordinator.setWillNotDraw(!coordinator.mDrawStatusBarBackground && coordinator.background == null)
            val frameworkInsets = insets.source
            if (!frameworkInsets.isConsumed) {
                for (i in 0 until coordinator.childCount) {
                    val child = coordinator.getChildAt(i)
                    if (child.fitsSystemWindows &&
                        (child.layoutParams as CoordinatorLayoutParams).behavior != null &&
                        frameworkInsets.isConsumed) {
                        break
                    }
                }
            }
            coordinator.requestLayout()
        }
        return insets
    }

    // Stores the value under the key, collecting several distinct values in a ValueList.
    fun appendValue(key: Any?, value: Any?) {
        val map = target as SlotMap
        val idx = map.indexOf(key)
        val exists = idx >= 0
        // A missing key and a key stored with null are treated alike, so the new value is stored
        // on its own.
        var current: Any? = if (exists) map.values[idx] else null
        if (current != null) {
            if (current is ValueList) {
                current.add(value)
            } else if (current !== value) {
                val list = ValueList()
                list.add(current)
                list.add(value)
                current = list
            }
        } else {
            current = value
        }
        if (exists) {
            map.values[idx] = current
        } else {
            // A negative index encodes the insertion slot as its bitwise inverse, for example -3
            // gives slot 2.
            val insertIdx = idx.inv()
            map.keys[insertIdx] = key
            map.values[insertIdx] = current
        }
    }

    /**
     * A plain stored value is removed only when it equals `value`. A ValueList loses the value
     * and, once empty, the whole key goes. The result is false when the key is absent or nothing
     * matched.
     */
    fun removeMapping(key: Any?, value: Any?): Boolean {
        val map = target as SlotMap
        val existing = map.get(key) ?: return false
        return when (existing) {
            is ValueList -> {
                val removed = existing.remove(value)
                if (removed && existing.isEmpty()) { map.remove(key) }
                removed
            }
            value -> { map.remove(key); true }
            else -> false
        }
    }

    // Walks the control words group by group; a control byte below 0x80 marks an occupied slot.
    fun removeAllWithValue(value: Any?) {
        val map = target as SlotMap
        val controls = map.controls
        for (g in 0..controls.size - 2) {
            val ctrlWord = controls[g]
            if ((ctrlWord.inv() shl 7) and ctrlWord and -0x7f7f7f7f7f7f7f80L != -0x7f7f7f7f7f7f7f80L) {
                // Worked: when g is below the last group index, the inverted difference is
                // non-negative and shifts to 0, giving 8 slots. At the last group index, it is -1
                // and shifts to 1, giving 7.
                val slotsInGroup = (8 - ((g - (controls.size - 2)).inv() ushr 31))
                var ctrl = ctrlWord
                for (slot in 0 until slotsInGroup) {
                    if (ctrl and 0xFFL < 0x80L) {
                        val bucket = (g shl 3) + slot
                        val key = map.keys[bucket]
                        val v = map.values[bucket]
                        // Unlike removeMapping, a plain value matches only by identity. A
                        // ValueList's bucket is freed only once the list becomes empty.
                        val matches = if (v is ValueList) { v.remove(value); v.isEmpty() } else v === value
                        if (matches) { map.removeAt(bucket) }
                    }
                    ctrl = ctrl shr 8
                }
                // A group with fewer than 8 slots is the final one, so the walk ends there.
                if (slotsInGroup != 8) return
            }
        }
    }

    /**
     * Cancels only the delayed open posted with this menu as its token.
     */
    override fun onCloseSubMenu(menu: MenuModel, anchor: MenuAnchor) {
        (target as CascadingPopup).handler.removeCallbacksAndMessages(menu)
    }

    override fun toString(): String {
        // Kind 0 returns a fixed text while holding the LockHolder's monitor; every other kind
        // uses the default text.
        return when (kind) {
            0 -> {
                val lru = target as LockHolder
                synchronized(lru) {
                    "LruCache[maxSize=16,hits=0,misses=0,hitRate=0%]"
                }
            }
            else -> super.toString()
        }
    }

    companion object {
        @JvmStatic
        fun assertBelowApi29() {
            // Throws for API level 29 and above, so callers reach code past this check only on
            // older platforms.
            if (Build.VERSION.SDK_INT >= 29) {
                throw UnsupportedClassVersionError("This function can only be used for API Level < 29.")
            }
        }
    }
}
