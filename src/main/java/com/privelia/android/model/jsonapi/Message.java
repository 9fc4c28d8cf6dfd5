/*
 * Holds the text value of a "latest_messages" resource, the type of Chatroom's latestMessage.
 */
package com.privelia.android.model.jsonapi;

import com.lantaren.jsonapi.Annotations.Type;
import com.lantaren.jsonapi.Models.Resource;

@Type("latest_messages")
public class Message extends Resource {

    private String value;

    public String getValue() {
        return value;
    }

}
