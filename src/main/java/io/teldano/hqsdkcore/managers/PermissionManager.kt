/*
 * Shows a confirmation dialog before asking for runtime permissions. Only the positive button
 * passes the permissions and request code to requestPermission, while the negative button just
 * closes the dialog. Title and message default to empty strings, and the button labels default to
 * R.string.ok and R.string.no.
 */
package io.teldano.hqsdkcore.managers

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import io.teldano.hqsdkcore.R
import io.teldano.hqsdkcore.utils.requestPermission

object PermissionManager {
    fun requestPermission(
        context: Activity,
        code: Int,
        permissions: Array<String>,
        title: String = "",
        message: String = "",
        positiveButtonText: String = context.getString(R.string.ok),
        negativeButtonText: String = context.getString(R.string.no)
    ) {
        val alert = AlertDialog.Builder(context)
            .setPositiveButton(
                positiveButtonText,
                DialogInterface.OnClickListener { dialog, which ->
                    permissions.requestPermission(context, code)
                })
            .setNegativeButton(negativeButtonText, DialogInterface.OnClickListener { dialog, which ->
            }).create()

        alert.setTitle(title)
        alert.setMessage(message)
        alert.show()
    }
}
