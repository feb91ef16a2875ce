/*
 * Renders the stepped wizard view for one wheel dimension inside a caller's column: a header with
 * the page number and a progress bar, the animated page body, back and next buttons, and a row of
 * chips that jump straight to a page. All navigation only writes to the shared currentStep state.
 * The caller must pass a dim that matches that step, because the header label and the animation
 * key come from dim while the number and progress come from currentStep. Scores, notes, persist
 * and state are passed through to WheelPage unchanged.
 */
package com.obrilin.app

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInHorizontally
import androidx.compose.animation.slideOutHorizontally
import androidx.compose.animation.togetherWith
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.AssistChip
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.obrilin.app.domain.AppState
import com.obrilin.app.domain.WheelDimension

@Composable
internal fun ColumnScope.WheelStoneCardContent(
    dim: WheelDimension,
    currentStep: MutableState<Int>,
    scores: MutableState<Map<WheelDimension, Int>>,
    notes: MutableState<Map<WheelDimension, String>>,
    persist: (AppState) -> Unit,
    state: AppState
) {
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(dim.emoji, style = MaterialTheme.typography.headlineLarge)
        // Weight 1f gives this column all the width left after the emoji, so the progress bar
        // fills that space.
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text("Seite ${currentStep.value + 1}/8 · ${dim.label}", color = stoneText, fontWeight = FontWeight.Bold)
            // Progress is the 1-based page over 8, so step 0 shows 0.125 and step 7 shows 1.0.
            LinearProgressIndicator(progress = { (currentStep.value + 1) / 8f }, modifier = Modifier.fillMaxWidth())
        }
    }
    // The page body rebuilds whenever dim changes. The new page slides in from a third of its
    // width on the right over 260 ms, while the old one slides out a quarter of its width to the
    // left.
    AnimatedContent(
        targetState = dim,
        transitionSpec = {
            (slideInHorizontally(animationSpec = tween(260)) { it / 3 } + fadeIn(animationSpec = tween(260))) togetherWith
                (slideOutHorizontally(animationSpec = tween(180)) { -it / 4 } + fadeOut(animationSpec = tween(160)))
        },
        label = "wheel-dimension-page"
    ) { target ->
        WheelPage(target, scores, notes, persist, state)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
        // The check inside the click handler repeats the enabled rule and keeps the step at 0 or
        // above.
        OutlinedButton(onClick = { if (currentStep.value > 0) currentStep.value -= 1 }, modifier = Modifier.weight(1f), enabled = currentStep.value > 0) { Text("Zurück") }
        // The step can go no higher than 7, which matches the eight pages counted in the header.
        Button(onClick = { if (currentStep.value < 7) currentStep.value += 1 }, modifier = Modifier.weight(1f), enabled = currentStep.value < 7) { Text("Weiter") }
    }
    Row(horizontalArrangement = Arrangement.spacedBy(4.dp), modifier = Modifier.fillMaxWidth()) {
        // Each chip's position in the entries list is the step it selects, and the filled dot
        // marks the current page.
        WheelDimension.entries.forEachIndexed { index, item ->
            val selected = index == currentStep.value
            AssistChip(
                onClick = { currentStep.value = index },
                label = {
                    Text(
                        text = "${if (selected) "●" else "○"} ${item.emoji}",
                        fontSize = 10.sp
                    )
                }
            )
        }
    }
}
