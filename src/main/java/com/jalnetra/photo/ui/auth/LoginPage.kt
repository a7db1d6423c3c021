/*
 * Runs a phone-number and SMS-code sign-in screen in Compose, where a new number is registered on
 * its first login. The code button calls PhotoApi.sendLoginSms and starts a 60-second countdown.
 * submit checks consent, the phone and the code, then calls PhotoApi.loginWithPhone, saves the
 * returned session with AuthSessionStore and calls onLoggedIn. All state lives in remembered
 * variables: the combined busy flag disables back navigation and buttons while a request runs, and
 * editing any input clears the single notice. Setting legalPage swaps the whole screen for a legal
 * document until that page navigates back.
 */
package com.jalnetra.photo.ui.auth

import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.expandVertically
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.tween
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material.icons.rounded.Check
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material.icons.rounded.PhoneIphone
import androidx.compose.material.icons.rounded.Security
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.OffsetMapping
import androidx.compose.ui.text.input.TransformedText
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.jalnetra.photo.data.auth.AuthSessionStore
import com.jalnetra.photo.data.remote.ApiException
import com.jalnetra.photo.data.remote.PhotoApi
import com.jalnetra.photo.ui.components.AppDialogButton
import com.jalnetra.photo.ui.privacy.ChildPrivacyPage
import com.jalnetra.photo.ui.privacy.PrivacyPolicyPage
import com.jalnetra.photo.ui.privacy.TermsOfServicePage
import com.jalnetra.photo.ui.theme.LocalAppAccent
import com.jalnetra.photo.ui.theme.LocalThemeChrome
import com.jalnetra.photo.ui.util.noRippleClickable
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException

/**
 * The background and the border of each input both use this shape, so the fill and the outline
 * share the same corners.
 */
private val LoginPageFieldShape = RoundedCornerShape(16.dp)

