/*
 * Runs a download speed test behind a Compose screen and shows its progress as a ring. The
 * composable remembers three states (progress fraction, speed and tester status) and hands them to
 * startTest when the button is pressed in an idle, finished or failed state. startTest resets them
 * and runs runDownload on a new thread. Each download progress callback is posted to the main
 * looper, where updateStats writes speed, progress and, once the download reports done, Finished.
 * Recomposition then redraws the ArcDonut slices, the speed text and the status line, while an
 * exception from the download sets Error instead.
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
import androidx.compose.runtime.MutableState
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

@Composable
fun SpeedTestController() {
    // Fraction of the download done; the ring multiplies it by 360 to get degrees.
    val progress = remember { mutableStateOf(0.0 as Double) }
    // Holds the value computed in updateStats, shown with two decimals in the ring's centre.
    val speed = remember { mutableStateOf(0.0 as Double) }
    val status = remember { mutableStateOf(TesterState.Idle) }

    // Returns the Thread from startTest; onButtonClick discards it.
    val onClick = {
        startTest(status, speed, progress)
    }

    Column(
        modifier = Modifier.fillMaxSize(),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        Column(
            modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            TrText(
                key = "speedtest.heading",
                fontSize = 25.sp,
                fontWeight = FontWeight.Bold,
            )
            TrText(
                key = "speedtest.description",
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
        }

        // Progress donut with the current speed in its centre
        Box(
            modifier = Modifier.size(300.dp),
            contentAlignment = Alignment.Center
        ) {
            val progressColor = AppColors.accent

            // The background ring is drawn as two half-turn slices, because angles run clockwise
            // from three o'clock: -90 to 90 is the right half from top to bottom, and 90 to 270 is
            // the left half.
            ArcDonut(AppTheme.map, 300.dp, 60f, -90.0, 90.0)
            ArcDonut(AppTheme.map, 300.dp, 60f, 90.0, 180.0 + 90.0)
            // Progress is split into two slices of at most 180 degrees. For example, progress 0.75
            // ends this slice at min(270, 180) - 90 = 90, and the second slice then runs from 90
            // to 0.25 * 360 + 90 = 180.
            ArcDonut(progressColor, 300.dp, 60f, -90.0, min(progress.getProgress() * 360.0, 180.0) + -90.0)
            if (progress.getProgress() > 0.5) {
                ArcDonut(progressColor, 300.dp, 60f, 90.0, (progress.getProgress() - 0.5) * 360.0 + 90.0)
            }
            // Covers the centre with a substrate-coloured circle 30.dp in from each edge, which
            // turns the filled slices into a ring.
            Box(
                Modifier.fillMaxSize().padding(30.dp).clip(CircleShape).background(AppTheme.substrate)
            )
            Column(
                modifier = Modifier.fillMaxSize(),
                verticalArrangement = Arrangement.Center,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // format uses the default locale, so the decimal separator follows the device
                // setting.
                Text(
                    text = "%.2f".format(speed.getSpeed()),
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
                TrText(
                    key = "speedtest.mbps",
                    fontWeight = FontWeight.Bold,
                )
            }
        }

        // Idle shows no status line; every other state shows one translated line, with Error in
        // the negative colour.
        when (status.getStatus()) {
            TesterState.Idle -> {}

            TesterState.Running ->
                TrText(
                    key = "speedtest.runningTest",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = AppColors.accent
                )

            TesterState.Preparing ->
                TrText(
                    key = "speedtest.preparing",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = AppColors.accent
                )

            TesterState.Finished ->
                TrText(
                    key = "speedtest.success",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = AppColors.accent
                )

            TesterState.Error ->
                TrText(
                    key = "speedtest.error",
                    fontSize = 20.sp,
                    fontWeight = FontWeight.Bold,
                    color = AppTheme.negative
                )
        }
        Button(
            onClick = {
                onButtonClick(onClick, status)
            },
            modifier = Modifier.width(250.dp).height(40.dp),
            colors = ButtonDefaults.buttonColors(
                backgroundColor = AppTheme.button
            ),
            content = {
                TrText(
                    key = when (status.getStatus()) {
                        // After a finished or failed run the same button offers to run again.
                        TesterState.Finished, TesterState.Error -> "speedtest.runAgain"
                        else -> "speedtest.run"
                    },
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                    color = AppTheme.background
                )
            }
        )
        Spacer(
            modifier = Modifier.height(30.dp)
        )
    }

}

/**
 * Starts a test only from Idle, Finished or Error. A press in any other state, such as Running,
 * does nothing, so this button starts no second download while a test is running.
 */
fun onButtonClick(onClick: () -> Thread, status: MutableState<TesterState>) {
    when (status.getStatus()) {
        TesterState.Error, TesterState.Finished, TesterState.Idle -> onClick()
        else -> {}
    }
}

