package ru.pelraro.mrgservice;

import java.util.ArrayList;

/**
 * The app's users: setUserId makes one current, in the slot of its place among the ids set.
 */
public class MRGSUsers {

    private static final MRGSUsers self = new MRGSUsers();

    private final ArrayList<String> userIds = new ArrayList<String>();
    private String currentUserId;

    public static MRGSUsers instance() {
        return self;
    }

    public synchronized void setUserId(String userId) {
        // Ids are never removed, so a user keeps its slot after another is made current.
        if (!userIds.contains(userId)) {
            userIds.add(userId);
        }
        currentUserId = userId;
    }

    /**
     * {"userId", "slot"} of the current user, or null.
     */
    public synchronized MRGSMap getCurrentUser() {
        if (currentUserId == null) {
            return null;
        }
        // Slots start at 1: the second id set gets slot 2.
        return new MRGSMap().addObject("userId", currentUserId).addObject("slot", userIds.indexOf(currentUserId) + 1);
    }
}
