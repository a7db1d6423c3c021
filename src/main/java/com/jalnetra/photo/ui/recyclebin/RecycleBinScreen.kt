package com.jalnetra.photo.ui.recyclebin

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// 网格末尾的留白，避开底部导航栏。
internal val recycleBinGridFooter: @Composable LazyGridItemScope.() -> Unit = {
    Spacer(Modifier.navigationBarsPadding().height(8.dp))
}
