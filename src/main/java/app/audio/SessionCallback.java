/*
 * MediaSession callback with no overrides, so every event gets the base class behavior.
 */
package app.audio;

import android.media.session.MediaSession;

public final class SessionCallback extends MediaSession.Callback
{

    public SessionCallback()
    {

    }
}
