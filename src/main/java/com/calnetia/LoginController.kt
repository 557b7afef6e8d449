/*
 * Builds the login form as a Compose screen. Two remembered text fields hold the email and
 * password, and the button passes both to the shared view model's vpnController. The login
 * callback writes a site key into siteKey. While that key is non-empty, requestCaptcha is
 * composed, and its answer clears the key and repeats the login with the token when one came back.
 * Email and password are read from state when each lambda runs, so the retry sends whatever the
 * fields hold at that moment.
 */
package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.OutlinedTextField
import androidx.compose.material.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

// Login screen: email and password go to vpnController.login, whose handleLoginResult shows the
// outcome. A captcha request (code 90) hands its site key back here and the login is sent again
// with the solved token.
@Composable
fun LoginController() {
    // The view model comes from the current ViewModelStoreOwner, so login results land in the same
    // instance the other screens obtain.
    val viewModel = viewModel<GlobalStateViewModel>()
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // An empty string means no captcha is pending, and any other value is a site key waiting to be
    // solved.
    var siteKey by remember { mutableStateOf("") }
    // Built once here and handed to both fields, so they share the same text colour.
    val fieldColors = TextFieldDefaults.outlinedTextFieldColors(textColor = AppTheme.text)

    Column(
        Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(15.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        OutlinedTextField(
            value = email,
            onValueChange = { email = it },
            label = { TrText("loginScreen.email", fontSize = 14.sp) },
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { TrText("loginScreen.password", fontSize = 14.sp) },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            colors = fieldColors,
            modifier = Modifier.fillMaxWidth()
        )
        // The callback given to login only sets siteKey, and the captcha block below reacts to it
        // on the next recomposition.
        Button(
            onClick = { viewModel.vpnController.login(email, password) { siteKey = it } },
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(backgroundColor = AppTheme.button),
            content = ComposableSingletonsLoginControllerKt.`lambda-1`
        )
    }

    // This is checked on every recomposition, so requestCaptcha stays composed for as long as
    // siteKey is non-empty.
    if (siteKey != "") {
        // Copies the current key into a plain local, so the value passed to requestCaptcha is
        // fixed for this composition.
        val key = siteKey
        // The handler clears siteKey first, which removes this block. A null token then ends the
        // attempt without another login.
        requestCaptcha(key) { token ->
            siteKey = ""
            if (token != null) {
                // Sends the same fields plus the solved token. Its callback can set siteKey again
                // if the server asks for another captcha.
                viewModel.vpnController.login(email, password, token) { siteKey = it }
            }
        }
    }
}
