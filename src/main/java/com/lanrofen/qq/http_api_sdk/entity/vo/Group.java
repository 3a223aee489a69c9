package com.lanrofen.qq.http_api_sdk.entity.vo;

import lombok.Data;

/**
 * A group that the robot account is in.
 */
@Data
public class Group {
    private String id;
    private String name;
}
