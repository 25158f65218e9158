package com.briroto.android.hal;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUser;
import com.briroto.android.core.CoreFactory;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GTicketPrivate;
import com.briroto.android.lib.json.JsonSerializer;
import com.briroto.android.ui.GNotificationProvider;
import com.briroto.android.ui.NotificationProvider;

/**
 * The SDK's background service. It holds the running SDK, shows its notifications while it runs
 * and carries out their actions: open the app, expire or clear an arrived ticket, reply to a
 * request. An action comes as the intent's action string, a JSON object whose ACTION_KEY names it.
 */
public class BrirotoService extends Service
{
    /**
     * The key of the action name in an action intent, shared with NotificationProvider.
     */
    public static final String ACTION_KEY = "BRIROTO_ACTION";

    /**
     * The running SDK, set by BrirotoServiceWrapper from start to stop.
     */
    public static GBrirotoPrivate _briroto = null;

    /**
     * (Re)starts the notifications of the running service for the current SDK. A service not
     * created yet starts them in onCreate.
     */
    public static void initializeNotifications()
    {
        if (null != _instance)
        {
            // Stopping first is needed: startNotifications does nothing while a provider exists,
            // so this is what makes a provider for the current SDK replace the old one.
            _instance.stopNotifications();
            _instance.startNotifications();
        }
    }

    /**
     * Whether a jump of the wall clock makes the SDK fetch its time bias again.
     */
    public static boolean isTimeSynchronizationEnabled()
    {
        return true;
    }

    /**
     * Whether an arrival at the destination is notified.
     */
    public static boolean areXoaNotificationsEnabled()
    {
        return true;
    }

    /**
     * Whether the ongoing sharing notification stays while the app is in the foreground.
     */
    public static boolean areOngoingNotificationsEnabledInForeground()
    {
        return true;
    }

    /**
     * The intent that opens the app when a notification is tapped.
     */
    public static Intent getServiceNotificationIntent(Service service)
    {
        GPrimitive action = CoreFactory.createPrimitive(2);
        action.put(ACTION_KEY, Helpers.staticString("view"));
        return createActionIntent(service, action);
    }

    /**
     * The intent that answers a location request with a ticket of the requested duration and
     * destination.
     */
    public static Intent getServiceRequestIntent(Service service, GTicketPrivate ticket)
    {
        GPrimitive action = CoreFactory.createPrimitive(2);
        action.put(ACTION_KEY, Helpers.staticString("reply"));
        action.put(Helpers.staticString("code"), ticket.getCode());
        return createActionIntent(service, action);
    }

    /**
     * Each intent targets this service explicitly; the action string is its only payload.
     */
    private static Intent createActionIntent(Service service, GPrimitive action)
    {
        Intent intent = new Intent(service, BrirotoService.class);
        // The whole action object travels as the action string; onStartCommand recognizes it by
        // its leading "{".
        intent.setAction(JsonSerializer.toString(action));
        return intent;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // From here on initializeNotifications restarts this service's notifications.
        _instance = this;
        // Does nothing when no SDK is running yet; initializeNotifications starts them later.
        startNotifications();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        if (null != intent)
        {
            String action = intent.getAction();
            // Intents without a JSON action, such as a plain start, do nothing more here.
            if ((null != action) && action.startsWith("{"))
            {
                handleAction(JsonSerializer.toPrimitive(action));
            }
        }
        // The service is of no use without the SDK that started it, so it is not restarted.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy()
    {
        // Stopped before _instance is cleared, the reverse of onCreate.
        stopNotifications();
        _instance = null;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        // Binding is not supported; the service is only started.
        return null;
    }

    private void startNotifications()
    {
        // Needs a running SDK, and never builds a second provider.
        if ((null == _notificationProvider) && (null != _briroto))
        {
            _notificationProvider = new NotificationProvider();
            _notificationProvider.serviceStarted(this, _briroto);
        }
    }

    private void stopNotifications()
    {
        if (null != _notificationProvider)
        {
            _notificationProvider.serviceStopped();
            _notificationProvider = null;
        }
    }

    private void handleAction(GPrimitive action)
    {
        // Null when the action string gave no object.
        if (null == action)
        {
            return;
        }
        String name = action.getString(ACTION_KEY);
        Debug.log(1, "[BrirotoService] Notification action: " + name);
        // Action names not listed below are ignored.
        if (Helpers.staticString("view").equals(name))
        {
            openApp();
        }
        else if (Helpers.staticString("expire").equals(name))
        {
            // The ticket is expired from the arrived notification, which goes with it.
            if (null != _briroto)
            {
                // tid names the ticket; an unknown id leaves nothing to expire.
                GTicket ticket = _briroto.getHistoryManager().findTicketByTicketId(action.getString(Helpers.staticString("tid")));
                if (null != ticket)
                {
                    ticket.expire();
                }
            }
            // The notification is removed even when no SDK runs or the ticket is gone. nid holds
            // the notification id, narrowed to the int NotificationManager uses.
            cancelNotification((int)action.getLong(Helpers.staticString("nid")));
        }
        else if (Helpers.staticString("clear").equals(name))
        {
            // The arrived notification was dismissed; the ticket goes on.
            cancelNotification((int)action.getLong(Helpers.staticString("nid")));
        }
        else if (Helpers.staticString("reply").equals(name))
        {
            reply(action.getString(Helpers.staticString("code")));
        }
    }

    private void openApp()
    {
        // Null when the app has no launcher activity; then nothing opens.
        Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
        if (null != launch)
        {
            // Starting an activity from a service needs a new task.
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(launch);
        }
    }

    /**
     * Cancelling an id that is not shown has no effect.
     */
    private void cancelNotification(int id)
    {
        ((NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE)).cancel(id);
    }

    /**
     * Sends the user who requested a location, known by the code of the request, a ticket of the
     * duration and destination asked for.
     */
    private void reply(String code)
    {
        if ((null == _briroto) || Helpers.isEmpty(code))
        {
            return;
        }
        // The invite code identifies both the requesting user and the request ticket; both must be
        // found.
        GUser user = _briroto.getUserManager().findUserByInviteCode(code);
        GTicket request = _briroto.getUserManager().findTicketByInviteCode(code);
        if ((null == user) || (null == request))
        {
            return;
        }
        // The reply keeps the request's duration and destination.
        GTicket ticket = BrirotoFactory.createTicket(request.getDuration(), null, request.getDestination());
        ticket.addInvite(BrirotoFactory.createInvite(1, user.getNickname(), user.getId()));
        _briroto.sendTicket(ticket);
    }

    /**
     * The service while it exists.
     */
    private static BrirotoService _instance = null;

    /**
     * Shows the notifications of the running SDK, while both exist.
     */
    private GNotificationProvider _notificationProvider = null;
}
