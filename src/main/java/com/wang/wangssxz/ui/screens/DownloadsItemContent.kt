package com.wang.wangssxz.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import com.wang.wangssxz.download.DownTask
import com.wang.wangssxz.ui.UiHost
import com.wang.wangssxz.util.Textutil
import kotlin.jvm.internal.Lambda

class DownloadsItemContent(
    private val items: List<*>,
    private val ui: UiHost,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectedDelegate: MutableState<Set<String>>,
    private val menuForDelegate: MutableState<String?>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C178@8826L22:LazyDsl.kt#428nma")
        var dirty: Int
        // Bits 1-2 of p4 carry the scope's change state. When they are zero it is computed here: 4
        // means changed, 2 means unchanged.
        if ((p4 and 6) == 0) {
            dirty = (if (p3.changed(p1)) 4 else 2) or p4
        } else {
            dirty = p4
        }
        // Bits 4-5 do the same for the index: 32 means changed, 16 means unchanged.
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // Skips the item when neither the scope nor the index changed
        if (p3.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // p2 must be a valid index into items and the element must be a DownTask, or this
            // throws.
            val task = items[p2] as DownTask
            p3.startReplaceGroup(1030489991)
            val selecting = selectingDelegate.value
            val s = task.name
            // Selection is keyed by task name, so tasks that share a name are selected and
            // deselected together.
            val selected = selectedDelegate.value.contains(s)

            // Callbacks are remembered per task
            p3.startReplaceGroup(-520941818)
            val taskChanged = p3.changed(task)
            var onSelectOrMenu = p3.rememberedValue()
            if (taskChanged || onSelectOrMenu === Composer.Empty) {
                // Reads selectingDelegate when clicked, not the captured selecting, so a mode
                // change needs no rebuild. The set is replaced rather than mutated, so the state
                // sees a new value.
                onSelectOrMenu = {
                    if (selectingDelegate.value) {
                        selectedDelegate.value =
                            if (selectedDelegate.value.contains(s)) {
                                selectedDelegate.value.minus(s)
                            } else {
                                selectedDelegate.value.plus(s)
                            }
                    } else if (Textutil.isFastClickOk()) {
                        menuForDelegate.value = s
                    }
                }
                p3.updateRememberedValue(onSelectOrMenu)
            }
            p3.endReplaceGroup()

            p3.startReplaceGroup(-520929044)
            val taskChanged1 = p3.changed(task)
            var onStartSelecting = p3.rememberedValue()
            if (taskChanged1 || onStartSelecting === Composer.Empty) {
                onStartSelecting = {
                    selectingDelegate.value = true
                    selectedDelegate.value = selectedDelegate.value.plus(s)
                }
                p3.updateRememberedValue(onStartSelecting)
            }
            p3.endReplaceGroup()

            p3.startReplaceGroup(-520923248)
            // Rebuilt when either the host or the task changes, since the callback captures both.
            val toggleChanged = p3.changedInstance(ui) or p3.changed(task)
            var onToggle = p3.rememberedValue()
            if (toggleChanged || onToggle === Composer.Empty) {
                onToggle = { ui.toggle(task) }
                p3.updateRememberedValue(onToggle)
            }
            p3.endReplaceGroup()

            p3.startReplaceGroup(-520921362)
            val playChanged = p3.changedInstance(ui) or p3.changed(task)
            var onPlay = p3.rememberedValue()
            if (playChanged || onPlay === Composer.Empty) {
                onPlay = { ui.play(task) }
                p3.updateRememberedValue(onPlay)
            }
            p3.endReplaceGroup()

            TaskCard(
                task,
                selecting,
                selected,
                onSelectOrMenu as () -> Unit,
                onStartSelecting as () -> Unit,
                onToggle as () -> Unit,
                onPlay as () -> Unit,
                p3,
                0
            )
            // Closes the group opened before the selection state was read. Every start must be
            // matched by an end in this order.
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p3.skipToGroupEnd()
        }
    }
}
