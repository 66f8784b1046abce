// Stand-in for androidx.core's androidx.core.net Uri extensions (core-ktx, served only as an AAR).
package androidx.core.net

import android.net.Uri

/** Parses this string as a Uri. */
fun String.toUri(): Uri = Uri.parse(this)
