/*
 * Drives MainActivity under Robolectric against a local IptvBackend, only through its views, and
 * checks texts, visibility, list rows and video state. Each test gets a fresh backend on its own
 * port and clears the DataStore, so serials never carry over between tests. Replies come back on
 * other threads, so the helpers alternate main-looper idling with short real sleeps, and waitFor
 * polls a condition before failing. Most tests start from launchWithSerial, which waits for the
 * backend's refusal message as proof that the startup check has finished.
 */
package com.brivetor.iptvapp

import android.os.Looper
import android.view.View
import android.widget.*
import androidx.datastore.preferences.core.edit
import com.brivetor.iptvapp.data.SerialRepository
import com.brivetor.iptvapp.data.dataStore
import java.net.*
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import stubs.IptvBackend

// The jobs of ../shared/jobs.md through MainActivity's views
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * JUnit 4 builds a new test instance per test method, so every test starts its own server.
     */
    private val backend = IptvBackend()

    @Before
    fun setUp() {
        // Set before any activity is built in the test.
        System.setProperty("iptv.baseUrl", backend.url)
        // The DataStore outlives a test
        runBlocking { app.dataStore.edit { it.clear() } }
    }

    @After
    fun tearDown() = backend.close()

    /**
     * setup() takes the activity through create, start, resume and visible.
     */
    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    // Saved first: the startup load could overwrite a serial typed at once
    private fun launchWithSerial(): MainActivity {
        runBlocking { SerialRepository(app).saveSerial("SN-1") }
        return launch().also { it.waitForMessage("SN-1") }
    }

    private fun idle() {
        // Idling runs the tasks queued on the main looper, and the sleep gives background threads
        // time to post their results.
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }

    private fun waitFor(condition: () -> Boolean) {
        // At most 1000 rounds, at least 10 s of sleeping, before the test fails.
        repeat(1000) { if (condition()) return else idle() }
        fail("timed out")
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    private fun MainActivity.type(id: Int, text: String) = findViewById<EditText>(id)!!.setText(text)
    private fun MainActivity.video() = shadowOf(findViewById<VideoView>(R.id.video)!!)

    private fun MainActivity.rows(id: Int): List<String> =
        findViewById<ListView>(id)!!.adapter.let { adapter -> List(adapter.count) { adapter.getItem(it).toString() } }

    private fun MainActivity.tap(id: Int, row: String) =
        shadowOf(findViewById<ListView>(id)!!).performItemClick(rows(id).indexOf(row))

    private fun MainActivity.saveSerial(serial: String) {
        type(R.id.serial, serial)
        findViewById<View>(R.id.save)!!.performClick()
    }

    /**
     * act.php always refuses with this text, so seeing it for the given serial means that serial's
     * check has completed.
     */
    private fun MainActivity.waitForMessage(serial: String) =
        waitFor { text(R.id.expiry_message) == "Serial $serial is not activated" }

    private fun MainActivity.openPackage(label: String) {
        tap(R.id.packages, label)
        waitFor { !shown(R.id.progress) }
    }

    @Test
    fun `start with a saved serial reads it into the serial field and checks its activation`() {
        assertEquals("SN-1", launchWithSerial().text(R.id.serial))
    }

    @Test
    fun `enter a serial saves it and shows its message in place of an old error, a blank one clears it with no request`() {
        val activity = launchWithSerial()
        // The backend answers 404 for a pack id with no entry in channels.json.
        activity.openPackage("Package 22")
        assertTrue(activity.text(R.id.error).startsWith("Failed to fetch channels: HTTP 404"))
        activity.onBackPressed()
        activity.saveSerial("SN-7")
        activity.waitForMessage("SN-7")
        assertEquals("", activity.text(R.id.error))
        assertEquals("SN-7", runBlocking { SerialRepository(app).serialNumber.first() })

        // With the backend gone, any request would fail, so an empty error after 20 idle rounds
        // shows that the blank serial sent none.
        backend.close()
        activity.saveSerial(" ")
        waitFor { activity.text(R.id.expiry_message).isEmpty() }
        repeat(20) { idle() }
        assertEquals("", activity.text(R.id.error))
        assertEquals(" ", runBlocking { SerialRepository(app).serialNumber.first() })
    }

    @Test
    fun `open a package lists its channel names, with the progress bar while it runs and the error when it fails`() {
        val activity = launchWithSerial()
        activity.openPackage("Package 1")
        assertEquals(listOf("News 24", "Kantipur TV", "Sports One"), activity.rows(R.id.channels))
        assertTrue(!activity.shown(R.id.packages))

        activity.onBackPressed()
        backend.close()
        // A silent socket on the backend's port keeps the request pending
        ServerSocket(URI(backend.url).port, 1, InetAddress.getLoopbackAddress()).use {
            activity.tap(R.id.packages, "Package 3")
            repeat(20) { idle() }
            assertTrue(activity.shown(R.id.progress))
        }
        waitFor { !activity.shown(R.id.progress) }
        assertTrue(activity.text(R.id.error).startsWith("Failed to fetch channels: "))
    }

    @Test
    fun `search in a package keeps names that contain 3 or more characters in any case, else all`() {
        val activity = launchWithSerial()
        // The query typed before opening the package must still filter that package's channels.
        // The 150 idle rounds give the list time to settle.
        activity.type(R.id.search, "film")
        activity.openPackage("Package 1")
        repeat(150) { idle() }
        assertEquals(emptyList<String>(), activity.rows(R.id.channels))
        activity.type(R.id.search, "nEw")
        assertEquals(listOf("News 24"), activity.rows(R.id.channels))

        // Two characters fall below the three-character minimum, so the full list returns.
        activity.type(R.id.search, "nE")
        assertEquals(listOf("News 24", "Kantipur TV", "Sports One"), activity.rows(R.id.channels))
    }

    @Test
    fun `search on the main page finds matches in every package, skipping failed ones, and none under 3 characters`() {
        val activity = launchWithSerial()
        activity.type(R.id.search, "film")
        // Only 3 idle rounds pass before "news" replaces "film", and the expected rows show that
        // only the last query counts.
        repeat(3) { idle() }
        activity.type(R.id.search, "news")
        waitFor { !activity.shown(R.id.progress) }
        assertEquals(listOf("News 24", "Himalaya News", "World News Live"), activity.rows(R.id.channels))

        activity.type(R.id.search, "new")
        repeat(3) { idle() }
        // Under three characters the main page lists nothing, and this raises no error.
        activity.type(R.id.search, "ne")
        repeat(150) { idle() }
        assertEquals(emptyList<String>(), activity.rows(R.id.channels))
        assertEquals("", activity.text(R.id.error))
    }

    @Test
    fun `play a channel shows its stream in the video view`() {
        val activity = launchWithSerial()
        activity.openPackage("Package 3")
        activity.tap(R.id.channels, "Film Plus")

        assertTrue(activity.shown(R.id.video))
        assertEquals("http://streams.example/filmplus", activity.video().videoURIString)
        assertEquals(ShadowVideoView.START, activity.video().currentVideoState)
    }

    @Test
    fun `go back stops the player, then leaves the package with its search, then closes the app`() {
        val activity = launchWithSerial()
        activity.openPackage("Package 1")
        activity.type(R.id.search, "sports")
        activity.tap(R.id.channels, "Sports One")

        // The first back stops the video but keeps the package open, so the package list stays
        // hidden.
        activity.onBackPressed()
        assertEquals(ShadowVideoView.STOP, activity.video().currentVideoState)
        assertTrue(!activity.shown(R.id.video) && !activity.shown(R.id.packages))

        // The second back leaves the package, clearing both the search text and the channel rows,
        // without finishing the activity.
        activity.onBackPressed()
        assertTrue(activity.shown(R.id.packages) && !activity.isFinishing)
        assertEquals("", activity.text(R.id.search))
        assertEquals(emptyList<String>(), activity.rows(R.id.channels))

        activity.onBackPressed()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun `saving a serial while the backend cannot be reached shows the activation error`() {
        // The backend is closed before launch, so both the startup check and the save check fail
        // to connect.
        backend.close()
        val activity = launch()
        activity.saveSerial("SN-1")

        waitFor { activity.text(R.id.error).startsWith("Activation check failed: ") }
    }
}
