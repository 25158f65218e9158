package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GVector;
import com.briroto.enroute.android.api.GAgent;

import java.util.Iterator;

/**
 * Agent record built from a server primitive; the typed fields are read once from it, and merge
 * keeps them in step with later data.
 */
class Agent implements GAgentPrivate
{
    @Override
    public GPrimitive asPrimitive()
    {
        return _primitive;
    }
    
    @Override
    public long getId()
    {
        return _id;
    }
    
    @Override
    public String getName()
    {
        return _name;
    }
    
    @Override
    public String getEmail()
    {
        return _email;
    }
    
    @Override
    public GArray<String> getRoles()
    {
        return _roles;
    }
    
    @Override
    public GArray<String> getTags()
    {
        return _tags;
    }
    
    @Override
    public String getBrirotoUsername()
    {
        return _brirotoUsername;
    }
    
    @Override
    public String getBrirotoPassword()
    {
        return _brirotoPassword;
    }
    
    @Override
    public String getBrirotoDeviceId()
    {
        return _brirotoDeviceId;
    }

    @Override
    public String getBrirotoAvatarUrl()
    {
        return _brirotoAvatarUrl;
    }
    
    @Override
    public void merge(GAgent agent)
    {
        // Merge the passed in primitive into ours
        _primitive.merge(agent.asPrimitive(), false);
        
        // Grab the fields from the agent
        GAgentPrivate agentPriv = (GAgentPrivate)agent;
        // The id is not copied, so merging an agent with another id keeps this object's id.
        _name = agentPriv.getName();
        _email = agentPriv.getEmail();

        // Roles and tags are cleared and refilled in place, so holders of the returned arrays see
        // the new contents.
        _roles.removeAllElements();
        GArray<String> roles = agentPriv.getRoles();
        for (Iterator<String> iter = roles.iterator(); iter.hasNext();) {
            _roles.addElement(iter.next());
        }
        
        _tags.removeAllElements();
        GArray<String> tags = agentPriv.getTags();
        for (Iterator<String> iter = tags.iterator(); iter.hasNext();) {
            _tags.addElement(iter.next());
        }

        _brirotoUsername = agentPriv.getBrirotoUsername();
        _brirotoDeviceId = agentPriv.getBrirotoDeviceId();
        // These are overwritten even when the other agent had no briroto block, leaving them null.
        _brirotoPassword = agentPriv.getBrirotoPassword();

        // The avatar url is taken from the other agent as well, so a null there erases one set
        // through setBrirotoAvatarUrl.
        _brirotoAvatarUrl = agentPriv.getBrirotoAvatarUrl();
    }

    @Override
    public void setBrirotoAvatarUrl(String brirotoAvatarUrl)
    {
        _brirotoAvatarUrl = brirotoAvatarUrl;
    }

    public Agent(GPrimitive primitive)
    {
        // Full update should always include the passed in primitive directly
        _primitive = primitive;

        // Grab the fields from the passed in primitive
        _id = primitive.getLong(StaticStrings.str("_id"));
        _name = primitive.getString(StaticStrings.str("name"));
        _email = primitive.getString(StaticStrings.str("email"));

        // The roles should be in an array (which we copy)
        _roles = new GVector<String>();
        GPrimitive rolesArray = primitive.get(StaticStrings.str("roles"));
        // A missing roles or tags key leaves an empty array, never null.
        if (null != rolesArray) {
            for (Iterator<GPrimitive> iter = rolesArray.getArray().iterator(); iter.hasNext();) {
                _roles.addElement(iter.next().getString());
            }
        }

        // The tags should be in an array (which we copy)
        _tags = new GVector<String>();
        GPrimitive tagsArray = primitive.get(StaticStrings.str("tags"));
        if (null != tagsArray) {
            for (Iterator<GPrimitive> iter = tagsArray.getArray().iterator(); iter.hasNext();) {
                _tags.addElement(iter.next().getString());
            }
        }

        // Grab the Briroto data, if it exists we populate the fields
        GPrimitive brirotoData = primitive.get(StaticStrings.str("briroto"));
        // Without a briroto block the username, password and device id stay null.
        if (null != brirotoData) {
            _brirotoUsername = brirotoData.getString(StaticStrings.str("username"));
            _brirotoPassword = brirotoData.getString(StaticStrings.str("password"));
            _brirotoDeviceId = brirotoData.getString(StaticStrings.str("device_id"));
        }

        // This is provided externally to the object
        _brirotoAvatarUrl = null;
    }
    
    private GPrimitive _primitive;
    private long _id;
    private String _name;
    private String _email;
    private GVector<String> _roles;
    private GVector<String> _tags;
    private String _brirotoUsername;
    private String _brirotoPassword;
    private String _brirotoDeviceId;
    private String _brirotoAvatarUrl;
}
