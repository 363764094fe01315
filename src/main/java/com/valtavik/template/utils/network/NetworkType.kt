/*
 * Transport kinds NetworkAvailabilityHandler tells apart; NONE also means no connected network.
 */
package com.valtavik.template.utils.network

enum class NetworkType {
    NONE, WIFI, CELLULAR
}