@Composable
fun LoginPage(
    onBack: () -> Unit,
    onLoggedIn: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    val keyboardController = LocalSoftwareKeyboardController.current
    val codeFocusRequester = remember { FocusRequester() }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    // Seconds left before another code can be requested; only 0 lets the send button enable.
    var countdown by remember { mutableStateOf(0) }
    var sending by remember { mutableStateOf(false) }
    var loggingIn by remember { mutableStateOf(false) }
    var legalAccepted by remember { mutableStateOf(false) }
    // While this is non-null, the login form is not composed at all and the chosen document is
    // shown instead.
    var legalPage by remember { mutableStateOf<LoginLegalPage?>(null) }
    // Holds one message at a time; a new failure replaces the old one, and any edit or consent
    // toggle sets it back to null.
    var notice by remember { mutableStateOf<LoginNotice?>(null) }
    // True while either request is in flight; it gates the back handler, the back tile, the skip
    // link, the clear icon and both buttons.
    val busy = sending || loggingIn

    // The early return skips every composable below, including the outer BackHandler, so system
    // back and the page's own back both only clear legalPage and return to the form with its input
    // kept.
    legalPage?.let { page ->
        BackHandler { legalPage = null }
        when (page) {
            LoginLegalPage.TERMS -> TermsOfServicePage(onBack = { legalPage = null })
            LoginLegalPage.PRIVACY -> PrivacyPolicyPage(onBack = { legalPage = null })
            LoginLegalPage.CHILD_PRIVACY -> ChildPrivacyPage(onBack = { legalPage = null })
        }
        return
    }
    // Disabled while busy, so system back cannot leave the screen in the middle of a request.
    BackHandler(enabled = !busy, onBack = onBack)
    // The effect is keyed on countdown, so each decrement restarts it: 60 becomes 59 after one
    // second, the effect relaunches, and so on until 0, where the if fails and the ticking stops.
    LaunchedEffect(countdown) {
        if (countdown > 0) {
            delay(1000)
            countdown -= 1
        }
    }

    // This is a local function, so it reads the current state on each call; the login button and
    // the code field's Done action both call it.
    fun submit() {
        // Guards against a second request, for example the IME Done action firing while the
        // disabled button is already loading.
        if (sending || loggingIn) return
        // Checks run in a fixed order: consent, then phone, then code. Only the first failure is
        // shown.
        if (!legalAccepted) {
            notice = LoginNotice("请先阅读并勾选下方协议", true)
            return
        }
        when {
            !isValidPhone(phone) -> {
                notice = LoginNotice("请输入正确的 11 位手机号", true)
                return
            }
            // Only the length is checked, because the input filter has already reduced the code to
            // digits.
            code.length != 6 -> {
                notice = LoginNotice("请输入收到的 6 位验证码", true)
                return
            }
        }
        // Hides the keyboard before the request, so the notice or loading state is not covered.
        keyboardController?.hide()
        loggingIn = true
        notice = null
        // The coroutine belongs to the composition's scope, so it is cancelled if this page leaves
        // the composition before the call returns.
        scope.launch {
            runCatching { PhotoApi.loginWithPhone(context, phone, code) }
                .onSuccess { session ->
                    AuthSessionStore.save(context, session)
                    loggingIn = false
                    Toast.makeText(context, "登录成功", Toast.LENGTH_SHORT).show()
                    onLoggedIn()
                }
                .onFailure { error ->
                    loggingIn = false
                    // Maps the failure to a user-facing line through friendlyRequestMessage; the
                    // entered phone and code stay in place for a retry.
                    notice = LoginNotice(friendlyRequestMessage(error), true)
                }
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .imePadding()
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 20.dp, vertical = 12.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Box(
                modifier = Modifier
                    .size(48.dp)
                    .background(chrome.surface, RoundedCornerShape(15.dp))
                    .noRippleClickable { if (!busy) onBack() },
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.AutoMirrored.Rounded.ArrowBack, "返回", tint = chrome.onBackground)
            }
            Spacer(Modifier.size(14.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text("登录", color = chrome.onBackground, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Text("验证码登录，新用户自动注册", color = chrome.muted, fontSize = 12.sp)
            }
        }

        // Takes all height below the header and scrolls; imePadding on the outer column keeps this
        // area above the keyboard.
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp)
        ) {
            Spacer(Modifier.height(18.dp))
            FieldLabel("手机号")
            // The state holds digits only: pasting "138 0013 8000" stores "13800138000". The
            // spaced look comes from PhoneGroupTransformation, not from the value.
            LoginInput(
                value = phone,
                onValueChange = {
                    phone = it.filter(Char::isDigit).take(11)
                    notice = null
                },
                placeholder = "请输入 11 位手机号",
                vector = Icons.Rounded.PhoneIphone,
                options = KeyboardOptions(
                    keyboardType = KeyboardType.Phone,
                    imeAction = ImeAction.Next
                ),
                visualTransformation = PhoneGroupTransformation,
                trailing = {
                    if (phone.isNotEmpty() && !busy) {
                        // The clear icon shows only when there is text and no request is running.
                        Icon(
                            Icons.Rounded.Close,
                            null,
                            Modifier
                                .size(18.dp)
                                .noRippleClickable {
                                    phone = ""
                                    notice = null
                                },
                            tint = chrome.muted
                        )
                    }
                }
            )

            Spacer(Modifier.height(16.dp))
            FieldLabel("验证码")
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Keeps at most six digits and hides the keyboard as soon as the sixth digit is
                // typed.
                LoginInput(
                    value = code,
                    onValueChange = {
                        code = it.filter(Char::isDigit).take(6)
                        notice = null
                        if (code.length == 6) keyboardController?.hide()
                    },
                    placeholder = "6 位数字",
                    vector = Icons.Rounded.Security,
                    modifier = Modifier.weight(1f),
                    requester = codeFocusRequester,
                    options = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Done
                    ),
                    keyboardActions = KeyboardActions(onDone = { submit() })
                )
                // Enabled only for a well-formed number, with no countdown running and no request
                // in flight. Consent is checked on tap instead, so the user gets a notice rather
                // than a dead button.
                SendCodeButton(
                    enabled = isValidPhone(phone) && countdown == 0 && !busy,
                    label = when {
                        // Sending takes priority over the countdown in the label; during a
                        // countdown it reads "59s", "58s" and so on.
                        sending -> "发送中"
                        countdown > 0 -> "${countdown}s"
                        else -> "获取验证码"
                    },
                    onClick = {
                        if (!legalAccepted) {
                            notice = LoginNotice("请先阅读并勾选下方协议", true)
                            return@SendCodeButton
                        }
                        sending = true
                        notice = null
                        scope.launch {
                            // The code is requested first. Only once it is sent does countdown go
                            // to 60, which starts the effect above and keeps the button disabled
                            // until it reaches 0; a failure shows as a notice instead.
                            runCatching { PhotoApi.sendLoginSms(phone) }
                                .onSuccess { countdown = 60 }
                                .onFailure { notice = LoginNotice(friendlyRequestMessage(it), true) }
                            // Reached after either outcome, so the button returns to its countdown
                            // or to its idle label.
                            sending = false
                        }
                    }
                )
            }
            // Fades and expands the notice in over 160 ms, and collapses it over 120 ms when
            // notice becomes null.
            AnimatedVisibility(
                visible = notice != null,
                enter = fadeIn(tween(160)) + expandVertically(tween(160)),
                exit = fadeOut(tween(120)) + shrinkVertically(tween(120))
            ) {
                // Every notice created on this screen passes isError = true, so in practice the
                // message uses the onBackground colour.
                notice?.let { current ->
                    Text(
                        text = current.message,
                        color = if (current.isError) chrome.onBackground else chrome.muted,
                    )
                }
            }

            Spacer(Modifier.height(20.dp))
            // Toggling consent also clears any notice, including the reminder to accept the terms.
            LegalConsentRow(
                checked = legalAccepted,
                onToggle = {
                    legalAccepted = !legalAccepted
                    notice = null
                },
                onOpen = { legalPage = it }
            )

            Spacer(Modifier.height(24.dp))
            // Disabled while either request runs; the loading style shows only during login, not
            // while a code is being sent.
            AppDialogButton(
                text = if (loggingIn) "正在登录" else "登录 / 注册",
                onClick = ::submit,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy,
                loading = loggingIn
            )
            Spacer(Modifier.height(14.dp))
            // Leaves through the same onBack as the header, and is also ignored while busy.
            Text(
                text = "暂不登录",
                color = chrome.muted,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                modifier = Modifier
                    .align(Alignment.CenterHorizontally)
                    .noRippleClickable { if (!busy) onBack() }
                    .padding(vertical = 6.dp)
            )
            Spacer(Modifier.height(28.dp))
            Text(
                text = "不登录也能使用整理功能，登录仅用于会员与订单服务。",
                color = chrome.muted.copy(alpha = 0.78f),
                fontSize = 12.sp,
                lineHeight = 18.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth()
            )
            Spacer(Modifier.height(24.dp))
        }
    }
}

