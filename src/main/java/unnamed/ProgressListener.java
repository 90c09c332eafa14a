package unnamed;

public interface ProgressListener {
    void onProgress(int i, int i2);

    void onComplete();
}
