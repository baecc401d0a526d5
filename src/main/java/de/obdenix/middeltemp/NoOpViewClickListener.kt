/*
 * A view click listener that ignores clicks, shared through one instance.
 */
package de.obdenix.middeltemp

import android.view.View

internal class NoOpViewClickListener: View.OnClickListener {
    override fun onClick(v: View) {}
    companion object {
        val instance = NoOpViewClickListener()
    }
}
