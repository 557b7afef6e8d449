/*
 * Shows a FAQ screen. It reads a text asset chosen by the view model's language, puts the app name
 * in place of a placeholder, and lays out each line in a scrolling column. Lines starting with "#"
 * become bold headings, lines holding the instructions placeholder become a clickable link, and
 * every other line is padded body text. The lines live in remembered state that the asset read
 * fills in.
 */
package com.calnetia

import android.util.Log
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.text.ClickableText
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.renlalin.vpnsdk.VPNSDK
import java.io.IOException

@Composable
fun ReferenceController() {
    val viewModel: GlobalStateViewModel = viewModel()
    val context = LocalContext.current
    val uriHandler = LocalUriHandler.current
    // This starts empty, so the column shows nothing until the asset read succeeds.
    val lines = remember { mutableStateOf(listOf<String>()) }

    try {
        // For a language of "en" this opens "faq/faq.en.js". The file is read each time this
        // function composes, and the new list replaces lines.value.
        context.assets.open("faq/faq.${viewModel.language}.js").bufferedReader().use { reader ->
            lines.value = reader.readLines().map {
                it.replace("%{PRODUCT_NAME}", AppConf.appName)
            }
        }
    } catch (e: IOException) {
        // If the asset is missing or unreadable, lines keeps its earlier value.
        Log.d("VPN99", e.toString())
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxSize()
            .padding(30.dp)
    ){
        // removePrefix strips only one leading "#", so "#Billing" is shown as "Billing".
        items(lines.value) { s ->
            if (s.startsWith("#")) {
                androidx.compose.material.Text(
                    text = s.removePrefix("#"),
                    fontWeight = FontWeight.Bold,
                    fontSize = 20.sp,
                )
            } else if (s.contains("%{SITE_URL_INSTRUCTIONS}")) {
                // For "See [the guide](%{SITE_URL_INSTRUCTIONS}) now", the groups are "See ", "the
                // guide" and " now". If a line has the placeholder but no bracketed link text,
                // find returns null and that line shows nothing.
                val pattern = """(.*?)\[(.*?)\]\(\%\{SITE_URL_INSTRUCTIONS\}\)(.*)""".toRegex()
                pattern.find(s)?.let {
                    // The size is four because groupValues holds the whole match plus the three
                    // groups.
                    if (it.groupValues.size == 4) {
                        val annotatedText = buildAnnotatedString {
                            append(it.groupValues[1])
                            // The "url" tag covers only the link text appended before pop(). A
                            // click elsewhere in the line finds no annotation, so nothing opens.
                            pushStringAnnotation("url", "https://{cdomain}/urls/?action=help")
                            withStyle(style = SpanStyle(color = Color.Blue)) {
                                append(it.groupValues[2])
                            }
                            pop()
                            append(it.groupValues[3])
                        }
                        ClickableText(
                            text = annotatedText,
                            onClick = { offset -> annotatedText.getStringAnnotations("url", offset, offset).firstOrNull()?.let {
                                it.let { link ->
                                    Log.d("URL", link.item)
                                    // The tag value is passed through VPNSDK.encodeParam before it is
                                    // opened.
                                    uriHandler.openUri(VPNSDK.encodeParam(link.item))
                                }
                            }},
                            style = TextStyle(color = AppColors.palette10)
                        )
                    }
                    // Use regex to extract the first part, the bracketed part, and the last part
                }
            } else {
                androidx.compose.material.Text(
                    text = s,
                    modifier = Modifier.padding(10.dp),
                    color = AppColors.palette10,
                )
            }
        }
    }
}

fun ignoreTerms(s: String, termsUrl: Any) {

}
