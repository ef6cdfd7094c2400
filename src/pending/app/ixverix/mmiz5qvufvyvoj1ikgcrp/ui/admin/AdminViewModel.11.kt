package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CityInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ContactInfo
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaConfig
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SupportSettings
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {
    private val api = SombaApi

    // Loaded cities, or the fallback city when none are ready yet
    val cityList: List<City> get() = cities.let { if (it is Loadable.Ready && it.data.isNotEmpty()) it.data else listOf(SombaConfig.FALLBACK_CITY) }
    /**
     * Until cities are ready, only the fallback city can match.
     */
    fun cityById(id: String?): City? = cityList.find { it.id == id }

    suspend fun deleteCity(city: City): Result<Unit> =
        runCatching { api.deleteCity(city.id) }.friendly().also {
            if (it.isSuccess) {
                message = "Ville ${city.name} supprimée"
                (cities as? Loadable.Ready)?.let { cities = Loadable.Ready(it.data.filter { c -> c.id != city.id }) }
                // The deleted city is already filtered out locally above, so it disappears before
                // this reload returns.
                loadCities()
            }
        }

    // Creates a city when id is null, otherwise updates it
    suspend fun saveCity(id: String?, input: CityInput): Result<City> =
        runCatching { if (id == null) api.createCity(input) else api.updateCity(id, input) }.friendly().also {
            // The message uses the name from the saved city returned by the API, not from the
            // input.
            if (it.isSuccess) { message = "Ville ${it.getOrThrow().name} ${if (id == null) "ajoutée" else "enregistrée"}"; loadCities() }
        }

    // === Contact ===
    var contact by mutableStateOf<Loadable<ContactInfo>>(Loadable.Loading)
        private set
    fun loadContact() {
        viewModelScope.launch {
            // Loading is shown only before the first successful load, so a refresh keeps the
            // existing data on screen.
            if (contact !is Loadable.Ready) contact = Loadable.Loading
            val value = runCatching { api.adminContact() }
            value.onSuccess { contact = Loadable.Ready(it) }
            // A failed refresh leaves previously loaded data in place and only reports Failed when
            // nothing was loaded yet.
            value.exceptionOrNull()?.let { if (contact !is Loadable.Ready) contact = Loadable.Failed(it.userMessage()) }
        }
    }
    suspend fun saveContact(info: ContactInfo): Result<ContactInfo> =
        runCatching { api.saveContact(info) }.friendly().also {
            // The state takes the value returned by the API, not the submitted info.
            if (it.isSuccess) { contact = Loadable.Ready(it.getOrThrow()); message = "Contact et réseaux enregistré" }
        }

    // === Support ===
    var support by mutableStateOf<Loadable<SupportSettings>>(Loadable.Loading)
        private set
    fun loadSupport() {
        viewModelScope.launch {
            if (support !is Loadable.Ready) support = Loadable.Loading
            val value = runCatching { api.adminSupport() }
            value.onSuccess { support = Loadable.Ready(it) }
            value.exceptionOrNull()?.let { if (support !is Loadable.Ready) support = Loadable.Failed(it.userMessage()) }
        }
    }
}
