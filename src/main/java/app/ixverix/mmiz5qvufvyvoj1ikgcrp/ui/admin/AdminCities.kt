/*
 * Lists delivery cities and edits one city's settings. AdminCitiesScreen loads the cities once,
 * shows the list from vm.cities, and passes the chosen id to onEdit, or null for a new city.
 * AdminCityEditorScreen fills its draft fields from vm.cityById and checks them on each
 * recomposition. On save it hands the draft to saveCityEdit; after a confirm dialog it hands the
 * city to deleteCityRun. Both actions run in the screen's coroutine scope. Both set saving to true
 * before launching and pass the saving and error states to the helper along with the draft.
 */
package app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp

import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.City
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.data.fc
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.Loadable
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorState
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.components.ErrorText
import app.ixverix.mmiz5qvufvyvoj1ikgcrp.ui.theme.Somba

import kotlinx.coroutines.launch

// Villes : la liste et l'éditeur d'une ville (frais, minimum, communes, ouverte ou non).

@Composable
fun AdminCitiesScreen(vm: AdminViewModel, onBack: () -> Unit, onEdit: (String?) -> Unit) {
    // Runs once per entry into composition. The Add action passes null to onEdit, and the editor
    // treats a null id as a new city.
    LaunchedEffect(Unit) { vm.loadCities() }
    AdminSubscreen(
        onClose = onBack,
        title = { Text("Villes") },
        navIcon = backArrowIcon,
        actions = { IconButton(onClick = { onEdit(null) }) { Icon(Icons.Rounded.Add, contentDescription = "Ajouter une ville") } },
    ) {
        when (val s = vm.cities) {
            Loadable.Loading -> item(key = "loading") { Spinner() }
            is Loadable.Failed -> item(key = "failed") { ErrorState(s.message, onRetry = { vm.loadCities() }) }
            is Loadable.Ready -> {
                val list = s.data
                // Each row is keyed by city id, so rows keep their identity across reloads.
                items(list.size, key = CityItemKey({ it.id }, list), contentType = CityItemContentType(CityNullKey, list)) {
                    CityItemContent(list, onEdit)(this, it)
                }
            }
        }
    }
}

/** Une ville : nom, frais de livraison, minimum, communes, magasins et livreurs. */
@Composable
internal fun CityRow(city: City, onEdit: () -> Unit) {
    Card(
        onClick = onEdit,
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(18.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White),
    ) {
        Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(2.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(city.name, style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
                Text(if (city.active) "Ouverte" else "Fermée", color = if (city.active) Somba.green else Somba.muted, fontWeight = FontWeight.Bold)
            }
            Text("Livraison ${fc(city.deliveryFee)} · minimum ${fc(city.minOrder)}", style = MaterialTheme.typography.bodySmall)
            // listOfNotNull drops the counts that are null. Example: 3 communes, storeCount 2 and
            // driverCount null give "3 commune(s) · 2 magasin(s)".
            Text(
                listOfNotNull(
                    "${city.communes.size} commune(s)",
                    city.storeCount?.let { "$it magasin(s)" },
                    city.driverCount?.let { "$it livreur(s)" },
                ).joinToString(" · "),
                color = Somba.muted,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Création ([id] null) ou modification d'une ville ; suppression. */
@Composable
fun AdminCityEditorScreen(vm: AdminViewModel, id: String?, onBack: () -> Unit) {
    // If the id is not null but vm.cityById finds nothing, city stays null. The title still reads
    // "Modifier la ville", but the fields start empty and the delete button is hidden.
    val city = id?.let { vm.cityById(it) }
    val scope = rememberCoroutineScope()
    // Draft fields use rememberSaveable so typed values survive recreation. name and active stay
    // as MutableState objects because they are passed whole to saveCityEdit.
    val name = rememberSaveable { mutableStateOf(city?.name.orEmpty()) }
    val active = rememberSaveable { mutableStateOf(city?.active ?: true) }
    var fee by rememberSaveable { mutableStateOf(city?.deliveryFee?.toString().orEmpty()) }
    var min by rememberSaveable { mutableStateOf(city?.minOrder?.toString().orEmpty()) }
    // One commune per line.
    var communes by rememberSaveable { mutableStateOf(city?.communes.orEmpty().joinToString("\n")) }
    // The dialog, error and saving flags use plain remember, so they reset if the screen is
    // recreated.
    var confirmDelete by remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val saving = remember { mutableStateOf(false) }
    // Lines are trimmed, blank ones dropped and repeats removed, keeping the first occurrence.
    // Example: "Kenya\n  Kampemba \n\nKenya" becomes [Kenya, Kampemba].
    val communeList = communes.lines().map { it.trim() }.filter { it.isNotEmpty() }.distinct()
    // Fee and minimum are not required to save; an empty value reaches saveCityEdit as null
    // through toIntOrNull.
    val canSave = name.value.isNotBlank() && communeList.isNotEmpty()

    EditorScaffold(if (id == null) "Nouvelle ville" else "Modifier la ville", onBack, "Enregistrer", saving.value, canSave, {
        // saving.value is already true when the helper starts, so the delete button, which reads
        // it, is disabled.
        saving.value = true
        error.value = null
        scope.launch { saveCityEdit(vm, id, fee.toIntOrNull(), min.toIntOrNull(), communeList, name, active, onBack, error, saving) }
    }) {
        ErrorText(error.value)
        EditorCard {
            EditorField(name.value, { name.value = it.take(60) }, "Nom de la ville", "Lubumbashi")
            // Only digits are kept, up to 7 of them, so toIntOrNull stays within Int range (at
            // most 9,999,999).
            EditorField(fee, { fee = it.filter { c -> c.isDigit() }.take(7) }, "Frais de livraison (FC)", keyboard = KeyboardType.Number)
            EditorField(min, { min = it.filter { c -> c.isDigit() }.take(7) }, "Commande minimum (FC)", keyboard = KeyboardType.Number)
            SwitchRow("Ouverte aux clients", active.value, { active.value = it })
        }
        EditorSectionLabel("Communes")
        EditorCard {
            // The text is capped at 4000 characters. The count shown under it is the size of the
            // cleaned communeList, not the raw number of lines.
            EditorField(communes, { communes = it.take(4000) }, "Une commune par ligne", singleLine = false, supportingText = "${communeList.size} commune(s)")
        }
        if (city != null) {
            TextButton(onClick = { confirmDelete = true }, enabled = !saving.value) {
                Text("Supprimer la ville", color = Somba.red, fontWeight = FontWeight.Bold)
            }
        }
    }
    // The dialog sits outside the scaffold content and also requires city, so it never shows for a
    // new city.
    if (city != null && confirmDelete) {
        AlertDialog(
            onDismissRequest = { confirmDelete = false },
            title = { Text("Supprimer ${city.name} ?") },
            confirmButton = {
                TextButton(onClick = {
                    confirmDelete = false
                    saving.value = true
                    scope.launch { deleteCityRun(vm, city, onBack, error, saving) }
                }) { Text("Supprimer", color = Somba.red, fontWeight = FontWeight.Bold) }
            },
            dismissButton = { TextButton(onClick = { confirmDelete = false }) { Text("Annuler", color = Somba.muted) } },
        )
    }
}
