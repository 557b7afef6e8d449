/*
 * Draws a home screen that shows the connection status from a shared GlobalStateViewModel and lets
 * a tap on the central emblem start or cancel the connection. On each composition the view model's
 * connection state is mapped to a ring colour, a text colour, a status key, an icon and a
 * connecting flag, and the layered emblem and headline read those values. One infinite transition
 * drives three endless animations: a horizontal scroll of the dotted map backdrop, a fast halo
 * spin and a slow halo spin. OvalDonut draws the outer ring as an outline built by subtracting one
 * oval path from another.
 */
package com.calnetia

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
import androidx.compose.runtime.remember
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
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel

/**
 * Draws a filled oval ring of the given size with no content. The thickness is in pixels, not dp,
 * because createOutline receives its Size in pixels, so the ring's visible width in dp changes
 * with screen density.
 */
@Composable
private fun OvalDonut(color: Color, size: Dp, thickness: Float) {
    Surface(
        modifier = Modifier.size(size),
        // Ring shape: the outer oval minus an inner oval inset by the thickness
        shape = object : Shape {
            override fun createOutline(
                size: Size,
                layoutDirection: LayoutDirection,
                density: Density
            ): Outline {
                val outerCircle = Path()
                // The right and bottom edges are one pixel inside the bounds. For a 140 by 140
                // pixel box the outer oval spans 0 to 139.
                outerCircle.addOval(Rect(left = 0f, top = 0f, right = size.width - 1f, bottom = size.height - 1f))

                val innerCircle = Path()
                // The inner oval is inset by thickness on every side. With thickness 20 and a 140
                // pixel box it spans 20 to 119, which leaves a ring 20 pixels wide.
                innerCircle.addOval(Rect(left = thickness, top = thickness, right = size.width - 1f - thickness, bottom = size.height - 1f - thickness))

                val composedPath = Path()
                // Difference keeps only the area of the outer oval that lies outside the inner
                // one, so the centre is see-through rather than painted in the surface colour.
                composedPath.op(outerCircle, innerCircle, PathOperation.Difference)

                return Outline.Generic(composedPath)
            }
        },
        color = color
    ) {

    }
}



