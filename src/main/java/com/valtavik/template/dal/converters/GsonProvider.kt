/*
 * One shared default Gson, which CasinoRetrofitWrapper uses to read response bodies.
 */
package com.valtavik.template.dal.converters

import com.google.gson.Gson

object GsonProvider {
    val simpleGsonInstance: Gson = Gson()
}
