/*
 * A FutureFactory that adds no members of its own.
 */
package com.valtavik.template.bus

import com.fanduel.android.core.FutureFactory

class DefaultFutureFactory : FutureFactory