/**
 * Each value maps to one document page in the early-return branch of LoginPage.
 */
private enum class LoginLegalPage { TERMS, PRIVACY, CHILD_PRIVACY }

/**
 * Accepts exactly 11 digits: a leading 1, a second digit from 3 to 9, then nine more digits.
 * "13800138000" passes, and "12345678901" fails on its second digit.
 */
private fun isValidPhone(phone: String): Boolean = phone.matches(Regex("^1[3-9]\\d{9}$"))

/**
 * Network exceptions get fixed wording, and known API error codes get specific SMS messages. Other
 * API errors use the server message when it is non-null, and any other error uses its message only
 * when it is not blank; otherwise a generic retry line is shown.
 */
private fun friendlyRequestMessage(error: Throwable): String = when (error) {
    is SocketTimeoutException -> "连接服务器超时，请检查网络后重试"
    is ConnectException -> "无法连接登录服务，请稍后重试"
    is UnknownHostException -> "无法解析服务器地址，请检查网络连接"
    is ApiException -> when (error.code) {
        "SMS_NOT_CONFIGURED" -> "短信服务尚未配置，请联系管理员"
        "SMS_SERVICE_UNAVAILABLE" -> "验证码服务暂不可用，请稍后重试"
        "SMS_SEND_FAILED" -> "验证码发送失败，请稍后重试"
        else -> error.message ?: "请求失败，请稍后重试"
    }
    else -> error.message?.takeIf(String::isNotBlank) ?: "请求失败，请稍后重试"
}

