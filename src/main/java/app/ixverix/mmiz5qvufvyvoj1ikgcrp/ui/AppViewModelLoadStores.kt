package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage

/**
 * Carga el catálogo de negocios y los banners. En pull-to-refresh un fallo
 * conserva la lista ya cargada; en los demás casos se muestra el error.
 */
internal suspend fun loadStores(pullToRefresh: Boolean, model: AppViewModel) {
    when {
        pullToRefresh -> model.refreshingStores = true
        model.stores is Loadable.Ready -> {} // ya hay negocios: sin spinner
        else -> model.stores = Loadable.Loading
    }
    // Banners are requested first, before the stores result is known.
    model.loadBanners()
    // Without pull-to-refresh, a failure replaces even an already loaded list with the error.
    model.stores = runCatching { model.api.stores(model.cityId) }.fold(
        onSuccess = { list -> Loadable.Ready(list) },
        onFailure = { error ->
            if (model.stores is Loadable.Ready && pullToRefresh) model.stores
            else Loadable.Failed(userMessage(error))
        },
    )
    model.refreshingStores = false
}
