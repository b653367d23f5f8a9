// The README's start: MainActivity under Robolectric, its Android host here, against IptvBackend; prints its screen.
package stubs

import android.os.Looper
import android.view.*
import android.widget.*
import com.brivetor.iptvapp.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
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
