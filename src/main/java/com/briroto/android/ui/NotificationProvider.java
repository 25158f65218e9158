/*
 * Drives the service's status-bar notifications by listening to events from the briroto object,
 * its history tickets and its network and battery managers, and turning each event into creating,
 * updating or cancelling a notification. One ongoing notification sums up active tickets that
 * still have time left, runs a per-second countdown and keeps the service in the foreground;
 * separate notifications cover received items, requests, group invites and arrivals. Every
 * notification object owns its own builder and an id drawn from one shared counter, and the
 * provider keeps one field for each kind except arrivals, which cancel themselves through their
 * own ticket listener. serviceStarted must run before any notification is built, because the inner
 * classes read service, resourceGateway and briroto; serviceStopped unregisters the listeners and
 * cancels what is showing.
 */
package com.briroto.android.ui;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.CountDownTimer;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.briroto.android.api.GBatteryManager;
import com.briroto.android.api.GConfig;
import com.briroto.android.api.GEventListener;
import com.briroto.android.api.GBriroto;
import com.briroto.android.api.GHistoryManager;
import com.briroto.android.api.GInvite;
import com.briroto.android.api.GNetworkManager;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.GUserTicket;
import com.briroto.android.api.R;
import com.briroto.android.hal.GResourceGateway;
import com.briroto.android.hal.BrirotoService;
import com.briroto.android.hal.Helpers;
import com.briroto.android.hal.Reflection;
import com.briroto.android.lib.Debug;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GHistoryManagerPrivate;
import com.briroto.android.lib.GTicketPrivate;

/**
 * Acts both as the event listener registered with the briroto object and its managers and as the
 * provider the service starts and stops, so every event arrives through eventsOccurred below.
 */
public class NotificationProvider implements GEventListener, GNotificationProvider
{
    /**
     * Each notification kind uses its own request code, because FLAG_CANCEL_CURRENT cancels any
     * pending intent with the same code and a matching intent, so a shared code could kill another
     * notification's tap action.
     */
    static final int REQUEST_CODE_ONGOING = 0;
    static final int REQUEST_CODE_BRIROTO_RECEIVED = 1;
    static final int REQUEST_CODE_GROUP_INVITE = 2;
    static final int REQUEST_CODE_REQUEST = 3;
    static final int REQUEST_CODE_ARRIVED = 4;

    private GResourceGateway resourceGateway;
    private Service service;

    private NotificationManager notificationManager = null;

    private OngoingNotification ongoingNotification = null;
    private BrirotoReceivedNotification brirotoReceivedNotification;
    private GroupInviteNotification groupInviteNotification;
    private RequestNotification requestNotification;

    /**
     * Seeds the id counter with the current time in seconds, masked to 30 bits so it starts
     * non-negative and at most 1073741823, leaving room to count up for a long time before the int
     * overflows.
     */
    private int notificationIdCounter = (int) (System.currentTimeMillis()/1000) & 0x3FFFFFFF;
    private GBriroto briroto;

    /**
     * Looks up the system service once and caches it; the first call needs service to be set, so
     * it only works after serviceStarted.
     */
    public NotificationManager getNotificationManager()
    {
        if (notificationManager == null)
        {
            notificationManager = (NotificationManager)service.getSystemService(Context.NOTIFICATION_SERVICE);
        }

        return notificationManager;
    }

    /**
     * Stores the references, then registers with the briroto object, with every ticket already in
     * history so their later events reach this provider, and with the network and battery
     * managers, skipping any that are null. The cast requires briroto to also be a
     * GBrirotoPrivate.
     */
    @Override
    public void serviceStarted(Service service, GBriroto briroto)
    {
        this.service = service;
        this.briroto = briroto;
        this.resourceGateway = ((GBrirotoPrivate)briroto).getContextHolder().getResourceGateway();
        this.briroto.addListener(this);

        GHistoryManager historyManager = this.briroto.getHistoryManager();
        if (historyManager != null)
        {
            for (GTicket ticket: historyManager.getTickets())
            {
                ticket.addListener(this);
            }
        }

        GNetworkManager networkManager = this.briroto.getNetworkManager();
        if (networkManager != null)
        {
            networkManager.addListener(this);
        }

        GBatteryManager batteryManager = this.briroto.getBatteryManager();
        if (batteryManager != null)
        {
            batteryManager.addListener(this);
        }
    }

