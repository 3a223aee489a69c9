/*
 * Implements the HTTPSDK operations by posting each one as JSON to a relay server instead of
 * talking to the bot directly. The constructor first gets the relay URL and token from
 * getMsgForwardPushToken, which caches them per QQ number in a forwardTemp.json file and asks the
 * forward service again once an entry is over a day old. Each public method then builds a
 * MessageBackCell with a TypeEnum code, and sendData wraps it in a MessageForward envelope through
 * sendMsgForwardPush. The sendDataWith helpers pull a status, string or object out of the reply's
 * data field, and all calls share the url, token and myqq set at construction.
 */
package com.lanrofen.qq.http_api_sdk.impl;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.lanrofen.qq.http_api_sdk.HTTPSDK;
import com.lanrofen.qq.http_api_sdk.entity.MessageBackCell;
import com.lanrofen.qq.http_api_sdk.entity.MessageForward;
import com.lanrofen.qq.http_api_sdk.entity.vo.DisGroup;
import com.lanrofen.qq.http_api_sdk.entity.vo.Friend;
import com.lanrofen.qq.http_api_sdk.entity.vo.Group;
import com.lanrofen.qq.http_api_sdk.entity.vo.GroupMember;
import com.lanrofen.qq.http_api_sdk.entity.vo.Notice;
import com.lanrofen.qq.http_api_sdk.entity.vo.QQRobotInfo;
import com.lanrofen.qq.http_api_sdk.entity.vo.Stranger;
import com.lanrofen.qq.http_api_sdk.enums.TypeEnum;
import com.lanrofen.qq.http_api_sdk.util.CommonUtil;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class HTTPSDKForwardDefault extends HTTPSDK {

    /**
     * QQ number this instance acts for; it becomes the "user-" source and "plugin-" destination of
     * every forwarded message.
     */
    private String myqq = "";
    /**
     * Default target, kept only when the token lookup returns no url.
     */
    private String url = "http://127.0.0.1:2047";
    /**
     * Stays empty when the lookup fails, so later requests go out with an empty token.
     */
    private String token = "";

    private static final MediaType TYPE_JSON = MediaType.parse("application/json; charset=utf-8");

    /**
     * 初始化转发类
     * 1. 通过信鸽申请到远程服务器地址
     */
    public HTTPSDKForwardDefault (String qq, String code) throws IOException {
        // myqq must be set before any send, because sendData builds its src and dst from it.
        this.myqq = qq;
        Map<String, String> result = getMsgForwardPushToken(qq, code);
        // A failed lookup returns an empty map, so both fields keep their defaults rather than
        // becoming null.
        if (null != result.get("url")) {
            this.url = result.get("url");
            this.token = result.get("token");
        }
    }

    /**
     * 获取远程服务器地址
     * 24小时有效
     */
    private static synchronized Map<String, String> getMsgForwardPushToken (String qq, String code) throws IOException {
        // Static and synchronized, so all instances in this JVM take turns reading and rewriting
        // the shared cache file under the class lock.
        Map<String, String> result = new HashMap<>();
        // 类路径根目录, 打包成jar时为工作目录
        URL root = HTTPSDKForwardDefault.class.getClassLoader().getResource("./");
        // Uses the directory that the class loader resolves for "./", or user.dir when that
        // resource is absent, so the cache lands in one fixed place per deployment.
        String path = (null != root ? new File(URI.create(root.toString())).getPath() : System.getProperty("user.dir")) + "/forwardTemp.json";
        // 检查文件
        if (! new File(path).exists()) {
            // Seeds a new file with "{}" so that the parse below always gets a JSON object.
            new File(path).createNewFile();
            FileOutputStream out = new FileOutputStream(path);
            out.write("{}".getBytes());
            out.flush();
            out.close();
        }
        // 获取数据
        File file = new File(path);
        JSONObject jsonObject;
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            // Only the first line is read; this works because every write below stores the object
            // as a single line from toJSONString.
            jsonObject = JSON.parseObject(in.readLine());
        }

        // 判断数据
        if (jsonObject.containsKey(qq) &&
                null != jsonObject.getJSONObject(qq).getLong("time") &&
                jsonObject.getJSONObject(qq).getLong("time") + 24 * 3600 * 1000 >= new Date().getTime() &&
                null != jsonObject.getJSONObject(qq).getString("token")) {
            result.put("url", jsonObject.getJSONObject(qq).getString("url"));
            result.put("token", jsonObject.getJSONObject(qq).getString("token"));
        } else {
            // The caller's code travels in the token slot of the envelope, with message code 3 and
            // the same user-/plugin- addressing that sendData uses.
            String verifyData = sendMsgForwardPush(System.getProperty("forward.url", "http://forward-service.example") + "/api/tool.php?func=get_server_dst",
                    3L, "user-" + qq, "plugin-" + qq, code, "{}");
            JSONObject verifyJson = JSON.parseObject(verifyData);
            JSONObject tokenUrl = new JSONObject();
            // Only status 1 is success; otherwise tokenUrl stays empty and result carries no url,
            // which the constructor treats as "keep defaults".
            if (verifyJson.getInteger("status").equals(1)) {
                String url = "http://" + verifyJson.getJSONObject("data").getString("ip") + ":" + verifyJson.getJSONObject("data").getString("http-port") + "/api/user/request";
                String token = verifyJson.getJSONObject("data").getString("token");
                result.put("token", token);
                result.put("url", url);
                // The fetch time is stored in milliseconds so the freshness check above can
                // compare it with new Date().getTime().
                tokenUrl.put("time", new Date().getTime());
                tokenUrl.put("token", token);
                tokenUrl.put("url", url);
                jsonObject.put(qq, tokenUrl);
            }
            // 写入
            try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                // The file is read again just before writing, so the in-memory object is replaced
                // by the file's current contents and only this QQ's entry changes.
                jsonObject = JSON.parseObject(in.readLine());
            }
            // After a failed request this stores an empty object, which the cache check rejects
            // because its time is null, so the next call asks the service again.
            jsonObject.remove(qq);
            jsonObject.put(qq, tokenUrl);
            DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
            out.write(jsonObject.toJSONString().getBytes());
            out.flush();
            out.close();
        }
        return result;
    }

    /**
     * 发送数据
     * @param url 跳转地址
     * @param code 消息类型
     * @param jsonString 附加数据
     * @return 返回字符串
     */
    private static String sendMsgForwardPush (
            String url, Long code, String src, String dst, String token, String jsonString)
            throws IOException {

        // 封装对象
        MessageForward messageForward = new MessageForward();
        // Both id and time are the current epoch milliseconds, so two envelopes built in the same
        // millisecond share an id.
        messageForward.setId(new Date().getTime());
        messageForward.setCode(code);
        messageForward.setSrc(src);
        messageForward.setDst(dst);
        messageForward.setToken(token);
        messageForward.setData(jsonString);
        messageForward.setTime(new Date().getTime());

        // 发送数据
        OkHttpClient httpClient = new OkHttpClient();
        RequestBody body = RequestBody.create(TYPE_JSON, JSON.toJSONString(messageForward));
        Request request = new Request.Builder().url(url).post(body).build();
        Response response = httpClient.newCall(request).execute();
        // Returns the raw body text with no check of the HTTP status code.
        return response.body().string();
    }

    /**
     * 发送数据
     * @return 响应对象
     */
    private JSONObject sendData (MessageBackCell messageBackCell) {
        // Never returns null: network and parse errors are printed, and a body that parses to null
        // is replaced by an empty object, so callers can chain getJSONObject or getString.
        try {
            String result = sendMsgForwardPush(this.url,
                    3L, "user-" + this.myqq, "plugin-" + this.myqq,
                    this.token, messageBackCell.toString());
            JSONObject json = JSONObject.parseObject(result);
            return null != json ? json : new JSONObject();
        } catch (IOException | JSONException e) {
            e.printStackTrace();
        }
        return new JSONObject();
    }

    /**
     * 发送数组简化类
     */
    private JSONObject sendDataWithObject(MessageBackCell messageBackCell) {
        // Falls back to an empty object when data is missing, so the list parsers below get "{}"
        // instead of null.
        JSONObject data = sendData(messageBackCell).getJSONObject("data");
        return null != data ? data : new JSONObject();
    }

    /**
     * 发送字符串简化类
     */
    private String sendDataWithString(MessageBackCell messageBackCell) {
        // Unlike the object variant, this returns null when the reply has no data field.
        return sendData(messageBackCell).getString("data");
    }

    /**
     * 获取Result状态码
     */
    private int sendDataWithStatus(MessageBackCell messageBackCell) {
        // -1 means no usable status: a failed request, a missing data object, or a Result that is
        // absent or not an integer, since Integer.valueOf throws NumberFormatException for these.
        // A reply of {"data":{"Result":"1"}} gives 1.
        int status = -1;
        try {
            JSONObject data = sendData(messageBackCell).getJSONObject("data");
            if (null != data) {
                status = Integer.valueOf(data.getString("Result"));
            }
        } catch (JSONException | NumberFormatException e) {
            e.printStackTrace();
        }
        return status;
    }


    @Override
    public int sendPrivateMsg(String qq, String msg, Integer... typeArgs) {

        // Optional varargs: the first value sets structureType and the second subType, and both
        // default to 0, so sendPrivateMsg(qq, msg, 2) sends structure 2 with subtype 0.
        int structureType = 0;
        int subType = 0;
        if (null != typeArgs && typeArgs.length > 0) {
            structureType = typeArgs[0];
            if (typeArgs.length > 1) {
                subType = typeArgs[1];
            }
        }

        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.FRIEND.getCode())
                .structureType(structureType).subType(subType).QQ(qq).msg(msg).build());
    }

    @Override
    public int sendGroupMsg(String groupId, String msg, Integer... typeArgs) {
        int structureType = 0;
        int subType = 0;
        if (null != typeArgs && typeArgs.length > 0) {
            structureType = typeArgs[0];
            if (typeArgs.length > 1) {
                subType = typeArgs[1];
            }
        }

        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP.getCode())
                .structureType(structureType).subType(subType).group(groupId).msg(msg).build());
    }

    @Override
    public int sendDiscussMsg(String discuss, String msg, Integer... typeArgs) {
        int structureType = 0;
        int subType = 0;
        if (null != typeArgs && typeArgs.length > 0) {
            structureType = typeArgs[0];
            if (typeArgs.length > 1) {
                subType = typeArgs[1];
            }
        }

        // Discuss groups reuse the group field of the cell; only the DISCUSS type code tells them
        // apart from regular groups.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.DISCUSS.getCode())
                .structureType(structureType).subType(subType).group(discuss).msg(msg).build());
    }

    @Override
    public int sendLike(String qq, int count) {
        // Numeric and boolean arguments travel as strings in msg, here the like count.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.SEND_LIKE.getCode())
                .QQ(qq).msg(String.valueOf(count)).build());
    }

    @Override
    public int sendShake(String qq) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.SEND_SHAKE.getCode())
                .QQ(qq).build());
    }

    @Override
    public int setGroupBan(String groupId, String qq, int time) {
        // The ban time is passed on unchanged as text in msg; the remote side interprets its unit.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_BAN.getCode())
                .group(groupId).QQ(qq).msg(String.valueOf(time)).build());
    }

    @Override
    public int setGroupQuit(String groupId) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_QUIT.getCode())
                .group(groupId).build());
    }

    @Override
    public int setGroupKick(String groupId, String qq, boolean neverIn) {
        // Booleans are encoded as "1" or "0" in msg, the same scheme that setGroupAdmin,
        // handleGroupIn and handleFriendAdd use.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_KICK.getCode())
                .group(groupId).QQ(qq).msg(neverIn ? "1" : "0").build());
    }

    @Override
    public int setGroupCard(String groupId, String qq, String card) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_SET_CARD.getCode())
                .group(groupId).QQ(qq).msg(card).build());
    }

    @Override
    public int setGroupAdmin(String groupId, String qq, boolean become) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_SET_ADMIN.getCode())
                .group(groupId).QQ(qq).msg(become ? "1" : "0").build());
    }

    @Override
    public int handleGroupIn(String groupId, String qq, boolean agree, int type, String msg) {
        // The request type goes in subType and the reply text in data, since msg already carries
        // the agree flag.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_HANDLE_GROUP_IN.getCode())
                .group(groupId).QQ(qq).msg(agree ? "1" : "0").subType(type).data(msg).build());
    }

    @Override
    public int handleFriendAdd(String qq, boolean agree, String msg) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.FRIEND_HANDLE_FRIEND_ADD.getCode())
                .QQ(qq).msg(agree ? "1" : "0").data(msg).build());
    }

    @Override
    public int addGroupNotice(String groupId, String title, String content) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_ADD_NOTICE.getCode())
                .group(groupId).msg(title).data(content).build());
    }

    @Override
    public int addGroupHomework(String groupId, String homeworkName, String title, String content) {
        // Homework name and title share msg, joined by "#": name "Math" and title "Ch1" become
        // "Math#Ch1".
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_ADD_HOMEWORK.getCode())
                .group(groupId).msg(homeworkName+"#"+title).data(content).build());
    }

    @Override
    public int joinGroup(String groupId, String reason) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_JOIN.getCode())
                .group(groupId).msg(reason).build());
    }

    @Override
    public String disGroupCreate(String disName, List<String> qqList) {
        // Members are joined into data by CommonUtil.convertList2String with "#" as separator; the
        // result is the reply's data string, or null if there is none.
        return sendDataWithString(MessageBackCell.builder(TypeEnum.DIS_CREATE.getCode())
                .msg(disName).data(CommonUtil.convertList2String(qqList, "#")).build());
    }

    @Override
    public int disGroupQuit(String disGroupId) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.DIS_QUIT.getCode())
                .group(disGroupId).build());
    }

    @Override
    public int disGroupKick(String disGroupId, List<String> qqList) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.DIS_KICK.getCode())
                .group(disGroupId).data(CommonUtil.convertList2String(qqList, "#")).build());
    }

    @Override
    public int disGroupInvite(String disGroupId, List<String> qqList) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.DIS_INVITE.getCode())
                .group(disGroupId).data(CommonUtil.convertList2String(qqList, "#")).build());
    }

    @Override
    public int groupInvite(String groupId, String qq) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GROUP_INVITE.getCode())
                .group(groupId).QQ(qq).build());
    }

    @Override
    public Stranger getStrangerInfo(String qq) {
        // On failure Stranger is built from an empty object rather than null.
        return new Stranger(sendDataWithObject(MessageBackCell.builder(TypeEnum.GET_STRANGER_INFO.getCode())
                        .QQ(qq).build()));
    }

    @Override
    public String getLoginQQ() {
        return sendDataWithString(MessageBackCell.builder(TypeEnum.GET_LOGIN_QQ.getCode()).build());
    }

    @Override
    public List<Group> getGroupList() {
        JSONObject json = sendDataWithObject(MessageBackCell.builder(TypeEnum.GET_GROUP_LIST.getCode()).build());
        // The data object is turned back into JSON text for the CommonUtil parser, so a failed
        // request hands it "{}".
        return CommonUtil.str2GroupList(json.toJSONString());
    }

    @Override
    public List<Friend> getFriendList(){
        JSONObject json = sendDataWithObject(MessageBackCell.builder(TypeEnum.GET_FRIEND_LIST.getCode()).build());
        return CommonUtil.str2FriendList(json.toJSONString());
    }

    @Override
    public List<GroupMember> getGroupMemberList(String groupId) {
        JSONObject json = sendDataWithObject(MessageBackCell.builder(TypeEnum.GET_GROUP_MEMBER_LIST.getCode()).group(groupId).build());
        // The group id goes to the parser as well as to the request.
        return CommonUtil.str2GroupMemberList(groupId, json.toJSONString());
    }

    @Override
    public List<Notice> getGroupNotice(String groupId) {
        JSONObject json = sendDataWithObject(MessageBackCell.builder(TypeEnum.GET_GROUP_NOTICE.getCode()).group(groupId).build());
        return CommonUtil.str2NoticeList(json.toJSONString());
    }

    @Override
    public int getLikeCount(String qq) {
        // The count comes back through the Result field, so -1 here means the lookup failed, not a
        // real count.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.LIKE_COUNT_GET.getCode()).QQ(qq).build());
    }

    @Override
    public List<DisGroup> getDisGroupList() {
        JSONObject json = sendDataWithObject(MessageBackCell.builder(TypeEnum.GET_DIS_GROUP_LIST.getCode()).build());
        return CommonUtil.str2DisGroupList(json.toJSONString());
    }

    @Override
    public int getQQLevel(String qq) {
        // As with getLikeCount, -1 signals failure rather than a level.
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.GET_QQ_LEVEL.getCode()).QQ(qq).build());
    }

    @Override
    public String getGroupMemberCard(String groupId, String qq) {
        return sendDataWithString(MessageBackCell.builder(TypeEnum.GET_GROUP_MEMBER_CARD.getCode())
                .group(groupId).QQ(qq).build());
    }

    @Override
    public boolean getQQIsOline(String qq) {
        // Only a Result of exactly 1 counts as true; -1 from a failed request reads as offline.
        return 1 == sendDataWithStatus(MessageBackCell.builder(TypeEnum.GET_QQ_ONLINE_STATUS.getCode()).QQ(qq).build());
    }

    @Override
    public boolean getQQIsFriend(String qq) {
        // A failed request reads as not a friend, the same as a negative answer.
        return 1 == sendDataWithStatus(MessageBackCell.builder(TypeEnum.GET_QQ_IS_FRIEND.getCode()).QQ(qq).build());
    }

    @Override
    public QQRobotInfo getQQRobotInfo() {
        // The robot info arrives as the data string and is parsed by CommonUtil, which receives
        // null when data is missing.
        return CommonUtil.str2QQRobotInfo(sendDataWithString(MessageBackCell.builder(TypeEnum.GET_QQ_ROBOT_INFO.getCode()).build()));
    }

    @Override
    public int setInputStatus(String qq) {
        return sendDataWithStatus(MessageBackCell.builder(TypeEnum.SET_INPUT_STATUS.getCode()).QQ(qq).build());
    }
}
