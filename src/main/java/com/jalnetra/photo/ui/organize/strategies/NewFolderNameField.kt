/*
 * Single-line outlined text field bound two-way to the shared new-folder name state. Each edit
 * writes that state, and the create button's enabled check and confirm action read the same state.
 */
package com.jalnetra.photo.ui.organize.strategies

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/**
 * 新建文件夹对话框中的单行名称输入框（[Composable] 内使用 [OutlinedTextField]）。
 *
 * 持有 `newFolderName` 的读写。
 */
internal class NewFolderNameField(
    private val newFolderName: MutableState<String>,
) {
    @Composable
    fun ColumnScope.Content() {
        OutlinedTextField(
            value = newFolderName.value,
            onValueChange = { newFolderName.value = it },
            label = { Text("文件夹名称") },
            singleLine = true,
        )
    }
}
