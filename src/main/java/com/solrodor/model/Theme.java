/*
 * An ORMLite row for an event's theme that stores raw strings, flags and serialized lists, and
 * converts them when they are read. Colours and URLs go through AttributeFactory with defaults,
 * comma lists through split, and enum names into EnumSets. Nothing is cached: each parsing getter
 * works again on every call. The serialized lists and maps are returned as stored. eventId is a
 * plain int column rather than a foreign field, so a theme can be stored with no Event row, and
 * ZipThemeSeeder counts themes by it.
 */
package com.solrodor.model;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.solrodor.services.device.StepSource;
import com.solrodor.services.user.UserAttribute;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * The look and the features of an event's app: colours, links, images, labels, which user
 * attributes and step sources it uses, and the names of the ticket codes behind its features.
 * Raw values are kept as the backend sends them; the getters turn them into typed values.
 */
@DatabaseTable
public class Theme implements AttributeFactory {
    /**
     * getPrimaryColorId returns this when primaryColor is missing, blank or cannot be parsed.
     */
    private static final int DEFAULT_PRIMARY_COLOR = 0xFF1565C0;
    /**
     * getSecondaryColorId returns this when secondaryColor is missing, blank or cannot be parsed.
     */
    private static final int DEFAULT_SECONDARY_COLOR = 0xFFEF6C00;

    /**
     * With id = true, the backend's id is the key, so createOrUpdate with the same id replaces the
     * stored theme.
     */
    @DatabaseField(id = true)
    private int id;

    /** The event this theme belongs to. */
    @DatabaseField
    private int eventId;

    /** "#RRGGBB" */
    @DatabaseField
    private String primaryColor;

    /** "#RRGGBB" */
    @DatabaseField
    private String secondaryColor;

    @DatabaseField
    private boolean allowEventSwitch;

    /** URL of the terms of use. */
    @DatabaseField
    private String terms;

    /** URL of the privacy policy. */
    @DatabaseField
    private String privacy;

    /** URL of the picture of the event's bracelet. */
    @DatabaseField
    private String braceletImage;

    @DatabaseField
    private String braceletTitle;

    /** URL of the branding footer picture. */
    @DatabaseField
    private String brandingFooterImage;

    /** Name of the user group attribute, e.g. "Team". */
    @DatabaseField
    private String groupTitleLabel;

    /** Comma separated names of the groups a user can pick. */
    @DatabaseField
    private String userGroups;

    /** Comma separated labels of the custom user fields custom1..custom5. */
    @DatabaseField
    private String customLabels;

    /** Comma separated UserAttribute names the event does not ask for. */
    @DatabaseField
    private String hiddenUserAttributes;

    /** Comma separated StepSource names the event accepts; null accepts all. */
    @DatabaseField
    private String stepSources;

    @DatabaseField
    private boolean scanEnabled;

    @DatabaseField
    private String scanTitle;

    @DatabaseField
    private String scanInstructions;

    @DatabaseField
    private boolean scanUsesTextInput;

    /**
     * Ticket code names are kept as plain strings; nothing here checks them against the TicketCode
     * table.
     */
    @DatabaseField
    private String twitterTicketCode;

    @DatabaseField
    private String facebookTicketCode;

    @DatabaseField
    private String meditationTicketCode;

    @DatabaseField
    private String socialScanTicketCode;

    /**
     * SERIALIZABLE stores each list or map as one Java-serialized blob. These fields are declared
     * as ArrayList and HashMap because such a column needs a Serializable type. They stay null
     * until a value is set.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> linkTicketCodes;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> mediaStreamingTicketCodes;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> virtualRunTicketCodes;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> mindfulnessJournalTicketCodes;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<String> emailConnectTicketCodes;

    /** Push service (Urban Airship) settings: appKey, appSecret, inProduction. */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private HashMap<String, String> airshipConfig;

    /** Single sign-on providers; each a map of its settings. */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private ArrayList<HashMap<String, String>> ssoConfigs;