    /**
     * The countdown is cancelled first so that a pending tick or finish cannot rebuild and repost
     * the ongoing notification while teardown is running.
     */
    @Override
    public void serviceStopped()
    {
        if (ongoingNotification != null)
        {
            ongoingNotification.cancelCountdown();
        }

        if (this.briroto != null)
        {
            GNetworkManager networkManager = this.briroto.getNetworkManager();
            if (networkManager != null)
            {
                networkManager.removeListener(this);
            }

            GBatteryManager batteryManager = this.briroto.getBatteryManager();
            if (batteryManager != null)
            {
                batteryManager.removeListener(this);
            }

            this.briroto.removeListener(this);
            this.briroto = null;
        }

        // A count of zero means "not viewed" or "hide", so each of these three calls cancels and
        // forgets its notification if one is showing.
        clearBrirotoReceived(0);
        toggleGroupInvite(0);
        clearRequestNotification(0);

        // Runs before service is cleared, since getNotificationManager may still need service if
        // it has not cached the manager yet.
        if (ongoingNotification != null)
        {
            removeNotificationById(ongoingNotification.notificationId);
        }

        service = null;
    }


    /**
     * Dispatches first on state and then on type bits; inside each else-if chain only the first
     * matching bit is handled, so a type with several bits set triggers a single branch. State
     * 131074 has two separate chains, so one event there can both show something and clear or
     * remove something. What event holds depends on the branch: a GTicket, a GUserTicket or a
     * Long.
     */
    @Override
    public void eventsOccurred(GBriroto briroto, int state, int type, Object event)
    {
        if (1 == state)
        {
            if ((type & 0x200000) != 0)
            {
                addTicketArrivedEvent((GTicket) event);
            }
            else if ((type & 0x20000) != 0)
            {
                // Attaches to the new ticket so its own later events arrive here, and refreshes
                // the ongoing notification only once history is synced and the ticket is active.
                // This uses the briroto parameter, whose history manager must be non-null here.
                GTicket ticket = (GTicket) event;
                ticket.addListener(this);

                if (briroto.getHistoryManager().isSynced() && ticket.isActive())
                {
                    updateOngoingNotification();
                }
            }
            else if ((type & 0x40000) != 0)
            {
                // Detaches before refreshing; the refresh recomputes everything from history, so a
                // ticket that is gone simply drops out of the totals.
                GTicket ticket = (GTicket) event;
                ticket.removeListener(this);

                updateOngoingNotification();
            }
            else if ((type & 0x80) != 0)
            {
                updateOngoingNotification();
            }
            else if ((type & 0x4000000) != 0)
            {
                updateOngoingNotification();
            }
        }
        else if (4 == state)
        {
            // All four bits lead to the same refresh, which rebuilds the ongoing notification from
            // current ticket state.
            if ((type & 1) != 0)
            {
                updateOngoingNotification();
            }
            else if ((type & 0x10) != 0)
            {
                updateOngoingNotification();
            }
            else if ((type & 2) != 0)
            {
                updateOngoingNotification();
            }
            else if ((type & 0x4000) != 0)
            {
                updateOngoingNotification();
            }
        }
        else if (5 == state)
        {
            if ((type & 3) != 0)
            {
                refreshNetworkStatus();
            }
        }
        else if (6 == state)
        {
            refreshBatteryStatus();
        }
        else if (131074 == state)
        {
            if ((type & 0x40) != 0)
            {
                showRequestReceived((GUserTicket) event);
            }
            else if ((type & 0x80) != 0)
            {
                showBrirotoReceived((GUserTicket) event);
            }

            if ((type & 1) != 0)
            {
                // The Long is narrowed to int, so a value outside int range wraps; for example
                // 4294967297 becomes 1.
                clearBrirotoReceived((int) ((Long) event).longValue());
            }
            else if ((type & 2) != 0)
            {
                toggleGroupInvite((int) ((Long) event).longValue());
            }
            else if ((type & 4) != 0)
            {
                clearRequestNotification((int) ((Long) event).longValue());
            }
            else if ((type & 0x20) != 0)
            {
                removeNotificationById((int) ((Long) event).longValue());
            }
        }
    }

