/*
 * Kinds of call: voice only, or with video.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls.tmp

enum class CallType { AUDIO, VIDEO }
