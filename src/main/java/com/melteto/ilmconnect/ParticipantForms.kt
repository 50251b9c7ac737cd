package com.melteto.ilmconnect

import androidx.compose.runtime.Composable

/** Form.Phone: the participant's name and mobile number. */
@Composable
fun PhoneForm(model: AppModel) {
}

/** Form.Listen: joining the seminar an invitation link names. */
@Composable
fun ListenForm(model: AppModel) {
}
