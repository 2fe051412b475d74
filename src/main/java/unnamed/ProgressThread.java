/*
 * Advances the popup progress of a MediaSendForm once a second for as long as the form is playing.
 * On the first pass it picks a scale from the form's total ticks and the popup maximum. Scaling by
 * 10 keeps one decimal in integer arithmetic.
 */
package unnamed;

import multime.MultiME;

public class ProgressThread extends Thread {
    private final MediaSendForm form;
    private boolean started;
    private int maxTicks;
    private boolean reverse;
    private int stepFactor;
    private int elapsedSeconds;

    static {
        MultiME.classLoaded("ec");
    }

    public ProgressThread(MediaSendForm form) {
        this.form = form;
        this.started = false;
        this.reverse = false;
        this.maxTicks = 0;
        this.stepFactor = 0;
        this.elapsedSeconds = 0;
    }

    public void run() {
        while(MediaSendForm.isPlaying(this.form)) {
            if (!this.started) {
                // Reverse mode is chosen only when there are more ticks than the popup maximum.
                if (MediaSendForm.getTotalTicks(this.form) > this.form.app.getPopup().getMax()) {
                    this.reverse = true;
                }

                if (this.reverse) {
                    // Example: 300 ticks against a maximum of 100 gives 30, so after 60 s the
                    // value is 60*10/30 = 20.
                    this.maxTicks = MediaSendForm.getTotalTicks(this.form) * 10 / this.form.app.getPopup().getMax();
                } else {
                    // Example: a maximum of 100 over 40 ticks gives 25, so after 4 s the value is
                    // 4*25/10 = 10.
                    this.stepFactor = this.form.app.getPopup().getMax() * 10 / MediaSendForm.getTotalTicks(this.form);
                }

                this.started = true;
            }

            try {
                sleep(1000L);
            } catch (InterruptedException e) {
            }

            ++this.elapsedSeconds;
            if (this.form.app.getPopup() != null) {
                // The popup is stopped only when the elapsed seconds exactly equal the total
                // ticks.
                if (this.elapsedSeconds == MediaSendForm.getTotalTicks(this.form)) {
                    this.form.app.getPopup().stopProgress();
                } else if (!this.reverse) {
                    this.form.app.getPopup().setPanelValue(this.elapsedSeconds * this.stepFactor / 10);
                } else {
                    this.form.app.getPopup().setPanelValue(this.elapsedSeconds * 10 / this.maxTicks);
                }
            }
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ec");
    }

    public static void staticSuperCleaningRoutine() {}
}
