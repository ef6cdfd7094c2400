package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

/**
 * Шаг внутри экрана «Пространство».
 */
internal enum class SpaceStep { Main, Stores, Drivers }
