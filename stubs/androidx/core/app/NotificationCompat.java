// Stand-in for androidx.core.app.NotificationCompat: its Builder is the app's
// notification.NotificationBuilder, typed for chained calls.
package androidx.core.app;

import android.content.Context;
import android.graphics.Bitmap;

import notification.NotificationBuilder;

public class NotificationCompat {

    public static class Builder extends NotificationBuilder {
        public Builder(Context context, String channelId) {
            super(context, channelId);
        }

        @Override
        public Builder setLargeIcon(Bitmap bitmap) {
            super.setLargeIcon(bitmap);
            return this;
        }

        @Override
        public Builder setSmallIcon(int icon) {
            super.setSmallIcon(icon);
            return this;
        }

        @Override
        public Builder setContentTitle(CharSequence title) {
            super.setContentTitle(title);
            return this;
        }

        @Override
        public Builder setContentText(CharSequence text) {
            super.setContentText(text);
            return this;
        }
    }
}
