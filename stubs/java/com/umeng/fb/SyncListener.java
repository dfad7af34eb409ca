package com.umeng.fb;

import com.umeng.fb.model.Reply;

import java.util.List;

/**
 * Stand-in for the Umeng feedback SDK, which no registry serves: told on the main thread what a
 * Conversation.sync sent and received.
 */
public interface SyncListener {
    void onSendUserReply(List<Reply> replyList);

    void onReceiveDevReply(List<Reply> replyList);
}
