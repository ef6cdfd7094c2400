package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.navigation

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

/** Clears the act-as selection on the view model. */
suspend fun clearActAsFromNavigation(vm: AppViewModel) {
    // Suspends, so callers must run it inside a coroutine, such as scope.launch.
    vm.clearActAs()
}
