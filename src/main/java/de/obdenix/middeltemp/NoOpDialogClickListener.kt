/*
 * A dialog click listener that ignores clicks; the shared instance lets a button only dismiss.
 */
package de.obdenix.middeltemp

import android.content.DialogInterface

internal class NoOpDialogClickListener: DialogInterface.OnClickListener {
    override fun onClick(dialog: DialogInterface, which: Int) {}
    companion object {
        val instance = NoOpDialogClickListener()
    }
}
