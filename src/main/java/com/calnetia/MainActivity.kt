/*
 * Hosts the app's single Compose tree. The activity starts analytics, gets the shared
 * GlobalStateViewModel, connects its VPN controller to the activity, and layers an optional loader
 * and dialog over the main screen. Greeting picks what fills that screen from view model flags: a
 * loader while autoConnect is set, the paywall on first run, and otherwise a drawer-wrapped layout
 * whose top bar, title and body all switch on the current Screen. Navigation is only an assignment
 * to the view model's screen; each viewModel() call here returns the activity-scoped instance, so
 * a change made by one composable shows in the others on recomposition.
 */
package com.calnetia

import android.app.Activity
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Button
import androidx.compose.material.ButtonDefaults
import androidx.compose.material.DrawerValue
import androidx.compose.material.Icon
import androidx.compose.material.ModalDrawer
import androidx.compose.material.Surface
import androidx.compose.material.Text
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.calnetia.ui.theme.VPN99Theme
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Set in onCreate before any content exists; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        firebaseAnalytics = Firebase.analytics
        setContent {
            VPN99Theme {
                // viewModel() returns the activity-scoped instance, so this is the same object
                // that Greeting and ChangeButton get, and it survives configuration changes.
                val viewModel = viewModel<GlobalStateViewModel>()
                // Attach to this activity before the manager is started. Both calls sit inside
                // composition, so they run again whenever this block recomposes. The status query
                // (command 5) answers with the first state report, which starts initialization.
                viewModel.vpnController.attachActivity(this)
                viewModel.vpnController.sdkManager.requestStatus()
                Surface(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    // systemBarsPadding keeps the children clear of the status and navigation
                    // bars; in a Box, later children draw over earlier ones, so the loader and
                    // dialog cover Greeting.
                    Box(modifier = Modifier.systemBarsPadding()) {
                        Greeting("Android")
                        // The overlay is drawn while loggedIn is true and is removed on the next
                        // recomposition after it turns false.
                        if (viewModel.loggedIn)
                            ProcessingLoader()
                        // The dialog is composed only while dialog is non-null.
                        viewModel.dialog?.let {
                            ShowDialog()
                        }
                    }
                }
            }
        }
    }
}

@Composable
fun ChangeButton() {
    // Gets the same activity-scoped view model as the rest of the tree, so the new launch count is
    // visible everywhere.
    val viewModelGlobalState: GlobalStateViewModel = viewModel()

    Button(onClick = {
        viewModelGlobalState.incrementLaunchCount()
    }) {
        Text("A")
    }
}

@Composable
fun Greeting(name: String) {

    // This scope is tied to the composition, so drawer animations launched from callbacks are
    // cancelled if Greeting leaves the tree.
    var coroutineScope = rememberCoroutineScope()
    // The drawer starts closed; rememberDrawerState keeps its open state across recomposition and
    // configuration changes.
    var drawerState = rememberDrawerState(DrawerValue.Closed)
    val viewModelGlobalState: GlobalStateViewModel = viewModel()

    // as? yields null when the context is not an Activity, and in that case the last back step
    // does nothing.
    var activity = LocalContext.current as? Activity
    // Back closes the drawer, then returns to the home screen, then sends the app to the background
    BackHandler(onBack = {
        if (drawerState.isOpen) {
            // close() suspends for the length of the animation, so it must run in a coroutine; the
            // BackHandler callback is not a suspending function.
            coroutineScope.launch {
                drawerState.close()
            }
        } else {
            if(viewModelGlobalState.screen != Screen.Home){
                viewModelGlobalState.screen = Screen.Home;
            }else {
                activity?.let {
                    // moveTaskToBack(true) keeps the activity and its state alive instead of
                    // finishing it, so reopening the app resumes the same screen.
                    it?.moveTaskToBack(true)
                }
            }
        }
    })

    Box(Modifier.height(10.dp))

    // The order of the checks sets priority. autoConnect wins over firstRun, so the paywall waits
    // until the loader is gone. The drawer UI is built only when both flags are false.
    if(viewModelGlobalState.autoConnect) {
        Loader()
    }else if(viewModelGlobalState.firstRun){
        PaywallController()
    }else {
        // With gesturesEnabled, a swipe opens the drawer on any screen, including those whose bar
        // button shows a back arrow. MenuContent receives a close callback so that picking an item
        // can shut the drawer.
        ModalDrawer(
            drawerContent = {
                MenuContent({ coroutineScope.launch { drawerState.close() } })
            },
            drawerState = drawerState,
            gesturesEnabled = true,
        ) {

            Column(
                modifier = Modifier.fillMaxSize().background(
                    color = AppColors.palette4
                )
            ) {

                Box(
                    modifier = Modifier,
                    contentAlignment = Alignment.Center,
                ) {

                    Row(
                        modifier = Modifier.fillMaxWidth().height(80.dp).background(
                            color = AppColors.palette8
                        ),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.SpaceBetween
                    ) {
                        // This is the bar's only button; drawerState.open() suspends through the
                        // animation, which is why the click launches a coroutine.
                        Button(
                            modifier = Modifier.padding(
                                10.dp
                            ),
                            onClick = {
                                coroutineScope.launch {
                                    // Server and login screens lead back home, the others open the drawer
                                    when (viewModelGlobalState.screen) {
                                        Screen.Server -> {
                                            viewModelGlobalState.screen = Screen.Home
                                        }

                                        Screen.Login -> {
                                            viewModelGlobalState.screen = Screen.Home
                                        }

                                        else -> {
                                            drawerState.open()
                                        }
                                    }
                                }
                            },
                            elevation = null,
                            border = null,
                            colors = ButtonDefaults.buttonColors(
                                backgroundColor = AppColors.palette8
                            ),
                        ) {
                            var barIconResource = Icons.Filled.Menu

                            // The icon follows hasBackButton, while the click handler above names
                            // Server and Login directly; the arrow and the go-home behaviour match
                            // only where hasBackButton is true for exactly those screens.
                            if (viewModelGlobalState.screen.hasBackButton()) {
                                barIconResource = Icons.Filled.ArrowBack
                            }

                            Icon(
                                barIconResource,
                                null,
                                Modifier.background(
                                    color = AppColors.palette8
                                ),
                                AppColors.palette10
                            )
                        }
                    }
                }

                Row(
                    modifier = Modifier.fillMaxWidth().height(80.dp).background(
                        color = Color.Transparent
                    ),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.CenterVertically,

                    ) {
                    // This when is exhaustive over Screen, so a new Screen value needs a branch
                    // here and in the body switch below. Home shows no title, but the fixed 80dp
                    // row still reserves its space.
                    when (viewModelGlobalState.screen) {
                        Screen.Login -> TrText(
                            "loginScreen.authorization",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Screen.Home -> Text("")

                        Screen.Settings -> TrText(
                            "settings",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Screen.Speedtest -> TrText(
                            "speedtest.title",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Screen.Reference -> TrText(
                            "reference",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )

                        Screen.Server -> TrText(
                            "countries.chooseServer",
                            fontSize = 16.sp,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }


                // The body is chosen from the same screen value as the title, so a single
                // assignment to screen swaps both in one recomposition.
                when (viewModelGlobalState.screen) {
                    Screen.Login -> LoginController()
                    Screen.Home -> HomeScreen()
                    Screen.Settings -> SettingsController()
                    Screen.Speedtest -> SpeedTestController()
                    Screen.Reference -> ReferenceController()
                    Screen.Server -> ServerListScreen()
                }
            }
        }
    }
}
