/*
 * Checks small core helpers under Robolectric: Format's speed, size and time strings at their unit
 * edges, fileKind and Textutil.getTimeRange. It also checks Prefs switches, stored as the strings
 * "k" or "g" with a version counter, and DownTask record lines that go through toLine and back
 * through parse.
 */
package com.wang.wangssxz.core

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.wang.wangssxz.download.DownTask
import com.wang.wangssxz.util.Textutil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Robolectric supplies the application context that Prefs.init needs.
 */
@RunWith(RobolectricTestRunner::class)
class CoreTest {

    @Test
    fun formatsSpeedsAndSizesAtTheirUnitEdges() {
        assertEquals("512 B/s", Format.speed(512))
        // 102400 B/s is exactly 100 K/s and keeps one decimal, while 153600 (150 K/s) shows none.
        assertEquals("100.0 K/s", Format.speed(102400))
        assertEquals("150 K/s", Format.speed(153600))
        assertEquals("1.5 M/s", Format.speed(1572864))
        assertEquals("1023B", Format.size(1023))
        // 1536 B is 1.5 KB and is shown rounded to 2KB, while MB keeps one decimal and GB keeps
        // two.
        assertEquals("2KB", Format.size(1536))
        assertEquals("1.5MB", Format.size(1572864))
        assertEquals("2.00GB", Format.size(2L * 1024 * 1024 * 1024))
        assertEquals("02分05秒", Format.eta(125))
        assertEquals(FileKind.Video, fileKind("a.mkv"))
        // Extensions are matched case-sensitively here: a.Mp4 counts as Other.
        assertEquals(FileKind.Other, fileKind("a.Mp4"))
        // a text that is no time has no time range
        assertEquals("", Textutil.getTimeRange("not a time"))
    }

    @Test
    fun switchesAreStoredAsKOrG() {
        Prefs.init(ApplicationProvider.getApplicationContext<Context>())
        // A key never set reads as on unless a different default is passed.
        assertTrue(Prefs.on("never-set"))
        assertFalse(Prefs.on("never-set", def = false))
        Prefs.setOn("lx", false)
        assertEquals("g", Prefs.str("lx", ""))
        assertFalse(Prefs.on("lx"))
        Prefs.put("lx", "yes")
        // A stored value other than what setOn writes, such as "yes", reads as off.
        assertFalse(Prefs.on("lx"))
        val before = Prefs.version.intValue
        Prefs.setOn("lx", true)
        assertTrue(Prefs.on("lx"))
        // Each setOn raises Prefs.version by one.
        assertEquals(before + 1, Prefs.version.intValue)
    }

    @Test
    fun downTaskRecordsRoundTripAndRestorePaused() {
        val t = DownTask("a.mp4", 2, "/sd/Torrent/x.torrent", "7777777", "/sd/我的下载/a-mp4", taskId = 12, status = 1)
        val back = DownTask.parse(t.toLine())!!
        // parse restores a task with taskId PAUSED and status 0, whatever was saved, so a reloaded
        // task starts paused.
        assertEquals(t.copy(taskId = DownTask.PAUSED, status = 0), back)
        assertTrue(back.paused)
        // A line with an empty index field, or an empty position field, parses to null.
        assertNull(DownTask.parse("链接=u索引=x位置=p标题=t特征=结尾="))
        assertNull(DownTask.parse("链接=u索引=1位置=标题=t特征=结尾="))
        // A task whose fourth field is "http" reports http as true.
        assertTrue(DownTask("a", 0, "https://h/a", "http", "/p").http)
    }
}
