// Starts the app: MainActivity under Robolectric, its Android host here, against the stand-in backend (the README's
// start command), and prints what its screen shows.
package stubs

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.TextView
import com.brivetor.iptvapp.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunApp {
    @Test
    fun start() {
        IptvBackend().use { backend ->
            System.setProperty("iptv.baseUrl", backend.url)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            repeat(100) {
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(10)
            }
            val screen = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
            for (view in List(screen.childCount) { screen.getChildAt(it) }.filter { it.visibility == View.VISIBLE }) {
                val rows = (view as? AdapterView<*>)?.adapter?.let { adapter -> List(adapter.count) { adapter.getItem(it) } }
                println("${view.resources.getResourceEntryName(view.id)}: ${(view as? TextView)?.text ?: rows ?: ""}")
            }
        }
    }
}
