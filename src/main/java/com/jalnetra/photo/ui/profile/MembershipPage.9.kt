package com.jalnetra.photo.ui.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.theme.vip
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * Solid pay button with no border; clickable only when [isVip] and not [loading].
 * Non-VIP state uses solid surfaceAlt.
 */
@Composable
private fun MembershipPayButton(
    label: String,
    isVip: Boolean,
    loading: Boolean,
    onClick: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val bg = if (isVip) vip else chrome.surfaceAlt
    // At 55% alpha the muted text on surfaceAlt reads as disabled.
    val textColor = when {
        isVip -> chrome.onAccent
        else -> chrome.muted.copy(alpha = 0.55f)
    }
    // The click modifier is attached only when isVip and not loading, so taps on a non-VIP button
    // or during loading never reach onClick and cannot start a second request while one is in
    // flight.
    Box(
        modifier = Modifier
            .height(44.dp)
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .then(if (isVip && !loading) Modifier.noRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            if (loading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(14.dp),
                    strokeWidth = 2.dp,
                    color = chrome.onAccent,
                )
                Spacer(Modifier.width(6.dp))
            }
            // With maxLines 1, softWrap off and ellipsis, a long label is cut short instead of
            // wrapping past the fixed 44dp height.
            Text(
                label,
                modifier = Modifier.padding(horizontal = 18.dp),
                color = textColor,
                fontSize = 14.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                softWrap = false,
            )
        }
    }
}

/**
 * Centered agreement line below the pay button; only the agreement title is a clickable link.
 */
@Composable
private fun MembershipAgreementLink(onClick: () -> Unit) {
    val chrome = LocalThemeChrome.current
    val linkColor = vip.copy(alpha = 0.95f)
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = chrome.muted.copy(alpha = 0.82f), fontSize = 11.sp)) {
            append("支付前可查阅 ")
        }
        // Only this span carries the LinkAnnotation, so taps on the leading text do nothing. The
        // link style repeats 11.sp because it does not inherit the size from the preceding span.
        withLink(
            LinkAnnotation.Clickable(
                tag = "membership",
                linkInteractionListener = { onClick() },
                styles = TextLinkStyles(
                    style = SpanStyle(
                        color = linkColor,
                        fontWeight = FontWeight.Medium,
                        textDecoration = TextDecoration.Underline,
                        fontSize = 11.sp,
                    ),
                ),
            ),
        ) {
            append("《会员服务协议》")
        }
    }
    // fillMaxWidth gives TextAlign.Center a full-width box to center in; with wrap-content width
    // the alignment has no effect.
    Text(
        text = text,
        modifier = Modifier.fillMaxWidth(),
        textAlign = TextAlign.Center,
        lineHeight = 15.sp,
    )
}
