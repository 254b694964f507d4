// Stand-in for Toro's im.ene.toro.media.PlaybackInfo (Toro is not served here): where a player
// resumes (window and position in ms) and its volume.
package im.ene.toro.media;

public class PlaybackInfo {

    private int resumeWindow;
    private long resumePosition;
    private VolumeInfo volumeInfo = new VolumeInfo(false, 1f);

    public PlaybackInfo() {}

    public PlaybackInfo(int resumeWindow, long resumePosition) {
        this.resumeWindow = resumeWindow;
        this.resumePosition = resumePosition;
    }

    public int getResumeWindow() {
        return resumeWindow;
    }

    public long getResumePosition() {
        return resumePosition;
    }

    public VolumeInfo getVolumeInfo() {
        return volumeInfo;
    }

    public void setVolumeInfo(VolumeInfo volumeInfo) {
        this.volumeInfo = volumeInfo;
    }
}
