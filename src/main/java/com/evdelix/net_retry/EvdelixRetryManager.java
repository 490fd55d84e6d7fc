/*
 * Acts as the process-wide entry point for retried HTTP requests. init must run first: it opens
 * the retry database once, starts HttpImpl and re-queues every stored model. push then hands new
 * models to HttpImpl, optionally saving them first, and deleteTask removes a stored row. The two
 * retry listeners are only held here for other code to read.
 */
package com.evdelix.net_retry;

import android.content.Context;

import com.evdelix.net_retry.callback.IRetryBeforeListener;
import com.evdelix.net_retry.callback.IRetryListener;
import com.evdelix.net_retry.http.HttpImpl;

import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

public class EvdelixRetryManager {
    private static final ReentrantLock mLock = new ReentrantLock();
    private static EvdelixRetryManager INSTANCE;
    private EvdelixRetryDb mEvdelixRetryDb;
    private IRetryBeforeListener mRetryBeforeListener;
    private IRetryListener mRetryListener;

    /**
     * Creates the single instance lazily under a lock, so concurrent first calls get the same
     * object.
     */
    public static EvdelixRetryManager getInstance() {
        try {
            mLock.lock();
            if (INSTANCE == null) {
                INSTANCE = new EvdelixRetryManager();
            }
        } catch (Throwable ignored) {

        }

        mLock.unlock();
        return INSTANCE;
    }

    private EvdelixRetryManager() {
    }

    public void init(Context context) {
        init(context, null);
    }

    /**
     * Only the first call opens the database and replays stored requests; later calls just replace
     * the before-retry listener.
     */
    public void init(Context context, IRetryBeforeListener retryBeforeListener) {
        this.mRetryBeforeListener = retryBeforeListener;
        if (mEvdelixRetryDb == null) {
            this.mEvdelixRetryDb = new EvdelixRetryDb(context);
            start();
        }
    }

    private void start() {
        HttpImpl.start();
        List<EvdelixRetryModel> list = mEvdelixRetryDb.getAll();
        for (EvdelixRetryModel model : list) {
            HttpImpl.addRetryModel(model);
        }
    }

    public void deleteTask(long id) {
        mEvdelixRetryDb.delete(id);

    }

    public void setRetryBeforeListener(IRetryBeforeListener retryBeforeListener) {
        this.mRetryBeforeListener = retryBeforeListener;
    }

    public void setRetryListener(IRetryListener retryListener) {
        mRetryListener = retryListener;
    }


    public void push(EvdelixRetryModel model) {
        push(model, false);
    }

    public void push(EvdelixRetryModel model, boolean addToDb) {
        checkNull();
        if (model.isDestroy()) {
            return;
        }
        // Saving before queueing gives the model its row id before HttpImpl sees it.
        if (addToDb) {
            mEvdelixRetryDb.add(model);
        }

        HttpImpl.addRetryModel(model);

    }

    /**
     * push rejects every model until init has run, even when addToDb is false.
     */
    private void checkNull() {
        if (mEvdelixRetryDb == null) {
            throw new NullPointerException("未调用init");
        }
    }

    public IRetryBeforeListener getRetryBeforeListener() {
        return mRetryBeforeListener;
    }

    public IRetryListener getRetryListener() {
        return mRetryListener;
    }
}
