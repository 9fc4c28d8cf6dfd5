/*
 * Holds a "groups" JSON:API resource behind read-only getters: title, token, alternative_title and
 * avatar_210. Only the last two carry @SerialName mappings.
 */
package com.privelia.android.model.jsonapi;

import com.lantaren.jsonapi.Annotations.SerialName;
import com.lantaren.jsonapi.Annotations.Type;
import com.lantaren.jsonapi.Models.Resource;

@Type("groups")
public class Group extends Resource {
    private String title;
    @SerialName("alternative_title")
    private String alternativeTitle;
    private String token;
    @SerialName("avatar_210")
    private String avatar210;

    public String getTitle() {
        return title;
    }

    public String getToken() {
        return token;
    }

    public String getAlternativeTitle() {
        return alternativeTitle;
    }

    public String getAvatar210() {
        return avatar210;
    }
}
