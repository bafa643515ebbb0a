/*
 * Shows the explanation dialog that requestPermission puts up on a fresh activity and presses one
 * of its buttons. OK must lead to a system permission request with the code and permissions passed
 * in; No must lead to none at all. The main looper is idled after each click, so anything the
 * click posted has run before the check.
 */
package io.teldano.hqsdkcore

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import io.teldano.hqsdkcore.managers.PermissionManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionManagerTest {

    private fun showDialog(): Pair<Activity, AlertDialog> {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PermissionManager.requestPermission(activity, 7, arrayOf(Manifest.permission.CAMERA), "Camera", "Needed")
        // Robolectric's shadow keeps the last dialog shown, which is the one just opened.
        return activity to ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
    }

    @Test
    fun okStartsTheSystemRequest() {
        val (activity, dialog) = showDialog()
        val ok = dialog.getButton(DialogInterface.BUTTON_POSITIVE)
        assertEquals("OK", ok.text)
        assertEquals("No", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).text)

        ok.performClick()
        shadowOf(Looper.getMainLooper()).idle()

        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(7, request.requestCode)
        assertArrayEquals(arrayOf(Manifest.permission.CAMERA), request.requestedPermissions)
    }

    @Test
    fun noRequestsNothing() {
        val (activity, dialog) = showDialog()

        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()

        assertNull(shadowOf(activity).lastRequestedPermission)
    }
}
