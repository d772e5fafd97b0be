package host

// A menu provider; its owner handles the selected item.
class MenuItemHolder(val owner: Owner) {
    fun interface Owner {
        /**
         * True means the selection was handled.
         */
        fun handleItemSelected(): Boolean
    }
}
