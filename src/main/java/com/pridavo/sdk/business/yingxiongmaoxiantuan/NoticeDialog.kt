/*
 * Shows the SDK notice dialog in one of two modes chosen by isUpdate. Update mode fills in fixed
 * update strings and runs the inherited confirmAction when OK is pressed, logging any exception it
 * throws. Notice mode shows the given title, or a default one, and renders the text as HTML. In
 * both modes the inherited isCancelable flag decides which buttons stay visible. The dialog is
 * shown on the calling thread, and only when the tracked activity is not finishing.
 */
package com.pridavo.sdk.business.yingxiongmaoxiantuan

import android.app.AlertDialog
import android.content.Context
import android.text.Html
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup.LayoutParams
import android.widget.Button
import android.widget.TextView
import com.pridavo.sdk.business.charge.ResViewFinder
import com.pridavo.sdk.common.ActivityTracker
import io.github.aakira.napier.Napier
import com.pridavo.sdk.helper.ResourceHelper
import com.pridavo.sdk.helper.ResourceHelper.getLayoutId
import com.pridavo.sdk.helper.ResourceHelper.getStringOrNull

class NoticeDialog(title: String?, text: String, isUpdate: Boolean) :
    com.pridavo.sdk.helper.dialog.NoticeDialog(title, text, isUpdate) {
    override fun show() {
        val dialog = AlertDialog.Builder(ActivityTracker.getActivity()!!,
            android.R.style.Theme_Material_Light_Dialog_Alert).create()
        dialog.setCancelable(false)
        dialog.setCanceledOnTouchOutside(false)
        val view =
            LayoutInflater.from(ActivityTracker.getActivity()).inflate(ActivityTracker.getActivity()!!.getLayoutId("stardust_res_yingxiongmaoxiantuan_notice_dialog"), null)

        dialog.setView(view)

        // Views are found by resource name; each cast throws if the layout lacks that name or
        // holds a different view type there.
        val btnClose =
            ResViewFinder.findViewByResName(ActivityTracker.getActivity(),ResourceHelper,ActivityTracker.getActivity(),"btn_stardust_notice_close",view) as Button

        btnClose.setOnClickListener { dialog.dismiss() }
        val textTitle =
            ResViewFinder.findViewByResName(ActivityTracker.getActivity(),ResourceHelper,ActivityTracker.getActivity(),"tv_stardust_notice_title",view) as TextView
        val textContent =
            ResViewFinder.findViewByResName(ActivityTracker.getActivity(),ResourceHelper,ActivityTracker.getActivity(),"tv_stardust_notice_content",view) as TextView
        val btnOk =
            ResViewFinder.findViewByResName(ActivityTracker.getActivity(),ResourceHelper,ActivityTracker.getActivity(),"btn_stardust_notice_ok",view) as Button

        if (this.isUpdate) {
            textTitle.text = ActivityTracker.getActivity()!!.getStringOrNull("stardust_res_text_ui_update_title")
            textContent.text = ActivityTracker.getActivity()!!.getStringOrNull("stardust_res_text_ui_update_content")
            textContent.textSize = 16f

            // When isCancelable is false, the close button stays visible as the way out; when it
            // is true, the close button is hidden.
            if (!this.isCancelable) {
                btnClose.visibility = View.VISIBLE
                btnClose.setOnClickListener { dialog.dismiss() }
            } else {
                btnClose.visibility = View.GONE
            }

            // In update mode the OK button does not dismiss the dialog; it only runs
            // confirmAction.
            btnOk.setOnClickListener { v: View? ->
                try {
                    val action = confirmAction
                    action?.invoke()
                } catch (e: Throwable) {
                    Napier.e(e,message = {"NoticeDialog updateFn error"})
                }
            }
        } else {
            if (title.isNullOrEmpty()) {
                textTitle.text = ActivityTracker.getActivity()!!.getStringOrNull("stardust_res_text_ui_notice_title")
            } else {
                textTitle.text = title
            }
            // Rewrites each "text-align: right" spelling, with or without spaces around the colon,
            // before the HTML is parsed: "text-align : right" becomes "text-align:end".
            val spannedText = text.replace(Regex("text-align\\s*:\\s*right"), "text-align:end")
            val spanned = Html.fromHtml(spannedText,
                Html.FROM_HTML_MODE_COMPACT
            )

            linkifyTextView(ActivityTracker.getActivity()!!, textContent)
            textContent.text = spanned

            // With isCancelable true both buttons are hidden; otherwise OK is shown and only
            // dismisses the dialog.
            if (isCancelable) {
                btnOk.visibility = View.GONE
                btnClose.visibility = View.GONE
            } else {
                btnOk.visibility = View.VISIBLE
                btnOk.setOnClickListener { dialog.dismiss() }
            }
        }


        if (!ActivityTracker.getActivity()!!.isFinishing) {
            dialog.show()
            val window = dialog.window
            window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Sizing is applied after show, when the window layout takes effect, so the dialog
            // wraps its content over a transparent background.
            window?.setLayout(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT)
        }
    }


    /**
     * Sets LinkMovementMethod so that clickable spans react to touch. When the current text is
     * Spannable, it copies the text, clears every span on the copy, and then adds a fresh
     * NoticeLinkSpan over the range of each NoticeLinkSpan found in the original. All other spans
     * are dropped.
     */
    private fun linkifyTextView(context: Context, textView: TextView) {
        textView.movementMethod = LinkMovementMethod.getInstance()
        val text = textView.text
        if (text is Spannable) {
            val urlSpans =
                (text as Spannable).getSpans(0, text.length, NoticeLinkSpan::class.java)
            val ssb = SpannableStringBuilder(text)
            ssb.clearSpans()

            for (span in urlSpans) {
                val url = span.toString()
                val clickableSpan: ClickableSpan = NoticeLinkSpan(url, context)
                // EXCLUSIVE_INCLUSIVE means text inserted at the span's end joins the span, while
                // text inserted at its start does not.
                ssb.setSpan(
                    clickableSpan,
                    text.getSpanStart(span),
                    text.getSpanEnd(span),
                    Spannable.SPAN_EXCLUSIVE_INCLUSIVE
                )
            }

            textView.text = ssb
        }
    }

    /**
     * A clickable span that holds a URL string and a context.
     */
    internal class NoticeLinkSpan(private val mUrl: String, private val mContext: Context) :
        ClickableSpan() {
        override fun onClick(widget: View) {
            // No action on click.
        }
    }

}
