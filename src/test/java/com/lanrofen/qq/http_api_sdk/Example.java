package com.lanrofen.qq.http_api_sdk;

import com.lanrofen.qq.http_api_sdk.entity.vo.Friend;
import com.lanrofen.qq.http_api_sdk.impl.HTTPSDKForwardDefault;

import java.io.IOException;
import java.util.List;

/**
 * What a caller writes: connect with the qq and code given as arguments, list the account, send a message.
 */
public class Example {

    public static void main(String[] args) throws IOException {
        HTTPSDKPush sdk = new HTTPSDKForwardDefault(args[0], args[1]);
        System.out.println("Login qq: " + sdk.getLoginQQ());
        List<Friend> friends = sdk.getFriendList();
        System.out.println("Friends: " + friends);
        System.out.println("Groups: " + sdk.getGroupList());
        System.out.println("Message to " + friends.get(0).getQq() + ": Result " + sdk.sendPrivateMsg(friends.get(0).getQq(), "Hello from the SDK"));
    }
}
