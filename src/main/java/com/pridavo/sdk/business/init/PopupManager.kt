/*
 * Fetches the popup of one type from the server and gives it to a callback in one of two shapes:
 * show passes the parsed Result, and register repacks it as Data. Any failure, from a transport
 * error to a missing content object, yields code 0 with null strings. markClicked only writes a
 * per-type flag to the MMKV store, and request does not read it.
 */
package com.pridavo.sdk.business.init

import com.pridavo.sdk.business.ApiRequest
import com.pridavo.sdk.business.SdkCore
import com.pridavo.sdk.common.executor.Dispatcher
import com.pridavo.sdk.common.http.HttpRequest
import com.pridavo.sdk.common.storage.MmkvStore
import com.pridavo.sdk.common.util.getLongOr
import com.pridavo.sdk.common.util.getObject
import com.pridavo.sdk.common.util.getString

/**
 * Popups the server hands out at a point of the game: after login, after a charge, and as the
 * store-review prompt. Each call asks the server for the popup of one type (POST /sdk/api/popup)
 * and hands the answer over on the main thread.
 */
object PopupManager {

    /**
     * code is sent to the server as type and also forms the clicked key.
     */
    enum class PopupType(val code: Int) {
        LOGIN(1),
        CHARGE(2),
        REVIEW(3)
    }

    /**
     * code is 0 when the request failed, otherwise the server's code. text is the REVIEW text;
     * imageUrl and linkUrl are the image and where a tap on it leads.
     */
    class Result(val code: Int, val text: String?, val imageUrl: String?, val linkUrl: String?)

    /**
     * The same answer for register: action is the code (1 = show), payload the link and extra the
     * image.
     */
    class Data(val action: Int, val payload: String?, val extra: String?)

    fun show(type: PopupType, fn: (Result) -> Unit) {
        request(type, fn)
    }

    fun register(type: PopupType, fn: (Data) -> Unit) {
        // Example: Result(1, text, img, link) becomes Data(1, link, img), and the text is dropped.
        request(type) { fn(Data(it.code, it.linkUrl, it.imageUrl)) }
    }

    /**
     * Remembers on the device that the popup of this type was tapped.
     */
    fun markClicked(type: PopupType) {
        MmkvStore.getStore().putBool(clickedKey(type), true)
    }

    /**
     * Example: REVIEW gives the key popup_clicked_3.
     */
    private fun clickedKey(type: PopupType) = "popup_clicked_${type.code}"

    private fun request(type: PopupType, fn: (Result) -> Unit) {
        ApiRequest.request(
            HttpRequest("POST", SdkCore.buildUrl("/sdk/api/popup")),
            mapOf("type" to type.code),
            ApiRequest.FLAG_TOKEN
        ) { error, result, _ ->
            val content = if (error == null) result?.toJsonObject()?.getObject("content") else null
            val answer = if (content == null) {
                Result(0, null, null, null)
            } else {
                // A missing code reads as 0, which looks the same as a failed request.
                Result(
                    content.getLongOr("code", 0).toInt(),
                    content.getString("text"),
                    content.getString("image"),
                    content.getString("url")
                )
            }
            // fn always runs on the main thread, whatever thread the HTTP answer arrived on.
            Dispatcher.runOnMainThread { fn(answer) }
        }
    }
}
