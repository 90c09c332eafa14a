package unnamed;

/**
 * The report of the environment a crash log is made in: the platform of the
 * phone and the reason of the log, sent with a batch of metrics.
 */
final class EnvironmentEvent {

    /** The phone's platform, as the metrics report it. */
    String platform;

    /** Why the log is made, as the metrics report it (the log itself records it). */
    String reason;

    /**
     * Puts the platform into the batch and hands the batch to the metrics.
     */
    final void send(MetricBatch batch) {
        if (platform != null) {
            batch.setValue(MetricKey.DEVICE_MODEL, platform);
        }
        MetricsManager.getInstance().applyBatch(batch);
    }
}
