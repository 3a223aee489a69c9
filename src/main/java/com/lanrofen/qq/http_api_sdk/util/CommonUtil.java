package com.lanrofen.qq.http_api_sdk.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.lanrofen.qq.http_api_sdk.entity.vo.DisGroup;
import com.lanrofen.qq.http_api_sdk.entity.vo.Friend;
import com.lanrofen.qq.http_api_sdk.entity.vo.Group;
import com.lanrofen.qq.http_api_sdk.entity.vo.GroupMember;
import com.lanrofen.qq.http_api_sdk.entity.vo.Notice;
import com.lanrofen.qq.http_api_sdk.entity.vo.QQRobotInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Turns the SDK's arguments into the strings the relay takes, and the relay's replies into objects.
 * A reply's list sits in its data object under "list"; a reply without one gives an empty list.
 */
public class CommonUtil {

    public static String convertList2String(List<String> list, String separator) {
        return String.join(separator, list);
    }

    public static List<Group> str2GroupList(String json) {
        return str2List(json, Group.class);
    }

    public static List<Friend> str2FriendList(String json) {
        return str2List(json, Friend.class);
    }

    public static List<GroupMember> str2GroupMemberList(String groupId, String json) {
        List<GroupMember> members = str2List(json, GroupMember.class);
        members.forEach(member -> member.setGroup(groupId));
        return members;
    }

    public static List<Notice> str2NoticeList(String json) {
        return str2List(json, Notice.class);
    }

    public static List<DisGroup> str2DisGroupList(String json) {
        return str2List(json, DisGroup.class);
    }

    public static QQRobotInfo str2QQRobotInfo(String json) {
        return JSON.parseObject(json, QQRobotInfo.class);
    }

    private static <T> List<T> str2List(String json, Class<T> clazz) {
        JSONArray list = JSON.parseObject(json).getJSONArray("list");
        return null != list ? list.toJavaList(clazz) : new ArrayList<>();
    }
}
