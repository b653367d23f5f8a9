/*
 * Builds a single screen that passes user input to ChannelViewModel and mirrors that view model's
 * flows back into the views. onCreate first sets click, item and text listeners that call
 * view-model methods. It then starts one collector per flow through show, and each collector
 * updates one view on the main thread as values arrive. Back presses undo the same state in
 * reverse order: the playing channel, then the open package, then the activity itself. All
 * collectors live in one scope that onDestroy cancels.
 */
package com.brivetor.iptvapp

import android.app.Activity
import android.net.Uri
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.*
import kotlinx.coroutines.*
import kotlinx.coroutines.flow.Flow

class MainActivity : Activity() {
    /**
     * SupervisorJob keeps one failed collector from cancelling the rest. Main.immediate runs a
     * collector at once, with no re-dispatch, when the emission already happens on the main
     * thread.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private lateinit var viewModel: ChannelViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        viewModel = ChannelViewModel(application)

        val serial = findViewById<EditText>(R.id.serial)!!
        val search = findViewById<EditText>(R.id.search)!!
        val progress = findViewById<ProgressBar>(R.id.progress)!!
        val packages = findViewById<ListView>(R.id.packages)!!
        val channels = findViewById<ListView>(R.id.channels)!!
        val video = findViewById<VideoView>(R.id.video)!!
        val message = findViewById<TextView>(R.id.expiry_message)!!
        val error = findViewById<TextView>(R.id.error)!!

        findViewById<Button>(R.id.save)!!.setOnClickListener { viewModel.updateSerial(serial.text.toString()) }
        packages.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1,
            viewModel.packageIds.map { getString(R.string.package_label, it) })
        // The position indexes packageIds directly, which only lines up because the adapter above
        // was built from that same list in the same order.
        packages.setOnItemClickListener { _, _, position, _ -> viewModel.fetchChannels(viewModel.packageIds[position]) }
        // Reads the current channel list at click time, which is the list the adapter was last
        // built from, so row positions match.
        channels.setOnItemClickListener { _, _, position, _ -> viewModel.selectChannel(viewModel.channels.value[position]) }
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(text: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(text: CharSequence, start: Int, before: Int, count: Int) {}
            // Every edit reaches the view model, including text set programmatically by the
            // searchQuery collector below.
            override fun afterTextChanged(text: Editable) = viewModel.onSearchQueryChanged(text.toString())
        })

        // A null serial leaves the field alone, and equal text is not set again, so a serial the
        // user is typing is not overwritten by its own echo.
        show(viewModel.serialNumber) { if (it != null && it != serial.text.toString()) serial.setText(it) }
        show(viewModel.expiryMessage) { message.text = it }
        show(viewModel.error) { error.text = it }
        show(viewModel.isLoading) { progress.visibility = if (it) View.VISIBLE else View.GONE }
        show(viewModel.currentPackId) { packages.visibility = if (it == null) View.VISIBLE else View.GONE }
        // The equality check stops setText from firing afterTextChanged again, which would send
        // the same query back in a loop.
        show(viewModel.searchQuery) { if (it != search.text.toString()) search.setText(it) }
        show(viewModel.channels) { list ->
            channels.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, list.map { it.name })
        }
        // A channel sets the URI before start, so playback begins on its stream. Null stops
        // playback and hides the view.
        show(viewModel.selectedChannel) { channel ->
            if (channel != null) {
                video.setVideoURI(Uri.parse(channel.url))
                video.visibility = View.VISIBLE
                video.start()
            } else {
                video.stopPlayback()
                video.visibility = View.GONE
            }
        }
    }

    /**
     * The collection runs until the scope is cancelled, and each value calls update on the main
     * thread.
     */
    private fun <T> show(state: Flow<T>, update: (T) -> Unit) {
        scope.launch { state.collect { update(it) } }
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The order matters: a playing channel is closed first and its package stays open. The
        // default back handling, which finishes the activity, runs only when neither is set.
        when {
            viewModel.selectedChannel.value != null -> viewModel.selectChannel(null)
            viewModel.currentPackId.value != null -> viewModel.goBackToPackages()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // Cancelling stops every collector before the views go away.
        scope.cancel()
        super.onDestroy()
    }
}