    /**
     * Does nothing until updateOngoingNotification has created the ongoing notification.
     */
    private void refreshBatteryStatus()
    {
        if (ongoingNotification != null)
        {
            ongoingNotification.refreshBatteryWarning();
        }
    }

    private void refreshNetworkStatus()
    {
        if (ongoingNotification != null)
        {
            ongoingNotification.showNetworkWarning();
        }
    }

    /**
     * Creates the single ongoing notification lazily and then reuses it, so its id, ticker flag
     * and foreground state carry over between updates until removeNotificationById drops it.
     */
    private void updateOngoingNotification()
    {
        if (ongoingNotification == null)
        {
            ongoingNotification = new OngoingNotification();
        }

        ongoingNotification.update();
    }

    /**
     * Shows an arrival notification only when the briroto object is still set, a config exists,
     * the service-level flag is on and the config value is exactly 1. The new object is not kept
     * in a field; it cancels itself from its own ticket listener.
     */
    public void addTicketArrivedEvent(GTicket ticket)
    {
        if (this.briroto != null)
        {
            GConfig config = this.briroto.getConfig();
            if (config != null && BrirotoService.areXoaNotificationsEnabled())
            {
                if (1 == config.getExpireOnArrival())
                {
                    long when = System.currentTimeMillis();
                    new ArrivedNotification(ticket, when);
                }
            }
        }
    }

    /**
     * The older notification is cancelled before the new one is posted under a fresh id, so at
     * most one received notification is visible.
     */
    private void showBrirotoReceived(GUserTicket ticket)
    {
        if(brirotoReceivedNotification != null)
        {
            brirotoReceivedNotification.remove();
        }

        brirotoReceivedNotification = new BrirotoReceivedNotification(ticket);
    }

    private void showRequestReceived(GUserTicket ticket)
    {
        if(requestNotification != null)
        {
            requestNotification.remove();
        }

        requestNotification = new RequestNotification(ticket);
    }

    /**
     * A positive count leaves the notification in place, while zero or a negative count cancels
     * and forgets it; for example 3 keeps it and 0 removes it.
     */
    private void clearBrirotoReceived(int viewCount)
    {
        boolean isBrirotoViewed = (viewCount > 0);

        if(!isBrirotoViewed && brirotoReceivedNotification != null)
        {
            brirotoReceivedNotification.remove();

            brirotoReceivedNotification = null;
        }
    }

    /**
     * A positive count shows the invite, and only once, because an existing one is kept instead of
     * duplicated; zero or a negative count cancels it. For example 2 shows it if it is missing,
     * and 0 removes it if it is present.
     */
    private void toggleGroupInvite(int viewCount)
    {
        boolean showInvite = (viewCount > 0);

        if(showInvite && groupInviteNotification == null)
        {
            groupInviteNotification = new GroupInviteNotification();
        }
        else if(!showInvite && groupInviteNotification != null)
        {
            groupInviteNotification.remove();

            groupInviteNotification = null;
        }
    }

    private void clearRequestNotification(int viewCount)
    {
        boolean isRequestViewed = (viewCount > 0);

        if(!isRequestViewed && requestNotification != null)
        {
            requestNotification.remove();

            requestNotification = null;
        }
    }

