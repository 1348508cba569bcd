/*
 * Stand-in for the R class that an app's build generates for androidx.lifecycle.runtime: the resource ids that its
 * classes read at run time. Compiled with the tests only.
 */
package androidx.lifecycle.runtime

object R {
    object id {
        const val view_tree_lifecycle_owner = 0x7f010000
    }
}
