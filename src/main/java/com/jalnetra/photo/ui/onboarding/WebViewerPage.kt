/*
 * Shows a web page under a fixed app-styled top bar and recolours the page to match the current
 * app theme. WebViewerPage lays out the bar, a divider and the content area. WebViewContainer owns
 * one remembered WebView, loads the url with caching turned off, and shows a retry overlay when
 * the main frame fails. After each page finishes, and whenever a theme colour changes,
 * injectLegalTheme runs script that writes one style element into the document, using colours
 * converted to CSS hex by toCssHex.
 */
package com.jalnetra.photo.ui.onboarding

import android.graphics.Bitmap
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalAppThemePreset
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable

/**
 * The web content fills the area below a 54dp bar that sits under the status bar. The bar and a
 * 1dp divider are declared after the content, so they are drawn on top of it.
 */
@Composable
fun WebViewerPage(
    title: String,
    url: String,
    onBack: () -> Unit,
) {
    val chrome = LocalThemeChrome.current
    val preset = LocalAppThemePreset.current
    // Light themes use the first colour of the preset background and dark themes use a fixed
    // colour. WebViewContainer derives the same value, so the view, the overlay and the recoloured
    // page match.
    val pageBg = if (chrome.isLight) preset.background.first() else Color(0xFF0E131B)

    Box(
        Modifier
            .fillMaxSize()
            .background(pageBg)
            .navigationBarsPadding(),
    ) {
        // The 54dp top padding equals the bar height, so page content starts just below the bar.
        Box(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .padding(top = 54.dp),
        ) {
            WebViewContainer(url = url)
        }

        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .height(54.dp)
                .background(if (chrome.isLight) chrome.surface else pageBg),
            contentAlignment = Alignment.Center,
        ) {
            // The 40dp touch area around the 22dp arrow calls onBack without a ripple. It is
            // aligned to the start, so the title stays centred in the bar.
            Box(
                Modifier
                    .align(Alignment.CenterStart)
                    .padding(start = 10.dp)
                    .size(40.dp)
                    .noRippleClickable(onClick = onBack),
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Rounded.ArrowBack,
                    contentDescription = null,
                    modifier = Modifier.size(22.dp),
                    tint = chrome.onBackground,
                )
            }
            Text(
                text = title,
                color = chrome.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
            )
        }

        // Placed at the same 54dp offset as the content, this line marks the bar's bottom edge.
        Box(
            Modifier
                .align(Alignment.TopCenter)
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(top = 54.dp)
                .height(1.dp)
                .background(chrome.surfaceBorder),
        )
    }
}

