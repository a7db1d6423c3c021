/*
 * Builds the shared look of outlined form fields and inline form notices from the theme chrome and
 * accent colour read from composition locals. appFieldColors returns TextFieldColors to pass to
 * outlined text fields. AppFormNotice draws a tinted message row whose colour and icon both come
 * from the danger flag.
 */
package com.jalnetra.photo.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.CheckCircle
import androidx.compose.material.icons.rounded.ErrorOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome

/**
 * The accent defaults to LocalAppAccent but can be overridden; it sets the cursor, focused border
 * and focused label together, so those three always match.
 */
@Composable
fun appFieldColors(
    accent: Color = LocalAppAccent.current,
): TextFieldColors {
    val chrome = LocalThemeChrome.current
    // Light themes get slightly transparent container and unfocused border colours (0.85, 0.92 and
    // 0.82 alpha), while dark themes keep opaque surfaces and use white at 10% alpha for the
    // resting border. Colours not passed here keep the OutlinedTextFieldDefaults values.
    return OutlinedTextFieldDefaults.colors(
        focusedTextColor = chrome.onBackground,
        unfocusedTextColor = chrome.onBackground,
        disabledTextColor = chrome.muted,
        focusedContainerColor = if (chrome.isLight)
            chrome.surfaceAlt.copy(alpha = 0.85f)
        else
            chrome.surfaceAlt,
        unfocusedContainerColor = if (chrome.isLight)
            chrome.surface.copy(alpha = 0.92f)
        else
            chrome.surface,
        cursorColor = accent,
        focusedBorderColor = accent,
        unfocusedBorderColor = if (chrome.isLight)
            chrome.surfaceBorder.copy(alpha = 0.82f)
        else
            Color.White.copy(alpha = 0.10f),
        focusedLabelColor = accent,
        unfocusedLabelColor = chrome.muted,
        focusedPlaceholderColor = chrome.muted.copy(alpha = 0.65f),
        unfocusedPlaceholderColor = chrome.muted.copy(alpha = 0.65f),
    )
}

@Composable
fun AppFormNotice(text: String, danger: Boolean, modifier: Modifier = Modifier) {
    val chrome = LocalThemeChrome.current
    // The danger flag picks both the tone and the icon, so a notice cannot show an error icon in
    // the accent colour or the reverse.
    val tone = if (danger) chrome.danger else LocalAppAccent.current
    // The fill is the same tone at 12% alpha behind full-tone content, and top alignment keeps the
    // icon beside the first line when the text wraps.
    Row(
        modifier
            .fillMaxWidth()
            .background(tone.copy(alpha = 0.12f), RoundedCornerShape(12.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // A null contentDescription makes accessibility services skip the icon, so the message
        // text alone carries the notice.
        Icon(
            imageVector = if (danger) Icons.Rounded.ErrorOutline else Icons.Rounded.CheckCircle,
            contentDescription = null,
            modifier = Modifier.size(15.dp),
            tint = tone,
        )
        Spacer(Modifier.width(8.dp))
        Text(text, color = tone, fontSize = 12.sp, fontWeight = FontWeight.Medium, lineHeight = 18.sp)
    }
}
