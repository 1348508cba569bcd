/*
 * Stand-in for the R class that an app's build generates for androidx.lifecycle.viewmodel: the resource ids that its
 * classes read at run time. Compiled with the tests only.
 */
package androidx.lifecycle.viewmodel

object R {
    object id {
        const val view_tree_view_model_store_owner = 0x7f020000
    }
}
