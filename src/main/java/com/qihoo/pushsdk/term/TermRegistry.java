/*
 * Keeps the active terms and, apart from them, the removed terms whose unbind the server has not
 * yet acknowledged; both maps are keyed by app id and guarded by the registry's lock. Listener
 * calls are made after the lock is released, using snapshots taken under it. On connect, every
 * term not bound is sent for binding and all removed terms for unbinding. On disconnect, every
 * active term is marked unbound so that the next connect binds it again.
 */
package com.qihoo.pushsdk.term;

import android.content.Context;

import com.qihoo.pushsdk.message.PushMessage;

import java.util.HashMap;
import java.util.Map;

/**
 * The registered terms, and the removed ones until the server has acknowledged their unbind.
 * Each connect binds every unbound term and unbinds the removed ones again.
 */
public class TermRegistry {
    private static TermRegistry instance;
    private final Map<String, PushTerm> terms = new HashMap<String, PushTerm>();
    private final Map<String, PushTerm> removed = new HashMap<String, PushTerm>();
    private TermListener listener;
    /**
     * Set by onConnected and cleared by onDisconnected; register reads it to choose between
     * binding at once and asking for a reconnect.
     */
    private boolean connected;

    public static synchronized TermRegistry getInstance(Context context) {
        if (instance == null) {
            instance = new TermRegistry();
        }
        return instance;
    }

    public void setListener(TermListener listener) {
        this.listener = listener;
    }

    public synchronized PushTerm getTerm(String appId) {
        PushTerm term = terms.get(appId);
        return term != null ? term : removed.get(appId);
    }

    public void register(PushTerm term) {
        boolean bindNow;
        synchronized (this) {
            // Registering an app id again takes it out of the removed map, so a late UNBIND-ACK no
            // longer affects it, and replaces any earlier term with that id.
            removed.remove(term.getAppId());
            terms.put(term.getAppId(), term);
            bindNow = connected;
        }
        if (bindNow) {
            listener.onTermNeedBind(term);
        } else {
            listener.checkAndRebind(term);
        }
    }

    public void unregister(String appId) {
        PushTerm term;
        synchronized (this) {
            term = terms.remove(appId);
            // Unknown or already removed app ids are ignored without calling the listener.
            if (term == null) {
                return;
            }
            removed.put(appId, term);
        }
        listener.onTermNeedUnBind(term);
    }

    public void onConnected() {
        Map<String, PushTerm> toBind = new HashMap<String, PushTerm>();
        Map<String, PushTerm> toRemove;
        synchronized (this) {
            connected = true;
            for (PushTerm term : terms.values()) {
                if (term.getRegisterState() != PushTerm.STATE_BOUND) {
                    toBind.put(term.getAppId(), term);
                }
            }
            // A copy, so the listener gets a map that later register or unregister calls do not
            // change.
            toRemove = new HashMap<String, PushTerm>(removed);
        }
        for (PushTerm term : toBind.values()) {
            listener.onTermNeedBind(term);
        }
        if (!toRemove.isEmpty()) {
            listener.onTermNeedRemove(toRemove);
        }
    }

    public synchronized void onDisconnected() {
        connected = false;
        for (PushTerm term : terms.values()) {
            term.setRegisterState(PushTerm.STATE_UNBOUND);
        }
    }

    /** A BIND-ACK binds its term; an UNBIND-ACK forgets the removed term. */
    public synchronized void onAck(PushMessage ack, boolean isBind) {
        String appId = ack.getValue("appid");
        if (isBind) {
            updateTermState(appId, true);
        } else {
            // Dropping the term from removed ends the unbind retries that each connect would
            // otherwise repeat.
            PushTerm term = removed.remove(appId);
            if (term != null) {
                term.setRegisterState(PushTerm.STATE_UNBOUND);
            }
        }
    }

    public synchronized void updateTermState(String appId, boolean bound) {
        PushTerm term = getTerm(appId);
        if (term != null) {
            term.setRegisterState(bound ? PushTerm.STATE_BOUND : PushTerm.STATE_UNBOUND);
        }
    }
}
