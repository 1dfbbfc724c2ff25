package com.mireto.companion.data

/**
 * Pure shaping of the Avatar catalogue for the sheet: clips group into categories,
 * poses into a built-in section plus one section per `section` field, and looks into
 * builtin and saved cards.
 */
object AvatarSheet {
    /** The sheet's tabs. */
    enum class Tab(val title: String) {
        Characters("Characters"),
        Motions("Motions"),
        Looks("Looks"),
        Poses("Poses"),
    }

    /** A motion tile; [figure] is the stick-figure variant drawn for it. */
    data class Tile(val id: String, val label: String, val action: String, val figure: StickFigure.Variant)

    data class MotionSection(val title: String, val tiles: List<Tile>)
    data class Card(
        val id: String,
        val label: String,
        val action: String,
        val swatches: List<String>,
        val worn: Boolean,
        val remove: String? = null,
    )

    data class LooksPage(
        val previewing: Boolean,
        val busy: Boolean,
        val canSave: Boolean,
        val builtins: List<Card>,
        val mine: List<Card>,
    )

    data class Chip(
        val id: String,
        val label: String,
        val action: String,
        val glyph: String,
        val held: Boolean,
        val remove: String? = null,
    )

    data class PoseSection(val title: String, val chips: List<Chip>)

    data class PosesPage(
        val studio: Boolean,
        val holding: Boolean,
        val canSave: Boolean,
        val busy: Boolean,
        val mine: List<Chip>,
        val sections: List<PoseSection>,
    )

    /** Motion categories that lead the tab, in this order; everything else sorts
     *  case-insensitively after. */
    val leadingCategories: List<String> = listOf("Acrobatics", "Dances", "Kung fu & fitness")

    var heldLibrary: String = ""

    /**
     * Motion groups for the Motions tab — every clip in [clips], bucketed by category,
     * leading categories first. Duplicate figure names within a category get distinct
     * [StickFigure.Variant]s.
     */
    fun motions(clips: List<CharacterCatalogue.Clip>): List<MotionSection> {
        val byCategory = clips.groupBy { it.category }
        // Leading categories appear only if some clip uses them. The rest sort case-insensitively,
        // so "ballet" precedes "Boxing".
        val order = leadingCategories.filter { it in byCategory } +
            byCategory.keys.filterNot { it in leadingCategories }
                .sortedWith(String.CASE_INSENSITIVE_ORDER)
        return order.map { category ->
            val seen = HashMap<String, Int>()
            val tiles = byCategory.getValue(category).map { clip ->
                val name = StickFigure.name(clip.label, clip.id)
                // Counts repeats per category only, so the first clip with a given figure name
                // gets variant 0, the next gets 1, and so on. For example, two "spin" clips in
                // Dances draw as variants 0 and 1.
                val repeat = seen[name] ?: 0
                seen[name] = repeat + 1
                Tile(clip.id, clip.label, "motion:${clip.id}", StickFigure.variant(name, repeat))
            }
            MotionSection(category, tiles)
        }
    }

    /** The looks grid, or null when the catalogue has no studio looks. Saving is allowed
     *  while previewing or when the worn look isn't a saved one. */
    fun looks(catalogue: CharacterCatalogue): LooksPage? {
        val studio = catalogue.studio ?: return null
        val state = studio.looks ?: return null
        val wearing = state.wearing
        return LooksPage(
            previewing = state.previewing,
            busy = state.busy,
            canSave = state.previewing || !wearing.startsWith("mine:"),
            builtins = state.builtins.map {
                // Built-in looks match the worn id directly. Saved looks are worn as "mine:<id>",
                // hence the prefixed comparison below.
                Card(it.id, it.label, "look:wear:${it.id}", it.swatches, wearing == it.id)
            },
            mine = state.mine.map {
                Card(
                    it.id, it.label, "my-look:wear:${it.id}", it.swatches,
                    wearing == "mine:${it.id}", remove = "my-look:remove:${it.id}",
                )
            },
        )
    }

    /** The Poses tab, or null when there are neither built-in poses nor studio poses.
     *  The built-in section comes first, then one section per library `section`. */
    fun poses(
        catalogue: CharacterCatalogue,
        heldLibrary: String,
        characterPoses: String = "Character Poses",
    ): PosesPage? {
        val studio = catalogue.studio
        val body = studio?.poses
        // Null only when both built-in poses and studio pose state are absent. Either one alone
        // yields a page.
        if (catalogue.poses.isEmpty() && body == null) return null
        val holding = body?.holding == true
        val current = body?.current ?: ""
        val wearing = catalogue.current["pose"] ?: ""
        // Built-in poses show as held only while no studio pose is being held, so the two kinds
        // never both appear held.
        fun chip(id: String, label: String, glyph: String, action: String) =
            Chip(id, label, action, glyph, held = !holding && wearing == id)

        val sections = mutableListOf<PoseSection>()
        if (catalogue.poses.isNotEmpty()) {
            sections += PoseSection(
                characterPoses,
                catalogue.poses.map { chip(it.id, it.label, poseGlyph(it), "pose:${it.id}") },
            )
        }
        body?.let { state ->
            val titles = state.sections.toMutableList()
            state.library.forEach { if (poseSection(it) !in titles) titles += poseSection(it) }
            for (title in titles) {
                val chips = state.library.filter { poseSection(it) == title }.map {
                    Chip(
                        it.id, it.label, "body-pose:library:${it.id}", poseGlyph(it),
                        held = holding && current.isEmpty() && heldLibrary == it.id,
                    )
                }
                // Titles without any library pose, including declared ones, produce no section.
                if (chips.isNotEmpty()) sections += PoseSection(title, chips)
            }
        }
        return PosesPage(
            studio = body != null,
            holding = holding,
            canSave = body?.canSave == true,
            busy = body?.busy == true,
            mine = body?.mine.orEmpty().map {
                Chip(
                    it.id, it.label, "my-pose:apply:${it.id}", poseGlyph(it),
                    held = holding && current == it.id, remove = "my-pose:remove:${it.id}",
                )
            },
            sections = sections,
        )
    }

    /**
     * Choices without a glyph draw as "stand", and those without a section go under "More".
     */
    private fun poseGlyph(choice: CharacterCatalogue.Choice): String = choice.glyph.ifEmpty { "stand" }
    private fun poseSection(choice: CharacterCatalogue.Choice): String =
        choice.section.ifEmpty { "More" }
}
