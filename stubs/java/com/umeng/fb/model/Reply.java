package com.umeng.fb.model;

/**
 * Stand-in for the Umeng feedback SDK, which no registry serves: one message of a conversation.
 */
public class Reply {
    static final String TYPE_DEV_REPLY = "dev_reply";
    static final String TYPE_USER_REPLY = "user_reply";

    /** TYPE_DEV_REPLY from the developer, TYPE_USER_REPLY from the user. */
    public String type;
    public String content;

    /** For a user reply: whether the stub server has it. */
    boolean sent;

    Reply(String type, String content, boolean sent) {
        this.type = type;
        this.content = content;
        this.sent = sent;
    }
}