// HomeControllerKt.kt holds the Home that callers use (HomeScreen); this copy stays private to this file.
@Composable
private fun HomeControllerCopy() {
    val configuration = LocalConfiguration.current
    // This is read from the current configuration, so a rotation or resize recomposes with a new
    // width and moves the map's start and end points.
    val screenWidth = configuration.screenWidthDp.dp

    // This resolves against the nearest ViewModelStoreOwner, so other composables in the same
    // owner see the same instance and its state.
    val viewModel = viewModel<GlobalStateViewModel>()

    // All three animations share this transition and run from the first composition onward,
    // whether or not their value is currently shown.
    val infiniteTransition = rememberInfiniteTransition()
    // One full turn every 2000 ms, which is 180 degrees per second. It is shown only while
    // connecting.
    val rotateAnim = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 2000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
    )
    // One full turn every 20000 ms, which is 18 degrees per second. Because both angles keep
    // advancing, the halo jumps to the other angle whenever isConnecting flips.
    val rotateAnim2 = infiniteTransition.animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 20000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
    )


    // Each branch of the when below must assign all five of these vals, or Kotlin rejects reading
    // them later.
    val circleColor: Color
    val stateColor: Color
    val statusText: String
    val painter: Int
    val isConnecting: Boolean
    when (viewModel.connectionState) {
        ConnectionState.Connected -> {
            circleColor = AppTheme.affirmative
            stateColor = AppTheme.affirmative
            painter = R.drawable.lock
            statusText = "homeScreen.isProtected"
            isConnecting = false
        }
        // In this state the ring uses the middle colour, but the text keeps the negative colour
        // and the not-protected key.
        ConnectionState.Connecting -> {
            circleColor = AppTheme.middle
            stateColor = AppTheme.negative
            statusText = "homeScreen.isNotProtected"
            painter = R.drawable.unlock
            isConnecting = true
        }
        ConnectionState.Disconnected -> {
            circleColor = AppTheme.negative
            stateColor = AppTheme.negative
            statusText = "homeScreen.isNotProtected"
            painter = R.drawable.unlock
            isConnecting = false
        }
    }


    // For a 400 dp wide screen, the map starts at x = 650 dp and ends at x = -470 dp. That is a
    // 1120 dp slide over 40 s, after which Restart snaps it back to the start.
    val sValue = screenWidth.value + 250
    val eValue = screenWidth.value - 870

    val translateAnim = infiniteTransition.animateFloat(
        initialValue = sValue,
        targetValue = eValue,
        animationSpec = infiniteRepeatable(
            animation = tween(
                durationMillis = 40000,
                easing = LinearEasing
            ),
            repeatMode = RepeatMode.Restart
        ),
    )
    // This is remembered so the same source survives recomposition. It is passed to clickable
    // together with a null indication, so no press ripple is drawn.
    val interactionSource = remember { MutableInteractionSource() }


    Column(
        Modifier.fillMaxSize(),
    ) {
        // Box draws its children on top of each other, so the scrolling map sits behind the text,
        // the emblem and the controls.
        Box(modifier = Modifier) {

            // unbounded = true lets the 1771 dp image measure wider than the screen instead of
            // being squeezed to the parent's width. The offset then slides it across.
            Image(
                painter = painterResource(R.drawable.back_dots_map),
                modifier = Modifier
                    .wrapContentWidth(unbounded = true)
                    .width(width = 1771.dp)
                    .height(height = 664.dp)
                    .offset(x = translateAnim.value.dp, y = 0.dp),
                contentDescription = null,
                contentScale = ContentScale.FillHeight,
                colorFilter = ColorFilter.tint(AppTheme.map)
            )
            Column(
                Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.SpaceAround,
                horizontalAlignment = Alignment.CenterHorizontally

            ) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    TrText("homeScreen.yourConnection", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                    // statusText and stateColor come from the state mapping above, so this line
                    // changes together with the emblem.
                    TrText(statusText, fontWeight = FontWeight.Bold, fontSize = 18.sp, color = stateColor)
                }


                // The tap area is the whole 200 dp emblem, not only the visible ring.
                Box (
                    modifier = Modifier
                        .size(200.dp)
                        .clickable(
                            interactionSource = interactionSource,
                            indication = null, // Убирает анимацию нажатия
                            onClick = {
                                when (viewModel.connectionState) {
                                    // The state is read when the tap happens, not captured at
                                    // composition time.
                                    ConnectionState.Connected -> {
                                        viewModel.cancelConnection()
                                    }

                                    // Taps are ignored while connecting, so repeated taps cannot
                                    // start a second connection attempt.
                                    ConnectionState.Connecting -> {}
                                    ConnectionState.Disconnected -> {
                                        viewModel.connect()
                                    }

                                }
                            }
                        )
                ) {
                    // The four same-sized columns are stacked in the Box, and each centres one
                    // layer: the 140 dp ring, then a 100 dp filled disc, then the 48 dp lock icon,
                    // and on top the 200 dp rotating halo.
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        OvalDonut(color = circleColor, 140.dp, 20f)
                    }
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // Clipping to CircleShape before background limits the fill to a circle,
                        // which sits inside the ring's hole.
                        Box(
                            modifier = Modifier
                                .size(100.dp)
                                .clip(CircleShape)
                                .background(circleColor)
                        )
                    }
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Image(
                            painter = painterResource(painter),
                            contentDescription = null,
                            modifier = Modifier.size(48.dp)
                        )
                    }
                    Column(
                        modifier = Modifier.size(200.dp),
                        verticalArrangement = Arrangement.Center,
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        // The halo is drawn last, so it sits above the icon. Its rotation comes
                        // from the fast or the slow angle depending on isConnecting.
                        Image(
                            painter = painterResource(R.drawable.halo),
                            contentDescription = null,
                            modifier = Modifier
                                .size(200.dp)
                                .rotate(
                                if(isConnecting) rotateAnim.value else rotateAnim2.value
                            ),
                            colorFilter = ColorFilter.tint(AppTheme.halo)

                        )
                    }

                }


                ServerField()
                // This button is shown only when the view model's email equals the empty string.
                // Tapping it sets firstRun to true on the shared view model.
                if (viewModel.email == "") {
                    Button(
                        onClick = { viewModel.firstRun = true },
                        modifier = Modifier
                            .width(250.dp)
                            .height(40.dp),
                        colors = ButtonDefaults.buttonColors(
                            backgroundColor = AppTheme.button
                        )
                    ) {

                    }
                }
            }
        }
    }
}
