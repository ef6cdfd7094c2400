package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Driver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.LiveDriver
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.ProductInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Store
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.StoreInput
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import kotlinx.coroutines.launch

class AdminViewModel : ViewModel() {

    private val api = SombaApi

    // --- Boutiques ---------------------------------------------------------

    /** Crée ([id] null) ou met à jour une boutique. */
    suspend fun saveStore(id: String?, input: StoreInput): Result<Store> = runCatching {
        if (id == null) api.createStore(input) else api.updateStore(id, input)
    }.friendly().onSuccess { store ->
        setMessage(
            when {
                id == null && store.approval == "pending" -> proposedMessage("Magasin")
                id == null -> "Magasin ajouté"
                else -> "Magasin enregistré"
            }
        )
        loadStores()
        // Une boutique en attente de validation : on recharge l'espace.
        if (store.approval == "pending") loadScope()
    }

    // --- Produits ----------------------------------------------------------

    /** Magasin dont on affiche les produits. */
    var productStore: String? by mutableStateOf(null)
        private set

    var productQuery: String by mutableStateOf("")

    var products: Loadable<List<Product>> by mutableStateOf(Loadable.Loading)
        private set

    fun filterProducts(storeId: String?) {
        productStore = storeId
        // Set synchronously so the previous store's products are not shown before the coroutine
        // starts.
        products = Loadable.Loading
        loadProducts()
    }

    /** Charge les produits du magasin sélectionné. [pull] = rafraîchissement manuel. */
    fun loadProducts(pull: Boolean = false) {
        viewModelScope.launch {
            val storeId = productStore
            // With no store selected nothing is fetched and the list keeps its current state.
            if (storeId.isNullOrBlank()) return@launch
            // A manual refresh keeps the current list on screen and reports errors as a message
            // instead of replacing the list.
            if (!pull) products = Loadable.Loading
            runCatching { api.products(storeId, excludePromos = false, query = productQuery) }
                .onSuccess { products = Loadable.Ready(it) }
                .onFailure { if (!pull) products = Loadable.Failed(it.userMessage()) else setMessage(it.userMessage()) }
        }
    }

    fun productById(id: String): Product? =
        (products as? Loadable.Ready)?.data?.firstOrNull { it.id == id }

    /** Bascule la dispo du produit [product] de façon optimiste. */
    fun toggleStock(product: Product) {
        // The target state is captured once, so the request, the success message and the
        // optimistic copy all agree even if the list changes meanwhile.
        val next = !product.inStock
        replaceProduct(product.copy(inStock = next))
        viewModelScope.launch {
            runCatching { api.setProductStock(product.id, next) }
                .onSuccess { saved ->
                    replaceProduct(saved)
                    setMessage("${product.name} : ${if (next) "en stock" else "rupture de stock"}")
                }
                .onFailure {
                    // On failure the product passed in is put back, which also overwrites any
                    // other change made to that id since the toggle.
                    replaceProduct(product) // annuler l'optimisme
                    setMessage(it.userMessage())
                }
        }
    }

    private fun replaceProduct(product: Product) {
        // Only a Ready list is patched; while loading or failed, optimistic updates and rollbacks
        // are silently dropped.
        val list = (products as? Loadable.Ready)?.data ?: return
        products = Loadable.Ready(list.map { if (it.id == product.id) product else it })
    }

    /** Crée ([id] null) ou met à jour un produit. */
    suspend fun saveProduct(id: String?, input: ProductInput): Result<Product> = runCatching {
        if (id == null) api.createProduct(input) else api.updateProduct(id, input)
    }.friendly().onSuccess {
        setMessage(if (id == null) "Produit ajouté" else "Produit enregistré")
        // Not a pull, so the list goes back to Loading while it reloads.
        loadProducts()
    }

    /**
     * On success the product is removed locally instead of reloading; if the list is not Ready,
     * nothing changes.
     */
    suspend fun deleteProduct(id: String): Result<Unit> = runCatching { api.deleteProduct(id) }
        .friendly()
        .onSuccess {
            (products as? Loadable.Ready)?.data?.let { list ->
                products = Loadable.Ready(list.filterNot { it.id == id })
            }
            setMessage("Produit supprimé")
        }

    // --- Livreurs ----------------------------------------------------------

    var drivers: Loadable<List<Driver>> by mutableStateOf(Loadable.Loading)
        private set

    fun loadDrivers(pull: Boolean = false) {
        viewModelScope.launch {
            if (!pull) drivers = Loadable.Loading
            runCatching { api.drivers() }
                .onSuccess { drivers = Loadable.Ready(it) }
                .onFailure { if (!pull) drivers = Loadable.Failed(it.userMessage()) else setMessage(it.userMessage()) }
        }
    }

    // --- Suivi en direct ---------------------------------------------------

    /** Snapshot des livreurs actifs. */
    var liveDrivers: List<LiveDriver> by mutableStateOf(emptyList())
        private set

}
