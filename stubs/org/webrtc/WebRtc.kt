// Stand-in for the WebRTC library's classes that VoiceConnection calls (io.getstream's
// stream-webrtc-android, whose native engine, the device's audio and network stack, can't run on
// this host). Compiled with the tests, so these come before the library's classes on the class
// path; the app itself is compiled against the library. No audio is sent.
package org.webrtc

import android.content.Context

class PeerConnectionFactory {
    fun createAudioSource(constraints: MediaConstraints) = AudioSource()
    fun createAudioTrack(id: String, source: AudioSource) = AudioTrack(id)
    fun createPeerConnection(configuration: PeerConnection.RTCConfiguration, observer: PeerConnection.Observer) =
        PeerConnection(observer)
    fun dispose() {}

    class Builder { fun createPeerConnectionFactory() = PeerConnectionFactory() }

    class InitializationOptions {
        class Builder { fun createInitializationOptions() = InitializationOptions() }
        companion object { @JvmStatic fun builder(context: Context) = Builder() }
    }

    companion object {
        @JvmStatic fun initialize(options: InitializationOptions) {}
        @JvmStatic fun builder() = Builder()
    }
}

class MediaConstraints

class AudioSource { fun dispose() {} }

open class MediaStreamTrack(val id: String, val kind: String) {
    var on = true
    fun setEnabled(enabled: Boolean): Boolean { on = enabled; return true }
}

class AudioTrack(id: String) : MediaStreamTrack(id, "audio")

interface SdpObserver {
    fun onCreateSuccess(description: SessionDescription)
    fun onSetSuccess()
    fun onCreateFailure(error: String)
    fun onSetFailure(error: String)
}

class SessionDescription(@JvmField val type: Type, @JvmField val description: String) {
    enum class Type { OFFER, ANSWER }
}

/** Offers a media line a track, gathers ICE at once, is connected once it has the answer. */
class PeerConnection(private val observer: Observer) {
    private val tracks = mutableListOf<MediaStreamTrack>()
    private var local: SessionDescription? = null

    fun addTrack(track: MediaStreamTrack): RtpSender? { tracks += track; return null }

    fun createOffer(sdp: SdpObserver, constraints: MediaConstraints) = sdp.onCreateSuccess(
        SessionDescription(SessionDescription.Type.OFFER, "v=0\r\n" + tracks.joinToString("") {
            "m=${it.kind} 9 UDP/TLS/RTP/SAVPF 111\r\na=msid:- ${it.id}\r\n"
        }),
    )

    fun setLocalDescription(sdp: SdpObserver, description: SessionDescription) {
        local = description
        sdp.onSetSuccess()
        observer.onIceGatheringChange(IceGatheringState.COMPLETE)
    }

    fun getLocalDescription() = local

    fun setRemoteDescription(sdp: SdpObserver, description: SessionDescription) {
        sdp.onSetSuccess()
        observer.onConnectionChange(PeerConnectionState.CONNECTED)
    }

    fun dispose() = observer.onConnectionChange(PeerConnectionState.CLOSED)

    interface Observer {
        fun onIceGatheringChange(state: IceGatheringState)
        fun onConnectionChange(state: PeerConnectionState)
    }

    enum class IceGatheringState { NEW, GATHERING, COMPLETE }

    enum class PeerConnectionState { NEW, CONNECTING, CONNECTED, DISCONNECTED, FAILED, CLOSED }

    class RTCConfiguration(servers: List<*>)
}
