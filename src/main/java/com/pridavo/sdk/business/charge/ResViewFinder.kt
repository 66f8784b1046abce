/*
 * Finds a view inside an inflated layout by its resource name, resolving the name to an id through
 * ResourceHelper.
 */
package com.pridavo.sdk.business.charge

import android.app.Activity
import android.view.View
import com.pridavo.sdk.helper.ResourceHelper

object ResViewFinder {
    @JvmStatic
    fun findViewByResName(activity: Activity?, resourceHelper: ResourceHelper, context: Activity?, id: String, view: View): View? {
        // requires an attached activity before the view id is resolved
        activity!!
        // Both activity and context must be non-null, or !! throws.
        return view.findViewById(resourceHelper.getViewId(context!!, id))
    }
}
