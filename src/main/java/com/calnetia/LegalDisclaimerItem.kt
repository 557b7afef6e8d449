/*
 * Builds one lazy-list item with the subscription trial terms and a data-collection notice,
 * stacked in a centred full-width column. The trial paragraph is an annotated string whose
 * underlined span carries a "support" tag. ClickableText passes the tapped character offset to
 * openSupportLink, which looks for that tag at the offset and, on a hit, opens the support page
 * through the UriHandler given to the constructor. The notices follow as plain Text calls, all in
 * palette10 at 13 sp.
 */
package com.calnetia

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.text.ClickableText
import androidx.compose.material.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.ParagraphStyle
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.renlalin.vpnsdk.VPNSDK

// Legal disclaimer: trial terms with a link to the Google Play self-service tool, followed by the data-collection notice.
class LegalDisclaimerItem(private val uriHandler: UriHandler) {
    /**
     * The annotation serves only as a hit test: its stored value is never read. The URL opened is
     * the literal below after it passes through VPNSDK.encodeParam. The uriHandler parameter
     * shadows the constructor property, and the only caller passes that property.
     */
    private fun openSupportLink(text: AnnotatedString, uriHandler: UriHandler, offset: Int) {
        // Start and end both equal the tap offset, so only an annotation whose range covers that
        // character matches. A tap on the plain terms before the link finds nothing and opens
        // nothing.
        val shouldOpen = text.getStringAnnotations(tag = "support", start = offset, end = offset).firstOrNull()
        if (shouldOpen != null) {
            val url = VPNSDK.encodeParam("https://support.google.com/googleplay/workflow/9827184")
            uriHandler.openUri(url)
        }
    }

    @Composable
    fun LazyItemScope.content() {
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .padding(
                    horizontal = 10.dp,
                    vertical = 0.dp
                ),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Trial terms; the "self-service tool" part carries the "support" annotation
            val text = buildAnnotatedString {
                // The ParagraphStyle centres the whole paragraph. The nested SpanStyle blocks set
                // only colour, size and underline, so the link stays inside the same centred
                // paragraph.
                withStyle(
                    style = ParagraphStyle(textAlign = TextAlign.Center)
                ) {
                    withStyle(
                        style = SpanStyle(
                            color = AppColors.palette10,
                            fontSize = 13.sp
                        )
                    ) {
                        append(
                            "Your free trial is active for 3-days. Your Google Play account will be charged for renewal at the above amount within 24-hours prior to the end of the trial or the current billing period.  Subscription may be managed by you at any time, trial can be cancelled and auto-renewal may be turned off using "
                        )
                    }
                    // Pushing right before the underlined append and popping right after it limits
                    // the tag's range to exactly those characters. Pushing earlier would let taps
                    // on the preceding terms open the link too.
                    pushStringAnnotation(
                        tag = "support",
                        annotation = "https://support.google.com/googleplay/workflow/9827184"
                    )
                    withStyle(
                        style = SpanStyle(
                            color = AppColors.palette10,
                            fontSize = 13.sp,
                            textDecoration = TextDecoration.Underline
                        )
                    ) {
                        append("self-service tool")
                    }
                    pop()
                }
            }
            // onClick receives a character offset within text. The same text object is handed on,
            // so the lookup sees the annotation ranges built above.
            ClickableText(
                text = text,
                onClick = { offset -> openSupportLink(text, uriHandler, offset) }
            )
            Text(
                text = "By clicking Subscribe button above and signing up to the service, you accept and agree to abide by the End User License Agreement and Privacy Policy and acknowledge that the app collects and stores the following data:",
                color = AppColors.palette10,
                fontSize = 13.sp,
                textAlign = TextAlign.Center
            )
            // These three data items use Justify rather than Center, so wrapped lines run flush to
            // both edges while the introduction above stays centred.
            Text(
                text = "Your IP address, which is used to determine the closest servers to your location.",
                color = AppColors.palette10,
                fontSize = 13.sp,
                textAlign = TextAlign.Justify
            )
            Text(
                text = "Bandwidth usage log of data transmitted (upload and download) during your VPN session, which is used to detect and prevent account abuse.",
                color = AppColors.palette10,
                fontSize = 13.sp,
                textAlign = TextAlign.Justify
            )
            Text(
                text = "A time stamp when you connect and disconnect to our VPN service, which is used to detect and prevent account abuse.",
                color = AppColors.palette10,
                fontSize = 13.sp,
                textAlign = TextAlign.Justify
            )
        }
    }
}
