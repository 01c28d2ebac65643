/*
 * Robolectric tests of the game list screen: search by either name, opening a game's tag screen
 * with its title and id, and the update check made at start. updateServer sets the response that
 * the update request receives. A 500 response is used where the check should leave the screen
 * unchanged.
 */
package com.android.amiloop

import android.content.DialogInterface
import android.content.Intent
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.view.menu.MenuBuilder
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import com.android.amiloop.activity.AmiloopActivity
import com.android.amiloop.activity.GameActivity
import com.squareup.okhttp.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class GameActivityTest {
    /**
     * Returns the first text of each row the list currently shows, in display order.
     */
    private fun names(list: RecyclerView) = (0 until list.childCount).map { texts(list.getChildAt(it))[0] }

    @Test
    fun searchFiltersOnEitherNameAndOpensAGame() {
        // The update check fails, so no dialog covers the list during the search.
        updateServer(MockResponse().setResponseCode(500))
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        val list = activity.mBinding.recyclerView
        idleUntil { list.childCount == 3 }
        // The options menu is built by hand so the search item and its action view can be reached
        // without an action bar.
        val menu = MenuBuilder(activity)
        activity.onCreateOptionsMenu(menu)
        val search = menu.findItem(R.id.action_search)
        activity.onOptionsItemSelected(search)
        val searchView = search.actionView as SearchView
        // An upper-case query still finds the game, and a Chinese query finds another, so the
        // filter ignores case and looks at both names.
        searchView.setQuery("FOREST", false)
        idleUntil { names(list) == listOf("Forest Tale") }
        searchView.setQuery("星际", false)
        idleUntil { names(list) == listOf("Star Racing") }
        searchView.setQuery("", false)
        // An empty query restores the full list in its first order.
        idleUntil { names(list) == listOf("Star Racing", "Forest Tale", "Island Quest") }

        // The first row is Star Racing, whose intent must carry its title and gameId 2.
        list.getChildAt(0).performClick()
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(AmiloopActivity::class.java.name, started.component!!.className)
        assertEquals("Star Racing", started.getStringExtra("title"))
        assertEquals(2, started.getIntExtra("gameId", 0))
    }

    @Test
    fun aNewerVersionAtStartOffersTheDownload() {
        // The server offers version 13 with a download link, which the screen must treat as newer
        // and offer in a dialog.
        val server = updateServer(MockResponse().setBody("""{"version":13,"download":"https://dl.example/a.apk","desc":"fixes"}"""))
        val activity = Robolectric.buildActivity(GameActivity::class.java).setup().get()
        idleUntil { ShadowDialog.getLatestDialog() != null }
        assertEquals("/update.json", server.takeRequest().path)
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
        val view = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://dl.example/a.apk", view.dataString)
    }

    @Test
    fun aFailedUpdateCheckStaysSilent() {
        val server = updateServer(MockResponse().setResponseCode(500))
        Robolectric.buildActivity(GameActivity::class.java).setup()
        // takeRequest waits until the check has reached the server. Then 500 ms of idle time let
        // the reply be handled before the test checks that no dialog appeared.
        server.takeRequest()
        idleFor(500)
        assertNull(ShadowDialog.getLatestDialog())
    }
}
