package com.mireto.companion.data

/**
 * A native pop-over menu item.
 *
 * The menu's parent/child structure is a plain data tree of actions, inactive titles, dividers and
 * submenus; an action is identified by its `id`.
 */
sealed interface CharacterMenuItem {
    /**
     * checked defaults to null, which is distinct from false, so an action can carry no check
     * state at all.
     */
    data class Action(val title: String, val id: String, val checked: Boolean? = null) : CharacterMenuItem
    data class Inactive(val title: String) : CharacterMenuItem
    data object Divider : CharacterMenuItem
    /**
     * Children may themselves be submenus, so the tree has no fixed depth.
     */
    data class Submenu(val title: String, val children: List<CharacterMenuItem>) : CharacterMenuItem
}