    /**
     * Compares the id with each held notification in turn and removes the first match; an id that
     * matches none, such as an arrival notification's id, does nothing here.
     */
    private void removeNotificationById(int id)
    {
        Debug.log(1, "Removing Notification");

        if(ongoingNotification != null && id == ongoingNotification.notificationId)
        {
            // The countdown must stop before the cancel, otherwise the next onTick would repost
            // the notification under the same id.
            ongoingNotification.cancelCountdown();
            ongoingNotification.remove();

            ongoingNotification = null;
        }
        else if(groupInviteNotification != null && id == groupInviteNotification.notificationId)
        {
            groupInviteNotification.remove();

            groupInviteNotification = null;
        }
        else if(brirotoReceivedNotification != null && id == brirotoReceivedNotification.notificationId)
        {
            brirotoReceivedNotification.remove();

            brirotoReceivedNotification = null;
        }
        else if(requestNotification != null && id == requestNotification.notificationId)
        {
            requestNotification.remove();

            requestNotification = null;
        }
    }

    /**
     * Picks drawable index min(viewCount, 9), with zero for any count of 0 or less; for example 5
     * gives getDrawable(5), 12 gives getDrawable(9) and -1 gives getDrawable(0).
     */
    protected int getBadgeIcon(int viewCount)
    {
        return (viewCount >= 9 ? resourceGateway.getDrawable(9) :
                viewCount >= 8 ? resourceGateway.getDrawable(8) :
                        viewCount >= 7 ? resourceGateway.getDrawable(7) :
                                viewCount >= 6 ? resourceGateway.getDrawable(6) :
                                        viewCount >= 5 ? resourceGateway.getDrawable(5) :
                                                viewCount >= 4 ? resourceGateway.getDrawable(4) :
                                                        viewCount >= 3 ? resourceGateway.getDrawable(3) :
                                                                viewCount >= 2 ? resourceGateway.getDrawable(2) :
                                                                        viewCount >= 1 ? resourceGateway.getDrawable(1) :
                                                                                resourceGateway.getDrawable(0));
    }

    /**
     * Builds a service pending intent under the given request code; FLAG_CANCEL_CURRENT cancels
     * any earlier token for the same code and matching intent. On API levels above JELLY_BEAN_MR2
     * (18) the token just made is cancelled and created again, so the caller always gets the
     * second one.
     */
    public static PendingIntent createPendingServiceIntent(Context context, Intent intent, int actionRequestCode)
    {
        PendingIntent pIntent = PendingIntent.getService(
                context,
                actionRequestCode,
                intent,
                PendingIntent.FLAG_CANCEL_CURRENT);

        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            pIntent.cancel();

            pIntent = PendingIntent.getService(
                    context,
                    actionRequestCode,
                    intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
        }

        return pIntent;
    }

    /**
     * Foreground notification that aggregates active tickets; the same instance is updated in
     * place under one id.
     */
    private class OngoingNotification extends BaseNotification
    {
        private String remainingTitle;
        private CountDownTimer countDownTimer;
        /**
         * showTicker lets the ticker appear on the first update after each fresh start and is
         * cleared by takeTicker; foregroundStarted makes startForeground run once per showing and
         * gates the battery and network warnings.
         */
        private boolean showTicker = true, foregroundStarted = false;

