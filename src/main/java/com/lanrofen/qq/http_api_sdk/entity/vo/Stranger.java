package com.lanrofen.qq.http_api_sdk.entity.vo;

import com.alibaba.fastjson.JSONObject;
import lombok.Data;

/**
 * Any QQ account, as getStrangerInfo finds it.
 */
@Data
public class Stranger {
    private String qq;
    private String nick;

    public Stranger(JSONObject json) {
        this.qq = json.getString("qq");
        this.nick = json.getString("nick");
    }
}