// Groups the phone number as "3 4 4" with spaces after the 3rd and 7th digit.
private val PhoneGroupTransformation = VisualTransformation { text ->
    val source = text.text
    // Inserts a space before the digits at index 3 and 7, so "13800138000" becomes "138 0013
    // 8000", and a partial "1380" becomes "138 0".
    val out = buildString {
        source.forEachIndexed { index, char ->
            if (index == 3 || index == 7) append(' ')
            append(char)
        }
    }
    TransformedText(
        AnnotatedString(out),
        object : OffsetMapping {
            // A caret after original digit 5 sits after one inserted space, at 6. Offset 3 stays
            // 3, just before the first space. Offset 11 moves to 13.
            override fun originalToTransformed(offset: Int): Int = when {
                offset <= 3 -> offset
                offset <= 7 -> offset + 1
                else -> offset + 2
            }

            // In "138 0013 8000" the spaces sit at transformed indices 3 and 8. Offset 4 maps back
            // to 3, offset 8 to 7, offset 9 to 7, and offset 13 to 11.
            override fun transformedToOriginal(offset: Int): Int = when {
                offset <= 3 -> offset
                offset <= 8 -> offset - 1
                else -> offset - 2
            }
        }
    )
}

/**
 * A small muted caption placed above each input, with a bottom gap that separates it from the
 * field.
 */
@Composable
private fun FieldLabel(text: String) {
    val chrome = LocalThemeChrome.current
    Text(
        text = text,
        modifier = Modifier.padding(start = 2.dp, bottom = 8.dp),
        color = chrome.muted,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium
    )
}

/**
 * A single-line field in a rounded box whose border and leading icon take the accent colour while
 * the text field has focus. It draws the placeholder under the inner text only when value is
 * empty, and places the optional trailing content after the text area.
 */
@Composable
private fun LoginInput(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    vector: ImageVector,
    modifier: Modifier = Modifier,
    requester: FocusRequester? = null,
    options: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    trailing: (@Composable () -> Unit)? = null
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current

    // Updated from the text field's onFocusChanged, so only this field's own focus affects its
    // styling.
    var focused by remember { mutableStateOf(false) }
    Row(
        modifier = modifier
            .height(54.dp)
            .background(chrome.surface, LoginPageFieldShape)
            .border(
                1.dp,
                if (focused) accent.copy(alpha = 0.65f) else chrome.surfaceBorder,
                LoginPageFieldShape
            )
            .padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        Icon(vector, null, Modifier.size(18.dp), tint = if (focused) accent else chrome.muted)
        Spacer(Modifier.width(10.dp))
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier
                .weight(1f)
                .then(if (requester != null) Modifier.focusRequester(requester) else Modifier)
                .onFocusChanged { focused = it.isFocused },
            textStyle = TextStyle(
                color = chrome.onBackground,
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            ),
            keyboardOptions = options,
            keyboardActions = keyboardActions,
            singleLine = true,
            visualTransformation = visualTransformation,
            cursorBrush = SolidColor(accent),
            decorationBox = { inner ->
                Box {
                    // The placeholder and the inner field share one Box, so the cursor is drawn
                    // over the placeholder text.
                    if (value.isEmpty()) {
                        Text(placeholder, color = chrome.muted.copy(alpha = 0.7f), fontSize = 15.sp)
                    }
                    inner()
                }
            }
        )
        trailing?.invoke()
    }
}

