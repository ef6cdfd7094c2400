package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.screens

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.AppViewModel

// Met à jour la requête de recherche courante.
internal class SearchQueryUpdater(
    private val viewModel: AppViewModel,
) : (String) -> Unit {
    /**
     * Each query is forwarded unchanged, with no trimming or filtering here.
     */
    override fun invoke(query: String) = viewModel.updateSearch(query)
}
