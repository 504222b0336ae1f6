/*
 * Renders the login form into the caller's Column: username and PIN fields, a forgot-password
 * link, an inline error line and a submit button. All form state lives in caller-owned
 * MutableState holders, so the parent keeps it across recompositions and can observe it. Editing
 * either field clears errorText. Submitting checks the inputs locally, then sets loading and
 * launches LoginSubmit in the given scope with the same holders. The button stays disabled until
 * loading becomes false again.
 */
package com.galmedor.customer.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.galmedor.customer.R
import com.galmedor.customer.ui.theme.accent
import com.galmedor.customer.ui.theme.accentSoft
import com.galmedor.customer.ui.theme.danger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The ColumnScope receiver is what makes Modifier.align(Alignment.End) available for the
 * forgot-password link below.
 */
@Composable
fun ColumnScope.LoginFormContent(
    username: MutableState<String>,
    pin: MutableState<String>,
    errorText: MutableState<String?>,
    loading: MutableState<Boolean>,
    showForgotDialog: MutableState<Boolean>,
    fillAllError: String,
    lockedErrorFmt: String,
    networkError: String,
    scope: CoroutineScope,
    onLoginSuccess: (String) -> Unit,
) {
    OutlinedTextField(
        value = username.value,
        onValueChange = {
            username.value = it
            errorText.value = null
        },
        label = { Text(stringResource(R.string.label_username)) },
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = brandFieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(16.dp))
    OutlinedTextField(
        value = pin.value,
        onValueChange = {
            if (it.length <= 6 && it.all { c -> c.isDigit() }) {
                pin.value = it
                errorText.value = null
            }
        },
        label = { Text(stringResource(R.string.label_pin)) },
        visualTransformation = PasswordVisualTransformation(),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        singleLine = true,
        shape = RoundedCornerShape(16.dp),
        colors = brandFieldColors(),
        modifier = Modifier.fillMaxWidth(),
    )
    Spacer(Modifier.height(10.dp))

    // Remembered so the same source survives recompositions; together with indication = null the
    // link shows no ripple when pressed.
    val interaction = remember { MutableInteractionSource() }
    Text(
        text = stringResource(R.string.action_forgot_password),
        color = accentSoft,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
        modifier = Modifier
            .align(Alignment.End)
            .clickable(interactionSource = interaction, indication = null) {
                // Only raises the flag; the dialog itself is driven by whoever owns
                // showForgotDialog.
                showForgotDialog.value = true
            },
    )

    // The error line appears only while errorText is non-null, and any accepted edit to either
    // field hides it again.
    if (errorText.value != null) {
        Spacer(Modifier.height(6.dp))
        Text(errorText.value!!, color = danger, fontSize = 13.sp, textAlign = TextAlign.Right)
    }

    Spacer(Modifier.height(18.dp))

    // The lambda is rebuilt only when one of these keys changes; the MutableState holders are not
    // keys because the lambda reads their current values at click time.
    val onSubmit: () -> Unit = remember(fillAllError, scope, onLoginSuccess, lockedErrorFmt, networkError) {
        {
            // A whitespace-only username or a PIN shorter than 6 digits fails locally with
            // fillAllError and never reaches LoginSubmit.
            if (username.value.isBlank() || pin.value.length != 6) {
                // Stays visible until the next accepted edit in either field.
                errorText.value = fillAllError
            } else {
                // Set before launching so the button disables on the next recomposition, blocking
                // a second submit while LoginSubmit runs.
                loading.value = true
                // The launched work is tied to scope, so cancelling that scope cancels an
                // in-flight submit; LoginSubmit receives the same state holders this form renders.
                scope.launch {
                    LoginSubmit(
                        onLoginSuccess,
                        lockedErrorFmt,
                        networkError,
                        username,
                        pin,
                        errorText,
                        loading,
                    )()
                }
            }
        }
    }

    // Disabled while loading is true, so repeated taps cannot start overlapping submits.
    Button(
        onClick = onSubmit,
        enabled = !loading.value,
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = accent, contentColor = Color.Black),
        modifier = Modifier.fillMaxWidth().height(52.dp),
    ) { LoginButtonLabel(loading.value) }
}
