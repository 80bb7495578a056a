/*
 * Decrypts a stored endpoint, fetches JSON from it and builds an Info only when the reported
 * versionCode is above 1. endpoint is recomputed on every check call, and any failure along the
 * way ends in null.
 */
package com.wang.wangssxz.core

import android.util.Base64

import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

import org.json.JSONObject

/**
 * 自检更新：拉取远端版本信息，比对版本号。
 */
object Updater {

    class Info(
        val versionCode: Int, val versionName: String,
        val force: Boolean, val url: String, val message: String
    )

    // 自检端点：AES-128/CBC/PKCS5，密钥为 K1+K2 逐字节异或 SALT。
    private const val DATA = "dlEgEVSyeqC2tmJg22/amdS+l9kpn5oZtdAzyZY7X7sRT4hFV+k0ob9D0Vplercp"
    // 占位值，需替换为实际密钥与 IV
    private val K1 = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private val K2 = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0)
    private val IV = byteArrayOf(0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)
    private const val SALT = 0x5A

    private fun endpoint(): String {
        // K1 and K2 together give the 16 bytes of an AES-128 key, and each byte is XORed with
        // SALT.
        val k = (K1 + K2).map { (it.toInt() xor SALT).toByte() }.toByteArray()
        val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
        c.init(Cipher.DECRYPT_MODE, SecretKeySpec(k, "AES"), IvParameterSpec(IV))
        return String(c.doFinal(Base64.decode(DATA, Base64.DEFAULT)))
    }

    /** 联网检查；任何失败或无新版返回 null。 */
    suspend fun check(): Info? = try {
        val body = Http.get(endpoint())
        val o = JSONObject(body)
        val vc = o.optInt("versionCode", 0)
        // A missing versionCode reads as 0, so a missing code or any code of 1 or below yields
        // null; a blank message gets the default text.
        if (vc <= 1) null else Info(
            versionCode = vc,
            versionName = o.optString("versionName"),
            force = o.optBoolean("forceUpdate", false),
            url = o.optString("downloadUrl"),
            message = o.optString("updateMessage").ifBlank { "发现新版本，建议更新后使用" }
        )
    } catch (e: Throwable) { null }
}
