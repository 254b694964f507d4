/*
 * Classify strings by substring: each check is true only when the string is non-blank and contains
 * audio, image or video.
 */
package rs.fensaria.highlanders_app.utility.cache

fun String.isAudioType(): Boolean {
    return this.isNotBlank() && this.contains("audio")
}

fun String.isPictureType(): Boolean {
    return this.isNotBlank() && this.contains("image")
}

fun String.isVideoType(): Boolean {
    return this.isNotBlank() && this.contains("video")
}
