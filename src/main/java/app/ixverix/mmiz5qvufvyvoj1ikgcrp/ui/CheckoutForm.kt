package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.GeoPoint

/** Formulario de checkout capturado en los pasos de dirección/pago. */
data class CheckoutForm(
    val name: String,
    val phone: String,
    val commune: String,
    val address: String,
    val landmark: String,
    val payment: String,
    val tip: Int = 0,
    /** Billete con el que paga el cliente en efectivo. */
    val cashBill: Int? = null,
    /** Efectivo que entrega el cliente. */
    val cashGiven: Int? = null,
    /** El pedido NO es para el comprador: lo recibe otra persona. */
    val forOther: Boolean = false,
    /** Quien RECIBE paga su pedido en vez del comprador. */
    val recipientPays: Boolean = false,
    /** Punto exacto elegido en el mapa; null si no se eligió. */
    val pin: GeoPoint? = null,
    /** Momento programado (epoch ms) si el pedido quedó agendado;
     *  null = para ya. */
    val scheduledFor: Long? = null,
    /** Pagar con puntos acumulados. */
    val useLoyalty: Boolean = true,
    /** Código promocional ingresado (null = ninguno). */
    val promoCode: String? = null,
)
