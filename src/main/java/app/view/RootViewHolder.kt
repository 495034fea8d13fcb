/*
 * Contract for any object that exposes a single root View.
 */
package app.view

import android.view.View

interface RootViewHolder {
    val rootView: View
}
