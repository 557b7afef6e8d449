/*
 * Runs a download speed test and shows it as a ring gauge. A button starts a background thread
 * that downloads from a configurable host. Each progress callback works out the speed and the
 * fraction done, then posts them to the main thread as remembered Compose state. That state drives
 * stacked ArcDonutCopy segments, a numeric readout, a status line chosen by TesterState and the
 * button label. onClick starts the download only from the Idle, Finished or Error state.
 */
package com.calnetia

import android.os.Handler
import android.os.Looper
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.PathOperation
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.concurrent.thread
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

// SpeedTestControllerKt.kt holds the Speedtest screen that callers use; this copy stays private to this file.
@Composable
private fun SpeedTestControllerCopy() {
    // Holds bytesRead divided by contentLength, so 0.5 means half the body has arrived. The ring,
    // which fills from the top, reads it.
    val percent  = remember { mutableStateOf(0.0) }
    // Holds the throughput in megabits per second, with 1024 * 1024 bits to the megabit. It is
    // shown with two decimals.
    val speed    = remember { mutableStateOf(0.0) }
    val state    = remember { mutableStateOf(TesterState.Idle) }

    // The keys are the remembered state holders, which are the same objects on every
    // recomposition, so this lambda is built once. It reads the current values when it is called.
    val download = remember(state, speed, percent) { {
        state.value = TesterState.Running

        // The download blocks, so it runs off the main thread. Only the posted block below touches
        // speed, percent and the Finished state.
        thread {
            var startTime: Double? = null

            try {
                // The host comes from the system property calnetia.speedtest.host, with a built-in
                // default when the property is unset.
                ProgressDownloader().download("https://${System.getProperty("calnetia.speedtest.host", "download.example")}/down?bytes=30000000", object: ProgressDownloader.ProgressListener {
                    override fun onProgress(bytesRead: Long, contentLength: Long, done: Boolean) {
                        // The first callback only marks the start time. A later one in the same
                        // millisecond leaves the speed as it was, so it never divides by zero.
                        if (startTime == null) { startTime = System.currentTimeMillis() / 1000.0; return }
                        // Elapsed seconds are taken on the download thread before posting, so they
                        // measure the time of the callback and not the time the main looper gets
                        // to the block.
                        val elapsedTime = System.currentTimeMillis() / 1000.0 - startTime!!;

                        Handler(Looper.getMainLooper()).post {
                            // For example, 5,242,880 bytes after 4 s gives 41,943,040 bits / (4 *
                            // 1,048,576) = 10.00.
                            if (elapsedTime > 0) speed.value = bytesRead * 8.0 / (elapsedTime * 1024.0 * 1024.0);
                            percent.value = bytesRead.toDouble() / contentLength.toDouble();

                            if (done) state.value = TesterState.Finished;
                        }
                    }
                })
            } catch (ex: Exception) {
                state.value = TesterState.Error
            }
        }
    } }

    // Running and Preparing fall through, so a second tap during a test does not start a
    // concurrent download.
    val onClick = remember(state, download) { {
        if (state.value == TesterState.Error || state.value == TesterState.Finished || state.value == TesterState.Idle)
            download()
    } }

    val buttonColors = ButtonDefaults.buttonColors(
        backgroundColor = AppTheme.button
    )

    Column(
        modifier = Modifier.fillMaxSize(),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            TrText("speedtest.heading", fontSize = 25.sp, fontWeight = FontWeight.Bold)
            TrText("speedtest.description", fontSize = 20.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center)
        }

        // The two grey halves together cover the full ring. The green progress is laid over them
        // in at most two segments of 180 degrees each.
        Box(modifier = Modifier.size(300.dp), contentAlignment = Alignment.TopStart) {
            ArcDonutCopy(AppTheme.map, 300.dp, 60f, -90.0, 90.0)
            ArcDonutCopy(AppTheme.map, 300.dp, 60f, 90.0, 270.0)
            // The first green segment starts at -90, which is the top, and stops at +90 once
            // percent reaches 0.5. At 0.25 it ends at 0 degrees, the right side.
            ArcDonutCopy(AppTheme.affirmative, 300.dp, 60f, -90.0, min(percent.value * 360.0, 180.0) - 90.0)
            if (percent.value > 0.5)
                // The second segment covers what is past half. For example, at 0.75 it runs from
                // 90 to 90 + 0.25 * 360 = 180, the left side.
                ArcDonutCopy(AppTheme.affirmative, 300.dp, 60f, 90.0, 90.0 + (percent.value - 0.5) * 360.0)
            // A 240 dp disc, which is 300 minus 30 dp padding on each side, covers the middle of
            // the segments. This leaves a 30 dp visible ring.
            Box(modifier = Modifier.fillMaxSize().padding(30.dp).clip(CircleShape).background(color = AppTheme.substrate))
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Text(text = "%.2f".format(speed.value), fontSize = 30.sp, fontWeight = FontWeight.Bold)
                TrText("speedtest.mbps", fontWeight = FontWeight.Bold)
            }
        }

        when (state.value) {
            TesterState.Idle      -> {}
            TesterState.Running   -> TrText("speedtest.runningTest", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppTheme.affirmative)
            TesterState.Preparing -> TrText("speedtest.preparing", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppTheme.affirmative)
            TesterState.Finished  -> TrText("speedtest.success", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppTheme.affirmative)
            TesterState.Error     -> TrText("speedtest.error", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = AppTheme.negative)
        }

        Button(
            onClick = onClick,
            modifier = Modifier.width(250.dp).height(40.dp),
            colors = buttonColors)
        {
            // After a result or a failure the label asks to run again. Otherwise it shows the
            // plain run label.
            TrText(
                if (state.value == TesterState.Finished || state.value == TesterState.Error) "speedtest.runAgain" else "speedtest.run",
                fontSize = 16.sp,
                fontWeight = FontWeight.Bold,
                color = AppTheme.background
            )
        }

        Spacer(Modifier.height(30.dp))
    }
}

