package menu

import android.os.Handler
import android.os.Looper
import app.menu.CallbackAdapter

interface MenuCallback {
    fun onCloseMenu(menu: MenuModel, allMenusAreClosing: Boolean)
    fun onOpenSubMenu(menu: MenuModel): Boolean
}

interface MenuItemsListener {
    fun onMenuItemsChanged(menu: MenuModel)
}

open class MenuModel {
    var callback: MenuCallback? = null

    /**
     * A menu with no parent is its own root.
     */
    open fun findRootMenu(): MenuModel = this

    // Tells the callback that this menu closed.
    fun close(allMenusAreClosing: Boolean) {
        // With no callback, closing does nothing.
        callback?.onCloseMenu(this, allMenusAreClosing)
    }
}

// A submenu; its item in the parent menu opens it.
class NestedMenu(val parentMenu: MenuModel, val item: MenuAnchor) : MenuModel() {
    /**
     * Building a submenu replaces any submenu the item had before.
     */
    init { item.subMenu = this }

    /**
     * This walks up through parents until it reaches a plain MenuModel.
     */
    override fun findRootMenu() = parentMenu.findRootMenu()
}

// A menu item, with the submenu it opens, if any.
class MenuAnchor {
    var subMenu: NestedMenu? = null
}

class MenuPathEntry(val menu: MenuModel)

// The open menus of a cascading popup, root first.
class CascadingPopup {
    val handler = Handler(Looper.getMainLooper())
    val pathEntries = ArrayList<MenuPathEntry>()
}

// Closes the menu after the hovered one and shows the anchor's submenu in its place.
class OpenSubMenuRunnable(
    private val adapter: CallbackAdapter,
    private val nextMenuPath: MenuPathEntry?,
    private val anchor: MenuAnchor,
    private val menu: MenuModel
) : Runnable {
    override fun run() {
        // This closes only the next menu, so allMenusAreClosing is false.
        nextMenuPath?.menu?.close(false)
        // The cast throws if the target is not a CascadingPopup.
        val path = (adapter.target as CascadingPopup).pathEntries
        // If the menu is not in the path, indexOfFirst gives -1, and the whole path is cleared.
        path.subList(path.indexOfFirst { it.menu === menu } + 1, path.size).clear()
        anchor.subMenu?.let { path.add(MenuPathEntry(it)) }
    }
}
