package widget

import android.view.MenuItem
import host.MenuItemHolder
import java.util.concurrent.CopyOnWriteArrayList
import menu.MenuAnchor
import menu.MenuCallback
import menu.MenuModel

interface MenuItemSelectListener {
    fun onMenuItemSelected(menu: MenuModel, item: MenuItem): Boolean
}

interface SubMenuCallback {
    fun openSubMenuDelayed(menu: MenuModel, anchor: MenuAnchor)
    fun onCloseSubMenu(menu: MenuModel, anchor: MenuAnchor)
}

/**
 * With no callback, onOpenSubMenu answers false.
 */
class MenuBarPresenter(val menu: MenuModel, var callback: MenuCallback? = null)

// The menu item listener of a toolbar's action menu.
class ToolbarMenuHolder(val toolbar: MenuToolbar)

class MenuToolbar {
    val menuHostHelper = MenuHostHelper()
}

// The menu providers, asked in the order they were added.
class MenuHostHelper {
    /**
     * Iteration works on a snapshot, so providers added or removed while being asked cause no
     * error.
     */
    val menuProviders = CopyOnWriteArrayList<MenuItemHolder>()
}
