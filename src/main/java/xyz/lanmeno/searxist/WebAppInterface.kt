package xyz.lanmeno.searxist

import android.content.Context

/**
 * The object that the result and settings WebViews expose to their pages as "Android". Pages call
 * nothing on it yet, so it has no members.
 */
class WebAppInterface(private val context: Context)
