/*
 * Follows whole permission flows: background location through the app settings screen,
 * RegistryPermissionGateway requests at each lifecycle stage, and PermissionHostFragment, which
 * takes one request at a time. The settings screen is played by taking the activity's last started
 * intent and returning a cancelled result for it. These flows read the permission state on return,
 * not the result code, so a grant made before returning counts. Registries either answer at once
 * (AnsweringRegistry) or have every request cancelled.
 */
package com.lannelio.crowdconnected.permissions

import android.Manifest
import android.app.Activity
import android.provider.Settings
import androidx.activity.result.ActivityResultRegistry
import androidx.activity.result.ActivityResultRegistryOwner
import androidx.activity.result.contract.ActivityResultContract
import androidx.core.app.ActivityOptionsCompat
import androidx.fragment.app.FragmentActivity
import com.lannelio.crowdconnected.AnsweringRegistry
import com.lannelio.crowdconnected.answerDialog
import com.lannelio.crowdconnected.grant
import com.lannelio.crowdconnected.startedActivity
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PermissionFlowsTest {

    private val fine = Manifest.permission.ACCESS_FINE_LOCATION
    private val scan = Manifest.permission.BLUETOOTH_SCAN

    /** Returns from the settings screen that the activity opened last, and what that screen was. */
    private fun returnFromSettings(activity: Activity): String {
        // Also checks that the screen opened was the app details settings, before returning from
        // it.
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.intent.action)
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        return screen.intent.data.toString()
    }

    /** A registry whose permission requests the system cancels, so each result map comes back empty. */
    private val cancelling = object : ActivityResultRegistryOwner {
        override val activityResultRegistry = object : ActivityResultRegistry() {
            override fun <I, O> onLaunch(requestCode: Int, contract: ActivityResultContract<I, O>, input: I, options: ActivityOptionsCompat?) {
                dispatchResult(requestCode, Activity.RESULT_CANCELED, null)
            }
        }
    }

    @Test fun backgroundPermissionsOpenTheSettingsScreenAndReadTheStateOnReturn() {
        val activity = startedActivity()
        var result: Boolean? = null
        // Nothing is granted before the return, so the first round answers false; the second round
        // grants first and answers true.
        BackgroundPermissions.requestWithActivity(activity) { result = it }
        assertEquals("package:${activity.packageName}", returnFromSettings(activity))
        assertEquals(false, result)

        BackgroundPermissions.requestWithRegistry(activity, activity) { result = it }
        grant(PERM_BG_LOCATION)
        returnFromSettings(activity)
        assertEquals(true, result)
    }

    @Test fun gatewayRequestsWhenStartedWhenNotYetStartedAndWhenDestroyed() {
        val granting = AnsweringRegistry(allow = true)
        var result: PermissionResult? = null
        // A full grant gives empty denied and permanent lists.
        RegistryPermissionGateway(granting.owner, startedActivity()).request(arrayOf(fine)) { result = it }
        assertEquals(PermissionResult(true, emptyList(), emptyList()), result)

        val controller = Robolectric.buildActivity(FragmentActivity::class.java).create()
        val denying = AnsweringRegistry(allow = false)
        // The activity is created but not started, so the request waits: nothing is asked until
        // controller.start() runs.
        RegistryPermissionGateway(denying.owner, controller.get()).request(arrayOf(scan)) { result = it }
        assertTrue(denying.asked.isEmpty())
        controller.start()
        assertEquals(listOf(listOf(scan)), denying.asked)
        // The owner is a registry, not an activity, so the denial is not counted permanent.
        assertEquals(PermissionResult(false, listOf(scan), emptyList()), result)

        controller.stop().destroy()
        // Once the activity is destroyed, the gateway launches nothing (asked stays at one) and
        // answers denied at once.
        RegistryPermissionGateway(denying.owner, controller.get()).request(arrayOf(scan)) { result = it }
        assertEquals(1, denying.asked.size)
        assertEquals(PermissionResult(false, listOf(scan), emptyList()), result)

        // The system may cancel a request and answer with no permission at all: nothing is granted.
        val cancelled = RegistryPermissionGateway(cancelling, startedActivity())
        cancelled.request(arrayOf(scan)) { result = it }
        assertEquals(PermissionResult(false, listOf(scan), emptyList()), result)
        // The suspend form gives the same answer as the callback form for a cancelled request.
        assertEquals(result, runBlocking { cancelled.request(arrayOf(scan)) })
    }

    @Test fun gatewayAsksBackgroundLocationAndChecksAppSettings() {
        val activity = startedActivity()
        val registry = AnsweringRegistry(allow = true)
        var result: Boolean? = null
        RegistryPermissionGateway(registry.owner, activity).requestBgPermission { result = it }
        assertEquals(listOf(listOf(PERM_BG_LOCATION)), registry.asked)
        assertEquals(true, result)

        // Only an activity can open its settings screen.
        RegistryPermissionGateway(registry.owner, activity).openAppSettingsAndCheck({ true }) { result = it }
        assertEquals(false, result)
        // With the activity as owner, the app details screen opens for this package. On return the
        // check lambda's true becomes the result.
        RegistryPermissionGateway(activity, activity).openAppSettingsAndCheck({ true }) { result = it }
        assertEquals("package:${activity.packageName}", returnFromSettings(activity))
        assertEquals(true, result)
    }

    @Test fun hostFragmentRequestsOneAtATimeAndAnswersPendingRequestsOnDestroy() {
        val controller = Robolectric.buildActivity(FragmentActivity::class.java).setup()
        val activity = controller.get()
        // obtain hands back the same fragment for the same activity, so every caller shares its
        // pending state.
        val host = PermissionHostFragment.obtain(activity)
        assertSame(host, PermissionHostFragment.obtain(activity))

        var result: PermissionResult? = null
        host.request(arrayOf(fine)) { result = it }
        // A second request while one is pending throws, instead of queueing.
        assertThrows(IllegalStateException::class.java) { host.request(arrayOf(scan)) {} }
        answerDialog(activity, allow = true)
        assertEquals(PermissionResult(true, emptyList(), emptyList()), result)
        host.request(arrayOf(fine)) { result = it }
        // A dialog the system cancels answers for no permission, so the request is not granted.
        answerDialog(activity, allow = false, cancelled = true)
        assertEquals(false, result?.granted)

        var settingsResult: Boolean? = null
        // A request and a settings check are both pending. Destroying the activity answers each:
        // empty lists with granted false, and false.
        host.request(arrayOf(scan)) { result = it }
        host.openAppSettingsAndCheck({ true }) { settingsResult = it }
        controller.pause().stop().destroy()
        assertEquals(PermissionResult(false, emptyList(), emptyList()), result)
        assertEquals(false, settingsResult)
    }

    @Test fun hostFragmentAppSettingsCheckReadsTheStateOnReturn() {
        val activity = startedActivity()
        var result: Boolean? = null
        // The fragment's settings check also opens the details screen and answers with the check
        // lambda on return.
        PermissionHostFragment.obtain(activity).openAppSettingsAndCheck({ true }) { result = it }
        assertEquals("package:${activity.packageName}", returnFromSettings(activity))
        assertEquals(true, result)
    }
}
