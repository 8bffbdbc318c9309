/*
 * Renders the whole app screen as one scrolling column built from a UiState snapshot, and hands
 * every button or chip press to AppViewModel. The column holds the connection form, one chip per
 * session, the selected session's panel and a form for creating a session. Text typed into fields
 * lives only in local remembered state until a button sends it. SessionPanel adds its children
 * straight into the caller's column, so they share its 8 dp spacing and scrolling. Field is the
 * single-line text input used by every form.
 */
package dev.jalrilix.app

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

@Composable
fun AppScreen(state: UiState, model: AppViewModel, clickMicrophone: () -> Unit) {
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // Both fields take the saved settings once, when first composed, because remember has no
        // key; an empty string stands in when nothing is saved yet.
        var url by remember { mutableStateOf(model.settings?.url ?: "") }
        var token by remember { mutableStateOf(model.settings?.token ?: "") }
        Field(url, "URL") { url = it }
        Field(token, "Token", secret = true) { token = it }
        // The typed values go to configure exactly as they are, without a check here; an empty URL
        // yields the error "La URL del servidor no es válida." in the tests.
        Button({ model.configure(Settings(url, token)) }) { Text("Conectar") }
        Text(if (state.connected) "Conectado" else "Desconectado")
        state.error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        state.sessions.forEach {
            // The label "name · status", for example "uno · idle", is the text the tests wait for;
            // a chip is shown selected when its id equals selectedId.
            FilterChip(it.id == state.selectedId, { model.select(it.id) }, { Text("${it.name} · ${it.status}") })
        }
        // The panel appears only when selectedId matches a listed session, so a null or outdated
        // id shows none.
        state.sessions.firstOrNull { it.id == state.selectedId }?.let { SessionPanel(state, it, model, clickMicrophone) }
        HorizontalDivider()
        var name by remember { mutableStateOf("") }
        // Project is a data class, so a chip counts as chosen when its name and path are equal to
        // this value, even after the list is fetched again.
        var project by remember { mutableStateOf<Project?>(null) }
        Text("Nueva sesión", fontWeight = FontWeight.Bold)
        Field(name, "Nombre") { name = it }
        // Clicking the chip that is already chosen keeps it chosen; no chip clears the choice.
        state.projects.forEach { FilterChip(it == project, { project = it }, { Text(it.name) }) }
        // The button stays disabled until a project is picked; the name is sent even if empty, and
        // neither field is reset after Crear.
        Button({ project?.let { model.create(name, it.path) } }, enabled = project != null) { Text("Crear") }
    }
}

@Composable
private fun SessionPanel(state: UiState, session: Session, model: AppViewModel, clickMicrophone: () -> Unit) {
    HorizontalDivider()
    Text(session.name, style = MaterialTheme.typography.titleLarge)
    Text("${session.cwd} · ${session.status}")
    session.threadId?.let { Text("Hilo: $it") }
    // While voice is on, the mute and stop buttons replace the Micrófono button, which calls the
    // caller's clickMicrophone rather than the model.
    if (state.voiceOn) {
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(model::mute) { Text(if (state.muted) "Activar micrófono" else "Silenciar") }
            OutlinedButton(model::stopVoice) { Text("Detener") }
        }
    } else {
        Button(clickMicrophone) { Text("Micrófono") }
    }
    // Route stays empty until a value is set, so before then this line shows only the status.
    Text("Voz: ${state.voiceStatus} ${state.route}")
    if (state.transcript.isNotBlank()) Text(state.transcript)
    val scroll = rememberScrollState()
    // Each panel.scroll event moves the panel by one visible height, up or down.
    LaunchedEffect(state.scroll) {
        if (state.scroll > 0) scroll.animateScrollTo(scroll.value + state.scrollDirection * scroll.viewportSize)
    }
    Text(session.panel.title, fontWeight = FontWeight.Bold)
    // The body is capped at 240 dp and scrolls on its own, nested inside the outer scrolling
    // column; this scroll state is the one the effect above moves.
    Text(session.panel.body, Modifier.fillMaxWidth().heightIn(max = 240.dp).verticalScroll(scroll))
    var message by remember { mutableStateOf("") }
    Field(message, "Mensaje") { message = it }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // The field is cleared right after send is called, whatever the outcome of the send.
        Button({ model.send(message); message = "" }) { Text("Enviar") }
        OutlinedButton(model::interrupt) { Text("Interrumpir") }
        // The panel content is not changed here; it changes only when the session itself changes
        // in state.
        OutlinedButton({ model.show("response") }) { Text("Respuesta") }
    }
    var path by remember { mutableStateOf("") }
    Field(path, "Ruta del archivo") { path = it }
    // The path is sent as typed, even if blank; a missing file shows up as the server's error text
    // through state.error.
    OutlinedButton({ model.show("file", path) }) { Text("Abrir") }
    session.candidates.forEach { OutlinedButton({ model.bind(it.id) }) { Text("Vincular a ${it.name}") } }
    session.pending.forEach { pending ->
        HorizontalDivider()
        Text(pending.title, fontWeight = FontWeight.Bold)
        Text(pending.detail)
        // A pending request without questions is a plain decision, sent as "accept" or "decline";
        // one with questions gets a form instead.
        if (pending.questions.isEmpty()) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ model.answer(pending.id, "accept") }) { Text("Aceptar") }
                OutlinedButton({ model.answer(pending.id, "decline") }) { Text("Rechazar") }
            }
        } else {
            // The map is keyed on pending.id, so each request keeps its own answers and a request
            // with a new id starts out empty.
            val answers = remember(pending.id) { mutableStateMapOf<String, String>() }
            pending.questions.forEach { question ->
                Field(answers[question.id] ?: "", question.question, question.isSecret) { answers[question.id] = it }
                // An option chip writes the option's text into the same entry as the text field,
                // so picking one replaces what was typed and shows up in the field.
                question.options.forEach { option ->
                    FilterChip(answers[question.id] == option, { answers[question.id] = option }, { Text(option) })
                }
            }
            // toMap sends a copy of the answers; a question left untouched has no entry in it.
            Button({ model.answer(pending.id, answers = answers.toMap()) }) { Text("Responder") }
        }
    }
}

/**
 * The secret flag only masks how the text is drawn; the value passed to onChange stays plain text.
 */
@Composable
private fun Field(value: String, label: String, secret: Boolean = false, onChange: (String) -> Unit) =
    OutlinedTextField(
        value, onChange, Modifier.fillMaxWidth(), label = { Text(label) }, singleLine = true,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
    )
