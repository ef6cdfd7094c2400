package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components

/** État d'une action de localisation : en cours ou non, et l'action à lancer. */
class LocationAction(val busy: Boolean, val run: () -> Unit)
