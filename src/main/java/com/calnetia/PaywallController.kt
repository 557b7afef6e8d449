/*
 * Builds the paywall screen as one full-screen lazy list. PaywallController collects the shared
 * GlobalStateViewModel, one remembered interaction source, the context and the URI handler, and
 * passes them to buildPaywallList, which adds the rows in order. The header row holds an optional
 * prefix, an image and, in some states, a close icon that sets firstRun to false. The period,
 * purchase-button and trial rows are added only while pendingAction is non-null; the
 * restore/login, legal and link rows are added every time.
 */
package com.calnetia

import android.content.Context
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.material.Icon
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close

@Composable
fun PaywallController() {
    val viewModel = viewModel<GlobalStateViewModel>()
    // remember keeps the same interaction source across recompositions, and this one instance is
    // handed to every row builder that takes one.
    val interactionSource = remember { MutableInteractionSource() }
    val context = LocalContext.current
    val uri = LocalUriHandler.current

    LazyColumn(modifier = Modifier
        .fillMaxSize()
        .background(AppColors.palette4)
    ) {
        buildPaywallList(viewModel,interactionSource,context,uri)
    }
}

fun LazyListScope.buildPaywallList(
    viewModel: GlobalStateViewModel,
    interactionSource: MutableInteractionSource,
    context: Context,
    uri: UriHandler
) {

    item {
        Box(modifier = Modifier
            .fillMaxWidth()
            .height(60.dp)
        ) {
            Row(
                modifier = Modifier
                    .fillMaxSize()
                    .background(AppColors.palette8),
                horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically) {
                // The prefix text and its spacer are drawn only when AppConf.prefix is not empty;
                // otherwise the image is the only item in the row.
                if(AppConf.prefix != "") {
                    Text(text = AppConf.prefix, fontSize = 25.sp, fontWeight = FontWeight(900))
                    Spacer(modifier = Modifier.width(10.dp))
                }
                Image(
                    painter = painterResource(R.mipmap.popcatfull),
                    contentDescription = null,
                    modifier = Modifier.size(30.dp)
                )
            }
            // Because || short-circuits, serverList.first() runs only when email is empty, and
            // then serverList must have at least one entry or first() throws.
            if(
                (viewModel.email != "") ||
                ("openvpn" == viewModel.serverList.first().proto)
            ) {
                // This second Row fills the same Box as the first one, so it is drawn on top of it
                // and pushes the close icon to the right edge.
                Row(
                    modifier = Modifier.fillMaxSize(),
                    horizontalArrangement = Arrangement.End,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    Icon(
                        imageVector = Icons.Filled.Close,
                        contentDescription = null,
                        modifier = Modifier.clickable(
                            interactionSource = interactionSource,
                            indication = null,
                            onClick = { viewModel.firstRun = false },
                        ),
                        tint = AppColors.palette10
                    )
                    Spacer(modifier = Modifier.width(20.dp))
                }
            }
        }
    }

    item {
        // PaywallItem returns something that is called with this item's scope as its argument, so
        // its content is drawn inside this item.
        PaywallItem(viewModel,context)(this)
    }

    item(content = ComposableSingletons.headerLambda)


    // Only a non-null pendingAction adds the period choice, the purchase button and the trial
    // info.
    if(viewModel.pendingAction != null) {
        item {
            PaywallPeriodContent(interactionSource, viewModel)(this)
        }

        item {
            PaywallButtonContent(viewModel)(this)
        }
        item {
            // with makes the TrialInfoItem the receiver, so content() runs as its member inside
            // this item's scope.
            with(TrialInfoItem(context,viewModel)) { content() }
        }
    }
    item {
        with(RestoreLoginItem(interactionSource,viewModel)) { content() }
    }

    item {
        with(LegalDisclaimerItem(uri)) { content() }
    }

    item{
        PaywallLinks(interactionSource,uri)(this)
    }

}
