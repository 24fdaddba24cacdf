package com.zalvovan;

/**
 * The forum a request is about: the game's official forum or the character's guild forum. type is
 * the forum type the server and the forum contents use (1 official, 2 guild).
 */
public enum ForumCommunityType {
    OFFICIAL(1),
    GUILD(2);

    private final int type;

    ForumCommunityType(int type) {
        this.type = type;
    }

    int getType() {
        return type;
    }
}
