package com.lanrofen.qq.http_api_sdk.entity;

import lombok.Data;

/**
 * The envelope posted to the forward service and the relay; data carries the payload as a JSON string.
 */
@Data
public class MessageForward {
    private Long id;
    private Long code;
    private String src;
    private String dst;
    private String token;
    private String data;
    private Long time;
}
