/*
 * Runs one service job, chosen by kind, with target cast to the matching service. For kind 4, the
 * steps must run in order. First it makes sure the shared channel arrays exist and zeroes them.
 * Then it renders, normalizes, and plays and saves, and finally it reports the result string.
 */
package tasks;

import com.jm.android.frequencygenerator.App;
import com.jm.android.frequencygenerator.ProgrammerService;

import app.audio.SampleBuffer;

/**
 * A service's worker, chosen by kind. Kind 4: ProgrammerService renders the handed program
 * (ProgrammerService.commandCache) into its track, normalizes it, plays and optionally saves it,
 * then finishes the run.
 */
public final class ProgramRunnable implements Runnable {
    public final int kind;
    public final Object target;

    public ProgramRunnable(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        switch (kind) {
            case 4: {
                ProgrammerService service = (ProgrammerService) target;
                SampleBuffer track = ProgrammerService.track;
                String result;
                try {
                    // The channel arrays are reused across runs and cleared before each render,
                    // as the activity's task does.
                    if (App.leftChannel == null || App.rightChannel == null) track.allocate();
                    track.lastIndex = 0;
                    for (int i = 0; i < App.leftChannel.length; i++) {
                        App.leftChannel[i] = 0;
                        App.rightChannel[i] = 0;
                    }
                    service.renderCommands(track, ProgrammerService.commandCache);
                    track.normalize();
                    result = service.playAndSave(track);
                } catch (Error | RuntimeException e) {
                    service.finishRun(e.getMessage(), true);
                    return;
                }
                // playAndSave has already finished the run when the file could not be created.
                if (ProgrammerService.running) service.finishRun(result, result.length() > 0);
                break;
            }
        }
    }
}
