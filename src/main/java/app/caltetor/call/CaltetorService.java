/*
 * Runs as a foreground service that keeps the CallManager online and turns its call-state changes
 * into notifications. Each start command is routed by its action. "decline" rejects the ringing
 * call and clears its alert. "stop" takes the manager offline, unregisters and ends the service.
 * Any other intent creates the channels, posts the ongoing status notification, registers as
 * listener and starts going online. While registered, onCallChanged shows or cancels the
 * incoming-call alert on every change, and the listener is removed again on stop and on destroy.
 */
package app.caltetor.call;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;

import app.caltetor.call.ui.CallActivity;
import app.caltetor.call.ui.MainActivity;

/**
 * Keeps the app online in the background as a foreground service, and shows the incoming-call alert:
 * a heads-up notification with a full-screen intent that opens the ringing screen.
 */
public class CaltetorService extends Service implements CallManager.Listener {
    public static final String CALL_CHANNEL = "caltetor_calls";
    public static final String CHANNEL = "caltetor_online";
    private static final int NOTIF_ID = 41;
    private static final int CALL_NOTIF_ID = 42;

    private CallManager cm;

    @Override public IBinder onBind(Intent i) { return null; }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The manager is fetched on every start, including the decline and stop actions, so cm is
        // set even when the service is started only to handle a notification button.
        cm = CallManager.get(this);

        // Decline straight from the incoming-call notification.
        if (intent != null && "decline".equals(intent.getAction())) {
            // The decline path leaves the ongoing status notification and the listener
            // registration untouched.
            cm.decline();
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(CALL_NOTIF_ID);
            return START_STICKY;
        }
        if (intent != null && "stop".equals(intent.getAction())) {
            cm.stopOnline();
            cm.removeListener(this);
            // START_NOT_STICKY after stopSelf tells the system not to recreate a service the user
            // has stopped.
            stopSelf();
            return START_NOT_STICKY;
        }

        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from API 26. Creating a channel whose id already exists does not
        // reset its importance, so this can run on every start.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(CHANNEL, "CALTETOR online", NotificationManager.IMPORTANCE_LOW);
            ch.setShowBadge(false);
            nm.createNotificationChannel(ch);

            NotificationChannel calls = new NotificationChannel(CALL_CHANNEL, "Incoming CALTETOR calls",
                    NotificationManager.IMPORTANCE_HIGH);
            calls.setDescription("Ringing for an incoming CALTETOR call");
            calls.enableLights(true);
            nm.createNotificationChannel(calls);
        }

        // FLAG_UPDATE_CURRENT refreshes an existing matching PendingIntent. Request codes 0 to 3
        // keep the open, stop, full-screen and decline intents apart.
        PendingIntent open = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PendingIntent stop = PendingIntent.getService(this, 1,
                new Intent(this, CaltetorService.class).setAction("stop"),
                PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL) : new Notification.Builder(this);
        // The status text embeds cm.myNumber() as read at this start command.
        b.setSmallIcon(R.drawable.ic_call)
         .setContentTitle(getString(R.string.svc_title))
         .setContentText(getString(R.string.svc_text, cm.myNumber()))
         .setContentIntent(open)
         .setOngoing(true)
         .addAction(new Notification.Action.Builder(null, getString(R.string.svc_stop), stop).build());

        // API 29 and later take an explicit foreground service type, here DATA_SYNC. Older
        // releases use the two-argument overload.
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIF_ID, b.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else {
            startForeground(NOTIF_ID, b.build());
        }
        // Registering before startOnline means any state change raised during startOnline already
        // reaches onCallChanged.
        cm.addListener(this);
        cm.startOnline();
        return START_STICKY;
    }

    @Override
    public void onCallChanged() {
        // Any state other than IN_RINGING cancels the call alert, so it is removed as soon as the
        // call stops ringing.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (cm.state() == CallManager.IN_RINGING) showIncoming(nm);
        else nm.cancel(CALL_NOTIF_ID);
    }

    private void showIncoming(NotificationManager nm) {
        // SINGLE_TOP reuses CallActivity if it is already on top. The same PendingIntent is also
        // the content intent, so tapping the alert opens the ringing screen too.
        PendingIntent full = PendingIntent.getActivity(this, 2,
                new Intent(this, CallActivity.class)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Routes back into onStartCommand with the "decline" action.
        PendingIntent decline = PendingIntent.getService(this, 3,
                new Intent(this, CaltetorService.class).setAction("decline"),
                PendingIntent.FLAG_IMMUTABLE);

        // setPriority matters only before API 26, where channels do not exist. From API 26 the
        // high-importance call channel governs the alert.
        Notification.Builder b = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CALL_CHANNEL) : new Notification.Builder(this);
        b.setSmallIcon(R.drawable.ic_call)
         .setContentTitle(getString(R.string.incoming))
         .setContentText(cm.peerName() + "  " + cm.peerNumber())
         .setCategory(Notification.CATEGORY_CALL)
         .setPriority(Notification.PRIORITY_MAX)
         .setFullScreenIntent(full, true)
         .setContentIntent(full)
         .setAutoCancel(true)
         .addAction(new Notification.Action.Builder(null, getString(R.string.decline), decline).build());
        // Reusing CALL_NOTIF_ID replaces the alert rather than stacking it on repeated IN_RINGING
        // callbacks.
        nm.notify(CALL_NOTIF_ID, b.build());
    }

    @Override
    public void onDestroy() {
        // cm is still null if the service is destroyed before any start command ran.
        if (cm != null) cm.removeListener(this);
        super.onDestroy();
    }
}
