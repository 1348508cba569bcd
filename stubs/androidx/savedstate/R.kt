/*
 * Stand-in for the R class that an app's build generates for androidx.savedstate: the resource ids that its
 * classes read at run time. Compiled with the tests only.
 */
package androidx.savedstate

object R {
    object id {
        const val view_tree_saved_state_registry_owner = 0x7f030000
    }
}
