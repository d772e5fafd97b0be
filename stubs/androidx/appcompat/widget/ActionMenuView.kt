// Stand-in for androidx.appcompat.widget.ActionMenuView, whose fields are private: only the two listeners.
package androidx.appcompat.widget

import menu.MenuItemsListener

/**
 * Needs no Context here, unlike ActionMenuView, which is a view.
 */
class ActionMenuView {
    var mOnMenuItemClickListener: Any? = null
    var mMenuBuilderCallback: MenuItemsListener? = null
}
