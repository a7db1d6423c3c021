/*
 * Lays out one release note as a padded, full-width column. A header row holds the version, the
 * accent-coloured label and the muted date, and below it each entry of note.changes gets its own
 * bullet line.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.ThemeChrome

/** 一条更新日志：版本、分类与日期一行，其下逐条列出改动。 */
@Composable
internal fun ReleaseNoteCardBody(note: ReleaseNote, chrome: ThemeChrome, accent: Color) {
    Column(Modifier.fillMaxWidth().padding(16.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(note.version, color = chrome.onBackground, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.width(8.dp))
            Text(note.label, color = accent, fontSize = 12.sp)
            // The weighted spacer takes all the leftover width, so the date sits flush against the
            // right edge however long the version and label are.
            Spacer(Modifier.weight(1f))
            Text(note.date, color = chrome.muted, fontSize = 12.sp)
        }
        // An empty changes list shows only the header row. Each change gets 6 dp of top padding to
        // separate it from the line above.
        note.changes.forEach { change ->
            Text("· $change", color = chrome.muted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
