/*
 * Runs a local VPN interface whose routes take in all IPv4 and IPv6 traffic, and nothing here ever
 * reads or forwards the packets that reach it. onStartCommand reads a start or stop command from a
 * serializable extra. Start builds the interface once and moves the service to the foreground with
 * a notification whose action sends stop back to this service. The one shared state is the
 * descriptor in vpn: each teardown path (stop, revoke, destroy) closes it and sets it to null, so
 * a later start builds a fresh interface.
 */
package com.rensavio.Services

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import com.rensavio.R
import com.rensavio.Activities.MainActivity
import java.io.IOException
import killswitch.KillSwitchState

class BlackholeService : VpnService() {

    /**
     * The constants travel as Serializable extras, so onStartCommand matches them by identity
     * after the extra is read back.
     */
    enum class Command{
        start,  stop
    }

    /**
     * Non-null only while an interface is up; start checks it so a repeated start command does not
     * build a second interface.
     */
    private var vpn: ParcelFileDescriptor? = null
    /**
     * Filled only on API 26 and above; below that it stays empty and the builder gets an empty
     * channel id.
     */
    private var ChannelID  = ""

    companion object {
        private const val TAG = "NetGuard.Service"
        private const val NOTIFICATION_ID = 1048577
        private const val EXTRA_COMMAND = "Command"

        /**
         * Sends the same stop command as the notification's action, so both paths share one
         * teardown.
         */
        fun requestStop(context: Context) {
            val intent = Intent(context, BlackholeService::class.java)
            intent.putExtra(EXTRA_COMMAND, Command.stop)
            context.startService(intent)
        }
    }

    private fun showNotification() {
        val launchIntent = Intent(applicationContext, MainActivity::class.java)
        launchIntent.action = Intent.ACTION_MAIN
        launchIntent.addCategory(Intent.CATEGORY_LAUNCHER)
        launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        val pi = PendingIntent.getActivity(applicationContext, 0, launchIntent, PendingIntent.FLAG_UPDATE_CURRENT)

        val stopIntent = Intent(applicationContext, BlackholeService::class.java)
        stopIntent.putExtra(EXTRA_COMMAND, Command.stop)
        // FLAG_CANCEL_CURRENT drops any earlier stop PendingIntent, so each new notification
        // carries a fresh one.
        val piStop = PendingIntent.getService(this, 0, stopIntent, PendingIntent.FLAG_CANCEL_CURRENT)

        val builder = NotificationCompat.Builder(this, ChannelID)
        builder.setContentTitle(getString(R.string.app_name))
        builder.setContentText("Kill Switch has been activated")
        builder.setSmallIcon(R.mipmap.ic_launcher)
        builder.priority = NotificationCompat.PRIORITY_HIGH
        builder.setWhen(System.currentTimeMillis())
        builder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        builder.addAction(NotificationCompat.Action(R.drawable.ic_clear, "Stop Kill Switch", piStop))

        builder.setContentIntent(pi)
        val notification = builder.build();

        // Reached only after establish returned a descriptor, so the foreground notification never
        // claims an activation that failed.
        startForeground(NOTIFICATION_ID, notification)
    }



    private fun vpnStart(): ParcelFileDescriptor? {


        val builder = Builder()
        val session = getString(R.string.publisher)  + " Kill Switch"

        builder.setSession(session)

        // Subnet
        builder.addAddress("10.1.10.1", 32)
        builder.addAddress("fd00:1:fd00:1:fd00:1:fd00:1", 128)

        // Route
        builder.addRoute("0.0.0.0", 0)
        // Prefix length 0 on both families makes these default routes, so every destination is
        // sent into the interface.
        builder.addRoute("0:0:0:0:0:0:0:0", 0)

        try {
            // Leaves this app's own traffic outside the interface; if the exclusion throws, the
            // interface is still built without it.
            builder.addDisallowedApplication(packageName)
        } catch (ignored: Exception) {
        }

        try {
            // Every failure here, whether establish returns null or throws, ends as null, which
            // onStartCommand reads as "not started".
            return builder.establish()
        } catch (ignored: Throwable) {
            return null
        }
    }

    private fun vpnStop(pfd: ParcelFileDescriptor) {
        Log.i(TAG, "Stopping")
        try {
            // Closing the descriptor is what takes the interface down; a failed close is only
            // logged, and callers still clear vpn.
            pfd.close()
        } catch (ex: IOException) {
            Log.e(TAG, """
     $ex
     ${Log.getStackTraceString(ex)}
     """.trimIndent())
        }
    }

    private fun createNotificationChannel(): String{
        // Callers only invoke this on API 26+, where NotificationChannel exists
            val name = "Kill Switch"
            val importance = NotificationManager.IMPORTANCE_HIGH
            val channelId = "com.kimiavpn.client"
            val channel = NotificationChannel(channelId, name, importance)

            channel.lightColor = Color.BLUE
            channel.lockscreenVisibility = Notification.VISIBILITY_PUBLIC

            val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
            notificationManager.createNotificationChannel(channel)

            return channelId

    }

    override fun onCreate() {
        super.onCreate()
        Log.i(TAG, "Create")
        // Must run before any start command, because showNotification builds with ChannelID.
        if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) ChannelID = createNotificationChannel()

    }

    override fun onDestroy() {
        Log.i(TAG, "Destroy")
        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        super.onDestroy()
    }

    /**
     * Runs when the system takes the VPN away; releasing the descriptor here lets a later start
     * build a new one.
     */
    override fun onRevoke() {
        Log.i(TAG, "Revoke")
        if (vpn != null) {
            vpnStop(vpn!!)
            vpn = null
        }
        super.onRevoke()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int)= run {
        // A sticky restart after process death passes no intent: the kill switch comes back up.
        val cmd = intent?.getSerializableExtra(EXTRA_COMMAND) as Command? ?: Command.start
        when(cmd){
            Command.start -> {
                if (vpn == null) {
                    vpn = vpnStart()
                    if (vpn != null) showNotification()
                }
            }
            Command.stop -> {
                // Runs even when no interface is up, so stop always disables the kill switch
                // state.
                KillSwitchState.disable()
                if (vpn != null) {
                    vpnStop(vpn!!)
                    vpn = null
                }
                // The true argument also removes the ongoing notification.
                stopForeground(true)
                stopSelf()
            }
        }

        // With no intent, the restart falls back to start, as the note at the top of this method
        // says.
        Service.START_STICKY
    }


}
