/*
 * Immutable holder passing three required strings together: path, tzm and torr.
 */
package com.wang.wangssxz.ui

class FilesArgs(
    val path: String,
    val tzm: String,
    val torr: String
)
