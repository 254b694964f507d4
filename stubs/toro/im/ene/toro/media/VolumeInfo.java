// Stand-in for Toro's im.ene.toro.media.VolumeInfo (Toro is not served here).
package im.ene.toro.media;

public class VolumeInfo {

    private final boolean mute;
    private final float volume;

    public VolumeInfo(boolean mute, float volume) {
        this.mute = mute;
        this.volume = volume;
    }

    public boolean isMute() {
        return mute;
    }

    public float getVolume() {
        return volume;
    }
}
