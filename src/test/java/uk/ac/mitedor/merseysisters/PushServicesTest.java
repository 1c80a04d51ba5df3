/*
 * Starts the Firebase messaging and instance-ID services under Robolectric with their intent
 * actions and compares, in order, the lines they logged under the GCM tag.
 */
package uk.ac.mitedor.merseysisters;

import static org.junit.Assert.*;
import static uk.ac.mitedor.merseysisters.Fixtures.app;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class PushServicesTest {

    /**
     * Messages logged under the GCM tag, in the order ShadowLog recorded them.
     */
    private static List<String> logged() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("GCM")) lines.add(item.msg);
        return lines;
    }

    @Test
    public void aMessageLogsItsSenderDataAndNotificationBody() {
        // One custom data key, route, besides from and the notification body; the expected log
        // shows route as the only Data entry.
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "tour-sender")
                .putExtra("route", "docks").putExtra("gcm.notification.body", "New points nearby");
        Robolectric.buildService(GCMMessageService.class, message).create().startCommand(0, 1);

        assertEquals(List.of("From: tour-sender", "Data[route]:docks", "Notification Message Body: New points nearby"), logged());
    }

    @Test
    public void aDataOnlyMessageLogsNoBodyAndATokenRefreshIsLogged() {
        Intent message = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("from", "tour-sender");
        Robolectric.buildService(GCMMessageService.class, message).create().startCommand(0, 1);
        // Both services log under the same tag, so the message line and the token line end up in
        // one list, in start order.
        Robolectric.buildService(GCMInstanceService.class, new Intent("com.google.firebase.INSTANCE_ID_EVENT")).create().startCommand(0, 2);

        assertEquals(List.of("From: tour-sender", "Refreshed token"), logged());
    }
}
