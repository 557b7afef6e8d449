/*
 * Draws the home screen: it reads the shared view model's connection state, turns it into a color,
 * icon and status text, and stacks a drifting tinted map behind a round tap target built from a
 * Donut frame, a filled circle, an icon and a rotating halo. Tapping cancels when connected, does
 * nothing while connecting, and when disconnected calls vm.connect with a callback that stores a
 * site key and raises the verified flag. The next composition then runs requestCaptcha, whose
 * result either connects with the token or sends a stop command and resets the state to
 * Disconnected. The Pro and retry buttons appear only while email or serverId is empty.
 */
package com.calnetia

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Draws a filled square frame, not a circle, because both paths are rectangles; the empty content
 * lambda means only the shaped surface color shows. The border is in shape pixels, not dp: with
 * size 140.dp, border 20f and density 2, the shape is 280 by 280 px and the frame is 20 px, or 10
 * dp, wide.
 */
@Composable
fun Donut(color: Color, size: Dp, border: Float) {
    Surface(
        modifier = Modifier.size(size),
        // Ring shape: the outer rectangle minus the inner one inset by the border width
        shape = object : Shape {
            // Subtracting the inner rectangle leaves an even band on every side; the minus one
            // trims a pixel from the right and bottom edges of both rectangles.
            override fun createOutline(shapeSize: Size, layoutDirection: LayoutDirection, density: Density): Outline {
                val outer = Path()
                outer.addRect(Rect(0f, 0f, shapeSize.width - 1, shapeSize.height - 1))
                val inner = Path()
                inner.addRect(Rect(border, border, shapeSize.width - 1 - border, shapeSize.height - 1 - border))
                val result = Path()
                result.op(outer, inner, PathOperation.Difference)
                return Outline.Generic(result)
            }
        },
        color = color
    ) {}
}

