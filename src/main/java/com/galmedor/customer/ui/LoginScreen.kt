/*
 * Builds the sign-in screen in Compose: a full-screen background video sits under a gradient, with
 * a scrolling column on top holding the login card, a support link and, when its flag is set, an
 * in-screen overlay for recovering a forgotten PIN. LoginScreen owns the form state and passes the
 * holders to LoginFormContent, which shares the showForgotDialog flag with the overlay. The
 * overlay keeps its own state and hands it to ForgotPasswordSend from a coroutine. applyCenterCrop
 * builds a TextureView transform that fills the view with video at its own aspect ratio, trimming
 * the overflow.
 */
package com.galmedor.customer.ui

import android.content.Context
import android.content.Intent
import android.graphics.Matrix
import android.graphics.RectF
import android.net.Uri
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.galmedor.customer.R
import com.galmedor.customer.ui.theme.accent
import com.galmedor.customer.ui.theme.accentSoft
import com.galmedor.customer.ui.theme.bgTop
import com.galmedor.customer.ui.theme.danger
import com.galmedor.customer.ui.theme.textPrimary
import com.galmedor.customer.ui.theme.textSecondary
import kotlinx.coroutines.launch

private const val SUPPORT_URL = "https://t.me/example_helpdesk"

/**
 * Every holder is remembered here rather than inside the card, so input, loading state and errors
 * survive recomposition of LoginFormContent and stay readable by this screen, as showForgotDialog
 * is below.
 */
@Composable
fun LoginScreen(onLoginSuccess: (token: String) -> Unit) {
    val username = remember { mutableStateOf("") }
    val pin = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val showForgotDialog = remember { mutableStateOf(false) }
    // The scope belongs to this composition, so coroutines started through it are cancelled once
    // LoginScreen leaves the screen.
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    // Strings are resolved here because stringResource is composable and cannot be called from the
    // click handlers or coroutines where these messages are used.
    val fillAllError = stringResource(R.string.error_fill_all)
    val lockedErrorFmt = stringResource(R.string.error_locked)
    val networkError = stringResource(R.string.error_network)

    BoxWithConstraints(
        modifier = Modifier.fillMaxSize(),
    ) {
        LoginHeroVideo(modifier = Modifier.fillMaxSize())
        // Градиент поверх видео: нижняя часть плавно переходит в цвет фона.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0f to Color.Transparent,
                        0.42f to Color.Transparent,
                        1f to bgTop,
                    ),
                ),
        )

        // Places the card just below the point where the gradient starts to darken: on an 800 dp
        // tall screen the gradient leaves transparency at 336 dp (0.42) and the spacer ends at 368
        // dp (0.46). Vertical scrolling keeps the form reachable when a short screen or the
        // keyboard leaves less room.
        val formTopSpacing = maxHeight * 0.46f
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 24.dp)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Spacer(Modifier.height(formTopSpacing))

            GlassCard(modifier = Modifier.fillMaxWidth()) {
                LoginFormContent(
                    username,
                    pin,
                    errorText,
                    loading,
                    showForgotDialog,
                    fillAllError,
                    lockedErrorFmt,
                    networkError,
                    scope,
                    onLoginSuccess,
                )
            }

            Spacer(Modifier.height(20.dp))

            // A dedicated interaction source with indication set to null makes the link clickable
            // without a ripple.
            val contactInteraction = remember { MutableInteractionSource() }
            Text(
                text = stringResource(R.string.support_contact_link),
                color = textSecondary,
                fontSize = 13.sp,
                textAlign = TextAlign.Center,
                modifier = Modifier.clickable(
                    interactionSource = contactInteraction,
                    indication = null,
                    onClick = { openUrl(context, SUPPORT_URL) },
                ),
            )
        }

        // Placed last in the outer box so the overlay covers the video, gradient and form; it is a
        // composable layer, not a separate window, so it disappears as soon as the flag turns
        // false.
        if (showForgotDialog.value) {
            ForgotPasswordDialog(onDismiss = { showForgotDialog.value = false })
        }
    }
}

/**
 * All state here is remembered inside the overlay, so it is dropped when the flag hides it, and a
 * reopened overlay starts with an empty name, no error and no sent message.
 */
