/*
 * Keeps the tracked set a superset of every contact whose suspension state may be off. For
 * example, old {a,b} and desired {b,c} first saves {a,b,c}. If unsuspending a succeeds it saves
 * {b,c}, and if suspending c then fails it saves {b}.
 */
package com.zendatix.app;

import java.util.HashSet;
import java.util.Set;

/**
 * Suspends the desired contact IDs and unsuspends the others, saving the tracked set
 * before and after each step so that failures remain tracked.
 */
final class SuspensionReconciler {
    interface Backend {
        void save(Set<String> contacts) throws Exception;
        Set<String> setSuspended(Set<String> contacts, boolean suspended) throws Exception;
    }

    static void apply(Set<String> oldContacts, Set<String> desiredContacts, Backend backend)
            throws Exception {
        Set<String> pending = new HashSet<>(oldContacts);
        pending.addAll(desiredContacts);
        backend.save(new HashSet<>(pending));

        Set<String> unselected = new HashSet<>(pending);
        unselected.removeAll(desiredContacts);
        if (!unselected.isEmpty()) {
            Set<String> failed = backend.setSuspended(unselected, false);
            // Contacts whose unsuspend failed stay in pending, so they remain tracked and are
            // tried again on a later call.
            unselected.removeAll(failed);
            pending.removeAll(unselected);
            backend.save(new HashSet<>(pending));
        }

        if (!desiredContacts.isEmpty()) {
            Set<String> failed = backend.setSuspended(new HashSet<>(desiredContacts), true);
            if (!failed.isEmpty()) {
                // A save follows only when a suspension failed; otherwise the set saved after the
                // unsuspend step already holds the right contacts.
                pending.removeAll(failed);
                backend.save(new HashSet<>(pending));
            }
        }
    }
}