        /**
         * Sets the fixed parts of the builder once; when(0) and ongoing keep the entry fixed in
         * place. Any failure is logged and swallowed, which can leave the builder only partly set
         * up.
         */
        public OngoingNotification()
        {
            try
            {
                builder.setTicker(null)
                        .setSmallIcon(resourceGateway.getDrawable(0))
                        .setWhen(0)
                        .setOngoing(true)
                        .setOnlyAlertOnce(true)
                        .setContentIntent(createPendingServiceIntent(
                                service,
                                BrirotoService.getServiceNotificationIntent(service),
                                REQUEST_CODE_ONGOING
                        ));
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
        }

        /**
         * Recomputes the content; when no ticket has time left it stops the countdown, cancels the
         * notification, leaves the foreground and re-arms the ticker for the next time it appears.
         * Otherwise it posts the notification, enters the foreground once, and then lets a battery
         * warning, or failing that a network warning, replace the detail text.
         */
        private void update()
        {
            // The ticker uses remainingTitle as it stands before the refresh below recomputes it.
            builder.setWhen(0).setTicker(showTicker ? takeTicker() : null);
            boolean hasRemaining = refreshRemainingTickets();
            if (!hasRemaining)
            {
                cancelCountdown();
                getNotificationManager().cancel(notificationId);
                foregroundStarted = false;
                Reflection._Service.stopForeground(service, true);
                showTicker = true;
                builder.setTicker(null);
            }
            else
            {
                try
                {
                    getNotificationManager().notify(notificationId, builder.build());

                    if (!foregroundStarted)
                    {
                        foregroundStarted = true;
                        Reflection._Service.startForeground(service, notificationId, builder.build());
                    }

                    // foregroundStarted is already true at this point, so these calls take their
                    // warning branch instead of calling update again, which means there is no
                    // recursion.
                    if (!isBatteryOk())
                    {
                        refreshBatteryWarning();
                    }
                    else if (!isNetworkAvailable())
                    {
                        showNetworkWarning();
                    }
                }
                catch (Exception e)
                {
                    Debug.ex(e, false);
                }
            }
        }

        /**
         * Returns false at once when there is no briroto object, or when it is active and ongoing
         * notifications are disabled in the foreground. Otherwise, for each active non-sibling
         * ticket with time left, it adds the invites' viewing and viewer counts and takes the
         * largest remaining time along with that ticket's duration. For example, tickets with 30 s
         * and 90 s left and invites viewing 1 and 2 give a viewing count of 3 and 90000 ms
         * remaining.
         */
        private boolean refreshRemainingTickets()
        {
            long maxRemaining = 0L;
            long duration = 0L;
            boolean hasRemaining = false;
            int viewingCount = 0, viewersCount = 0;
            if (briroto != null)
            {
                boolean stopOngoingNotification = briroto.isActive() && !BrirotoService.areOngoingNotificationsEnabledInForeground();

                if(stopOngoingNotification)
                {
                    return hasRemaining;
                }

                long now = briroto.getTime();
                GHistoryManagerPrivate hm = (GHistoryManagerPrivate)briroto.getHistoryManager();
                if (hm != null)
                {
                    for (GTicket ticket: Helpers.emptyIfNull(briroto.getHistoryManager().getTickets()))
                    {
                        // Skip sibling and inactive tickets
                        if (ticket.isSibling() || !hm.isActive(ticket, now))
                        {
                            continue;
                        }

                        // A ticket whose expiry has passed counts as 0 ms left, so it adds nothing
                        // and never sets hasRemaining.
                        long remaining = (ticket.getExpireTime() > now) ? (ticket.getExpireTime() - now) : 0L;
                        if (remaining > 0)
                        {
                            hasRemaining = true;
                            int tmpViewingCount = 0, tmpViewersCount = 0;
                            for (GInvite invite: Helpers.emptyIfNull(ticket.getInvites()))
                            {
                                tmpViewingCount = tmpViewingCount + invite.getViewing();
                                tmpViewersCount = tmpViewersCount + invite.getViewers();
                            }
                            viewingCount = viewingCount + tmpViewingCount;
                            viewersCount = viewersCount + tmpViewersCount;
                        }
                        // Only a strictly larger value replaces the maximum, so when two tickets
                        // tie, the first one's duration is kept.
                        if (remaining > maxRemaining)
                        {
                            maxRemaining = remaining;
                            duration = ticket.getDuration();
                        }
                    }
                }
            }

            // Badge, title, countdown and details are refreshed only when at least one ticket has
            // time left; otherwise the caller tears the notification down.
            if (hasRemaining)
            {
                builder.setSmallIcon(getBadgeIcon(viewingCount));
                remainingTitle = service.getString(R.string.remaining_title, Helpers.formatDuration(service, maxRemaining, true));
                startCountdown(maxRemaining, duration);
                showRemainingDetails(viewingCount, viewersCount);
            }

            return hasRemaining;
        }

        private String takeTicker()
        {
            showTicker = false;
            return remainingTitle;
        }

        /**
         * Replaces any running timer so that only one counts down. It ticks every 1000 ms from
         * millis, updating the title and reposting; onFinish runs a full update through the field,
         * which may remove the notification or start a countdown for the next ticket, and does
         * nothing once the field has been cleared.
         */
        private void startCountdown(long millis, long duration)
        {
            cancelCountdown();
            countDownTimer = new CountDownTimer(millis, 1000)
            {
                @Override
                public void onTick(long millisUntilFinished)
                {
                    // Rebuilds the title from the remaining-time format and millisUntilFinished,
                    // so the shown time goes down by about a second on each tick.
                    String remaining = String.format(
                            service.getString(R.string.remaining_title),
                            Helpers.formatDuration(service, millisUntilFinished, true)
                    );
                    setTitle(remaining);
                    getNotificationManager().notify(notificationId, builder.build());
                }

                @Override
                public void onFinish()
                {
                    if (ongoingNotification != null)
                    {
                        ongoingNotification.update();
                    }
                }
            };

            countDownTimer.start();
        }

        private void cancelCountdown()
        {
            if (countDownTimer != null)
            {
                countDownTimer.cancel();
            }
        }

        /**
         * Fills the details format with the summed viewing and viewer counts and reposts, so the
         * change shows at once.
         */
        private void showRemainingDetails(int viewingCount, int viewersCount)
        {
            String details = String.format(
                    service.getString(R.string.remaining_details),
                    viewingCount,
                    viewersCount
            );

            setDetailText(details);

            getNotificationManager().notify(notificationId, builder.build());
        }

        /**
         * A missing battery manager counts as a good battery, whereas a missing network manager
         * counts as no network below.
         */
        private boolean isBatteryOk()
        {
            GBatteryManager batteryManager = briroto.getBatteryManager();

            return ((batteryManager == null) || batteryManager.isBatteryOk());
        }

        /**
         * Shows the warning icon and text only while in the foreground; in any other case it runs
         * a full update, which rewrites the icon and details and so removes any earlier warning.
         */
        public void refreshBatteryWarning()
        {
            if (!isBatteryOk() && foregroundStarted)
            {
                builder.setSmallIcon(resourceGateway.getDrawable(13));
                setDetailText(service.getString(R.string.low_battey_warning));
                getNotificationManager().notify(notificationId, builder.build());
            }
            else
            {
                // Make sure there is no low battery warning
                update();
            }
        }

        private boolean isNetworkAvailable()
        {
            GNetworkManager networkManager = briroto.getNetworkManager();

            return ((networkManager != null) && (!networkManager.isNetworkError()));
        }

        /**
         * Works like refreshBatteryWarning: it warns only while in the foreground with no network,
         * and otherwise a full update restores the normal content.
         */
        public void showNetworkWarning()
        {
            if (!isNetworkAvailable() && foregroundStarted)
            {
                builder.setSmallIcon(resourceGateway.getDrawable(13));
                setDetailText(service.getString(R.string.no_network_connection));
                getNotificationManager().notify(notificationId, builder.build());
            }
            else
            {
                // Make sure there is no network warning
                update();
            }
        }
    }

