/*
 * Stand-in for the R class that an app's build generates for androidx.core: the resource ids that its
 * classes read at run time. Compiled with the tests only.
 */
package androidx.core

/**
 * Holds thirty-two accessibility custom action ids, numbered 0 to 31, as compile-time constants in
 * the nested object id, each one greater by one than the id before it.
 */
object R {
    object id {
        const val accessibility_custom_action_0 = 0x7f050000
        const val accessibility_custom_action_1 = 0x7f050001
        const val accessibility_custom_action_2 = 0x7f050002
        const val accessibility_custom_action_3 = 0x7f050003
        const val accessibility_custom_action_4 = 0x7f050004
        const val accessibility_custom_action_5 = 0x7f050005
        const val accessibility_custom_action_6 = 0x7f050006
        const val accessibility_custom_action_7 = 0x7f050007
        const val accessibility_custom_action_8 = 0x7f050008
        const val accessibility_custom_action_9 = 0x7f050009
        const val accessibility_custom_action_10 = 0x7f05000a
        const val accessibility_custom_action_11 = 0x7f05000b
        const val accessibility_custom_action_12 = 0x7f05000c
        const val accessibility_custom_action_13 = 0x7f05000d
        const val accessibility_custom_action_14 = 0x7f05000e
        const val accessibility_custom_action_15 = 0x7f05000f
        const val accessibility_custom_action_16 = 0x7f050010
        const val accessibility_custom_action_17 = 0x7f050011
        const val accessibility_custom_action_18 = 0x7f050012
        const val accessibility_custom_action_19 = 0x7f050013
        const val accessibility_custom_action_20 = 0x7f050014
        const val accessibility_custom_action_21 = 0x7f050015
        const val accessibility_custom_action_22 = 0x7f050016
        const val accessibility_custom_action_23 = 0x7f050017
        const val accessibility_custom_action_24 = 0x7f050018
        const val accessibility_custom_action_25 = 0x7f050019
        const val accessibility_custom_action_26 = 0x7f05001a
        const val accessibility_custom_action_27 = 0x7f05001b
        const val accessibility_custom_action_28 = 0x7f05001c
        const val accessibility_custom_action_29 = 0x7f05001d
        const val accessibility_custom_action_30 = 0x7f05001e
        const val accessibility_custom_action_31 = 0x7f05001f
    }
}
