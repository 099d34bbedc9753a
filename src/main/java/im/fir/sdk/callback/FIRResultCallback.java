/*
 * Base class for the HTTP result callbacks passed to ApiClient. The start, finish and progress
 * hooks do nothing unless overridden; subclasses must implement failure and success.
 */
package im.fir.sdk.callback;

import com.squareup.okhttp.Request;

public abstract class FIRResultCallback
{
    public void onStart(Request request)
    {
    }

    public void onFinish()
    {
    }

    public void inProgress(float progress)
    {
    }

    public abstract void onFailure(final Request request, final Exception e);

    public abstract void onSuccess(final String string);


}
