package com.lanrofen.qq.http_api_sdk.entity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import lombok.Builder;
import lombok.Data;

/**
 * One action for the robot plugin: type is a TypeEnum code, the other fields its arguments.
 */
@Data
@Builder(builderMethodName = "typeBuilder")
public class MessageBackCell {
    private int type;
    private int structureType;
    private int subType;
    @JSONField(name = "QQ")
    private String QQ;
    private String group;
    private String msg;
    private String data;

    public static MessageBackCellBuilder builder(int type) {
        return typeBuilder().type(type);
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
