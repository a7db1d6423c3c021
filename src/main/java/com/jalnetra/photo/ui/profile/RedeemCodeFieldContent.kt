/*
 * Builds the redeem-code input as a content lambda for a Column, reading and writing state the
 * caller owns. Each edit normalizes the text and clears message, so an error notice disappears as
 * soon as the user types. While busy is true the field is disabled, and a non-null message is
 * shown as a danger notice below it.
 */
package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.jalnetra.photo.ui.components.AppFormNotice
import com.jalnetra.photo.ui.components.appFieldColors

/**
 * The function itself is not composable; the state reads happen when the returned lambda composes,
 * so the field follows later changes. Typing "ab-12 c" stores "AB12C".
 */
internal fun redeemCodeField(
    code: MutableState<String>,
    busy: MutableState<Boolean>,
    message: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
    OutlinedTextField(
        value = code.value,
        onValueChange = {
            // Keep only upper-cased letters and digits, at most 24 characters
            code.value = it.uppercase()
                .filter { ch -> ch.isLetterOrDigit() }
                .take(24)
            message.value = null
        },
        label = { Text("兑换码") },
        placeholder = { Text("请输入兑换码") },
        modifier = Modifier.fillMaxWidth(),
        enabled = !busy.value,
        keyboardOptions = KeyboardOptions(
            capitalization = KeyboardCapitalization.Characters,
            keyboardType = KeyboardType.Ascii,
        ),
        singleLine = true,
        shape = RoundedCornerShape(14.dp),
        colors = appFieldColors(),
    )
    message.value?.let {
        // The spacer is emitted only together with the notice, so no gap remains when message is
        // null.
        Spacer(Modifier.height(11.dp))
        AppFormNotice(it, danger = true)
    }
}
