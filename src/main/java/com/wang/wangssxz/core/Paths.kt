/*
 * Builds every app path under an ssxz folder at the external storage root. The paths are
 * recomputed on each access, and the download folder follows the basepa preference. ensureDirs
 * creates the folders, hasStorage checks storage access the way each Android version requires
 * (all-files access on R and later, the write permission before), and allFilesAccessIntent opens
 * the settings page for this package.
 */
package com.wang.wangssxz.core

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.core.content.ContextCompat
import java.io.File

/** 固定目录体系。 */
object Paths {
    /** 根目录：外部存储/ssxz/ */
    val base: String get() = Environment.getExternalStorageDirectory().absolutePath + File.separator + "ssxz" + File.separator

    /** 种子目录：ssxz/Torrent/ */
    val torrentDir: String get() = base + "Torrent/"

    /** 视频缓存目录 */
    val cacheDir: String get() = base + "视频缓存/"

    /** 默认下载目录：ssxz/我的下载 */
    val defaultDownloadDir: String get() = base + "我的下载"

    /** 实际下载目录（配置项 basepa，未设置时用默认）。 */
    val downloadDir: String get() = Prefs.str("basepa", defaultDownloadDir)

    /** 断点记录文件：ssxz/断点记录.ini */
    val resumeFile: File get() = File(base + "断点记录.ini")

    /** 下载完成记录：ssxz/下载完成.ini */
    val completedFile: File get() = File(base + "下载完成.ini")

    /** 本地种子文件路径：Torrent/<hash>.torrent */
    fun torrentFile(hash: String): String = torrentDir + hash + ".torrent"

    /**
     * It can be called repeatedly because existing folders are left as they are. Any exception
     * stops the remaining mkdirs calls without reporting.
     */
    fun ensureDirs() {
        runCatching {
            File(base).mkdirs()
            File(torrentDir).mkdirs()
            File(cacheDir).mkdirs()
            // downloadDir is read from Prefs at call time, so a custom folder is created as well.
            File(downloadDir).mkdirs()
        }
    }

    /** 已授予"全部文件访问"（Android 11+）或旧版存储权限。 */
    fun hasStorage(context: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) Environment.isExternalStorageManager()
        else ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED

    /** 跳到系统设置授予"全部文件访问"。 */
    fun allFilesAccessIntent(context: Context): Intent =
        Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
            Uri.parse("package:${context.packageName}"))
}
