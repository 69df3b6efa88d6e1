package com.qihoo.pushsdk.term;

import java.util.Map;

/**
 * What the registry asks of the push stack.
 */
public interface TermListener {
    /**
     * The registry calls every method here outside its lock, so a listener may call back into it.
     */
    void onTermNeedBind(PushTerm term);

    void onTermNeedUnBind(PushTerm term);

    /** Unbinds the removed terms (app id to term) that the server may still hold. */
    void onTermNeedRemove(Map map);

    /** Starts the connection when it is not working; the term is bound once it is. */
    void checkAndRebind(PushTerm term);
}
