/*
 * Drives ServiceNotification against a Robolectric VPNService and reads the notifications it
 * posts. The foreground notification's channel follows the notification_visible preference. When
 * the preference is false, it moves from "service" to "service-hidden", with importance none, and
 * the old channel is deleted. Status and auto-start-suppressed notifications are posted under
 * their own ids, 3 and 2, beside it. The After hook releases the notification so none of its state
 * reaches the next test.
 */
package app.network

import android.app.NotificationManager
import androidx.lifecycle.MutableLiveData
import app.garnonor.com.R
import com.garnonor.garnonor.setPrefs
import com.garnonor.garnonor.crashlog.VPNService
import constant.Status
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ServiceNotificationTest {

    private val service = Robolectric.setupService(VPNService::class.java)
    private val notifications = service.getSystemService(NotificationManager::class.java)!!
    private val manager = shadowOf(notifications)
    private val notification = ServiceNotification(MutableLiveData(Status.Started), service)

    @After
    fun release() = notification.release()

    @Test
    fun foregroundChannelFollowsTheVisibilitySetting() {
        // The profile name becomes the title, and the string resource becomes the text beside a
        // single Stop action.
        notification.setProfile("Home", R.string.status_started)
        val shown = shadowOf(service).lastForegroundNotification
        assertEquals("service", shown.channelId)
        assertEquals("Home", shown.extras.getString("android.title"))
        assertEquals("Connected", shown.extras.getString("android.text"))
        assertEquals("Stop", shown.actions.single().title)

        // The preference is written the way the Flutter side stores it. setProfile is then called
        // again, so the channel is chosen anew.
        setPrefs("notification_visible" to false)
        notification.setProfile("Home", R.string.status_started)
        assertEquals("service-hidden", shadowOf(service).lastForegroundNotification.channelId)
        assertEquals(NotificationManager.IMPORTANCE_NONE, notifications.getNotificationChannel("service-hidden").importance)
        assertTrue(manager.isChannelDeleted("service"))
    }

    @Test
    fun statusAndSuppressedNotificationsStandApart() {
        notification.showStatusNotification(R.string.subscription_expired_title, R.string.subscription_expired_text)
        val status = manager.getNotification(3)
        assertEquals("Subscription ended", status.extras.getString("android.title"))
        // The status notification is auto-cancel, so a tap dismisses it.
        assertTrue(status.flags and android.app.Notification.FLAG_AUTO_CANCEL != 0)

        notification.showAutostartSuppressed(R.string.autostart_killed_title, R.string.autostart_killed_text)
        assertEquals("Auto-start paused", manager.getNotification(2).extras.getString("android.title"))
        // Showing the suppression also rewrites the foreground notification. Its text now repeats
        // the suppression title, and its title is no longer a profile name.
        val foreground = shadowOf(service).lastForegroundNotification
        assertEquals("ExampleNet", foreground.extras.getString("android.title"))
        assertEquals("Auto-start paused", foreground.extras.getString("android.text"))
    }
}