@Composable
private fun ForgotPasswordDialog(onDismiss: () -> Unit) {
    val username = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val errorText = remember { mutableStateOf<String?>(null) }
    val sent = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    val notFoundMsg = stringResource(R.string.error_username_not_found)
    val sendFailedMsg = stringResource(R.string.error_send_failed)
    val networkErrorMsg = stringResource(R.string.error_network)
    val sentMsg = stringResource(R.string.toast_pin_sent)

    // A tap anywhere on the dimmed backdrop outside the card calls onDismiss.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xB3000000))
            .clickable(
                interactionSource = remember { MutableInteractionSource() },
                indication = null,
                onClick = onDismiss,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // The empty click handler consumes taps on the card so they do not reach the backdrop and
        // close the overlay.
        Box(
            modifier = Modifier
                .padding(28.dp)
                .clickable(
                    interactionSource = remember { MutableInteractionSource() },
                    indication = null,
                    onClick = {},
                ),
        ) {
            GlassCard(modifier = Modifier.fillMaxWidth()) {
                Text(
                    text = stringResource(R.string.forgot_password_title),
                    color = textPrimary,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(8.dp))
                // Once sent is true only the confirmation and an OK button are shown; the return
                // ends the card content so the input field and buttons below are not composed.
                if (sent.value) {
                    Text(text = sentMsg, color = accentSoft, fontSize = 14.sp)
                    Spacer(Modifier.height(18.dp))
                    Button(
                        onClick = onDismiss,
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { Text("OK", color = Color.White) }
                    return@GlassCard
                }

                Text(text = stringResource(R.string.forgot_password_desc), color = textSecondary, fontSize = 13.sp)
                Spacer(Modifier.height(16.dp))
                // Typing clears any previous error, so a stale message does not stay under edited
                // input.
                OutlinedTextField(
                    value = username.value,
                    onValueChange = { username.value = it; errorText.value = null },
                    label = { Text(stringResource(R.string.label_username)) },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = brandFieldColors(),
                )
                errorText.value?.let {
                    Spacer(Modifier.height(8.dp))
                    Text(it, color = danger, fontSize = 13.sp)
                }
                Spacer(Modifier.height(16.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    OutlinedButton(
                        onClick = onDismiss,
                        modifier = Modifier.weight(1f),
                        shape = RoundedCornerShape(14.dp),
                    ) { Text(stringResource(R.string.action_cancel)) }
                    // A blank name is ignored without setting an error. loading is set before the
                    // coroutine starts and enabled reads !loading.value, so a second tap cannot
                    // launch another request while it is true; clearing it again is left to
                    // ForgotPasswordSend, which receives the holder.
                    Button(
                        onClick = {
                            if (username.value.isBlank()) return@Button
                            loading.value = true
                            scope.launch {
                                // ForgotPasswordSend is called with the messages and state
                                // holders, and the value it returns is invoked at once inside the
                                // coroutine.
                                ForgotPasswordSend(
                                    notFoundMsg, sendFailedMsg, networkErrorMsg,
                                    username, sent, errorText, loading,
                                )()
                            }
                        },
                        modifier = Modifier.weight(1f),
                        enabled = !loading.value,
                        shape = RoundedCornerShape(14.dp),
                        colors = ButtonDefaults.buttonColors(containerColor = accent),
                    ) { ForgotPasswordButtonLabel(loading.value) }
                }
            }
        }
    }
}

/**
 * Shared outline colours for text fields: accent for focus and cursor, and textSecondary at 40%
 * alpha so the unfocused border stays faint.
 */
@Composable
fun brandFieldColors(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedTextColor = textPrimary,
    unfocusedTextColor = textPrimary,
    cursorColor = accent,
    focusedBorderColor = accent,
    unfocusedBorderColor = textSecondary.copy(alpha = 0.4f),
    focusedLabelColor = accentSoft,
    unfocusedLabelColor = textSecondary,
)

/**
 * Any exception from startActivity, for example when no app can handle the link, is caught and
 * dropped, so the tap then does nothing.
 */
private fun openUrl(context: Context, url: String) {
    runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }
}

/**
 * Фоновое видео на экране авторизации.
 * TextureView позволяет трансформировать поверхность (center-crop),
 * чтобы видео покрывало весь экран.
 */
@Composable
private fun LoginHeroVideo(modifier: Modifier = Modifier) {
    AndroidView(
        modifier = modifier,
        factory = { ctx ->
            TextureView(ctx).apply {
                // The listener is set in the factory, which runs once when the view is created,
                // before it is attached and its surface texture can become available; it receives
                // the view itself.
                surfaceTextureListener = LoginHeroVideoListener(ctx, this)
            }
        },
    )
}

/**
 * Применяет к TextureView матрицу центрального кропа так, чтобы видео
 * заполняло всю вьюху с обрезкой лишнего, без чёрных полос.
 */
internal fun applyCenterCrop(textureView: TextureView, videoWidth: Int, videoHeight: Int) {
    // Returns when the view is not yet laid out or the video size is unknown, since a zero would
    // break the ratios below; the current transform is then left as it was.
    val viewW = textureView.width
    val viewH = textureView.height
    if (videoWidth <= 0 || videoHeight <= 0 || viewW <= 0 || viewH <= 0) return

    val matrix = Matrix()
    val viewRect = RectF(0f, 0f, viewW.toFloat(), viewH.toFloat())
    val bufferRect = RectF(0f, 0f, videoWidth.toFloat(), videoHeight.toFloat())
    val cx = viewRect.centerX()
    val cy = viewRect.centerY()
    // TextureView stretches the video to the view bounds by default; centring a video-sized
    // rectangle on the view and mapping the view onto it undoes that stretch, so the frame shows
    // at native size about the centre. Example: a 1080x1920 view and 1920x1080 video give a
    // rectangle from (-420, 420) to (1500, 1500), with scales 1.78 on x and 0.5625 on y.
    bufferRect.offset(cx - bufferRect.centerX(), cy - bufferRect.centerY())
    matrix.setRectToRect(viewRect, bufferRect, Matrix.ScaleToFit.FILL)
    // Масштабируем так, чтобы видео покрыло всю вьюху (лишнее будет обрезано).
    val scale = maxOf(viewW.toFloat() / videoWidth, viewH.toFloat() / videoHeight)
    // Continuing the example, scale is max(0.5625, 1.78) = 1.78, so the 1920x1080 frame grows to
    // about 3413x1920 around the centre: its height matches the view and about 1167 px of width is
    // cut from each side.
    matrix.postScale(scale, scale, cx, cy)
    textureView.setTransform(matrix)
}
