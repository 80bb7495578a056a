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
import kotlin.jvm.internal.Lambda

class DoneItemContent(
    private val items: List<*>,
    private val ui: UiHost,
    private val selectingDelegate: MutableState<Boolean>,
    private val selectedDoneDelegate: MutableState<Set<String>>,
    private val doneSheetDelegate: MutableState<DownTask?>
) : Lambda<Unit>(4), Function4<LazyItemScope, Int, Composer, Int, Unit> {

    @Suppress("UNCHECKED_CAST")
    override fun invoke(p1: LazyItemScope, p2: Int, p3: Composer, p4: Int) {
        sourceInformation(p3, "C214@10657L26:LazyDsl.kt#428nma")
        var dirty: Int
        if ((p4 and 6) == 0) {
            dirty = (if (p3.changed(p1)) 4 else 2) or p4
        } else {
            dirty = p4
        }
        if ((p4 and 0x30) == 0) {
            dirty = dirty or (if (p3.changed(p2)) 32 else 16)
        }
        // Skips the item when neither the scope nor the index changed
        if (p3.shouldExecute((dirty and 0x93) != 146, dirty and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1091073711,
                    dirty,
                    -1,
                    "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)"
                )
            }
            // The index must lie within items and the element must be a DownTask, or this throws.
            val task = items[p2] as DownTask
            p3.startReplaceGroup(1028738894)
            // Done items are selected by task.toLine() rather than by name, so
            // selectedDoneDelegate holds these lines.
            val s = task.toLine()
            val selecting = selectingDelegate.value
            val selected =
                selectedDoneDelegate.value.contains(s)

            p3.startReplaceGroup(-520996829)
            // Rebuilt when the line or the task changes, because a plain click passes the task
            // itself to the sheet.
            val selectChanged = p3.changed(s) or p3.changed(task)
            var onSelectOrMenu = p3.rememberedValue()
            if (selectChanged || onSelectOrMenu === Composer.Empty) {
                // Reads selectingDelegate when clicked, and replaces the set instead of mutating
                // it so the state sees a new value.
                onSelectOrMenu = {
                    if (selectingDelegate.value) {
                        selectedDoneDelegate.value =
                            if (selectedDoneDelegate.value.contains(s)) {
                                selectedDoneDelegate.value.minus(s)
                            } else {
                                selectedDoneDelegate.value.plus(s)
                            }
                    } else {
                        doneSheetDelegate.value = task
                    }
                }
                p3.updateRememberedValue(onSelectOrMenu)
            }
            p3.endReplaceGroup()

            p3.startReplaceGroup(-520985138)
            // This callback captures only the line, so only the line is part of its key.
            val lineChanged = p3.changed(s)
            var onStartSelecting = p3.rememberedValue()
            if (lineChanged || onStartSelecting === Composer.Empty) {
                onStartSelecting = {
                    selectingDelegate.value = true
                    selectedDoneDelegate.value = selectedDoneDelegate.value.plus(s)
                }
                p3.updateRememberedValue(onStartSelecting)
            }
            p3.endReplaceGroup()

            p3.startReplaceGroup(-520979337)
            val toggleChanged = p3.changedInstance(ui) or p3.changed(task)
            var onToggle = p3.rememberedValue()
            if (toggleChanged || onToggle === Composer.Empty) {
                onToggle = { ui.toggle(task) }
                p3.updateRememberedValue(onToggle)
            }
            p3.endReplaceGroup()

            DoneCard(
                task,
                selecting,
                selected,
                onSelectOrMenu as () -> Unit,
                onStartSelecting as () -> Unit,
                onToggle as () -> Unit,
                p3,
                0
            )
            // Closes the group opened before the line was read. Starts and ends must stay
            // balanced.
            p3.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            p3.skipToGroupEnd()
        }
    }
}
