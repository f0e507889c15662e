package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

/**
 * Stand-in for the support library's NotificationCompat under the obfuscated names that the app's
 * code names: {@code d} is the Builder and {@code c} the BigTextStyle, each a thin layer over the
 * platform's {@link Notification.Builder} and {@link Notification.BigTextStyle}.
 */
public class ab {

    /** NotificationCompat.Builder */
    public static class d {
        private final Notification.Builder builder;

        public d(Context context) {
            builder = new Notification.Builder(context);
        }

        /** setContentIntent */
        public d a(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** setSmallIcon */
        public d a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** setContentTitle */
        public d a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** setContentText */
        public d b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** setStyle */
        public d a(c style) {
            builder.setStyle(style.style);
            return this;
        }

        /** build */
        public Notification a() {
            return builder.build();
        }
    }

    /** NotificationCompat.BigTextStyle */
    public static class c {
        private final Notification.BigTextStyle style = new Notification.BigTextStyle();

        /** bigText */
        public c a(CharSequence text) {
            style.bigText(text);
            return this;
        }
    }
}
