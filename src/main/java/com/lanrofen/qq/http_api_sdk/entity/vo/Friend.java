package com.lanrofen.qq.http_api_sdk.entity.vo;

import lombok.Data;

/**
 * A friend of the robot account.
 */
@Data
public class Friend {
    private String qq;
    private String nick;
}
