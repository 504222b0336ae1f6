/*
 * Renders the login button's content, showing a progress spinner while loading and the bold
 * localized login label otherwise.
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
import androidx.compose.ui.unit.sp
import com.galmedor.customer.R

/** Login button content: a spinner while loading, otherwise the login label. */
@Composable
internal fun RowScope.LoginButtonLabel(loading: Boolean) {
    if (loading) {
        // The spinner is tinted black explicitly and sized at 20.dp, larger than the 18.dp spinner
        // in the forgot-password button.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = Color.Black,
            strokeWidth = 2.dp,
        )
    } else {
        // No color is passed here, so the text takes the content color provided by the surrounding
        // button, unlike the spinner's fixed black.
        Text(
            stringResource(R.string.action_login),
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
