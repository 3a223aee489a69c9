package com.lanrofen.qq.http_api_sdk.entity.vo;

import java.util.List;

import lombok.Data;

/**
 * A discussion group that the robot account is in.
 */
@Data
public class DisGroup {
    private String id;
    private String name;
    private List<String> members;
}
