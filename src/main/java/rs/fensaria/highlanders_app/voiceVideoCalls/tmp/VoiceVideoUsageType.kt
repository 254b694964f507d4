/*
 * Direction of a call: received by the device or placed from it.
 */
package rs.fensaria.highlanders_app.voiceVideoCalls.tmp

enum class VoiceVideoUsageType { INCOMING, OUTGOING }
