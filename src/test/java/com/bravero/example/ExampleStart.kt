package com.bravero.example

import android.view.View
import android.view.ViewGroup
import android.widget.Button
import com.bravero.launchExample
import com.bravero.shown
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The start: runs the example host under Robolectric and prints what the SDK shows in its
 * container. Not a test (surefire's default run leaves it out): `mvn -q test -Dtest=ExampleStart`.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleStart {
    @Test
    fun start() {
        val auth = launchExample().shown("MainFragment")!!.requireView() as ViewGroup
        val buttons = (0 until auth.childCount).map { auth.getChildAt(it) }
            .filter { it is Button && it.visibility == View.VISIBLE }.map { (it as Button).text }
        println("SDK auth screen shows: ${buttons.joinToString(", ")}")
    }
}
