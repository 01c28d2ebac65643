/*
 * Launches the app under Robolectric and checks its first screen, the game list of GameActivity.
 * It asserts the starting state, then waits for the list to fill. It prints the title and each
 * row's texts and compares them with three expected rows. Last, it waits for the first row's icon.
 */
package com.android.amiloop

import com.android.amiloop.activity.GameActivity
import com.clj.fastble.BleManager
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The app's start; the README runs it to print the first screen. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstScreenListsGames() {
        val app = RuntimeEnvironment.getApplication() as MyApplication
        // The application registers itself as MyApplication.instance, the default locale is
        // English and Bluetooth starts off.
        assertEquals(app, MyApplication.instance)
        assertEquals("en", Locale.getDefault().language)
        assertTrue(BleManager.getInstance().isBlueEnable.not())

        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val list = activity.mBinding.recyclerView
        // Rows arrive off the main thread, so the check waits for exactly three.
        idleUntil { list.childCount == 3 }
        val rows = (0 until list.childCount).map { texts(list.getChildAt(it)) }
        println("${activity.title}\n" + rows.joinToString("\n") { it.joinToString(" | ") })
        // top desc, then id; the game without listInfoGame rows is left out
        assertEquals(listOf(listOf("Star Racing", "Tags for the star racing league"),
            listOf("Forest Tale", "Tags for the forest adventure"),
            listOf("Island Quest", string(R.string.no_desc))), rows)
        // Icons load after the texts, so this waits until the first row's ImageView has a
        // drawable.
        idleUntil { list.getChildAt(0).findViewById<android.widget.ImageView>(R.id.iv_icon).drawable != null }
    }
}
