package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

private enum class AddStep { Replace, Choose, Type }