    public int getId() {
        return id;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Parses on every call. "#RRGGBB" gives the matching colour int with full alpha, and null
     * gives DEFAULT_PRIMARY_COLOR.
     */
    public int getPrimaryColorId() {
        return makeColor(primaryColor, DEFAULT_PRIMARY_COLOR);
    }

    public int getSecondaryColorId() {
        return makeColor(secondaryColor, DEFAULT_SECONDARY_COLOR);
    }

    public boolean getAllowEventSwitch() {
        return allowEventSwitch;
    }

    /**
     * Null when no terms link was given or it is not a valid URL, so callers must handle a missing
     * link.
     */
    public URL getTermsURL() {
        return makeURL(terms, null);
    }

    public URL getPrivacyURL() {
        return makeURL(privacy, null);
    }

    public String getBraceletImage() {
        return braceletImage;
    }

    /**
     * The parsed form of the raw string that getBraceletImage returns, or null when it is missing
     * or malformed.
     */
    public URL getBraceletImageURL() {
        return makeURL(braceletImage, null);
    }

    public String getBraceletTitle() {
        return braceletTitle;
    }

    public String getBrandingFooterImage() {
        return brandingFooterImage;
    }

    public URL getBrandingFooterImageURL() {
        return makeURL(brandingFooterImage, null);
    }

    public String getGroupTitleLabel() {
        return groupTitleLabel;
    }

    /**
     * Builds a new list on each call from the raw comma separated string.
     */
    public List<String> getUserGroupList() {
        return split(userGroups);
    }

    public String getCustomLabels() {
        return customLabels;
    }

    public List<String> getCustomLabelList() {
        return split(customLabels);
    }

    /** Names that match no UserAttribute are skipped. */
    public Set<UserAttribute> getHiddenUserAttributeSet() {
        // EnumSet keeps the attributes in declaration order. A null or empty field gives an empty
        // set, so nothing is hidden.
        Set<UserAttribute> set = EnumSet.noneOf(UserAttribute.class);
        for (String name : split(hiddenUserAttributes)) {
            try {
                // Locale.ROOT keeps the upper-casing independent of the device language, as with
                // the Turkish dotless i, so a lowercase name maps to its constant the same way on
                // every device.
                set.add(UserAttribute.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                // not an attribute this app knows
            }
        }
        return set;
    }

    /** Names that match no StepSource are skipped. */
    public Set<StepSource> getStepSourceSet() {
        // Only null accepts all sources. An empty string, or one that names no known source, gives
        // an empty set, so no source is accepted.
        if (stepSources == null) {
            return EnumSet.allOf(StepSource.class);
        }
        Set<StepSource> set = EnumSet.noneOf(StepSource.class);
        for (String name : split(stepSources)) {
            try {
                set.add(StepSource.valueOf(name.toUpperCase(Locale.ROOT)));
            } catch (IllegalArgumentException ignored) {
                // not a source this app knows
            }
        }
        return set;
    }

    public boolean getScanEnabled() {
        return scanEnabled;
    }

    public String getScanTitle() {
        return scanTitle;
    }

    public String getScanInstructions() {
        return scanInstructions;
    }

    public boolean getScanUsesTextInput() {
        return scanUsesTextInput;
    }

    public String getTwitterTicketCode() {
        return twitterTicketCode;
    }

    public String getFacebookTicketCode() {
        return facebookTicketCode;
    }

    public String getMeditationTicketCode() {
        return meditationTicketCode;
    }

    public String getSocialScanTicketCode() {
        return socialScanTicketCode;
    }

    /**
     * Returns the stored list itself, not a copy, so a caller's changes alter this theme and would
     * be saved if it is updated; null when unset.
     */
    public List<String> getLinkTicketCodes() {
        return linkTicketCodes;
    }

    public List<String> getMediaStreamingTicketCodes() {
        return mediaStreamingTicketCodes;
    }

    public List<String> getVirtualRunTicketCodes() {
        return virtualRunTicketCodes;
    }

    public List<String> getMindfulnessJournalTicketCodes() {
        return mindfulnessJournalTicketCodes;
    }

    public List<String> getEmailConnectTicketCodes() {
        return emailConnectTicketCodes;
    }

    public List<HashMap<String, String>> getSsoConfigs() {
        return ssoConfigs;
    }

    /**
     * Returned as stored, so it is null when unset and shares its map with the theme.
     */
    public Map<String, String> getAirshipConfig() {
        return airshipConfig;
    }

    /** "a, b,,c" gives [a, b, c]; null gives an empty list. */
    private static List<String> split(String commaSeparated) {
        if (commaSeparated == null) {
            // Collections.emptyList is immutable, so adding to the result for a null field throws
            // UnsupportedOperationException; a non-null field gives a new mutable ArrayList.
            return Collections.emptyList();
        }
        List<String> parts = new ArrayList<>();
        // The comma is literal in String.split's regex. Each part is trimmed, and parts left
        // empty, such as " , ", are dropped, so "  " gives an empty list rather than [""].
        for (String part : commaSeparated.split(",")) {
            String trimmed = part.trim();
            if (!trimmed.isEmpty()) {
                parts.add(trimmed);
            }
        }
        return parts;
    }
}