    /**
     * Builds and posts the notification right in its constructor; it clears itself when tapped,
     * and the vibration pattern alternates off and on durations in milliseconds, starting with no
     * delay. Failures are logged and the notification is skipped.
     */
    private class SimpleNotification extends BaseNotification
    {
        private SimpleNotification(String title, String message, int actionRequestCode)
        {
            try
            {
                builder.setTicker(title)
                       .setSmallIcon(resourceGateway.getDrawable(12))
                       .setWhen(System.currentTimeMillis())
                       .setAutoCancel(true)
                       .setOnlyAlertOnce(true)
                       .setDefaults(Notification.DEFAULT_LIGHTS)
                       .setVibrate(new long[]{0L,50L,30L,50L,70L,50L,30L,50L})
                       .setContentIntent(createPendingServiceIntent(
                            service,
                            BrirotoService.getServiceNotificationIntent(service),
                            actionRequestCode));

                setTitle(title);
                setDetailText(message);

                getNotificationManager().notify(notificationId, builder.build());
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
        }
    }

    /**
     * Through inheritance, the unqualified Builder and WearableExtender refer to
     * NotificationCompat's nested classes. The field initializers run on construction, so service
     * must already be set.
     */
    private class BaseNotification extends NotificationCompat
    {
        /**
         * Post-increment gives each instance the current counter and then advances it; with a seed
         * of 1000 the ids are 1000, 1001 and so on.
         */
        protected final int notificationId = notificationIdCounter++;
        protected final Builder builder = new Builder(service);

