/*
 * Builds a Date or Calendar through chained setters on one Calendar that starts at the current
 * moment in the device time zone. Each setter changes fields on that Calendar and returns the same
 * builder, so any field not set keeps its value from the moment of construction. The order of
 * calls matters, because setting the time in milliseconds overwrites every field set before it.
 */
package com.valtavik.template.utils

import java.util.Calendar
import java.util.Date
import java.util.TimeZone

/**
 * Helper class for fast and readable date constructing
 * Example: DateBuilder().year(2017).month(1).day(1).time(13, 10, 15).buildDate()
 */
class DateBuilder {
    private val calendar: Calendar

    init {
        calendar = Calendar.getInstance()
        // Without this, the milliseconds of the construction time would carry into every built
        // date.
        milliseconds(0)
    }

    fun GMT(): DateBuilder {
        calendar.timeZone = TimeZone.getTimeZone("GMT")

        return this
    }

    fun date(year: Int, month: Int, day: Int): DateBuilder {
        return year(year).month(month).day(day)
    }

    fun year(year: Int): DateBuilder {
        calendar.set(Calendar.YEAR, year)

        return this
    }

    fun month(month: Int): DateBuilder {
        // Calendar months start from 0, the argument starts from 1, so do -1
        calendar.set(Calendar.MONTH, month - 1)

        return this
    }

    fun day(day: Int): DateBuilder {
        calendar.set(Calendar.DATE, day)

        return this
    }

    fun time(hoursOfDay: Int, minutes: Int, seconds: Int): DateBuilder {
        return hours(hoursOfDay).minutes(minutes).seconds(seconds)

    }

    fun hours(hoursOfDay: Int): DateBuilder {
        calendar.set(Calendar.HOUR_OF_DAY, hoursOfDay)

        return this
    }

    fun minutes(minutes: Int): DateBuilder {
        calendar.set(Calendar.MINUTE, minutes)

        return this
    }

    fun seconds(seconds: Int): DateBuilder {

        calendar.set(Calendar.SECOND, seconds)

        return this
    }

    fun milliseconds(milliseconds: Int): DateBuilder {
        calendar.set(Calendar.MILLISECOND, milliseconds)

        return this
    }

    /**
     * Only whole-hour offsets are possible: -4 builds the ID "GMT-4:00" and 5 builds "GMT+5:00";
     * pass a TimeZone to timeZone for other offsets.
     */
    fun timeZoneOffset(offset: Int): DateBuilder {
        // Ex offset is -4
        val timeZone = TimeZone.getTimeZone("GMT${if (offset >= 0) "+" else ""}$offset:00")
        calendar.timeZone = timeZone
        return this
    }

    fun timeZone(timeZone: TimeZone): DateBuilder {
        calendar.timeZone = timeZone
        return this
    }

    fun timeInMilliSeconds(timeInMilliSeconds: Long): DateBuilder {
        // Replaces every field set so far, including the zeroed milliseconds, so call this before
        // the other setters.
        calendar.timeInMillis = timeInMilliSeconds
        return this
    }

    fun buildDate(): Date {
        return calendar.time
    }

    fun buildCalendar(): Calendar {
        // Returns the builder's own Calendar, not a copy, so later setter calls on this builder
        // also change it.
        return calendar
    }
}