// Draws the slice between the two angles, cut out of the ellipse that fills the given size
@Composable
fun ArcDonut(
    fillColor: Color,
    size: Dp,
    strokeWidth: Float,
    startAngleDeg: Double,
    sweepEndDeg: Double
) = Surface(
    modifier = Modifier.size(size),
    shape = object : Shape {
        // Builds the wedge between the two angles and intersects it with the oval that fills the
        // Surface.
        override fun createOutline(
            size: Size,
            layoutDirection: LayoutDirection,
            density: Density
        ): Outline {
            val w = size.width
            val h = size.height

            // Each 1 + cos or 1 + sin value, times half the size, gives the point on the ellipse
            // at that angle. At -90 degrees cos is 0 and sin is -1, so the point is (w/2, 0), the
            // top centre.
            val cosStart = 1 + cos(startAngleDeg * PI / 180)
            val sinStart = 1 + sin(startAngleDeg * PI / 180)
            val cosEnd = 1 + cos(sweepEndDeg * PI / 180)
            val sinEnd = 1 + sin(sweepEndDeg * PI / 180)

            // The arc is one subpath, and the triangle from its end point through the centre back
            // to its start is another. Filled together, they cover the sector for sweeps up to 180
            // degrees, which is the limit the callers keep.
            val outerArc = Path().apply {
                moveTo((w * cosStart / 2).toFloat(), (h * sinStart / 2).toFloat())
                addArc(
                    Rect(0f, 0f, w, h),
                    startAngleDeg.toFloat(),
                    (sweepEndDeg - startAngleDeg).toFloat()
                )

                // moveTo begins the second subpath at the arc's end point instead of drawing a
                // line to it.
                moveTo((cosEnd * w / 2).toFloat(), (h * sinEnd / 2).toFloat())

                lineTo(w / 2, h / 2)
                lineTo((cosStart * w / 2).toFloat(), (sinStart * h / 2).toFloat())

                close()
            }

            // The intersection below clips the wedge to this oval, which is inset by one pixel on
            // the right and bottom.
            val outerCircle = Path().apply {
                addOval(Rect(0f, 0f, w - 1f, h - 1f))
            }
            val innerCircle = Path().apply {
                addOval(
                    Rect(
                        strokeWidth,
                        strokeWidth,
                        w - 1f - strokeWidth,
                        h - 1f - strokeWidth
                    )
                )
            }

            return Outline.Generic(Path().apply { op(outerCircle, outerArc, PathOperation.Intersect) })
        }
    },
    color = fillColor
) {}

fun startTest(status: MutableState<TesterState>, speed: MutableState<Double>, progress: MutableState<Double>): Thread {
    // States are reset on the calling thread before the worker starts, so the screen shows Running
    // and zeros at once.
    status.setStatus(TesterState.Running)
    speed.setSpeed(0.0)
    progress.setProgress(0.0)
    // The download blocks this new thread rather than the main thread.
    return thread {
        runDownload(speed, progress, status)
    }
}

fun runDownload(
    speed: MutableState<Double>,
    progress: MutableState<Double>,
    status: MutableState<TesterState>
) {
    // Set on the first progress callback, which only records the time and returns without updating
    // stats, so timing starts at the first reported chunk.
    var startTime: Double? = null
    try {
        ProgressDownloader().download(
            "https://${System.getProperty("calnetia.speedtest.host", "speedtest-host.example")}/down?bytes=30000000",
            onProgress@{ bytesRead, bytesTotal, isDone ->
                if (startTime == null) {
                    startTime = (System.currentTimeMillis()) / 1000.0
                    return@onProgress
                }
                val currTime = (System.currentTimeMillis()) / 1000.0
                val deltaTime = currTime - startTime!!
                // Compose state is written on the main thread by posting each update to the main
                // looper. deltaTime is computed before posting, so the post's delay does not count
                // toward it.
                Handler(Looper.getMainLooper()).post {
                    updateStats(bytesRead, deltaTime, bytesTotal, isDone, speed, progress, status)
                }
            }
        )
    } catch (e: Exception) {
        // Any exception from the download sets Error; speed and progress keep their last values.
        status.setStatus(TesterState.Error)
    }
}

fun updateStats(
    bytesRead: Long,
    deltaTime: Double,
    totalBytes: Long,
    isDone: Boolean,
    speed: MutableState<Double>,
    progress: MutableState<Double>,
    status: MutableState<TesterState>
) {
    // Example: 3,145,728 bytes read in 2 seconds gives 25,165,824 bits, divided by 2 * 1,048,576,
    // for 12.0.
    val bits = 8.0 * bytesRead.toDouble()
    val mbps = bits / (deltaTime * 1024.0 * 1024.0)
    // Skipped when no time has passed, since dividing by zero seconds would give an infinite
    // speed.
    if (deltaTime > 0) speed.setSpeed(mbps)
    // Example: 15,000,000 of 30,000,000 bytes gives 0.5, which fills exactly the right half of the
    // ring.
    progress.setProgress(bytesRead.toDouble() / totalBytes)
    // Finished is set only when the downloader reports done; until then the status stays Running.
    if (isDone) {
        status.setStatus(TesterState.Finished)
    }
}

/**
 * These accessors just read or write value. The Double ones accept any MutableState<Double>, so
 * only the call site keeps speed and progress apart.
 */
fun MutableState<Double>.getSpeed() = this.value
fun MutableState<Double>.setProgress(value: Double) {
    this.value = value
}

fun MutableState<Double>.setSpeed(value: Double) {
    this.value = value
}

fun MutableState<Double>.getProgress() = this.value

fun MutableState<TesterState>.setStatus(value: TesterState) {
    this.value = value
}

fun MutableState<TesterState>.getStatus() = this.value
