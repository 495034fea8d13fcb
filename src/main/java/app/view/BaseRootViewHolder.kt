/*
 * Holds a root view that subclasses must assign before reading it.
 */
package app.view

import android.view.View

abstract class BaseRootViewHolder : RootViewHolder {
    override lateinit var rootView: View
        protected set
}
