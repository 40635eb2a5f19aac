/*
 * Delivers app-wide events through one shared relay; each subscriber filters the stream by class.
 */
package com.cynovik.guide.util;

import com.jakewharton.rxrelay2.PublishRelay;
import com.jakewharton.rxrelay2.Relay;

import io.reactivex.Observable;

/**
 * App-wide events: whatever is posted reaches the current subscribers for its type.
 */
public class EventBus {

    private static final EventBus sInstance = new EventBus();

    /**
     * A PublishRelay replays nothing, so subscribers see only later posts; serialization makes
     * posts from several threads arrive one at a time.
     */
    private final Relay<Object> mRelay = PublishRelay.create().toSerialized();

    public static EventBus getInstance() {
        return sInstance;
    }

    private EventBus() {
    }

    public void post(Object event) {
        mRelay.accept(event);
    }

    public <T> Observable<T> subscribeFor(Class<T> type) {
        return mRelay.ofType(type);
    }
}
