/*
 * Independent extension helpers with no shared state: date checks against now, theme attribute
 * lookup, dialog content chaining, substring matching against an array, a date debug string and a
 * Play Store check.
 */
package com.valtavik.template.utils

import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.util.TypedValue
import java.util.Date

/**
 * A null date counts as invalid and gives true.
 */
fun Date?.isInvalidOrInThePast(): Boolean {
    return (this == null || this.before(Date()))
}

/**
 * Null gives false; the comparison point defaults to the moment of the call.
 */
fun Date?.isInTheFuture(date : Date = Date()): Boolean {
    return (this != null && this.after(date))
}

fun TypedValue.resolveAttribute(context: Context, attribute: Int): Int {
    context.theme.resolveAttribute(attribute, this, true)
    return this.data
}

fun Dialog.withContentView(resId: Int) = apply { setContentView(resId) }

/**
 * True as soon as any element is a substring of this string; an empty array gives false.
 */
infix fun String.contains(array : Array<String>) : Boolean {
    var containing = false
    for (pa: String in array) {
        containing = this.contains(pa)
        if (containing) break
    }
    return containing
}

fun Date.toDataClassString() : String{
    // Uses the deprecated Date getters, so day is the weekday, month counts from 0 and year from
    // 1900.
    return  "time=${this.time} " + "day=${this.day} " + "month=${this.month} " +
            "year=${this.year} " + "offset=${this.timezoneOffset} " +
            "hour=${this.hours} " + "minute=${this.minutes} " +
            "second=${this.seconds} " + "milli=${this.time % 1000} " +
            ""
}


/**
 * Checks if the device has Google Play Store installed on it.
 */
fun Context.isPlayStoreInstalled(): Boolean {
    val manager = packageManager
    return try {
        // Checks the label of the com.android.vending package for the prefix "Google Play"; a
        // missing package gives false.
        manager.getPackageInfo("com.android.vending", PackageManager.GET_ACTIVITIES).applicationInfo.loadLabel(manager)
            .toString().startsWith("Google Play")
    } catch (e: PackageManager.NameNotFoundException) {
        false
    }

}
