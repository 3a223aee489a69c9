package com.lanrofen.qq.http_api_sdk.entity.vo;

import lombok.Data;

/**
 * A member of a group, with the group that it belongs to.
 */
@Data
public class GroupMember {
    private String group;
    private String qq;
    private String card;
    private boolean admin;
}
