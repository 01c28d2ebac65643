package com.android.amiloop

import androidx.recyclerview.widget.RecyclerView
import com.android.amiloop.activity.GameActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun firstScreenListsGames() {
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recycler_view)
        idleUntil { list.childCount == 3 }
        val rows = (0 until list.childCount).map { texts(list.getChildAt(it)) }
        rows.forEach { println(it.joinToString(" | ")) }
        assertEquals(listOf("Star Racing", "Tags for the star racing league"), rows[0])
    }
}
