package com.mireto.companion.data

import org.json.JSONObject

/**
 * The character menus as data. An action is a `kind:value` string, and
 * [command] turns those strings back into [Command] values.
 */
object CharacterMenu {

    /** A pick from a dynamic menu. */
    sealed interface Command {
        /**
         * [kind] is the preference being set, for example "body" for a pose, and an empty [value]
         * clears it.
         */
        data class Look(val kind: String, val value: String) : Command
        data class Play(val clip: String) : Command
        data object Stay : Command

        data object Photo : Command
        data object NewLook : Command
        data object KeepLook : Command
        data object PutBack : Command
        data object ShowLooks : Command
        data object DescribeLook : Command
        data object SaveLook : Command
        data object SavePose : Command
        data object RestoreDefaults : Command
        data object LetGo : Command


        /** Wear a look: a built-in look's id, or `mine:` and a saved look's id. */
        data class WearLook(val ref: String) : Command

        /** Apply a pose from the pose library. */
        data class LibraryPose(val id: String) : Command

        data class ApplyPose(val id: String) : Command
        data class RemoveLook(val id: String) : Command
        data class RemovePose(val id: String) : Command
    }

    /**
     * Menu building and [command] share these prefixes, so an action written here always parses
     * back to its command.
     */
    private val MineWearPrefix = "my-look:wear:"
    private val MineRemovePrefix = "my-look:remove:"
    private val LibraryPrefix = "body-pose:library:"
    private val MinePoseApply = "my-pose:apply:"
    private val MinePoseRemove = "my-pose:remove:"

    // Action prefixes that carry an id, checked in order.
    private val studioPrefixes: List<Pair<String, (String) -> Command>> = listOf(
        "look:wear:" to { ref -> Command.WearLook(ref) },
        MineWearPrefix to { ref -> Command.WearLook("mine:$ref") },
        MineRemovePrefix to { id -> Command.RemoveLook(id) },
        LibraryPrefix to { id -> Command.LibraryPose(id) },
        MinePoseApply to { id -> Command.ApplyPose(id) },
        MinePoseRemove to { id -> Command.RemovePose(id) },
    )

    // Clip ids or categories that count as dancing.
    private val danceWords = Regex("dance|dancing|sway|groove", RegexOption.IGNORE_CASE)

    /** One menu entry; [checked] is null where the entry has no tick. */
    private fun action(title: String, value: String, checked: Boolean? = null) =
        CharacterMenuItem.Action(title, value, checked)

    /** The motion menu — categories in a stable order, at most 40 clips
     *  each, so the menu does not reshuffle itself on every refresh. */
    fun perform(catalogue: CharacterCatalogue): List<CharacterMenuItem> {
        // groupBy keeps the clips in catalogue order within each category. Only the first 40 clips
        // of each category get an entry.
        val groups = catalogue.clips
            .groupBy { it.category }
            .keys
            .sortedWith(StandardOrder)
            .map { it to (catalogue.clips.groupBy { clip -> clip.category })[it]!!
                .take(40).map { clip -> action(clip.label, "motion:${clip.id}") } }

        val items = mutableListOf<CharacterMenuItem>()
        // With a single category the clips are listed flat, with no submenu. With no clips at all,
        // only "Stay still" remains, and there is no divider.
        if (groups.size == 1) {
            items.addAll(groups[0].second)
        } else {
            for ((category, actions) in groups) {
                items.add(CharacterMenuItem.Submenu(category, actions))
            }
        }
        if (items.isNotEmpty()) items.add(CharacterMenuItem.Divider)
        items.add(action("Stay still", "stay"))
        return items
    }

