/*
 * Stand-in for rm.com.audiowave.OnProgressListener (AudioWave library): told when the user drags
 * the wave's progress, and when the progress changes, in percent.
 */
package rm.com.audiowave;

public interface OnProgressListener {

    void onStartTracking(float progress);

    void onStopTracking(float progress);

    void onProgressChanged(float progress, boolean byUser);
}
