/*
 * Builds an en-route task from server data and holds its state, destination ticket, operation and
 * metadata. The constructor works out the state from which keys are present: 1 by default, 3 once
 * a start time or operation exists, and 5 when a completion time exists, which overrides the
 * others. merge later refreshes the fields that can change from another task, while the id and
 * ticket stay as first parsed.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.api.GInvite;
import com.briroto.android.api.GPlace;
import com.briroto.android.api.GTicket;
import com.briroto.android.api.BrirotoFactory;
import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GOperation;
import com.briroto.enroute.android.api.GTask;

class Task implements GTaskPrivate
{
    public Task(GPrimitive data)
    {
        _state = 1;

        _id = data.getLong(StaticStrings.str("_id"));
        _description = data.getString(StaticStrings.str("description"));
        _startTime = -1;
        if (data.hasKey(StaticStrings.str("start_time")))
        {
            _startTime = data.getLong(StaticStrings.str("start_time"));
            _state = 3;
        }

        GPrimitive opData = data.get(StaticStrings.str("operation"));
        if (opData != null)
        {
            // An operation marks the task as started even when there is no start_time.
            _state = 3;
            _operation = new Operation(opData);
        }

        _completionTime = -1;
        if (data.hasKey(StaticStrings.str("completed_time")))
        {
            _completionTime = data.getLong(StaticStrings.str("completed_time"));
            // This is set last, so a completion time takes priority over a start time and an
            // operation.
            _state = 5;
        }

        _dueTime = data.getLong(StaticStrings.str("due_time"));

        // Set up destination ticket
        GPlace destination = null;
        GPrimitive destData = data.get(StaticStrings.str("destination"));
        if (destData != null)
        {
            // Without destination data the ticket has a null destination, and the stage manager
            // then sets no arrival geofence for this task.
            destination = BrirotoFactory.createPlace(
                    destData.getDouble(StaticStrings.str("lat")),
                    destData.getDouble(StaticStrings.str("lng")),
                    destData.getString(StaticStrings.str("name")));
        }
        _ticket = BrirotoFactory.createTicket(3600000, null, destination);
        GPrimitive recsData = data.get(StaticStrings.str("recipients"));
        if (recsData != null)
        {
            for (GPrimitive recData : recsData.getArray())
            {
                // Each recipient becomes an invite that carries only its address, and any invite
                // the factory returns as null is skipped.
                GInvite invite = BrirotoFactory.createInvite(
                        0, 
                        null, 
                        recData.getString(StaticStrings.str("address")));
                if (invite != null)
                {
                    _ticket.addInvite(invite);
                }
            }
        }

        // Metadata is copied into the task's own vector, which stays empty when the key is absent.
        _metadata = new GVector<GPrimitive>();
        GPrimitive meta = data.get(StaticStrings.str("metadata"));
        if (meta != null)
        {
            GArray<GPrimitive> values = meta.getArray();
            for (GPrimitive value : values)
            {
                _metadata.addElement(value);
            }
        }
    }

    @Override
    public void merge(GTask source)
    {
        // Only state, description, due time, metadata and operation are merged; the id, ticket,
        // start time and completion time keep their parsed values.
        _state = source.getState();
        _description = source.getDescription();
        _dueTime = source.getDueTime();

        // Metadata is replaced, not appended to.
        _metadata.removeAllElements();
        for (GPrimitive value : source.getMetadata())
        {
            _metadata.addElement(value);
        }

        GOperation sourceOperation = source.getOperation(); 
        // When the source has no operation, the existing one is kept. Otherwise the source is
        // merged into this task's Operation, which is first created empty if it is missing.
        if (sourceOperation != null)
        {
            if (_operation == null)
            {
                _operation = new Operation();
            }
            GOperationPrivate privateOperation = (GOperationPrivate)_operation;
            privateOperation.merge(source.getOperation());
        }

    }

    @Override
    public int getState()
    {
        return _state;
    }

    @Override
    public long getId()
    {
        return _id;
    }

    @Override
    public GOperation getOperation()
    {
        return _operation;
    }

    @Override
    public String getDescription()
    {
        return _description;
    }

    @Override
    public long getDueTime()
    {
        return _dueTime;
    }

    @Override
    public GTicket getTicket()
    {
        return _ticket;
    }

    @Override
    public GArray<GPrimitive> getMetadata()
    {
        // Returns the internal vector itself, so callers holding it see changes made by merge.
        return _metadata;
    }

    @Override
    public void setState(int state)
    {
        _state = state;
    }

    @Override
    public void setOperation(GOperation operation)
    {
        _operation = operation;
    }

    private int _state;
    private long _id;
    private long _dueTime;
    private long _startTime;
    private long _completionTime;
    private String _description;
    private GTicket _ticket;
    private GOperation _operation;
    private GVector<GPrimitive> _metadata;    
}
