/*
 * Stand-in for the R class that an app's build generates for androidx.fragment: the resource ids that its
 * classes read at run time. Compiled with the tests only.
 */
package androidx.fragment

object R {
    object id {
        const val fragment_container_view_tag = 0x7f040000
        const val special_effects_controller_view_tag = 0x7f040001
        const val visible_removing_fragment_view_tag = 0x7f040002
    }
}
