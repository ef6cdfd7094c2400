package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/**
 * Шаг внутри экрана «Пространство».
 */
private enum class SpaceStep { Main, Stores, Drivers }
