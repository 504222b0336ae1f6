/*
 * Renders the inside of the forgot-password dialog's send button, swapping the text for a small
 * progress spinner while a request is in flight.
 */
package com.galmedor.customer.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.galmedor.customer.R

/** Send button content of the forgot-password dialog: a spinner while loading, otherwise the send label. */
@Composable
internal fun RowScope.ForgotPasswordButtonLabel(loading: Boolean) {
    // The RowScope receiver means this can only be called inside a Row scope such as a button's
    // content lambda, and the caller's loading flag alone picks the branch.
    if (loading) {
        // Black spinner at 18.dp with a 2.dp stroke, slightly smaller than the 20.dp one in
        // LoginButtonLabel.
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            color = Color.Black,
            strokeWidth = 2.dp,
        )
    } else {
        // The label is read from R.string.action_send, so it follows the app's locale resources.
        Text(
            stringResource(R.string.action_send),
            color = Color.Black,
            fontWeight = FontWeight.Bold,
        )
    }
}
