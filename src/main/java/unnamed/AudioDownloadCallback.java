/*
 * Success callback for the audio resource download: asks the main controller to copy audio
 * resources.
 */
package unnamed;

final class AudioDownloadCallback extends SafeTask {

    AudioDownloadCallback(String name, int priority) {
        super(name, 2);
    }

    protected final void execute() {
        MainController.getInstance();
        MainController.copyAudioResources();
    }
}
