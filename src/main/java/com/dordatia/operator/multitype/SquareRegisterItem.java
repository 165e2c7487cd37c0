package com.dordatia.operator.multitype;

/**
 * A register group shown as a square: its id and type, its name as title and the register count
 * as content.
 */
public class SquareRegisterItem {
    private final String id;
    private final String title;
    private final String content;
    private final int groupType;

    public SquareRegisterItem(String id, String title, String content, int groupType) {
        this.id = id;
        this.title = title;
        this.content = content;
        this.groupType = groupType;
    }

    public String getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public int getGroupType() {
        return groupType;
    }
}
