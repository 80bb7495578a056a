/*
 * Turns pinch and drag gestures into image zoom and pan. Each zoom multiplies the scale, which
 * stays within 1 to 5, so 4 times 1.5 gives 5. Each pan adds to the offset, which resets to zero
 * whenever the scale is back at 1.
 */
package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.gestures.detectTransformGestures
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputScope

suspend fun PointerInputScope.imageZoomGestures(scale: MutableFloatState, offsetState: MutableState<Offset>) = detectTransformGestures(

    onGesture = { centroid, pan, zoom, _ ->
        scale.floatValue = (scale.floatValue * zoom).coerceIn(1f, 5f)
        offsetState.value = if (scale.floatValue == 1f) Offset.Zero else offsetState.value + pan
    },
)
