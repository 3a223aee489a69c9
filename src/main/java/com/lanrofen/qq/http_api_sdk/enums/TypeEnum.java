package com.lanrofen.qq.http_api_sdk.enums;

import lombok.AllArgsConstructor;
import lombok.Getter;

/**
 * The actions that a MessageBackCell asks the robot plugin for, each by its own code.
 */
@Getter
@AllArgsConstructor
public enum TypeEnum {
    FRIEND(1),
    GROUP(2),
    DISCUSS(3),
    SEND_LIKE(10),
    SEND_SHAKE(11),
    SET_INPUT_STATUS(12),
    FRIEND_HANDLE_FRIEND_ADD(13),
    GROUP_BAN(20),
    GROUP_QUIT(21),
    GROUP_KICK(22),
    GROUP_SET_CARD(23),
    GROUP_SET_ADMIN(24),
    GROUP_HANDLE_GROUP_IN(25),
    GROUP_JOIN(26),
    GROUP_INVITE(27),
    GROUP_ADD_NOTICE(28),
    GROUP_ADD_HOMEWORK(29),
    DIS_CREATE(30),
    DIS_QUIT(31),
    DIS_KICK(32),
    DIS_INVITE(33),
    GET_LOGIN_QQ(40),
    GET_QQ_ROBOT_INFO(41),
    GET_STRANGER_INFO(42),
    GET_QQ_LEVEL(43),
    LIKE_COUNT_GET(44),
    GET_QQ_ONLINE_STATUS(45),
    GET_QQ_IS_FRIEND(46),
    GET_GROUP_LIST(50),
    GET_FRIEND_LIST(51),
    GET_GROUP_MEMBER_LIST(52),
    GET_GROUP_MEMBER_CARD(53),
    GET_GROUP_NOTICE(54),
    GET_DIS_GROUP_LIST(55);

    private final int code;
}
