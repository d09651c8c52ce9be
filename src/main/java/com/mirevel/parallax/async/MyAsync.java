/*
 * Base for background tasks that yield a Boolean, which AsyncTask hands on the main thread to the
 * single listener; setListener must be called before the task finishes, since onPostExecute calls
 * the listener without a check.
 */
package com.mirevel.parallax.async;

import android.os.AsyncTask;

public abstract class MyAsync extends AsyncTask<Void, Void, Boolean>
{
    public interface MyAsyncInterface
    {
        void onAsyncFinished(boolean success);
    }

    private MyAsyncInterface listener;

    public MyAsync setListener(MyAsyncInterface listener)
    {
        this.listener = listener;
        return this;
    }

    @Override
    protected void onPostExecute(Boolean success)
    {
        listener.onAsyncFinished(success);
    }
}
