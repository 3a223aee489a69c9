/*
 * Declares the operations a client offers for acting on a QQ account and reading its data. The
 * actions cover sending messages to friends, groups and discussions, moderating groups, answering
 * join and friend requests, managing discussion groups, and reading account, friend, group and
 * member details. The interface holds no state, so implementations supply every behaviour. All
 * identifiers are passed as Strings, and action results come back as plain ints whose meaning each
 * implementation defines.
 */
package com.lanrofen.qq.http_api_sdk;

import com.lanrofen.qq.http_api_sdk.entity.vo.DisGroup;
import com.lanrofen.qq.http_api_sdk.entity.vo.Friend;
import com.lanrofen.qq.http_api_sdk.entity.vo.Group;
import com.lanrofen.qq.http_api_sdk.entity.vo.GroupMember;
import com.lanrofen.qq.http_api_sdk.entity.vo.Notice;
import com.lanrofen.qq.http_api_sdk.entity.vo.QQRobotInfo;
import com.lanrofen.qq.http_api_sdk.entity.vo.Stranger;

import java.util.List;

public interface HTTPSDKPush {

    /**
     * Here and in sendGroupMsg and sendDiscussMsg, typeArgs is varargs, so callers may leave it out.
     * Implementations then receive an empty array, or null if a caller passes null explicitly, and
     * must handle both.
     */
    int sendPrivateMsg(String qq, String msg, Integer... typeArgs);

    int sendGroupMsg(String group, String msg, Integer... typeArgs);

    int sendDiscussMsg(String discuss, String msg, Integer... typeArgs);

    int sendLike(String qq, int times);

    int sendShake(String qq);

    /**
     * The time value has no unit or range fixed here, so callers and implementations must agree on
     * its meaning and on what zero or negative values do.
     */
    int setGroupBan(String group, String qq, int time);

    int setGroupQuit(String group);

    int setGroupKick(String group, String qq, boolean neverIn);

    int setGroupCard(String group, String qq, String newCard);

    int setGroupAdmin(String group, String qq, boolean set);

    int handleGroupIn(String group, String qq, boolean agree, int type, String reason);

    /**
     * Unlike handleGroupIn, this handler identifies the request by a flag rather than by group and
     * QQ number.
     */
    int handleFriendAdd(String flag, boolean agree, String remark);

    int addGroupNotice(String group, String title, String content);

    int addGroupHomework(String group, String homeworkName, String title, String content);

    int joinGroup(String group, String reason);

    /**
     * This is the only action method that returns a String rather than an int; qqs may be empty or
     * hold duplicates, and nothing here defines how either case is treated.
     */
    String disGroupCreate(String name, List<String> qqs);

    int disGroupQuit(String disGroupId);

    int disGroupKick(String disGroupId, List<String> qqs);

    int disGroupInvite(String disGroupId, List<String> qqs);

    int groupInvite(String group, String qq);

    Stranger getStrangerInfo(String qq);

    String getLoginQQ();

    List<Group> getGroupList();

    List<Friend> getFriendList();

    List<GroupMember> getGroupMemberList(String group);

    List<Notice> getGroupNotice(String group);

    int getLikeCount(String qq);

    List<DisGroup> getDisGroupList();

    int getQQLevel(String qq);

    String getGroupMemberCard(String group, String qq);

    boolean getQQIsOline(String qq);

    boolean getQQIsFriend(String qq);

    QQRobotInfo getQQRobotInfo();

    int setInputStatus(String qq);
}
