package com.calnetia

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.material.Surface
import androidx.compose.ui.Modifier
import androidx.lifecycle.viewmodel.compose.viewModel
import com.google.firebase.Firebase
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.analytics.analytics
import theme.AppTheme

class MainActivity : ComponentActivity() {

    lateinit var firebaseAnalytics: FirebaseAnalytics
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Assigned before setContent, so the lateinit field is set before composition runs.
        firebaseAnalytics = Firebase.analytics
        setContent {
            AppTheme {
                val viewModel = viewModel<GlobalStateViewModel>()
                // Attach to this activity before the manager is started. Both calls sit inside
                // composition, so they run again whenever this block recomposes.
                viewModel.getVpnController().attach(this)
                viewModel.getVpnController().getManager().start()
                Surface(
                    modifier = Modifier.fillMaxSize(),
                ) {
                    Box(modifier = Modifier.systemBarsPadding()) {
                        greeting("Android")
                        // Box stacks children, so the loader is drawn over the greeting.
                        if (viewModel.getLoggedIn())
                            ProcessingLoader()
                        // The dialog is composed only while getDialog() is non-null.
                        viewModel.getDialog()?.let {
                            ShowDialog()
                        }
                    }
                }
            }
        }
    }
}