        public BaseNotification()
        {
        }

        /**
         * Only cancels the posted notification; callers clear their own field afterwards.
         */
        public void remove()
        {
            getNotificationManager().cancel(notificationId);
        }

        protected void setTitle(String title)
        {
            builder.setContentTitle(title);
        }

        protected void setDetailText(String details)
        {
            builder.setContentText(details);
        }
    }

    /**
     * Posts through NotificationManagerCompat; local-only keeps it from being bridged to other
     * devices, and it clears itself when tapped.
     */
    private class BrirotoReceivedNotification extends BaseNotification
    {
        private BrirotoReceivedNotification(GUserTicket ticket)
        {
            Intent i = BrirotoService.getServiceNotificationIntent(service);
            PendingIntent pi = createPendingServiceIntent(service, i, REQUEST_CODE_BRIROTO_RECEIVED);

            builder.setContentTitle(ticket.getUser().getNickname())
                    .setContentText(service.getString(R.string.briroto_was_received))
                    .setLocalOnly(true)
                    .setAutoCancel(true)
                    .setContentIntent(pi)
                    .setSmallIcon(R.drawable.notification_received);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

            notificationManager.notify(notificationId, builder.build());
        }
    }

    private class GroupInviteNotification extends SimpleNotification
    {
        private GroupInviteNotification()
        {
            super(service.getString(R.string.group_invitation_was_received),
                    service.getString(R.string.click_to_view),
                    REQUEST_CODE_GROUP_INVITE);
        }
    }

