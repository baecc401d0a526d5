/*
 * Shared date patterns: server timestamps are parsed with input and shown with output, which drops
 * the seconds and puts the day first.
 */
package de.obdenix.middeltemp.update

import java.text.SimpleDateFormat
import java.util.Locale

object DateFormats {
    // What the server sends, also for DWD's ONSET and EXPIRES.
    @JvmField val input = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.GERMANY)
    // What the screens and the widget show.
    @JvmField val output = SimpleDateFormat("dd.MM.yyyy HH:mm", Locale.GERMANY)
}
