/*
 * Shows a countdown dialog built from a JSON string. showJsonDialog parses the string into
 * OpeningData, then shows an OpeningFragment on the main thread with the raw JSON as its tag. The
 * fragment fills in a title, a text and two link buttons, plus an hours, minutes and seconds
 * display that Dispatcher ticks once a second until the time runs out and the dialog dismisses
 * itself. The ticks and onPause/onResume share remainingSeconds and pausedAt, so the whole time
 * spent paused is taken off in one step on resume.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.DialogFragment
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.business.charge.ResViewFinder
import com.pridavo.sdk.common.ActivityTracker
import com.pridavo.sdk.common.ErrorReporter
import com.pridavo.sdk.common.executor.Dispatcher
import io.github.aakira.napier.Napier
import com.pridavo.sdk.common.util.getLong
import com.pridavo.sdk.common.util.getString
import com.pridavo.sdk.common.util.parseJsonObject
import com.pridavo.sdk.helper.ResourceHelper
import kotlin.time.Duration.Companion.seconds

class OpeningDialogHelper {

    fun showJsonDialog(json: String) {
        // parseJson already reports a JSON object with a missing field, so such input is reported
        // there and again here; input that is not a JSON object is reported only here.
        val data = parseJson(json)
        if (data == null) {
            ErrorReporter.reportException(Exception("parseJson err jsonStr=$json"))
            return
        }
        val dialog = OpeningFragment(data)
        // The fragment is built on the calling thread but shown on the main thread; the raw JSON
        // becomes its tag, which data parses again after re-creation.
        Dispatcher.runOnMainThread { showFragment(dialog, json) }
    }

    fun parseJson(jsonStr: String): OpeningData? {
        val json = jsonStr.parseJsonObject() ?: return null
        val title = json.getString("title")
        val content = json.getString("text")
        val leftBtnText = json.getString("leftBtn")
        val rightBtnText = json.getString("rightBtn")
        val leftBtnUrl = json.getString("leftBtnUrl")
        val rightBtnUrl = json.getString("rightBtnUrl")
        val timeDiff = json.getLong("timediff")
        // All seven fields are required: any value that comes back null makes its !! throw inside
        // runCatching, and the result is null. For example, an object with every key but
        // "timediff" yields null and one report. The keys "text" and "timediff" fill content and
        // timeDiff.
        val ret = runCatching {
            OpeningData(
                title = title!!,
                content = content!!,
                leftBtnText = leftBtnText!!,
                rightBtnText = rightBtnText!!,
                leftBtnUrl = leftBtnUrl!!,
                rightBtnUrl = rightBtnUrl!!,
                timeDiff = timeDiff!!
            )
        }.getOrNull()
        if (ret == null) {
            ErrorReporter.reportException(Exception("jsonStr parse err jsonStr: $jsonStr"))
        }
        return ret
    }

    companion object {
        fun showFragment(dialog: OpeningFragment, jsonStr: String) {
            // Throws if no activity is tracked at the moment the main-thread task runs.
            val activity = ActivityTracker.activity!!
            dialog.show(activity.fragmentManager, jsonStr)
        }
    }

    /**
     * timeDiff is a count of seconds: formatTime splits it into hours, minutes and seconds, and
     * the countdown takes one off per tick.
     */
    class OpeningData(
        val title: String,
        val content: String,
        val leftBtnText: String,
        val rightBtnText: String,
        val leftBtnUrl: String,
        val rightBtnUrl: String,
        val timeDiff: Long
    )

    class OpeningFragment(given: OpeningData? = null) : DialogFragment() {
        /**
         * The framework re-creates the fragment with no arguments; its data then comes again from
         * the tag, the raw JSON.
         */
        val data: OpeningData by lazy { given ?: OpeningDialogHelper().parseJson(tag)!! }
        /**
         * After re-creation this starts at 0 until onCreateView calls startCountdown.
         */
        var remainingSeconds: Long = given?.timeDiff ?: 0
        /**
         * 0 means not paused; onPause stores wall-clock milliseconds here and onResume clears the
         * value after taking the pause off remainingSeconds.
         */
        var pausedAt: Long = 0


        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            this.setStyle(STYLE_NO_TITLE, 0)
        }

        @Deprecated("Deprecated in Java")
        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            val resourceHelper = ResourceHelper
            val activity = ActivityTracker.activity!!
            // The layout and each view below are looked up by resource name at run time; each cast
            // throws if the view found is not of the expected type.
            val res = resourceHelper.getLayoutId(activity, "stardust_res_yingxiongmaoxiantuan_server_opening_dialog")
            val inflater: LayoutInflater? = LayoutInflater.from(ActivityTracker.activity)
            val view = inflater!!.inflate(res, null)
            Napier.d { "OpeningFragment json = $tag" }
            val tv_server_opening_h = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "tv_server_opening_h", view
            ) as TextView
            val tv_server_opening_m = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "tv_server_opening_m", view
            ) as TextView
            val tv_server_opening_s = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "tv_server_opening_s", view
            ) as TextView
            val tv_server_opening_title = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "tv_server_opening_title", view
            ) as TextView
            val tv_server_opening_content = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "tv_server_opening_content", view
            ) as TextView
            val btn_server_opening_1 = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "btn_server_opening_1", view
            ) as Button
            val btn_server_opening_2 = ResViewFinder.findViewByResName(
                ActivityTracker.activity, resourceHelper, ActivityTracker.activity, "btn_server_opening_2", view
            ) as Button


            // The check runs before trimming, so a title of only spaces keeps its height and shows
            // blank; an empty one collapses to zero height but stays in the layout.
            if (data.title.isEmpty()) {
                tv_server_opening_title.height = 0;
            } else {
                tv_server_opening_title.text = data.title.trim()
            }
            tv_server_opening_content.text = data.content.trim()
            // With zero or negative time the dialog is dismissed, but the view is still built and
            // returned below. The dismiss is posted: one inside onCreateView drops the dialog that
            // DialogFragment still needs in onActivityCreated.
            if (data.timeDiff <= 0) {
                Dispatcher.postMain { this.dismiss() }
            }
            // Shows the full starting time: timeDiff 3725 gives 01, 02 and 05.
            val (h, m, s) = formatTime(data.timeDiff)
            tv_server_opening_h.text = h
            tv_server_opening_m.text = m
            tv_server_opening_s.text = s
            btn_server_opening_1.text = data.leftBtnText
            btn_server_opening_2.text = data.rightBtnText
            // The first tick comes one second after this, so it starts from timeDiff - 1. With
            // timeDiff 3 the display reads 03, 02 and 01 a second apart, and the dialog dismisses
            // three seconds after showing.
            startCountdown(tv_server_opening_h, tv_server_opening_m, tv_server_opening_s, data.timeDiff - 1)
            btn_server_opening_1.setOnClickListener { this.openLink(true) }
            btn_server_opening_2.setOnClickListener { this.openLink(false) }
            view.isFocusableInTouchMode = true;
            // The view needs focus for its key listener to receive the back key.
            view.requestFocus()
            view.setOnKeyListener { v, keyCode, event ->
                Napier.d { "OpeningFragment key event=${event.action}, code=$keyCode" }
                // Consuming the back key's down event keeps it from reaching the dialog, so back
                // does not close it; the up event and every other key pass on.
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event.action == KeyEvent.ACTION_DOWN) {
                        return@setOnKeyListener true
                    }
                    return@setOnKeyListener false
                } else {
                    return@setOnKeyListener false
                }
            }
            return view
        }

        override fun onPause() {
            super.onPause()
            Napier.d { "OpeningFragment onPause" }
            pausedAt = System.currentTimeMillis()
        }

        override fun onResume() {
            super.onResume()
            Napier.d { "OpeningFragment onResume" }
            // Skipped when no pause was recorded. Paused at 10000 ms and resumed at 13500 ms, this
            // takes 3 seconds off, and integer division drops the other 500 ms. remainingSeconds
            // may fall below zero, which the next tick treats as finished.
            if (pausedAt != 0L) {
                val ms = System.currentTimeMillis();
                // 3. 计算经过的时间 (当前时间 - 暂停时间)
                val deltaSeconds = (ms - pausedAt) / 1000
                // 4. 修正剩余时间
                remainingSeconds -= deltaSeconds
                pausedAt = 0L

            }
        }

        override fun onStart() {
            super.onStart()
            // A transparent, full-screen window leaves all visible framing to the inflated layout.
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            window?.setLayout(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT
            )
        }

        /**
         * Each tick schedules the next one with one second less, until a tick sees 0 or less and
         * dismisses. Ticks read remainingSeconds, so the time onResume takes off counts; while
         * paused a tick takes nothing off, since onResume takes off the whole pause.
         */
        fun startCountdown(h: TextView, m: TextView, s: TextView, countDown: Long) {
            remainingSeconds = countDown
            Dispatcher.postMainDelayed(1.seconds) {
                // Also true for negative values, as after a pause longer than the time left.
                if (remainingSeconds <= 0) {
                    this.dismiss()
                    return@postMainDelayed
                }
                val (ph, pm, ps) = formatTime(remainingSeconds)
                h.text = ph
                m.text = pm
                s.text = ps
                startCountdown(h, m, s, if (pausedAt != 0L) remainingSeconds else remainingSeconds - 1)
            }
        }

        /**
         * Hours are not folded into days, and %02d pads but does not cut: 90061 gives 25, 01 and
         * 01, and 360000 gives 100, 00 and 00.
         */
        fun formatTime(timeDiff: Long): Triple<String, String, String> {
            // 1. 计算剩余的小时
            val h = timeDiff / 3600

            // 2. 计算剩余的分钟
            // 先取模 3600 得到剩余的秒数，再除以 60 得到分钟
            val m = (timeDiff % 3600) / 60

            // 3. 计算最终剩余的秒
            val s = timeDiff % 60

            // 4. 格式化为 "%02d"
            val hours = "%02d".format(h)
            val mins = "%02d".format(m)
            val secs = "%02d".format(s)

            return Triple(hours, mins, secs)
        }

        /**
         * Any failure, such as no app for the URL or no tracked activity, is reported and the
         * dialog stays open; a click never dismisses it.
         */
        private fun openLink(left: Boolean) {
            try {
                val intent = Intent(Intent.ACTION_VIEW)
                val uri = Uri.parse(if (left) data.leftBtnUrl else data.rightBtnUrl)
                intent.data = uri
                val activity = ActivityTracker.activity!!
                activity.startActivity(intent)
            } catch (e: Throwable) {
                ErrorReporter.reportException(e)
            }
        }
    }
}