@Composable
fun HomeScreen() {
    // Screen width in dp as a float, used only for the start and end of the map's drift.
    val w = LocalConfiguration.current.screenWidthDp.toFloat()

    // viewModel() returns the instance scoped to the nearest ViewModelStoreOwner, so
    // proVersionButton's own call gets this same instance.
    val vm: GlobalStateViewModel = viewModel()

    val infinite = rememberInfiniteTransition()

    // stateText holds the site key delivered by vm.connect and verified gates the captcha request;
    // remember keeps both across recompositions but not across configuration changes.
    var stateText by remember { mutableStateOf("") }
    var verified by remember { mutableStateOf(false) }

    // One full turn every 2 s for the connecting state; the 20 s variant below runs at the same
    // time, and the halo picks one of them.
    val animatedAngle by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f, animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = LinearEasing), repeatMode = RepeatMode.Restart
        )
    )
    val slowAnimatedAngle by infinite.animateFloat(
        initialValue = 0f, targetValue = 360f, animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 20000, easing = LinearEasing), repeatMode = RepeatMode.Restart
        )
    )

    // Every branch must assign all five vals, so the when has to cover each ConnectionState; a new
    // state needs a branch here and in the click handler.
    val uiState = vm.connectionState
    val uiText: String
    val mainColor: Color
    val outlineColor: Color
    val buttonIcon: Int
    val showAnimated: Boolean
    when (uiState) {
        ConnectionState.Connected -> {
            mainColor = AppColors.palette3
            outlineColor = AppColors.palette3
            buttonIcon = R.drawable.lock
            uiText = "homeScreen.isProtected"
            showAnimated = false
        }
        // Connecting uses a palette2 fill with palette1 text and the fast spin, but shows the same
        // text as Disconnected.
        ConnectionState.Connecting -> {
            buttonIcon = R.drawable.unlock
            mainColor = AppColors.palette2
            outlineColor = AppColors.palette1
            uiText = "homeScreen.isNotProtected"
            showAnimated = true
        }
        ConnectionState.Disconnected -> {
            uiText = "homeScreen.isNotProtected"
            buttonIcon = R.drawable.unlock
            mainColor = AppColors.palette1
            outlineColor = AppColors.palette1
            showAnimated = false
        }
    }

    // The map drifts from w + 250 to w - 870 dp over 40 s and then jumps back; with w = 400 that
    // is 650 to -470, i.e. 1120 dp of travel across a 1771 dp wide image.
    val animatedWidth by infinite.animateFloat(
        initialValue = w + 250f,
        targetValue = w - 870f,
        animationSpec = infiniteRepeatable(
            animation = tween(40000, easing = LinearEasing), repeatMode = RepeatMode.Restart
        )
    )

    // Together with indication = null below, this remembered source gives the tap target no
    // ripple.
    val interactionSource = remember { MutableInteractionSource() }

    Column(modifier = Modifier.fillMaxSize()) {
        Box {
            Image(
                painter = painterResource(R.drawable.bg_map),
                contentDescription = null,
                modifier = Modifier
                    .wrapContentWidth(unbounded = true)
                    .width(1771.dp)
                    .height(664.dp)
                    .offset(x = animatedWidth.dp),
                contentScale = ContentScale.Fit,
                colorFilter = ColorFilter.tint(AppTheme.map)
            )
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceEvenly,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TrText("homeScreen.yourConnection", fontSize = 18.sp, fontWeight = FontWeight.Bold)
                    TrText(uiText, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = outlineColor)
                }

                Box(
                    modifier = Modifier
                        .size(200.dp)
                        .clickable(interactionSource = interactionSource, indication = null) {
                            // Reads vm.connectionState at tap time rather than uiState, which was
                            // captured when this composition ran.
                            when (vm.connectionState) {
                                ConnectionState.Connected -> vm.cancelConnection()
                                ConnectionState.Connecting -> {}
                                // The callback only stores the site key and sets verified; the
                                // captcha itself starts when the change recomposes the block at
                                // the bottom.
                                ConnectionState.Disconnected -> vm.connect { receivedSiteKey ->
                                    stateText = receivedSiteKey
                                    verified = true
                                }
                            }
                        }
                ) {
                    // All four 200 dp columns overlap inside the Box, so declaration order sets
                    // drawing order: frame, circle, icon, then halo on top.
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Donut(mainColor, 140.dp, 20f)
                    }
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            modifier = Modifier
                                .size(100.dp)
                                .clip(CircleShape)
                                .background(mainColor)
                        )
                    }
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(buttonIcon),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp)
                        )
                    }
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Spins fast while connecting, slowly otherwise
                        Image(
                            painter = painterResource(R.drawable.ic_ring),
                            contentDescription = null,
                            modifier = Modifier
                                .size(200.dp)
                                .rotate(if (showAnimated) animatedAngle else slowAnimatedAngle),
                            colorFilter = ColorFilter.tint(AppTheme.halo)
                        )
                    }
                }

                ServerField()
                proVersionButton()

                // An empty server address shows a retry button that runs the start-up chain (activation, server lists) again.
                if ("" == vm.serverId) {
                    Button(
                        onClick = { vm.vpnController.initialize() },
                        modifier = Modifier
                            .width(250.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(backgroundColor = AppColors.buttonBackground)
                    ) {
                        TrText("homeScreen.tryAgain")
                    }
                }
            }
        }

        // requestCaptcha stays in composition while verified is true; its callback clears verified
        // and stateText, which removes it again and lets a later tap start a new request.
        if (verified) {
            val siteKey = stateText
            requestCaptcha(siteKey) { token: String? ->
                verified = false
                stateText = ""
                // A token goes to the one-argument connect, not the callback form used on tap; a
                // null token, from cancel or a missing extra, stops the controller and forces
                // Disconnected.
                if (token != null) {
                    vm.connect(token)
                } else {
                    vm.vpnController.sdkManager.sendStopCommand()
                    vm.connectionState = ConnectionState.Disconnected
                }
            }
        }
    }
}

// The Pro button: shown only while email is the empty string (a null email would not match).
@Composable
fun proVersionButton() {
    // Shows nothing unless email equals the empty string; the tap only sets firstRun, and the
    // button's content comes from HomeControllerSingletons.lambda2.
    val vm: GlobalStateViewModel = viewModel()
    if (vm.email == "") {
        Button(
            onClick = { vm.firstRun = true },
            modifier = Modifier
                .width(250.dp)
                .height(40.dp),
            colors = ButtonDefaults.buttonColors(backgroundColor = AppTheme.button),
            content = HomeControllerSingletons.lambda2
        )
    }
}

// Starts HCaptchaActivity with the site key once and hands its "captcha" extra (null when
// cancelled) to onResult.
@Composable
fun requestCaptcha(siteKey: String, onResult: (String?) -> Unit) {
    val context = LocalContext.current
    // A RESULT_OK result with no "captcha" extra also yields null, so the caller treats it like a
    // cancel.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        onResult(if (result.resultCode == Activity.RESULT_OK) result.data?.getStringExtra("captcha") else null)
    }
    // Keyed on siteKey, so recompositions with the same key do not relaunch the activity, while a
    // different key launches it again.
    LaunchedEffect(siteKey) {
        launcher.launch(Intent(context, HCaptchaActivity::class.java).putExtra("siteKey", siteKey))
    }
}
