package coordinator

import android.view.ViewGroup

// Layout params of a coordinator's child, with the behavior that handles it.
class CoordinatorLayoutParams(width: Int, height: Int) : ViewGroup.MarginLayoutParams(width, height) {
    /**
     * While this is null, no behavior handles the child.
     */
    var behavior: Any? = null
}
