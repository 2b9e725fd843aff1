package net.lucode.hackware.magicindicator

import android.content.Context
import android.widget.FrameLayout

/** Test fixture: a plain view under the tab library's class name, which is all the SDK looks for. */
class MagicIndicator(context: Context) : FrameLayout(context)
