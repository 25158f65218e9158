/*
 * A mutable card type model. It holds plain id, name, category and description fields plus
 * notification primitives, kept both in insertion order in a vector and in a hashtable keyed by
 * each notification's "type" string. addNotification and clearNotifications always update both
 * collections together, so the list and the index stay in step.
 */
package com.briroto.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;

class CardType implements GCardTypePrivate {
    public CardType() {
        _notifications = new GVector<>();
        _notificationsById = new GHashtable<>();
    }

    @Override
    public String getId() {
        return _id;
    }

    @Override
    public String getName() {
        return _name;
    }

    @Override
    public String getCategory() {
        return _category;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    @Override
    public GArray<GPrimitive> getNotifications() {
        // Returns the internal vector itself, so callers see later additions and clears.
        return _notifications;
    }

    @Override
    public GPrimitive findNotificationByType(String type) {
        // Lookup goes through the index, which holds exactly the notifications accepted by
        // addNotification.
        return _notificationsById.get(type);
    }

    @Override
    public void setId(String id) {
        _id = id;
    }

    @Override
    public void setName(String name) {
        _name = name;
    }

    @Override
    public void setCategory(String category) {
        _category = category;
    }

    @Override
    public void setDescription(String description) {
        _description = description;
    }

    @Override
    public void clearNotifications() {
        // Both collections are cleared together; clearing only one would leave the list and the
        // lookup out of step.
        _notifications.removeAllElements();
        _notificationsById.clear();
    }

    @Override
    public void addNotification(GPrimitive notification) {
        String type = notification.getString(Helpers.staticString("type"));
        // A notification with a missing or empty type is dropped, and a later one with a type
        // already present is ignored, so the first one wins. Example: adding {type:"a"},
        // {type:"a"} and {type:""} leaves one entry.
        if (!(Helpers.isEmpty(type) || _notificationsById.containsKey(type))) {
            _notifications.addElement(notification);
            _notificationsById.put(type, notification);
        }
    }

    private String _id;
    private String _name;
    private String _category;
    private String _description;
    private GVector<GPrimitive>                 _notifications;
    private GHashtable<String, GPrimitive>      _notificationsById;
}
