package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

/** Une étape du parcours : rôle, titre, état et textes associés. */
internal data class FlowStep(
    val role: FlowRole,
    val title: String,
    val done: Boolean,
    val doneText: String,
    val todoText: String,
    val canAssign: Boolean = false,
)
