/*
 * Sets up a WebRTC peer that sends one microphone audio track, and puts the phone's audio into
 * communication mode, routed to the speaker unless a wired headset is plugged in. offer creates
 * the local description and waits until ICE gathering is complete, so the returned SDP already
 * carries all candidates and none are sent one by one. answer applies the server's reply. The
 * calls must come in the order constructor, offer, answer, then close; mute may be called at any
 * time in between. Connection states reach the caller as text through onStatus.
 */
package dev.jalrilix.app

import android.content.Context
import android.media.AudioManager
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.suspendCancellableCoroutine
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription

/**
 * A WebRTC call: the microphone to the server, its voice on the speaker or a wired headset.
 */
class VoiceConnection(context: Context, onRoute: (String) -> Unit, private val onStatus: (String) -> Unit) {
    private val audio = context.getSystemService(AudioManager::class.java)!!
    /**
     * The mode is read before init changes it, so close can restore it.
     */
    private val mode = audio.mode
    /**
     * It completes once, when gathering reaches COMPLETE, and later completions are ignored; if
     * that state never comes, offer stays suspended.
     */
    private val gathered = CompletableDeferred<Unit>()
    private var closed = false
    private val observer = object : PeerConnection.Observer {
        override fun onIceGatheringChange(state: PeerConnection.IceGatheringState) {
            if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
        }
        // CONNECTED maps to "Conectada", NEW and CONNECTING to "Conectando…", and DISCONNECTED,
        // FAILED and CLOSED to "Desconectada".
        override fun onConnectionChange(state: PeerConnection.PeerConnectionState) = onStatus(
            when (state) {
                PeerConnection.PeerConnectionState.CONNECTED -> "Conectada"
                PeerConnection.PeerConnectionState.NEW, PeerConnection.PeerConnectionState.CONNECTING -> "Conectando…"
                else -> "Desconectada"
            },
        )
        // These callbacks are left empty because candidates travel inside the full SDP that offer
        // returns.
        override fun onSignalingChange(state: PeerConnection.SignalingState) {}
        override fun onIceConnectionChange(state: PeerConnection.IceConnectionState) {}
        override fun onIceConnectionReceivingChange(receiving: Boolean) {}
        override fun onIceCandidate(candidate: IceCandidate) {}
        override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>) {}
        override fun onAddStream(stream: MediaStream) {}
        override fun onRemoveStream(stream: MediaStream) {}
        override fun onDataChannel(channel: DataChannel) {}
        override fun onRenegotiationNeeded() {}
    }
    private val factory: PeerConnectionFactory
    private val source: AudioSource
    private val track: AudioTrack
    private val peer: PeerConnection

    init {
        // The library must be initialized before a factory is built.
        PeerConnectionFactory.initialize(PeerConnectionFactory.InitializationOptions.builder(context).createInitializationOptions())
        factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        source = factory.createAudioSource(MediaConstraints())
        track = factory.createAudioTrack("microphone", source)
        // An empty server list means no STUN or TURN servers, so only this device's own candidates
        // are gathered; the !! throws if the peer cannot be created.
        peer = factory.createPeerConnection(PeerConnection.RTCConfiguration(emptyList()), observer)!!
        peer.addTrack(track)
        audio.mode = AudioManager.MODE_IN_COMMUNICATION
        // The route is chosen once, here; plugging in or removing a headset later does not change
        // it.
        audio.isSpeakerphoneOn = !audio.isWiredHeadsetOn
        onRoute(if (audio.isSpeakerphoneOn) "Altavoz" else "Auriculares")
    }

    /**
     * The local SDP once ICE gathering has finished.
     */
    suspend fun offer(): String {
        // describe gives a description for create calls and null for set calls, so the !! holds
        // only for createOffer.
        val offer = describe { peer.createOffer(it, MediaConstraints()) }!!
        describe { peer.setLocalDescription(it, offer) }
        gathered.await()
        // After gathering, the local description includes the gathered candidates.
        return peer.localDescription.description
    }

    suspend fun answer(sdp: String) {
        // WebRTC accepts an ANSWER only after a local offer has been set, so offer must run first.
        describe { peer.setRemoteDescription(it, SessionDescription(SessionDescription.Type.ANSWER, sdp)) }
    }

    fun mute(muted: Boolean) {
        // Disabling the track mutes the microphone while the call stays connected.
        track.setEnabled(!muted)
    }

    /**
     * Both stopVoice and the voice job close it.
     */
    fun close() {
        if (closed) return
        closed = true
        // The peer is disposed before the source and factory that created it.
        peer.dispose()
        source.dispose()
        factory.dispose()
        audio.isSpeakerphoneOn = false
        audio.mode = mode
    }

    /**
     * Turns one SdpObserver callback into a suspending result; either failure callback resumes
     * with an IllegalStateException that carries the library's message.
     */
    private suspend fun describe(call: (SdpObserver) -> Unit): SessionDescription? =
        suspendCancellableCoroutine { done ->
            call(object : SdpObserver {
                override fun onCreateSuccess(description: SessionDescription) = done.resume(description)
                override fun onSetSuccess() = done.resume(null)
                override fun onCreateFailure(error: String) = done.resumeWithException(IllegalStateException(error))
                override fun onSetFailure(error: String) = done.resumeWithException(IllegalStateException(error))
            })
        }
}
