/*
 * Provides screens with shared Compose state and argument slots for showing dialogs and loading
 * overlays, navigating, using the clipboard and starting players. Each screen-opening method
 * writes its arguments into a plain var before navigating, so the destination reads that var after
 * the route change. Nothing here clears those vars. Dialog and loading are Compose state, so
 * setting or nulling them recomposes their readers.
 */
package com.wang.wangssxz.ui

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.navigation.NavHostController
import com.wang.wangssxz.player.PlayerActivity
import kotlinx.coroutines.CoroutineScope

class UiHost(
    val context: Context,
    val nav: NavHostController,
    val scope: CoroutineScope
) {
    /**
     * Only one dialog exists at a time. show replaces any current spec, and null means no dialog
     * is shown.
     */
    var dialog by mutableStateOf<DialogSpec?>(null)
    var loading by mutableStateOf<LoadingSpec?>(null)

    /**
     * Each opener overwrites its slot, so opening the same screen twice keeps only the latest
     * arguments.
     */
    var filesArgs: FilesArgs? = null
    var imagePath: String? = null
    var pluginArgs: PluginArgs? = null
    var audioArgs: AudioArgs? = null
    var snifferUrl: String? = null
    var loginArgs: Pair<String, String>? = null
    /**
     * When this is null, playInternal falls back to startActivity.
     */
    var playerLauncher: ActivityResultLauncher<Intent>? = null
    var onPlayerClosed: (() -> Unit)? = null

    /**
     * This is null when the context is not an Activity, such as an application context.
     */
    val activity: Activity? get() = context as? Activity

    fun toast(message: String, isLong: Boolean = false) {
        Toast.makeText(context, message, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
    }

    fun show(spec: DialogSpec) { dialog = spec }

    /** 操作菜单：选中一项后执行它的动作。 */
    fun showMenu(vararg entries: Pair<String, () -> Any?>) =
        show(DialogSpec(items = entries.map { it.first }, negative = UiDialogDefaults.Cancel, onItem = { entries[it].second() }))
    /**
     * The arguments are passed into DialogSpec by position as title, message, positive and
     * negative.
     */
    fun confirm(
        message: String,
        title: String? = null,
        positive: String = UiDialogDefaults.Confirm,
        negative: String? = UiDialogDefaults.Cancel,
        cancelable: Boolean = true,
        onNegative: () -> Unit = {},
        onPositive: () -> Unit
    ) = show(DialogSpec(title, message, positive, negative, cancelable = cancelable, onNegative = onNegative, onPositive = onPositive))

    fun showLoading(title: String, message: String = "请稍候...", onCancel: (() -> Unit)? = null) {
        loading = LoadingSpec(title, message, onCancel)
    }

    fun hideLoading() { loading = null }

    /**
     * launchSingleTop stops repeated calls from stacking a second copy of a route that is already
     * on top.
     */
    fun go(route: String) { nav.navigate(route) { launchSingleTop = true } }
    fun back() { nav.popBackStack() }

    fun copy(text: String, label: String = "text") {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        cm.setPrimaryClip(ClipData.newPlainText(label, text))
    }

    /**
     * Only the first clip item's text is read. An empty clip, or any exception from the clipboard
     * service, yields null.
     */
    fun clipboardText(): String? = runCatching {
        val cm = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        val clip = cm.primaryClip
        if (clip != null && clip.itemCount > 0) clip.getItemAt(0)?.text?.toString() else null
    }.getOrNull()

    /**
     * The result is true only when startActivity did not throw. For example, if no app can handle
     * the URL, it returns false.
     */
    fun openUrl(url: String): Boolean = runCatching {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
    }.isSuccess

    fun openFiles(path: String, tzm: String, torr: String) {
        filesArgs = FilesArgs(path, tzm, torr)
        go(Routes.FILES)
    }

    fun openPluginResolve(pluginId: String, text: String) {
        // The resolve text is capped at 2000 characters. Unlike go, this navigates without
        // launchSingleTop.
        pluginArgs = PluginArgs(listOf(pluginId), resolveText = text.take(2000))
        nav.navigate(Routes.PLUGIN)
    }

    fun openPluginLogin(pluginId: String, loginId: String) {
        loginArgs = pluginId to loginId
        go(Routes.PLUGIN_LOGIN)
    }

    fun openImage(path: String) {
        imagePath = path
        go(Routes.IMAGE)
    }

    fun openSniffer(url: String) {
        snifferUrl = url
        go(Routes.SNIFFER)
    }

    fun playAudioFile(title: String, path: String) {
        audioArgs = AudioArgs(title, path, local = true)
        go(Routes.AUDIO)
    }

    fun playAudioUrl(title: String, url: String, headers: Map<String, String> = emptyMap()) {
        audioArgs = AudioArgs(title, url, local = false, headers = headers)
        go(Routes.AUDIO)
    }

    /**
     * onClosed is stored before launching and replaces any earlier callback.
     */
    fun playInternal(title: String, url: String, headers: Map<String, String> = emptyMap(), onClosed: (() -> Unit)? = null) {
        onPlayerClosed = onClosed
        val intent = PlayerActivity.intent(context, title, url, headers)
        playerLauncher?.launch(intent) ?: context.startActivity(intent)
    }

    fun playLocal(title: String, path: String) {
        // This clears any callback left over from an earlier playInternal. Local playback always
        // uses startActivity and adds the localFile extra.
        onPlayerClosed = null
        context.startActivity(PlayerActivity.intent(context, title, path).putExtra("localFile", path))
    }
}