@Composable
private fun WebViewContainer(url: String) {
    val chrome = LocalThemeChrome.current
    val accent = LocalAppAccent.current
    val preset = LocalAppThemePreset.current
    val context = LocalContext.current
    // The client sets this on a main-frame error, and it is cleared when a new page starts or
    // retry is pressed. While it is true, the overlay hides the web view.
    var loadFailed by remember { mutableStateOf(false) }
    // Bumped by the retry button to restart the loading effect.
    var retryKey by remember { mutableIntStateOf(0) }
    val pageBg = if (chrome.isLight) preset.background.first() else Color(0xFF0E131B)
    val pageBgArgb = pageBg.toArgb()

    Box(Modifier.fillMaxSize()) {
        // One WebView is created per composition and reused for every load, retry and theme
        // change. The AndroidView factory hands back this same instance.
        val webView = remember { WebView(context) }
        // This is applied on each recomposition, as well as in the effects, so the view shows the
        // page colour before any page has painted.
        webView.setBackgroundColor(pageBgArgb)

        AndroidView(
            factory = { webView },
            modifier = Modifier.fillMaxSize(),
        )

        LaunchedEffect(pageBgArgb) {
            webView.setBackgroundColor(pageBgArgb)
        }

        // This effect restarts whenever any theme colour changes and recolours the page that is
        // already loaded, without reloading it. If no page has loaded yet, onPageFinished applies
        // the theme later.
        LaunchedEffect(pageBg, chrome.surface, chrome.surfaceBorder, chrome.onBackground, chrome.muted, accent, chrome.isLight) {
            injectLegalTheme(
                webView = webView,
                background = pageBg,
                card = chrome.surface,
                border = chrome.surfaceBorder,
                text = chrome.onBackground,
                muted = chrome.muted,
                accent = accent,
                light = chrome.isLight,
            )
        }

        // A new url or a retry (for example retryKey going from 0 to 1) cancels the previous run,
        // installs a fresh client and loads again.
        LaunchedEffect(retryKey, url) {
            webView.setBackgroundColor(pageBgArgb)
            // The client captures the colours from the composition that started this effect, and
            // those are the colours onPageFinished injects.
            webView.webViewClient = object : WebViewClient() {
                override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                    // Clearing the flag here removes the overlay as soon as a new load begins.
                    loadFailed = false
                    view?.setBackgroundColor(pageBgArgb)
                }

                override fun onPageFinished(view: WebView?, url: String?) {
                    // Each new document starts without the style element, so injecting after every
                    // finished page keeps the theme on pages reached inside the view.
                    view?.setBackgroundColor(pageBgArgb)
                    view?.let {
                        injectLegalTheme(
                            webView = it,
                            background = pageBg,
                            card = chrome.surface,
                            border = chrome.surfaceBorder,
                            text = chrome.onBackground,
                            muted = chrome.muted,
                            accent = accent,
                            light = chrome.isLight,
                        )
                    }
                }

                // Only a failed main frame sets the overlay; a failed image or favicon keeps the
                // page.
                override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
                    if (request?.isForMainFrame == true) loadFailed = true
                }
            }
            // JavaScript is turned on so the page can run its own scripts as well as the injected
            // theme script.
            webView.settings.javaScriptEnabled = true
            webView.settings.domStorageEnabled = true
            // No-cache mode, together with the request headers, makes each load (retries included)
            // ask for a fresh copy instead of a stored one.
            webView.settings.cacheMode = WebSettings.LOAD_NO_CACHE
            webView.loadUrl(
                url,
                mapOf(
                    "Cache-Control" to "no-cache, no-store, must-revalidate",
                    "Pragma" to "no-cache",
                ),
            )
        }

        // The overlay covers the web view in the page colour, so a failed page's error content
        // stays hidden.
        if (loadFailed) {
            Box(
                Modifier
                    .fillMaxSize()
                    .background(pageBg),
                contentAlignment = Alignment.Center,
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(
                        "页面加载失败",
                        color = chrome.onBackground,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "请检查网络连接后重试",
                        color = chrome.muted,
                        fontSize = 12.sp,
                        textAlign = TextAlign.Center,
                    )
                    Spacer(Modifier.height(18.dp))
                    Box(
                        Modifier
                            .background(accent, RoundedCornerShape(14.dp))
                            .noRippleClickable {
                                // Clearing the flag hides the overlay at once, and bumping
                                // retryKey restarts the loading effect with the same url.
                                loadFailed = false
                                retryKey += 1
                            }
                            .padding(horizontal = 30.dp, vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(
                            "重新加载",
                            color = chrome.onAccent,
                            fontSize = 14.sp,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }
            }
        }
    }
}

// Injects a style element that recolours the loaded page to match the app theme.
private fun injectLegalTheme(
    webView: WebView,
    background: Color,
    card: Color,
    border: Color,
    text: Color,
    muted: Color,
    accent: Color,
    light: Boolean,
) {
    // This value feeds the CSS color-scheme property, so built-in controls and scrollbars follow
    // the light or dark theme.
    val scheme = if (light) "light" else "dark"
    // Custom properties and element colours use !important so they win over the page's own rules.
    // Newlines become spaces because the CSS is pasted into a single-quoted script string, which
    // cannot span lines. The CSS contains no single quote, which would end that string early.
    val css = """
        :root {
          --bg: ${background.toCssHex()} !important;
          --card: ${card.toCssHex()} !important;
          --accent: ${accent.toCssHex()} !important;
          --text: ${text.toCssHex()} !important;
          --muted: ${muted.toCssHex()} !important;
          --border: ${border.toCssHex()} !important;
        }
        html { color-scheme: $scheme; }
        html, body { background: ${background.toCssHex()} !important; color: ${text.toCssHex()} !important; }
        p, li, td, th { color: ${text.toCssHex()} !important; }
        .sub, footer { color: ${muted.toCssHex()} !important; }
        strong { color: ${text.toCssHex()} !important; }
        a { color: ${accent.toCssHex()} !important; }
    """.trimIndent().replace("\n", " ")
    // Looking up the element by a fixed id means repeated injections replace its text instead of
    // stacking new style elements. The element is appended to the root, so it follows the page's
    // own styles.
    val js = """
        (function(){
          var id='photo-legal-theme';
          var el=document.getElementById(id);
          if(!el){ el=document.createElement('style'); el.id=id; document.documentElement.appendChild(el); }
          el.textContent='$css';
          document.documentElement.style.colorScheme='$scheme';
        })();
    """.trimIndent()
    // The script runs in the current document, and the null callback discards its result.
    webView.evaluateJavascript(js, null)
}

/**
 * Masking drops the alpha and the format prints six uppercase hex digits. For example, ARGB
 * 0x80FF8800 becomes #FF8800, so translucency is lost.
 */
private fun Color.toCssHex(): String = String.format("#%06X", (toArgb() and 0x00FFFFFF))
