/*
 * Keeps one organization's agents in memory and changes them through server calls. Each public
 * action checks that start has run, then hands a call object and a private listener task to the
 * tracking manager's request manager. The task routes complete or failed back to a protected
 * callback here. Successful list, create, name, roles and tags results go through mergeInAgents,
 * which keeps the agent objects already held and merges the new data into them. The index is then
 * updated, each agent's user account is registered and listeners get an event. start must run
 * before any other method, and stop drops the list and the index.
 */
package com.briroto.enroute.android.lib;

import com.briroto.android.core.GArray;
import com.briroto.android.core.GDrawable;
import com.briroto.android.core.GPrimitive;
import com.briroto.android.hal.GDrawablePrivate;
import com.briroto.android.hal.GHashtable;
import com.briroto.android.hal.GVector;
import com.briroto.android.hal.Helpers;
import com.briroto.android.lib.GBrirotoPrivate;
import com.briroto.android.lib.GImagePrivate;
import com.briroto.android.lib.GUserManagerPrivate;
import com.briroto.android.lib.GUserPrivate;
import com.briroto.android.lib.LibFactory;
import com.briroto.android.toolbox.listener.CommonSource;
import com.briroto.android.toolbox.listener.GListener;
import com.briroto.android.toolbox.listener.GSource;
import com.briroto.enroute.android.api.GAgent;
import com.briroto.enroute.android.api.GEnRouteManager;
import com.briroto.enroute.android.api.GOrganization;

class AgentManager implements GAgentManagerPrivate
{
    /**
     * Set in start and cleared in stop. It supplies the request manager, the handler and the
     * Briroto instance that every call and user registration uses.
     */
    private GTrackingManagerPrivate _trackingManager;
    private GOrganization _organization;
    private boolean _started;
    /**
     * The list that getAgents returns. A full load or stop replaces it with a new vector, and
     * single-agent merges append to it. A caller still holding the vector from an earlier
     * getAgents keeps the old one after a full load.
     */
    private GVector<GAgent> _agents           = new GVector<GAgent>();
    /**
     * Maps agent id to agent object. mergeInAgents uses it to find the object already held for an
     * incoming id, so the data is merged into that object instead of keeping a second copy.
     * updateAgentsIndex fills it and only stop empties it.
     */
    private GHashtable<Long, GAgent> _agentsIndex = new GHashtable<Long, GAgent>();
    /**
     * Built in start; the listener methods and every event sent from here go through it, so they
     * need start to have run.
     */
    private GSource _commonSource;

