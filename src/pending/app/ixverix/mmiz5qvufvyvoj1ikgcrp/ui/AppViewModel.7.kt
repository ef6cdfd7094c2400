package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailReply
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.AvailRequest
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Cart
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.CartLine
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewOrder
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewOrderItem
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.NewPrescription
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Order
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Prefs
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.Product
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.PromoCheck
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.SombaApi
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.userMessage

class AppViewModel(
    app: Application,
    private val prefs: Prefs,
) : AndroidViewModel(app) {
    val api = SombaApi

    // Dernier clic publicitaire ; le deuxième élément est l'id de la boutique.
    // Effacé quand une commande part de cette boutique.
    private var lastAdClick: Triple<Long, String, Long>? = null
    fun orderFromAvail(request: AvailRequest, reply: AvailReply, rxPhotoIds: List<String>) {
        // Without a price there is nothing to order, and the cart is left unchanged.
        val price = reply.price ?: return
        // An "equivalent" reply orders the substitute under its own name.
        val name = if (reply.status == "equivalent") reply.equivalentName else request.label
        // Une ligne synthétique tirée de la réponse de disponibilité
        val product = Product(
            id = "avail-${reply.id}",
            storeId = reply.storeId,
            storeName = reply.storeName,
            name = name,
            category = "Médicaments",
            price = price,
            image = "💊",
        )
        // Quantity is clamped to 1..99, so 0 becomes 1 and 150 becomes 99. Delivery fee falls back
        // from the request's positive fee to the store's fee, then to the city's fee.
        setCart(
            Cart(
                storeId = reply.storeId,
                storeName = reply.storeName,
                lines = listOf(
                    CartLine(product, request.quantity.coerceIn(1, 99)),
                ),
                deliveryFee =
                    request.deliveryFee.takeIf { it > 0 }
                        ?: storeById(reply.storeId)?.deliveryFee
                        ?: city.deliveryFee,
                0,
                availReplyId = reply.id,
                availRxPhotoIds = rxPhotoIds,
            ),
        )
        setPendingSwitch(null)
    }

    /** Valeurs retenues pour le prochain checkout. */
    fun savedForm() =
        CheckoutForm(
            name = prefs.name.ifBlank { user?.name.orEmpty() },
            phone = prefs.phone.ifBlank { user?.phone.orEmpty() },
            commune = commune,
            address = prefs.address,
            landmark = prefs.landmark,
            payment = prefs.payment,
        )

    /** Vérifie un code promo pour le panier courant. */
    suspend fun checkPromo(code: String): Result<PromoCheck> {
        val cart = cart
        val storeId = cart.storeId
            ?: return Result.failure(IllegalStateException("Votre panier est vide"))
        // The code is trimmed, and any failure is turned into a user-readable message.
        return runCatching {
            api.checkPromo(
                code = code.trim(),
                store = storeId,
                items = cart.lines.map { NewOrderItem(it.product.id, it.quantity) },
            )
        }.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e -> Result.failure(Exception(e.userMessage())) },
        )
    }

    /** Dernier point posé pour la livraison (soi ou précédent destinataire). */
    fun savedPin(forOther: Boolean): GeoPoint? = prefs.deliveryPin(forOther)

    suspend fun placeOrder(form: CheckoutForm): Result<Order> {
        // The cart is read once, so the cart-clearing and availReplyId check after success still
        // see the submitted cart.
        val cart = cart
        val storeId = cart.storeId
            ?: return Result.failure(IllegalStateException("Votre panier est vide"))
        // The empty-cart check returns before the placing flag is set. runCatching keeps the reset
        // below reachable on failure.
        setPlacing(true)
        val result = runCatching {
            // The cart's own prescription wins over availability photos. recipientPays is true
            // only for orders placed for someone else. useLoyalty is sent as null when chosen and
            // false otherwise.
            api.placeOrder(
                NewOrder(
                    token = prefs.deviceId,
                    store = storeId,
                    name = form.name.trim(),
                    phone = form.phone.trim(),
                    commune = form.commune,
                    address = form.address.trim(),
                    landmark = form.landmark.trim(),
                    payment = form.payment,
                    items = cart.lines.map { NewOrderItem(it.product.id, it.quantity) },
                    tip = form.tip,
                    // montants d'espèces envoyés seulement pour le paiement à la livraison
                    cashBill = if (form.payment == "Cash à la livraison") form.cashBill else null,
                    cashGiven = if (form.payment == "Cash à la livraison") form.cashGiven else null,
                    city = storeById(storeId)?.cityId ?: cityId,
                    forOther = form.forOther,
                    recipientPays = form.forOther && form.recipientPays,
                    lat = form.pin?.lat,
                    lng = form.pin?.lng,
                    scheduledFor = form.scheduledFor,
                    rx =
                        cart.rx?.let { rx ->
                            NewPrescription(
                                photos = rx.photos.map { it.id },
                                comment = rx.comment.trim(),
                                consent = true,
                            )
                        } ?: cart.availRxPhotoIds
                            .takeIf { it.isNotEmpty() }
                            ?.let {
                                // photos d'ordonnance jointes à la demande de disponibilité
                                NewPrescription(photos = it, comment = "", consent = true)
                            },
                    availReplyId = cart.availReplyId,
                    ad = adFor(storeId),
                    useLoyalty = if (form.useLoyalty) null else false,
                    promoCode = form.promoCode,
                ),
            )
        }
        setPlacing(false)
        if (result.isFailure) refreshHours()
        result.onSuccess { order ->
            // mémorisé seulement quand la commande part
            if (!form.forOther) {
                // Contact details are stored only for the user's own orders, so a recipient's
                // details never replace them. Payment is stored either way.
                prefs.name = form.name.trim()
                prefs.phone = form.phone.trim()
                prefs.address = form.address.trim()
                prefs.landmark = form.landmark.trim()
            }
            prefs.payment = form.payment
            if (!form.forOther) prefs.setDeliveryPin(false, form.pin)
            setCart(Cart())
            // This reads the local snapshot, not the cart just cleared, so availability state is
            // reset only for orders built from an availability reply.
            if (cart.availReplyId != null) {
                setAvailCurrent(null)
                setAvailOpen(null)
            }
            // la remise consommée est déduite du solde de bons, sans descendre sous zéro
            setVoucherBalance((voucherBalance - order.voucherDiscount).coerceAtLeast(0))
            // A pending ad click survives orders from other stores.
            if (lastAdClick?.second == storeId) lastAdClick = null
            // la nouvelle commande passe en tête de la liste, sans doublon
            val list = (orders as? Loadable.Ready)?.data.orEmpty()
            // If orders were not loaded yet, the list becomes just this order.
            setOrders(Loadable.Ready(listOf(order) + list.filter { it.id != order.id }))
        }
        // l'échec est rendu avec un message lisible pour l'utilisateur
        return result.fold(
            onSuccess = { Result.success(it) },
            onFailure = { e -> Result.failure(Exception(e.userMessage())) },
        )
    }
}