    fun looks(
        looks: CharacterCatalogue.Studio.Looks,
    ): CharacterMenuItem {
        val wearing = looks.wearing

        // Saved looks, followed by a way to remove them.
        val mine: List<CharacterMenuItem> = if (looks.mine.isEmpty()) {
            listOf(CharacterMenuItem.Inactive("No saved looks yet"))
        } else {
            val entries = looks.mine.map {
                // This check compares against "mine:" plus the id, the same ref that [command]
                // builds for this prefix, so a worn saved look shows its tick.
                action(it.label, "$MineWearPrefix${it.id}", wearing == "mine:${it.id}")
            }
            entries + listOf(
                CharacterMenuItem.Divider,
                CharacterMenuItem.Submenu(
                    "Remove", looks.mine.map { action(it.label, "$MineRemovePrefix${it.id}") },
                ),
            )
        }

        val items = mutableListOf<CharacterMenuItem>()
        // Built-in looks are ticked by their plain id, with no "mine:" prefix.
        items += looks.builtins.map { look -> action(look.label, "look:wear:${look.id}", wearing == look.id) }
        items += listOf<CharacterMenuItem>(
            CharacterMenuItem.Divider,
            CharacterMenuItem.Submenu(
                "My Looks", mine,
            ),
            CharacterMenuItem.Divider,
            if (looks.busy) CharacterMenuItem.Inactive("Surprise Me")
            else action("Surprise Me", "look:another"),
            action("Describe a Look…", "look:describe"),
            if (looks.busy) CharacterMenuItem.Inactive("Show Me a Few Looks")
            else action("Show Me a Few Looks", "look:show"),
            CharacterMenuItem.Divider,
        )
        // The keep, another and undo entries exist only while a look is being previewed.
        if (looks.previewing) {
            items += listOf<CharacterMenuItem>(
                action("Keep This Look", "look:keep"),
                if (looks.busy) CharacterMenuItem.Inactive("Another One")
                else action("Another One", "look:another"),
                action("Put It Back", "look:undo"),
            )
        }
        // Save what is worn; greyed while a saved look is worn and nothing
        // is being previewed.
        items += listOf<CharacterMenuItem>(
            if (!looks.previewing && wearing?.startsWith("mine:") == true)
                CharacterMenuItem.Inactive("Save to My Looks")
            else action("Save to My Looks", "look:save-mine"),
        )
        return CharacterMenuItem.Submenu("Looks", items)
    }

    fun poseStudio(
        poses: CharacterCatalogue.Studio.Poses,
    ): List<CharacterMenuItem> {
        val mine: List<CharacterMenuItem> = if (poses.mine.isEmpty()) {
            listOf(CharacterMenuItem.Inactive("No saved poses yet"))
        } else {
            val entries = poses.mine.map {
                action(it.label, "$MinePoseApply${it.id}", poses.current == it.id)
            }
            entries + listOf(
                CharacterMenuItem.Divider,
                CharacterMenuItem.Submenu(
                    "Remove", poses.mine.map { action(it.label, "$MinePoseRemove${it.id}") },
                ),
            )
        }
        val items = mutableListOf<CharacterMenuItem>()
        // The library submenu is left out when the library is empty. While busy, its entries show
        // but cannot be picked.
        if (poses.library.isNotEmpty()) {
            items.add(
                CharacterMenuItem.Submenu(
                    "Pose Library",
                    poses.library.map { pose ->
                        if (poses.busy) CharacterMenuItem.Inactive(pose.label)
                        else action(pose.label, "$LibraryPrefix${pose.id}")
                    },
                ),
            )
        }
        items.addAll(
            listOf(
                CharacterMenuItem.Submenu("My Poses", mine),
                if (poses.canSave) action("Save This Pose", "my-pose:save")
                else CharacterMenuItem.Inactive("Save This Pose"),
                if (poses.holding) action("Let Go", "body-pose:release")
                else CharacterMenuItem.Inactive("Let Go"),
            ),
        )
        return items
    }

