package com.brivetor.iptvapp

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brivetor.iptvapp.data.Channel
import com.brivetor.iptvapp.data.IptvApiService
import com.brivetor.iptvapp.data.SerialRepository
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

class ChannelViewModel(application: Application) : AndroidViewModel(application) {
    private val apiService: IptvApiService = IptvApiService.create()
    private val serialRepository: SerialRepository = SerialRepository(application)

    // All channels loaded for the current package
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())

    // The filtered list to show (either all, searched, or placeholder)
    private val _filteredChannels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _filteredChannels.asStateFlow()

    // Search query state
    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    // Selected channel for playback
    private val _selectedChannel = MutableStateFlow<Channel?>(null)
    val selectedChannel: StateFlow<Channel?> = _selectedChannel.asStateFlow()

    // Loading state
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    // Error message state
    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error.asStateFlow()

    // Serial number state
    private val _serialNumber = MutableStateFlow<String?>(null)
    val serialNumber: StateFlow<String?> = _serialNumber.asStateFlow()

    // Expiry message state
    private val _expiryMessage = MutableStateFlow<String?>(null)
    val expiryMessage: StateFlow<String?> = _expiryMessage.asStateFlow()
    
    // Package currently open, or null on the main page
    private val _currentPackId = MutableStateFlow<Int?>(null)
    val currentPackId: StateFlow<Int?> = _currentPackId.asStateFlow()

    // Package IDs searched by the global search
    val packageIds = listOf(1, 3, 4, 5, 7, 8, 9, 10, 12, 13, 14, 15, 16, 17, 18, 22)

    // Cancelled by a newer query or an opened package
    private var searchJob: Job? = null

    init {
        // Load saved serial number on startup
        viewModelScope.launch {
            val savedSerial = serialRepository.serialNumber.first()
            // Null and blank are both treated as no serial.
            if (!savedSerial.isNullOrBlank()) {
                _serialNumber.value = savedSerial
                checkActivation(savedSerial)
            } else {
                _serialNumber.value = null
            }
        }
    }

    fun updateSerial(newSerial: String) {
        viewModelScope.launch {
            serialRepository.saveSerial(newSerial)
            // A blank serial is still saved, but the state holds null so fetches and searches
            // return early.
            _serialNumber.value = newSerial.ifBlank { null }
            if (newSerial.isNotBlank()) {
                checkActivation(newSerial)
            } else {
                _expiryMessage.value = null
            }
        }
    }

    /**
     * Runs in its own coroutine, so the caller does not wait for the result.
     */
    private fun checkActivation(serial: String) {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null

            try {
                val response = apiService.checkActivation(
                    apiKey = "YOUR_API_KEY",
                    mac = "00:00:00:00:00:00",
                    sn = serial
                )
                // Only the first auth entry's message is used; a missing or empty auth list sets
                // the message to null and clears any earlier one.
                _expiryMessage.value = response.auth?.firstOrNull()?.msg
            } catch (e: Exception) {
                _error.value = "Activation check failed: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun fetchChannels(packId: Int) {
        // With no serial this returns without touching the loading or error state, so nothing
        // tells the user why no channels appear.
        val currentSerial = _serialNumber.value ?: return
        
        viewModelScope.launch {
            searchJob?.cancelAndJoin()
            _isLoading.value = true
            _error.value = null
            // Set before the request so a search typed while the package loads takes the
            // in-package branch, not the global search.
            _currentPackId.value = packId
            try {
                val response = apiService.getChannels(
                    apiKey = "YOUR_API_KEY",
                    mac = "00:00:00:00:00:00",
                    sn = currentSerial,
                    packId = packId
                )
                _channels.value = response.channels ?: emptyList()
                
                // If search query is already active (>= 3 chars), re-apply it
                filterChannels(_searchQuery.value)
            } catch (e: Exception) {
                _error.value = "Failed to fetch channels: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    fun onSearchQueryChanged(query: String) {
        _searchQuery.value = query
        searchJob?.cancel()
        
        // The same 3-character threshold is used in filterChannels; "ab" shows the whole package,
        // or nothing on the main page.
        if (query.length >= 3) {
            if (_currentPackId.value == null) {
                // If we are on the main page, search ALL packages
                searchAllPackages(query)
            } else {
                // If we are inside a package, search that package
                filterChannels(query)
            }
        } else {
            // Less than 3 characters
            if (_currentPackId.value == null) {
                // Main page: show placeholder (empty)
                _filteredChannels.value = emptyList()
            } else {
                // Inside package: show all
                _filteredChannels.value = _channels.value
            }
        }
    }

    private fun searchAllPackages(query: String) {
        // Same silent return as fetchChannels when no serial is set.
        val serial = _serialNumber.value ?: return
        
        val previousSearch = searchJob
        searchJob = viewModelScope.launch {
            // Lets a cancelled search clear the loading flag first
            previousSearch?.join()
            _isLoading.value = true
            _error.value = null
            
            val allFoundChannels = mutableListOf<Channel>()
            val failures = mutableListOf<Exception>()
            
            try {
                // Fetch each package sequentially and collect the matching channels
                for (packId in packageIds) {
                    // Each package has its own try so one failed request only drops that package;
                    // the 16 requests run one after another, so the wait grows with the list.
                    try {
                        val response = apiService.getChannels(
                            apiKey = "YOUR_API_KEY",
                            mac = "00:00:00:00:00:00",
                            sn = serial,
                            packId = packId
                        )
                        val channels = response.channels ?: emptyList()
                        val filtered = channels.filter { it.name.contains(query, ignoreCase = true) }
                        allFoundChannels.addAll(filtered)
                    } catch (e: Exception) {
                        // Skip the failed package and continue with the others, unless cancelled
                        if (e is CancellationException) throw e
                        failures.add(e)
                        continue
                    }
                }
                // Published only once every package has been tried; a channel found in several
                // packages appears once for each, in packageIds order.
                _filteredChannels.value = allFoundChannels
                // Every package failed: the catch below shows it
                if (failures.size == packageIds.size) throw failures.last()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _error.value = "Global search error: ${e.message}"
            } finally {
                _isLoading.value = false
            }
        }
    }

    private fun filterChannels(query: String) {
        if (query.length >= 3) {
            // Case-insensitive substring match, so "new" matches "News 24".
            _filteredChannels.value = _channels.value.filter { 
                it.name.contains(query, ignoreCase = true)
            }
        } else {
            _filteredChannels.value = _channels.value
        }
    }

    fun selectChannel(channel: Channel?) {
        _selectedChannel.value = channel
    }

    fun goBackToPackages() {
        // The search query is cleared with the list, so the main page shows an empty field.
        _currentPackId.value = null
        _searchQuery.value = ""
        _channels.value = emptyList()
        _filteredChannels.value = emptyList()
        _selectedChannel.value = null
    }
}
