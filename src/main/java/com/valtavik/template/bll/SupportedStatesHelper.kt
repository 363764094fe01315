/*
 * Maps keys to values parsed from the supported_states string array, where each entry is split on
 * "|". isStateSupported rebuilds the map on every call and returns the value for an exactly
 * matching key, or null.
 */
package com.valtavik.template.bll

import android.content.Context
import com.valtavik.template.R

/**
 * Simple helper class used to parse supported states
 * from string array resource - R.array.supported_states
 */

object SupportedStatesHelper {

    private fun getSupportedStates(context: Context): HashMap<String, String> {
        val statesStringArray = context.resources.getStringArray(R.array.supported_states)
        return parseSupportedStates(statesStringArray)
    }

    private fun parseSupportedStates(states: Array<String>): HashMap<String, String> {
        val parsedStates = hashMapOf<String, String>()
        states.forEach {
            // An entry "A|B" maps A to B. An entry without "|" makes parts[1] throw, and with
            // duplicate keys the later entry wins.
            val parts = it.split("\\|".toRegex()).toTypedArray()
            parsedStates[parts[0]] = parts[1]
        }
        return parsedStates
    }

    fun isStateSupported(context: Context, state: String) : String? {
        val supportedStates = getSupportedStates(context)
        // The comparison is an exact, case-sensitive match on the key.
        supportedStates.keys.forEach {
            if(it == state) {
                return supportedStates[it]
            }
        }
        return null
    }
}