/**
 * Draws a colored Surface clipped to a circle sector from startAngle to endAngle, in degrees. The
 * angles are measured clockwise from the right-hand side, so -90 is the top. The Surface has no
 * content, so only the clipped color shows.
 */
@Composable
private fun ArcDonutCopy(color: Color, size: Dp, thickness: Float, startAngle: Double, endAngle: Double) = Surface(
    modifier = Modifier.size(size),
    shape = object: Shape {
        override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline {
            // Points on the unit circle (shifted to 0..2) for both angles
            val x0 = 1.0 + cos(startAngle * PI / 180.0)
            val y0 = 1.0 + sin(startAngle * PI / 180.0)
            val x1 = 1.0 + cos(endAngle * PI / 180.0)
            val y1 = 1.0 + sin(endAngle * PI / 180.0)

            val arc = Path()
            arc.moveTo((x0 * size.width / 2).toFloat(), (y0 * size.height / 2).toFloat())
            // The arc follows the bounding oval from startAngle, sweeping endAngle - startAngle
            // degrees.
            arc.addArc(Rect(0F, 0F, size.width, size.height), startAngle.toFloat(), (endAngle - startAngle).toFloat())
            arc.moveTo((x1 * size.width / 2).toFloat(), (y1 * size.height / 2).toFloat())
            // The lines from the end point to the center and back to the start point close the
            // sector as a wedge.
            arc.lineTo(size.width / 2, size.height / 2)
            arc.lineTo((x0 * size.width / 2).toFloat(), (y0 * size.height / 2).toFloat())
            arc.close()

            val circle = Path()
            circle.addOval(Rect(0F, 0F, size.width - 1F, size.height - 1F))

            val inner = Path()
            inner.addOval(Rect(thickness, thickness, size.width - 1F - thickness, size.height - 1F - thickness))

            val ring = Path()
            // Intersecting with the full oval limits the wedge to the circle's bounds. The result
            // is the clip shape.
            ring.op(circle, arc, PathOperation.Intersect)

            return Outline.Generic(ring)
        }
    },
    color = color
) {}
