package app.ixverix.mmiz5qvufvyvoj1ikgcrp.data

/** Erreur d'appel API. */
class ApiException(message: String) : Exception(message)
