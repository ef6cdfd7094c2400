package app.ixverix.mmiz5qvufvyvoj1ikgcrp.stubs

fun StandInServer.adminRoutes() {}