@Composable
private fun SendCodeButton(
    enabled: Boolean,
    label: String,
    onClick: () -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // Uses the same 16 dp corner and 54 dp height as the input fields, so the button lines up with
    // the code field in its row.
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier = Modifier
            .size(width = 108.dp, height = 54.dp)
            .background(if (enabled) accent else chrome.surface, shape)
            .then(if (enabled) Modifier.noRippleClickable(onClick) else Modifier),
        contentAlignment = Alignment.Center
    ) {
        Text(
            text = label,
            color = if (enabled) chrome.onAccent else chrome.muted.copy(alpha = 0.7f),
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold
        )
    }
}

@Composable
private fun LegalConsentRow(
    checked: Boolean,
    onToggle: () -> Unit,
    onOpen: (LoginLegalPage) -> Unit
) {
    val accent = LocalAppAccent.current
    val chrome = LocalThemeChrome.current
    // All three document links share this style; the surrounding plain text is muted and slightly
    // larger, at 12 sp.
    val linkStyle = SpanStyle(
        color = accent,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        textDecoration = TextDecoration.Underline
    )
    // Builds one annotated string in which each of the three titles is a clickable link that
    // reports its page through onOpen.
    val text = buildAnnotatedString {
        withStyle(SpanStyle(color = chrome.muted, fontSize = 12.sp)) {
            append("我已阅读并同意 ")
        }
        withLink(
            LinkAnnotation.Clickable(
                tag = "terms",
                styles = TextLinkStyles(style = linkStyle),
                linkInteractionListener = { onOpen(LoginLegalPage.TERMS) }
            )
        ) { append("服务协议") }
        withStyle(SpanStyle(color = chrome.muted, fontSize = 11.sp)) { append("  ") }
        withLink(
            LinkAnnotation.Clickable(
                tag = "privacy",
                styles = TextLinkStyles(style = linkStyle),
                linkInteractionListener = { onOpen(LoginLegalPage.PRIVACY) }
            )
        ) { append("隐私政策") }
        withStyle(SpanStyle(color = chrome.muted, fontSize = 11.sp)) { append("  ") }
        withLink(
            LinkAnnotation.Clickable(
                tag = "child",
                styles = TextLinkStyles(style = linkStyle),
                linkInteractionListener = { onOpen(LoginLegalPage.CHILD_PRIVACY) }
            )
        ) { append("儿童隐私保护声明") }
    }
    // Clicking the row flips consent; the links carry their own listeners, which open the
    // documents.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .noRippleClickable(onToggle),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The 32 dp outer box gives the 18 dp checkbox a larger area without changing how it is
        // drawn.
        Box(
            modifier = Modifier.size(32.dp),
            contentAlignment = Alignment.Center
        ) {
            Box(
                modifier = Modifier
                    .size(18.dp)
                    .background(if (checked) accent else Color.Transparent, RoundedCornerShape(5.dp))
                    .border(
                        1.5.dp,
                        if (checked) accent else chrome.muted.copy(alpha = 0.55f),
                        RoundedCornerShape(5.dp)
                    ),
                contentAlignment = Alignment.Center
            ) {
                // The check mark is drawn only when checked, over the accent fill; when unchecked,
                // only the muted outline shows.
                if (checked) {
                    Icon(Icons.Rounded.Check, null, Modifier.size(12.dp), tint = Color.White)
                }
            }
        }
        Text(text = text, modifier = Modifier.weight(1f), lineHeight = 18.sp)
    }
}

/**
 * A message plus an error flag, shown in the animated area below the code row.
 */
private data class LoginNotice(val message: String, val isError: Boolean)