    /** The Look tree. Each choice's preference rides in its action as
     *  `kind:value`. */
    fun look(catalogue: CharacterCatalogue): List<CharacterMenuItem> {
        val current = catalogue.current
        val items = mutableListOf<CharacterMenuItem>()

        // ── Looks: the studio's own tree, when there is a studio. ──────
        val studio = catalogue.studio
        if (studio != null) {
            items.add(looks(studio.looks))
        }

        if (catalogue.outfits.isNotEmpty()) {
            items.add(
                CharacterMenuItem.Submenu(
                    "Outfit",
                    catalogue.outfits.map { look("outfit", it, current["outfit"] == it.id) },
                ),
            )
        }

        // ── Pose: the catalogue's poses, then the pose studio's items
        // below a divider. ─────────────────────────────────────────────
        val grab = studio?.poses?.let { poseStudio(it) } ?: emptyList()
        // The Pose submenu appears when either the catalogue or the pose studio has entries.
        // "Natural" is ticked when no pose is set.
        if (catalogue.poses.isNotEmpty() || grab.isNotEmpty()) {
            val posing = current["pose"] ?: ""
            // Only the first 60 catalogue poses are listed.
            val entries: List<CharacterMenuItem> = listOf(action("Natural", "pose:", posing.isEmpty())) +
                catalogue.poses.take(60).map { look("pose", it, posing == it.id) } +
                (if (grab.isEmpty()) emptyList() else listOf(CharacterMenuItem.Divider) + grab)
            items += CharacterMenuItem.Submenu("Pose", entries)
        }
        if (catalogue.props.isNotEmpty()) {
            val holding = current["prop"] ?: ""
            val entries: List<CharacterMenuItem> = listOf(action("None", "prop:", holding.isEmpty())) +
                catalogue.props.map { look("prop", it, holding == it.id) }
            items += CharacterMenuItem.Submenu("Props", entries)
        }
        if (catalogue.accessories.isNotEmpty()) {
            items += CharacterMenuItem.Submenu(
                "Accessories",
                catalogue.accessories.map {
                    look(
                        "appearance:accessory", it,
                        current["accessory"] == it.id,
                    )
                },
            )
        }
        if (catalogue.expressions.isNotEmpty()) {
            val grouped = listOf(
                "original-brow" to "Original brows",
                "original-eye" to "Original eyes",
                "original-mth" to "Original mouth",
            )
            // An id that starts with "original-" but matches none of the three group prefixes ends
            // up in neither the top level nor a group.
            val portrait = catalogue.expressions.filter { !it.id.startsWith("original-") }
            val alternate = catalogue.expressions.filter { it.id.startsWith("original-") }
            // Only the top-level expressions treat a missing preference as "neutral". The grouped
            // "original-" entries below are ticked only on an exact match.
            val expressions: MutableList<CharacterMenuItem> = portrait.map {
                look(
                    "appearance:expression", it,
                    (current["expression"] ?: "neutral") == it.id,
                )
            }.toMutableList()
            for ((prefix, title) in grouped) {
                val group = alternate.filter { it.id.startsWith(prefix) }
                if (group.isEmpty()) continue
                expressions.add(
                    CharacterMenuItem.Submenu(
                        title,
                        group.map { look("appearance:expression", it, current["expression"] == it.id) },
                    ),
                )
            }
            items += CharacterMenuItem.Submenu("Expression", expressions)
        }
        if (catalogue.lighting.isNotEmpty()) {
            items += CharacterMenuItem.Submenu(
                "Lighting",
                catalogue.lighting.map {
                    look(
                        "appearance:lighting", it,
                        current["lighting"] == it.id,
                    )
                },
            )
        }
        val textures = catalogue.textures.groupBy { it.slot }
        if (textures.isNotEmpty()) {
            val slots = textures.map { (slot, choices) ->
                val key = "texture:$slot"
                val selected = current[key] ?: ""
                CharacterMenuItem.Submenu(
                    slot.replace("-", " ").graphemePrefix(1).uppercase() +
                        slot.replace("-", " ").drop(slot.replace("-", " ").graphemePrefix(1).length),
                    listOf<CharacterMenuItem>(action("Original color", "appearance:$key:", selected.isEmpty())) +
                        choices.map {
                            // The attribute here is "texture:<slot>", which holds a colon. That is
                            // why the appearance parse splits on the last colon.
                            action(it.label, "appearance:$key:${it.id}", selected == it.id)
                        },
                )
            }
            items += CharacterMenuItem.Submenu("Original colors", slots)
        }

        // ── Photo, only with a studio, and the way back to defaults. ──
        if (items.isNotEmpty()) items.add(CharacterMenuItem.Divider)
        // A photo is offered only when there is a studio. The reset entry is always last.
        if (studio != null) items.add(action("Take a Photo", "photo"))
        items.add(action("Restore Artist Defaults", "appearance-reset"))
        return items
    }

    /** One appearance choice, the preference it sets riding in the value. */
    private fun look(kind: String, choice: CharacterCatalogue.Choice, checked: Boolean?) =
        action(choice.label, "$kind:${choice.id}", checked)

