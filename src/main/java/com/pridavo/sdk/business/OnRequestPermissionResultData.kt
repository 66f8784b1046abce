/*
 * Holds a permission request's code, permission names and grant results; the getters return the
 * same arrays that were passed in.
 */
package com.pridavo.sdk.business

data class OnRequestPermissionResultData(
    private val reqCode: Int,
    private val permisions: Array<String>,
    private val grantResult: IntArray
) {
    val requestCode: Int
        get() = reqCode
    val permissionList: Array<String>
        get() = permisions
    val grantResultList: IntArray
        get() = grantResult
}
