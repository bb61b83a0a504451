/*
 * Checks startWithAutoPermissions in its four forms: with an activity or with a registry owner,
 * each as a callback call or as a suspend call. Each test answers the request it triggers, with
 * answerDialog for the activity dialog or AnsweringRegistry for a registry, then checks whether a
 * CrowdConnected instance exists. A grant should start the SDK. A denial should report the denied
 * permissions and an error that names them, and leave the SDK off. A provider that also implements
 * LanneLioBackgroundPermissionRequester gets an extra step after the foreground grants: background
 * location through the app settings screen.
 */
package com.lannelio.crowdconnected

import android.Manifest
import android.app.Activity
import android.provider.Settings
import com.lannelio.crowdconnected.permissions.startWithAutoPermissions
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import net.crowdconnected.android.core.CrowdConnected
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class AutoPermissionsTest {

    /**
     * A plain provider with the requester interface added, so the test can watch the extra
     * background step that the interface brings.
     */
    private class BackgroundProvider(s: LanneLioCrowdConnectedLocationProviderSettings) :
        LanneLioCrowdConnectedLocationProvider(app, s), LanneLioBackgroundPermissionRequester

    /**
     * Main.immediate runs a launched start at once up to its first suspension. The permission
     * request therefore exists before answerDialog looks for it.
     */
    private val main = CoroutineScope(Dispatchers.Main.immediate)

    /**
     * CrowdConnected is reached through a process-wide getInstance. Stopping it after each test
     * keeps one test's running SDK out of the next test's null checks.
     */
    @After fun stopSdk() {
        CrowdConnected.getInstance()?.stop()
    }

    @Test fun activityCallbackFormAsksTheForegroundPermissionsThenStarts() {
        val activity = startedActivity()
        var started = false
        // The callback form returns without waiting. The start happens during answerDialog's
        // dispatch, so started is already true on the next line.
        provider(settings()).startWithAutoPermissions(activity, activity, onStarted = { started = true })
        assertEquals(FOREGROUND, answerDialog(activity, allow = true))
        assertTrue(started)
        assertNotNull(CrowdConnected.getInstance())
    }

    @Test fun activitySuspendFormDenialCallsOnDeniedAndOnErrorAndDoesNotStart() {
        val activity = startedActivity()
        // Only BLUETOOTH_SCAN still shows a rationale, so it is the one denial not counted as
        // permanent.
        shadowOf(app.packageManager).setShouldShowRequestPermissionRationale(Manifest.permission.BLUETOOTH_SCAN, true)
        var denied: Pair<List<String>, List<String>>? = null
        var error: Throwable? = null
        main.launch {
            provider(settings()).startWithAutoPermissions(activity, activity, { d, p -> denied = d to p }, { error = it })
        }
        answerDialog(activity, allow = false)
        // The pair holds all denied permissions first and the permanently denied ones second; the
        // second is FOREGROUND without BLUETOOTH_SCAN.
        assertEquals(FOREGROUND to FOREGROUND - Manifest.permission.BLUETOOTH_SCAN, denied)
        assertEquals("Permissions denied: $FOREGROUND", error?.message)
        assertNull(CrowdConnected.getInstance())
    }

    @Test fun backgroundRequesterIsAskedForBackgroundLocationAfterTheForegroundOnes() {
        val activity = startedActivity()
        var error: Throwable? = null
        val job = main.launch {
            BackgroundProvider(settings(background = true, notification = true))
                .startWithAutoPermissions(activity, activity, onError = { error = it })
        }
        // The foreground grant alone does not start the SDK here, because the background step is
        // still pending.
        assertEquals(FOREGROUND, answerDialog(activity, allow = true))
        assertNull(CrowdConnected.getInstance())

        // The background step opens the app details screen for a result. The grant before the
        // cancelled return acts as the user switching it on: the state is read on return, not the
        // result code.
        val screen = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, screen.intent.action)
        grant(Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        shadowOf(activity).receiveResult(screen.intent, Activity.RESULT_CANCELED, null)
        idleMain()
        // The job completes only once the settings return has been read and the SDK started.
        assertTrue(job.isCompleted)
        assertNull(error)
        assertNotNull(CrowdConnected.getInstance())
    }

    @Test fun registryCallbackFormAsksThroughTheRegistryThenStarts() {
        val activity = startedActivity()
        val registry = AnsweringRegistry(allow = true)
        var started = false
        provider(settings()).startWithAutoPermissions(activity, registry.owner, onStarted = { started = true })
        idleMain()
        // One request through the registry, carrying the whole foreground list.
        assertEquals(listOf(FOREGROUND), registry.asked)
        assertTrue(started)
        assertNotNull(CrowdConnected.getInstance())
    }

    @Test fun registrySuspendFormDenialCallsOnDeniedAndOnError() {
        val activity = startedActivity()
        var denied: List<String>? = null
        var error: Throwable? = null
        main.launch {
            provider(settings()).startWithAutoPermissions(
                activity, AnsweringRegistry(allow = false).owner, onDenied = { denied = it }, onError = { error = it }
            )
        }
        idleMain()
        // The registry form's onDenied gets only the denied list, with no permanent list, unlike
        // the activity form.
        assertEquals(FOREGROUND, denied)
        assertEquals("Permissions denied: $FOREGROUND", error?.message)
        assertNull(CrowdConnected.getInstance())
    }
}
