/*
 * Two-way lookup over one fixed table of identifier and display-name pairs. Each direction is a
 * linear scan that trims the input and compares it without regard to case.
 */
package com.ixtazo.twpublishing.ui.flanderstoday;

/**
 * Maps the live-news category display names ("ART & LIVING") to their identifiers
 * ("art_and_living"), the stems of the ft_tile_, header_ and header_..._active drawables, and
 * back. Both directions ignore case and give null for an unknown value.
 */
public class FTTileCategoryMapper {

    private static final String TAG = "FTTileCategoryMapper";

    /**
     * Each row is {identifier, display name}; both lookups read these rows, so a new category is
     * added here once.
     */
    private static final String[][] CATEGORIES = {
            {"politics", "POLITICS"},
            {"business", "BUSINESS"},
            {"current_affairs", "CURRENT AFFAIRS"},
            {"art_and_living", "ART & LIVING"},
            {"innovation", "INNOVATION"},
            {"education", "EDUCATION"}
    };

    public static String getIdentiferForDisplayName(String displayName) {
        if (displayName == null) {
            return null;
        }
        for (String[] category : CATEGORIES) {
            // Only the input is trimmed; e.g. " art & living " matches the row {"art_and_living",
            // "ART & LIVING"} and gives "art_and_living".
            if (category[1].equalsIgnoreCase(displayName.trim())) {
                return category[0];
            }
        }
        return null;
    }

    public static String getDisplayNameForIdentifier(String identifier) {
        if (identifier == null) {
            return null;
        }
        for (String[] category : CATEGORIES) {
            if (category[0].equalsIgnoreCase(identifier.trim())) {
                return category[1];
            }
        }
        return null;
    }
}
