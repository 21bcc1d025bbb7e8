/*
 * Lists the game's achievements as pairs of a category and a numeric level, and turns each pair
 * into the strings the rest of the game uses: a dotted key, an achievement key, a label and a
 * formatted description. find maps a pair back to its constant by scanning all constants.
 * SINGLE_PLR is a category that no constant uses, yet getKey still has a branch for it and
 * getLabel returns null for it.
 */
package app.game;

import java.text.MessageFormat;

public enum Achievement {

    STAR_1(AchievementType.STAR, 1),
    STAR_2(AchievementType.STAR, 2),
    STAR_3(AchievementType.STAR, 3),
    STAR_4(AchievementType.STAR, 4),
    STAR_5(AchievementType.STAR, 5),
    STAR_6(AchievementType.STAR, 6),
    STAR_7(AchievementType.STAR, 7),

    COMP_SKILL_1(AchievementType.COMP_SKILL, 1),
    COMP_SKILL_2(AchievementType.COMP_SKILL, 2),
    COMP_SKILL_3(AchievementType.COMP_SKILL, 3),
    COMP_SKILL_4(AchievementType.COMP_SKILL, 4),
    COMP_SKILL_5(AchievementType.COMP_SKILL, 5),
    COMP_SKILL_6(AchievementType.COMP_SKILL, 6),

    CONSEC_WINS_2(AchievementType.CONSEC_WINS, 2),
    CONSEC_WINS_3(AchievementType.CONSEC_WINS, 3),
    CONSEC_WINS_4(AchievementType.CONSEC_WINS, 4),
    CONSEC_WINS_5(AchievementType.CONSEC_WINS, 5),
    CONSEC_WINS_7(AchievementType.CONSEC_WINS, 7),
    CONSEC_WINS_9(AchievementType.CONSEC_WINS, 9),

    BEST_BEATEN_4(AchievementType.BEST_BEATEN, 4),
    BEST_BEATEN_5(AchievementType.BEST_BEATEN, 5),
    BEST_BEATEN_6(AchievementType.BEST_BEATEN, 6),
    BEST_BEATEN_7(AchievementType.BEST_BEATEN, 7);

    public enum AchievementType {
        STAR,
        SINGLE_PLR,
        COMP_SKILL,
        CONSEC_WINS,
        BEST_BEATEN
    };

    /**
     * Set once by the constructor; no two constants share the same category and level pair, so
     * find has at most one match.
     */
    private AchievementType category;
    private int level;

    Achievement(AchievementType category, int level) {
        this.category = category;
        this.level = level;
    }

    /**
     * Scans the constants in declaration order and returns the first whose category and level both
     * match; any pair not listed gives null, e.g. find(CONSEC_WINS, 6) or any SINGLE_PLR level.
     */
    public static Achievement find(AchievementType cat, int lvl) {
        for (int i = 0; i < Achievement.values().length; i++) {
            Achievement rule = Achievement.values()[i];
            if (rule.category == cat && rule.level == lvl) {
                return rule;
            }
        }
        return null;
    }

    public AchievementType getCategory() {
        return category;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Uses the enum name of the category, e.g. STAR_3 gives user.STAR.3, so renaming a category
     * changes every key this produces.
     */
    public String getFullKey() {
        return "user." + getCategory().name() + "." + getLevel();
    }

    /**
     * The value is inserted unchanged; only COMP_SKILL gets the best-score wording, and every
     * other category shares the generic one.
     */
    public String formatDescription(String value) {
        if (category == AchievementType.COMP_SKILL) {
            return MessageFormat.format("Best Score Achieved: {0}", value);
        } else {
            return MessageFormat.format("Achievement Reached: {0}", value);
        }
    }

    /* String achievement key */
    public String getKey() {
        // Every level here is below 10, so MessageFormat's locale number grouping never inserts
        // separators; e.g. COMP_SKILL_4 gives achieve_comp4.
        if (category == AchievementType.STAR) {
            return MessageFormat.format("achieve_star{0}", level);
        } else if (category == AchievementType.SINGLE_PLR) {
            return MessageFormat.format("achieve_single{0}", level);
        } else if (category == AchievementType.COMP_SKILL) {
            return MessageFormat.format("achieve_comp{0}", level);
        } else if (category == AchievementType.CONSEC_WINS) {
            return MessageFormat.format("achieve_consec{0}", level);
        } else if (category == AchievementType.BEST_BEATEN) {
            return MessageFormat.format("achieve_beaten{0}", level);
        } else {
            return "achieve_unknown";
        }
    }

    /**
     * Returns null for SINGLE_PLR, so anything that shows labels must cope with null; e.g.
     * CONSEC_WINS_5 gives Won 5 consecutive matches.
     */
    public String getLabel() {
        if (category == AchievementType.STAR) {
            return MessageFormat.format("Reached {0} star rating", level);
        } else if (category == AchievementType.COMP_SKILL) {
            return MessageFormat.format("Beaten computer player skill {0}", level);
        } else if (category == AchievementType.CONSEC_WINS) {
            return MessageFormat.format("Won {0} consecutive matches", level);
        } else if (category == AchievementType.BEST_BEATEN) {
            return MessageFormat.format("Beaten a player rated at {0} stars", level);
        } else {
            return null;
        }
    }

}
