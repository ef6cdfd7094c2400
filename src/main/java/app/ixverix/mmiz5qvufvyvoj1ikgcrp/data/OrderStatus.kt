package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

/**
 * Order statuses read by the driver screens, as the strings that Order.status holds.
 */
object OrderStatus {
    const val PICKED_UP = SombaConfig.ON_THE_WAY
    const val ARRIVED = "Arrivée à destination"
}
