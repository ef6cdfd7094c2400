package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage

/**
 * Carga los pedidos del usuario. Si ya hay una lista cargada, NUNCA se baja
 * a "cargando" ni se reemplaza por el error: un fallo solo se muestra cuando
 * todavía no hay contenido.
 */
internal suspend fun loadOrders(mode: OrdersLoad, model: AppViewModel) {
    when (mode) {
        OrdersLoad.Initial -> if (model.orders !is Loadable.Ready) model.orders = Loadable.Loading
        OrdersLoad.Pull -> model.refreshingOrders = true
        OrdersLoad.Silent -> {}
    }
    runCatching { model.api.orders() }
        .onSuccess { list ->
            model.orders = Loadable.Ready(list)
            // Review prompt and voucher load run only after a successful fetch, using the fresh
            // list.
            model.maybePromptReview(list)
            model.loadVouchers()
        }
        .onFailure { error ->
            if (model.orders !is Loadable.Ready) model.orders = Loadable.Failed(userMessage(error))
        }
    // Runs after both success and failure, so the pull-to-refresh spinner always stops.
    model.refreshingOrders = false
}
