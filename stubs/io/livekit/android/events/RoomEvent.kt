// Stand-in for the LiveKit Android SDK (see io/livekit/android/LiveKit.kt): the room's events.
package io.livekit.android.events

import io.livekit.android.room.participant.ConnectionQuality
import io.livekit.android.room.participant.Participant
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.SharedFlow

/**
 * LiveKit's RoomEvent carries its Room and the event's details; these events carry only the fields
 * shown, and several are bare objects.
 */
sealed class RoomEvent {
    object Connected : RoomEvent()
    object Reconnected : RoomEvent()
    class Disconnected(val reason: DisconnectReason) : RoomEvent()
    class DataReceived(val data: ByteArray, val topic: String?) : RoomEvent()
    class RoomMetadataChanged(val newMetadata: String?) : RoomEvent()
    object ParticipantPermissionsChanged : RoomEvent()
    object TrackPublished : RoomEvent()
    object TrackUnpublished : RoomEvent()
    object TrackMuted : RoomEvent()
    object TrackUnmuted : RoomEvent()
    class ParticipantConnected(val participant: Participant) : RoomEvent()
    class ParticipantDisconnected(val participant: Participant) : RoomEvent()
    class ActiveSpeakersChanged(val speakers: List<Participant>) : RoomEvent()
    class ConnectionQualityChanged(val participant: Participant, val quality: ConnectionQuality) : RoomEvent()
}

enum class DisconnectReason { UNKNOWN_REASON, CLIENT_INITIATED, DUPLICATE_IDENTITY, SERVER_SHUTDOWN, ROOM_DELETED, ROOM_CLOSED, JOIN_FAILURE }

/** A stream of events that any number of collectors can follow. */
class EventListenable<T>(val events: SharedFlow<T>) {
    suspend fun collect(collector: FlowCollector<T>): Nothing = events.collect(collector)
}
