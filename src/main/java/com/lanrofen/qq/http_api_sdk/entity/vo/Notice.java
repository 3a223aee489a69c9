package com.lanrofen.qq.http_api_sdk.entity.vo;

import lombok.Data;

/**
 * A notice of a group.
 */
@Data
public class Notice {
    private String title;
    private String content;
}
