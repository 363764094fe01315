package com.valtavik.template.presentation.common

import android.content.Context
import android.util.AttributeSet
import android.widget.ProgressBar

/**
 * The loading spinner of the lobby screen.
 */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : ProgressBar(context, attrs)