    /**
     * Passes the server result, cast to a vector of agents, to agentsLoaded, or passes the reason
     * to agentsFailedToLoad.
     */
    private class AgentListTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentListTask(AgentManager agentManager)
        {
            // Inside these task classes this name resolves to the _trackingManager field the task
            // inherits from ApiListenerBase. The line copies the manager's reference onto the task
            // and leaves the manager's own field unchanged.
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentsLoaded((GVector<GAgent>)result);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentsFailedToLoad(reason);
        }
    }

    private class AgentCreateTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentCreateTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.newAgentCreated((GAgent)result);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.newAgentFailedToCreate(reason);
        }
    }

    private class AgentUpdateNameTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateNameTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentNameUpdated((GAgent)result);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentNameUpdateFailed(reason);
        }
    }

    /**
     * The agent is read from extra, not result, because AgentUpdatePasswordCall passes the raw
     * response body as result and the original agent as extra.
     */
    private class AgentUpdatePasswordTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdatePasswordTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentPasswordUpdated((GAgent)extra);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentPasswordUpdateFailed(reason);
        }
    }

    /**
     * Same pattern as the password task: AgentUpdateAvatarCall puts the response body in result
     * and the agent that was passed in into extra.
     */
    private class AgentUpdateAvatarTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateAvatarTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentAvatarUpdated((GAgent)extra);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentAvatarUpdateFailed(reason);
        }
    }

    private class AgentUpdateRolesTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateRolesTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentRolesUpdated((GAgent)result);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentRolesUpdateFailed(reason);
        }
    }

    private class AgentUpdateTagsTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentUpdateTagsTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentTagsUpdated((GAgent)result);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentTagsUpdateFailed(reason);
        }
    }

    private class AgentDeleteTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentDeleteTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentDeleted((GAgent) result);
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentDeleteFailed(reason);
        }
    }

    /**
     * The result is ignored; success only reaches an empty callback.
     */
    private class AgentFeedbackSubmissionTask extends ApiCall.ApiListenerBase
    {
        private AgentManager _agentManager;

        public AgentFeedbackSubmissionTask(AgentManager agentManager)
        {
            _trackingManager = agentManager._trackingManager;
            _agentManager = agentManager;
        }

        @Override
        public void complete(Object result, Object extra)
        {
            _agentManager.agentFeedbackSubmitted();
        }

        @Override
        public void failed(String reason)
        {
            _agentManager.agentFeedbackSubmissionFailed(reason);
        }
    }

    public AgentManager()
    {
    }

    // GAgentManager Start/Stop
    //------------------------
    public boolean start(GEnRouteManager trackingManager, GOrganization organization)
    {
        // Remember our tracking manager
        _trackingManager = (GTrackingManagerPrivate)trackingManager;

        // Remember organization
        _organization = organization;

        // Build our source
        _commonSource = new CommonSource(StaticStrings.str("AgentManager"), _trackingManager.getHandler());

        // Mark as started
        _started = true;

        // start never returns false. Calling it again builds a fresh CommonSource, so listeners
        // added to the previous source are no longer reached.
        return true;
    }

    /**
     * Drops the tracking manager, the organization and the listener source along with the cached
     * agents. start must run again before refresh, the agent actions or the listener methods are
     * used.
     */
    public void stop()
    {
        // Reset our local state
        _started = false;

        // Release all references
        _agentsIndex.clear();
        // After stop, getAgents returns an empty list until the next load.
        _agents = new GVector<GAgent>();
        _trackingManager = null;
        _organization = null;
        _commonSource = null;
    }

    // GAgentManager Properties
    //------------------------
    public boolean isStarted()
    {
        return _started;
    }

    // GAgentManager Control
    //------------------------

    public void refresh()
    {
        // Quit early if we're not active
        if (!isStarted() || (_organization == null))
        {
            // Without an organization there is nothing to ask for, because loadAgents sends
            // _organization in the AgentListCall.
            return;
        }

        // Load the agents again
        loadAgents();
    }

    // GAgentManager Methods
    //------------------------
    public GArray<GAgent> getAgents()
    {
        // Returns the live list itself, so its contents change as merges append to it. A full load
        // or stop swaps it for another vector.
        return _agents;
    }

    /**
     * Nothing is added locally until the server answers. newAgentCreated then merges the returned
     * agent and sends a list-change event, followed by a created event.
     */
    public void createAgent(String username, String name, String password)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentCreateCall(username, name, password, new AgentCreateTask(Helpers.wrapThis(this))));
    }

    /**
     * The agent's id goes into the call URL, so agent must be non-null. On success the server's
     * copy is merged by id into the object already held, and an updated event follows.
     */
    public void updateAgentName(GAgent agent, String name)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentUpdateNameCall(agent, name, new AgentUpdateNameTask(Helpers.wrapThis(this))));
    }

    /**
     * On success nothing is merged. The callback gets back the same agent object that was passed
     * in and only sends an updated event.
     */
    public void updateAgentPassword(GAgent agent, String password)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentUpdatePasswordCall(agent, password, new AgentUpdatePasswordTask(Helpers.wrapThis(this))));
    }

    public void updateAgentAvatar(GAgent agent, GDrawable avatar)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Make sure parameters are valid before submitting the call
        // 'compress' is needed when the avatar has no byte buffer yet
        if ((agent == null) || (avatar == null) || ((((GDrawablePrivate)avatar).getBuffer() == null) && !((GDrawablePrivate)avatar).compress()))
        {
            // Returns with no event when either argument is null, or when the image has no bytes
            // and compress fails. Short-circuit evaluation means compress runs only when getBuffer
            // is null. AgentUpdateAvatarCall later sends getBuffer and getLength as the request
            // body.
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentUpdateAvatarCall(agent, avatar, new AgentUpdateAvatarTask(Helpers.wrapThis(this))));
    }

    public void updateAgentRoles(GAgent agent, GArray<String> roles)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentUpdateRolesCall(agent, roles, new AgentUpdateRolesTask(Helpers.wrapThis(this))));
    }

    public void updateAgentTags(GAgent agent, GArray<String> tags)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentUpdateTagsCall(agent, tags, new AgentUpdateTagsTask(Helpers.wrapThis(this))));
    }

    /**
     * Removes the agent from the list and notifies listeners before the server answers. The index
     * entry stays, so findAgentById can still return the agent. On success agentDeleted sends a
     * second list-change event. On failure nothing is put back until a refresh reloads the list.
     */
    public void deleteAgent(GAgent agent)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Remove agent from the list
        _agents.removeElement(agent);

        // Notify listeners
        agentsChanged();

        // Submit call
        _trackingManager.getRequestManager().invokeCall(new AgentDeleteCall(agent, new AgentDeleteTask(Helpers.wrapThis(this))));
    }

    /**
     * The success and failure callbacks are both empty, so the caller gets no event either way.
     */
    public void submitAgentFeedback(GPrimitive feedback)
    {
        // Quit early if we're not active
        if (!isStarted())
        {
            return;
        }

        // Invoke call
        _trackingManager.getRequestManager().invokeCall(new AgentFeedbackSubmissionCall(feedback, new AgentFeedbackSubmissionTask(Helpers.wrapThis(this))));
    }

    /**
     * Boxing to Long makes the call choose the private Long overload, so this method does not call
     * itself.
     */
    public GAgent findAgentById(long id)
    {
        return findAgentById(Long.valueOf(id));
    }

    // GEventSource Methods
    //------------------------
    public boolean addListener(GListener listener)
    {
        return _commonSource.addListener(listener);
    }

    public boolean removeListener(GListener listener)
    {
        return _commonSource.removeListener(listener);
    }
    
    public GArray<GListener> getListeners()
    {
        return _commonSource.getListeners();
    }

    // GEventSink Methods
    //------------------------
    public void eventsOccurred(GSource source, int subscribedEvents, int eventsOccurred, Object extra1, Object extra2)
    {
        // Every event this class raises passes through here with this object as the source and is
        // handed to the common source built in start.
        _commonSource.eventsOccurred(source, subscribedEvents, eventsOccurred, extra1, extra2);
    }

    private void loadAgents()
    {
        // AgentListTask hands the result to agentsLoaded, which replaces the whole list.
        // agentsFailedToLoad is empty, so on failure the old list stays and no event is sent.
        _trackingManager.getRequestManager().invokeCall(new AgentListCall(_organization, new AgentListTask(Helpers.wrapThis(this))));
    }

    /**
     * The vector named toRemove is in fact the new list. It gets merged existing objects and new
     * agents in response order, then becomes _agents, so agents missing from the response leave
     * the list. Example: held [A id 1, B id 2] and response [id 1, id 3] give [A with the new
     * data, new agent 3], and B is gone.
     */
    private void replaceAgentList(GArray<GAgent> agents)
    {
        // Create list of agents
        GVector<GAgent> toRemove = new GVector<GAgent>();

        // Merge in the new set
        mergeInAgents(toRemove, agents, true);

        // Set new list
        _agents = toRemove;

        // Handle generic cleanup
        agentListUpdated();
    }

    /**
     * Merges into the current list without dropping anything: a known id updates the held object
     * in place and an unknown id is appended. Example: with [A id 1] held, incoming [id 1] leaves
     * [A] with new data, and incoming [id 5] gives [A, agent 5].
     */
    private void mergeAgentList(GArray<GAgent> agents)
    {
        // Add to current list
        mergeInAgents(_agents, agents, false);

        // Handle generic cleanup
        agentListUpdated();
    }

    /**
     * Each incoming agent is looked up by id in the index, so the result depends on
     * updateAgentsIndex having run for earlier lists. includePrevious decides whether a known
     * agent is also added to toRemove. It is true when building a fresh list. It is false when
     * toRemove is _agents itself, which already holds that object.
     */
    private void mergeInAgents(GVector<GAgent> toRemove, GArray<GAgent> agents, boolean includePrevious)
    {
        // Merge each incoming agent
        for (GAgent agent : agents)
        {
            // Attempt to locate local version
            GAgentPrivate current = (GAgentPrivate)_agentsIndex.get(agent.getId());
            if (current != null)
            {
                // Merge new data into this object
                current.merge(agent);

                // Add to set so it's kept after refresh
                if (includePrevious)
                {
                    toRemove.addElement(current);
                }
            }
            else
            {
                // Add as new agent
                toRemove.addElement(agent);
            }
        }
    }

    /**
     * The index is updated first so that the next merge can find agents that were just appended.
     * Users are registered before listeners hear of the change.
     */
    private void agentListUpdated()
    {
        // Update index
        updateAgentsIndex(_agents);

        // Register all agent accounts
        registerAgentUsers(_agents);

        // Notify external listeners
        agentsChanged();
    }

    /**
     * put keeps one entry per id, so an id already present now points to the object held in the
     * list.
     */
    private void updateAgentsIndex(GArray<GAgent> agents)
    {
        // Add agents to our index
        int count = agents.length();
        for (int i = 0; i < count; i++)
        {
            GAgent agent = agents.at(i);
            _agentsIndex.put(agent.getId(), agent);
        }
    }

    /**
     * For each agent, looks up a user by the agent's Briroto username. If findUserByUserId returns
     * null, it creates and adds a user with that id. It then asks the user manager to refresh that
     * user and attaches the shared image cache to the avatar. This runs for every agent on each
     * list update, not only for new ones.
     */
    private void registerAgentUsers(GArray<GAgent> agents)
    {
        GBrirotoPrivate briroto = (GBrirotoPrivate)_trackingManager.getBriroto();
        GUserManagerPrivate userManager = (GUserManagerPrivate)briroto.getUserManager();
        int count = agents.length();
        for (int i = 0; i < count; i++)
        {
            // Attempt to find user for this agent
            GAgent agent = agents.at(i);
            String userId = agent.getBrirotoUsername();
            GUserPrivate user = (GUserPrivate)userManager.findUserByUserId(userId);
            if (user == null)
            {
                // Create and register a new user
                user = LibFactory.createUser();
                user.setId(userId);
                userManager.addUser(user);
            }

            // Refresh the user
            userManager.refreshUser(user);

            // Ensure that the user's image is cached
            GImagePrivate image = (GImagePrivate)user.getAvatar();
            image.attachCache(briroto.getImageCache());
        }
    }

    private GAgent findAgentById(Long id)
    {
        GAgent agent = _agentsIndex.get(id);
        return agent;
    }

    // Request callbacks
    //------------------------
    protected void agentsLoaded(GVector<GAgent> agents)
    {
        replaceAgentList(agents);
    }

    protected void agentsFailedToLoad(String error)
    {
    }

    /**
     * Wraps the single agent in a vector so it goes down the shared merge path: index update, user
     * registration and list-change event. The created event comes after that.
     */
    protected void newAgentCreated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);
        agentCreated(agent);
    }

    protected void newAgentFailedToCreate(String error)
    {
        agentFailedToCreate(error);
    }

    protected void agentNameUpdated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);
        agentUpdated(agent);
    }

    protected void agentNameUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    /**
     * Password and avatar results are not merged, because the agent handed back is the caller's
     * own object.
     */
    protected void agentPasswordUpdated(GAgent agent)
    {
        agentUpdated(agent);
    }

    protected void agentPasswordUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentAvatarUpdated(GAgent agent)
    {
        agentUpdated(agent);
    }

    protected void agentAvatarUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentRolesUpdated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);
        agentUpdated(agent);
    }

    protected void agentRolesUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }

    protected void agentTagsUpdated(GAgent agent)
    {
        GVector<GAgent> agents = new GVector<GAgent>();
        agents.addElement(agent);
        mergeAgentList(agents);
        agentUpdated(agent);
    }

    protected void agentTagsUpdateFailed(String error)
    {
        agentFailedToUpdate(error);
    }
    
    /**
     * The list was already changed in deleteAgent; this only sends the list-change event again.
     */
    protected void agentDeleted(GAgent agent)
    {
        agentsChanged();
    }

    protected void agentDeleteFailed(String error)
    {
    }

    protected void agentFeedbackSubmitted()
    {
    }

    protected void agentFeedbackSubmissionFailed(String error)
    {
    }

    /**
     * Each notifier below sends this object as the source and a distinct single-bit event value
     * (1, 2, 4, 8 or 16), with its payload in extra1.
     */
    public void agentsChanged()
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 1, null, null);
    }

    public void agentCreated(GAgent agent)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 2, agent, null);
    }

    public void agentFailedToCreate(String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 4, reason, null);
    }

    public void agentUpdated(GAgent agent)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 8, agent, null);
    }

    public void agentFailedToUpdate(String reason)
    {
        eventsOccurred(Helpers.wrapThis(this), 3, 16, reason, null);
    }
}
