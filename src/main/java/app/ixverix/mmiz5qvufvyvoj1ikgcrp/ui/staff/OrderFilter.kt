/*
 * Two order list filters, each carrying its French display label.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.staff

internal enum class OrderFilter(val label: String) { Current("En cours"), Delivered("Terminées") }
