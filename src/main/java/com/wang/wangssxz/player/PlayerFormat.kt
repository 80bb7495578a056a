/*
 * Formats player values: clock turns milliseconds into time text, and speedLabel turns a speed
 * percent from SPEEDS into an "x" label.
 */
package com.wang.wangssxz.player

internal val SPEEDS = listOf(50, 75, 100, 125, 150, 200, 300) // percent; /100 = playback speed

/**
 * Negatives count as 0, and hours appear only from one hour up: 3725000 gives "1:02:05", 65000
 * gives "01:05".
 */
internal fun clock(ms: Int): String {
    val s = (maxOf(ms, 0) / 1000)
    val h = s / 3600
    val m = (s % 3600) / 60
    val ss = s % 60
    return if (h > 0) "%d:%02d:%02d".format(h, m, ss) else "%02d:%02d".format(m, ss)
}

/**
 * Whole multiples keep a ".0": 200 gives "2.0x", 125 gives "1.25x", 50 gives "0.5x".
 */
internal fun speedLabel(percent: Int): String =
    if (percent % 100 == 0) "${percent / 100}.0x" else "${percent / 100f}x"