    /**
     * Posted only for tickets with a non-empty id; it listens to its ticket so it can cancel
     * itself. Its tap and dismiss intents carry action strings holding the ticket id and
     * notification id, so the service can tell which ticket and which notification the intent
     * concerns.
     */
    private class ArrivedNotification extends BaseNotification implements GEventListener
    {
        private ArrivedNotification(GTicket ticket, long timeStamp)
        {
            try
            {
                String id = ticket.getId();
                if (!Helpers.isEmpty(id))
                {
                    ticket.addListener(this);

                    String ticker = (String)service.getText(R.string.arrived_at_destination);
                    int icon = resourceGateway.getDrawable(10);

                    builder.setTicker(ticker)
                           .setSmallIcon(icon)
                           .setWhen(timeStamp)
                           .setAutoCancel(true)
                           .setOnlyAlertOnce(true)
                           .setDefaults(Notification.DEFAULT_LIGHTS)
                           .setVibrate(new long[]{0L,50L,30L,50L,70L,50L,30L,50L});

                    // For ticket id t1 and notificationId 42 this gives
                    // {"ACTION_KEY":"expire","tid":"t1","nid":42}, where the first key is the
                    // value of BrirotoService.ACTION_KEY. Because actions differ per ticket and
                    // notification, FLAG_CANCEL_CURRENT does not cancel another notification's
                    // intents even though they share a request code.
                    String expireBookmark = "{\"" + BrirotoService.ACTION_KEY + "\":\"expire\",\"tid\":\"" + id + "\",\"nid\":" + notificationId + "}";
                    Intent expireIntent = new Intent(service, BrirotoService.class);
                    expireIntent.setAction(expireBookmark);

                    builder.setContentIntent(createPendingServiceIntent(
                        service,
                        expireIntent,
                        REQUEST_CODE_ARRIVED
                    ));

                    String cancelBookmark = "{\"" + BrirotoService.ACTION_KEY + "\":\"clear\",\"tid\":\"" + id + "\",\"nid\":" + notificationId + "}";
                    Intent cancelIntent = new Intent(service, BrirotoService.class);
                    cancelIntent.setAction(cancelBookmark);

                    // The dismiss intent differs from the tap intent only by its action, which is
                    // enough for the two pending intents to exist side by side under
                    // REQUEST_CODE_ARRIVED.
                    builder.setDeleteIntent(
                        createPendingServiceIntent(
                            service,
                            cancelIntent,
                            REQUEST_CODE_ARRIVED
                        )
                    );
                    setTitle(ticker);
                    setDetailText(service.getString(R.string.click_to_expire));

                    getNotificationManager().notify(notificationId, builder.build());
                }
            }
            catch (Exception e)
            {
                Debug.ex(e, false);
            }
        }

        /**
         * On state 4 with bit 2 set it detaches from the ticket in event and cancels itself; any
         * failure, including a failed cast, is ignored.
         */
        @Override
        public void eventsOccurred(GBriroto briroto, int state, int type, Object event)
        {
            if (4 == state && ((type & 2) != 0))
            {
                try
                {
                    ((GTicket)event).removeListener(this);
                    remove();
                }
                catch (Throwable e)
                {
                }
            }
        }
    }

    /**
     * Request notification with a reply action that is attached through a WearableExtender, so the
     * action and background apply to wearable displays. The reply intent's request code is the
     * counter's value after this object took its id, which is notificationId + 1.
     */
    private class RequestNotification extends BaseNotification
    {
        private RequestNotification(GUserTicket ticket)
        {
            GTicketPrivate tp = (GTicketPrivate)ticket.getTicket();
            Intent viewIntent = BrirotoService.getServiceNotificationIntent(service);
            PendingIntent viewPendingIntent = createPendingServiceIntent(service, viewIntent, REQUEST_CODE_REQUEST);

            builder.setContentTitle(ticket.getUser().getNickname())
                    .setContentText(service.getString(R.string.request_was_received))
                    .setContentIntent(viewPendingIntent)
                    .setSmallIcon(R.drawable.notification_received);

            // Create an intent for the reply action
            Intent replyIntent = BrirotoService.getServiceRequestIntent(service, tp);
            PendingIntent replyPendingIntent =
                    PendingIntent.getService(service, notificationIdCounter, replyIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT);

            // Create the reply action
            NotificationCompat.Action action =
                    new NotificationCompat.Action.Builder(R.drawable.glogo_v2,
                            service.getString(R.string.reply_with_a_briroto), replyPendingIntent)
                            .build();

            // Decodes the background from resources each time a request notification is built;
            // extend writes the action and background into builder, so it must run before build.
            WearableExtender withAction = new WearableExtender()
                    .addAction(action)
                    .setBackground(BitmapFactory.decodeResource(service.getResources(),
                            R.drawable.bg_wru));


            withAction.extend(builder);

            NotificationManagerCompat notificationManager = NotificationManagerCompat.from(service);

            notificationManager.notify(notificationId, builder.build());
        }
    }
}