    /**
     * What a typed `kind:value` action means. Unknown or malformed actions
     * are `null`.
     */
    fun command(action: String): Command? {
        when (action) {
            "stay" -> return Command.Stay
            "photo" -> return Command.Photo
            "look:another" -> return Command.NewLook
            "look:keep" -> return Command.KeepLook
            "look:undo" -> return Command.PutBack
            "look:show" -> return Command.ShowLooks
            "look:describe" -> return Command.DescribeLook
            "look:save-mine" -> return Command.SaveLook
            "my-pose:save" -> return Command.SavePose
            "body-pose:release" -> return Command.LetGo
            "appearance-reset" -> return Command.RestoreDefaults
        }

        // These prefixes must be tried before the first-colon split below. Otherwise "look:wear:x"
        // would read as kind "look", which that split does not know, and would return null. A
        // matching prefix with an empty value or one over 160 graphemes returns null and is not
        // tried any further.
        for ((prefix, make) in studioPrefixes) {
            if (!action.startsWith(prefix)) continue
            val value = action.removePrefix(prefix)
            if (value.isEmpty() || value.graphemeCount() > 160) return null
            return make(value)
        }

        // The split is on the first colon. "pose:" and "prop:" keep an empty value, so the
        // "Natural" and "None" rows clear the preference, while an empty "motion:" is null.
        val colon = action.indexOf(':')
        if (colon < 0) return null
        val kind = action.substring(0, colon)
        val value = action.substring(colon + 1)
        when (kind) {
            "motion" -> return if (value.isEmpty()) null else Command.Play(value)
            "pose" -> return Command.Look("body", value)
            "outfit", "prop" -> return Command.Look(kind, value)
            "appearance" -> {
                // `appearance:<attribute>:<choice>` — the choice may be
                // empty (the row's "Original" reads that way). Split on the
                // LAST colon, since the attribute itself may hold colons.
                val cut = value.lastIndexOf(':')
                // The split is on the last colon, so the attribute keeps its own colons. For
                // example, "appearance:texture:hair-tip:red" gives attribute "texture:hair-tip"
                // and choice "red", and "appearance:texture:hair-tip:" gives an empty choice,
                // which is the row's "Original color".
                if (cut < 0) return null
                val attribute = value.substring(0, cut)
                if (attribute.isEmpty()) return null
                return Command.Look(attribute, value.substring(cut + 1))
            }
        }
        return null
    }

    /**
     * The action a promised clip maps to: the clip itself when [has] knows
     * it, a dance-like clip for a promised dance, or a matching pose for a
     * few gestures; otherwise `null`. [pick] chooses among the dance clips,
     * at random by default.
     */
    fun promised(
        clip: String,
        catalogue: CharacterCatalogue?,
        has: (String) -> Boolean,
        pick: (List<String>) -> String? = { it.randomOrNull() },
    ): String? {
        // A clip the rig knows always wins, even when it looks like a dance or a gesture.
        if (has(clip)) return "motion:$clip"

        val catalogue = catalogue ?: return null
        // This check is case-sensitive on the promised clip, but the dance-clip filter below
        // ignores case.
        if (clip.contains("dance") || clip.contains("groove")) {
            // Prefer Joyful Sway when the rig ships it; otherwise choose
            // from clips whose id or category reads as dancing.
            if (has("joyful-sway")) return "motion:joyful-sway"
            val danceClips = catalogue.clips.filter {
                danceWords.containsMatchIn(it.id + " " + it.category)
            }
            // With no dance-like clips, the default pick returns null, and so does this method.
            return pick(danceClips.map { it.id })?.let { "motion:$it" }
        }
        // A promised gesture falls back to a pose whose id or label names it.
        val keyword = mapOf("wave" to "wave", "heart-gesture" to "heart", "sit" to "sit")[clip]
            ?: return null
        val pose = catalogue.poses.firstOrNull {
            (it.id + " " + it.label).contains(keyword, ignoreCase = true)
        } ?: return null
        return "pose:${pose.id}"
    }

    /** A kept look's string entries, within size limits and without the
     *  playback settings; `null` when nothing is left. */
    fun keptLook(value: Any?): Map<String, String>? {
        val look = value as? JSONObject ?: return null
        // An object with more than 40 keys is rejected whole, not trimmed.
        if (look.length() > 40) return null
        val safe = buildMap {
            for (key in look.keys()) {
                // Values that are not strings are skipped, as are values over 120 graphemes.
                val text = look.opt(key) as? String ?: continue
                if (text.graphemeCount() > 120) continue
                if (key in listOf("performance", "playTransitions", "followCursor")) continue
                if (key.graphemeCount() > 60) continue
                put(key, text)
            }
        }
        // If every entry was filtered out, the result is null, not an empty map.
        return safe.ifEmpty { null }
    }
}
