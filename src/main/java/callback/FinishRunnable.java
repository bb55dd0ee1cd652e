/*
 * Winds down a generator service after its worker stops. It casts service to the class chosen by
 * kind, reports the message in that service's way, then removes the foreground state and stops the
 * service. Kinds other than 0, 2 and 3 do nothing. showMessage gates only the toast for kinds 0
 * and 2; for kind 3 it decides whether the notification stays.
 */
package callback;

import android.app.Service;
import android.content.Intent;
import android.widget.Toast;

import com.jm.android.frequencygenerator.MultiToneService;
import com.jm.android.frequencygenerator.PlayService;
import com.jm.android.frequencygenerator.ProgrammerService;

/**
 * End of a generator service's playback, posted to the main thread by the service once its worker
 * has stopped. kind selects the service: 0 MultiToneService, 2 PlayService, 3 ProgrammerService.
 */
public final class FinishRunnable implements Runnable {
    public final Service service;
    public final boolean showMessage;
    public final String message;
    public final int kind;

    public FinishRunnable(Service service, boolean showMessage, String message, int kind) {
        this.service = service;
        this.showMessage = showMessage;
        this.message = message;
        this.kind = kind;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0: {
            MultiToneService multiToneService = (MultiToneService) service;
            if (showMessage && message != null && message.length() > 0) {
                Toast.makeText(multiToneService, message, Toast.LENGTH_LONG).show();
            }
            multiToneService.stopForeground(true);
            multiToneService.stopSelf();
            return;
        }
        case 2: {
            PlayService playService = (PlayService) service;
            // An empty message means a normal end; anything else is an error text.
            if (showMessage && message != null && message.length() > 0) {
                Toast.makeText(playService, message, Toast.LENGTH_LONG).show();
            }
            // The broadcast goes out on every end, with an empty message too, and setPackage
            // limits delivery to this app's own receivers.
            Intent intent = new Intent("com.jm.android.frequencygenerator.action.PLAY_FINISHED");
            intent.putExtra("extra_message", message);
            intent.setPackage(playService.getPackageName());
            playService.sendBroadcast(intent);
            // stopForeground(true) also removes the notification before stopSelf ends the service.
            playService.stopForeground(true);
            playService.stopSelf();
            return;
        }
        case 3: {
            // ProgrammerService: an error text is broadcast to the app; showMessage keeps the
            // notification so the error can be seen.
            ProgrammerService programmerService = (ProgrammerService) service;
            if (message != null && message.length() > 0) {
                // The error is broadcast whatever showMessage says.
                programmerService.broadcastMessage(message, 3);
            }
            programmerService.stopForeground(!showMessage);
            programmerService.stopSelf();
            return;
        }
        }
    }
}
