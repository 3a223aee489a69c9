package com.lanrofen.qq.http_api_sdk.entity.vo;

import lombok.Data;

/**
 * The robot account itself.
 */
@Data
public class QQRobotInfo {
    private String qq;
    private String nick;
}
