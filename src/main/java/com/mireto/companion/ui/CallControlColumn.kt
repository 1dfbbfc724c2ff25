package com.mireto.companion.ui

import com.mireto.companion.data.CharacterMenu
import com.mireto.companion.voice.live.PuppyFeed

/**
 * The call's rail: a single column of controls. The panel and the stage each define it as a
 * "subset + order" of [Control].
 */
object CallControlColumn {

    /** Where the call is shown: the panel or the stage. */
    enum class Place { Panel, Stage }

    /** The controls the rail can hold. */
    enum class Control { End, Mute, Screen, Camera, Size, Captions, Characters, Perform, Look, CloseUp, Reset }

    /** The controls a place shows, in order. */
    fun controls(place: Place, inCall: Boolean): List<Control> = when (place) {
        // The panel holds only the core call controls.
        Place.Panel -> listOf(Control.End, Control.Mute, Control.Size, Control.Perform)
        // The stage shows the call controls while in a call (otherwise only Size),
        // followed by characters, performance, looks, close-up and reset.
        Place.Stage ->
            (if (inCall) listOf(Control.End, Control.Mute, Control.Screen, Control.Camera, Control.Size, Control.Captions)
            else listOf(Control.Size)) +
                listOf(Control.Characters, Control.Perform, Control.Look, Control.CloseUp, Control.Reset)
    }

    /** Whether the live catalogue carries any looks; false when no catalogue is live. */
    fun hasLooks(): Boolean = PuppyFeed.catalogue?.let { CharacterMenu.look(it).isNotEmpty() } ?: false

    /** Perform opens its sheet only on the stage and only while a catalogue is live. */
    fun performOpensSheet(place: Place): Boolean =
        place == Place.Stage && PuppyFeed.catalogue != null
}
