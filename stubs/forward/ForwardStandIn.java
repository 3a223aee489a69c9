/*
 * Stand-in, for tests and tries on this machine, of the hosts that the SDK talks to and that can't be
 * had here: the forward service (get_server_dst), the relay, and the robot plugin in a running QQ client.
 * It serves one account, read from a JSON file (stubs/account.json), on 127.0.0.1, and carries out
 * each action on it in memory. Run: ForwardStandIn [port, default 8090] [account file].
 */
package forward;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.lanrofen.qq.http_api_sdk.enums.TypeEnum;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ForwardStandIn {

    private final JSONObject account;
    private final String token;
    private final HttpServer server;

    public ForwardStandIn(int port, String accountFile) throws IOException {
        account = JSON.parseObject(new String(Files.readAllBytes(Paths.get(accountFile)), StandardCharsets.UTF_8));
        token = UUID.nameUUIDFromBytes((account.getString("qq") + ":" + account.getString("code")).getBytes()).toString();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/api/tool.php", exchange -> handle(exchange, this::serverDst));
        server.createContext("/api/user/request", exchange -> handle(exchange, this::request));
        server.start();
    }

    public static void main(String[] args) throws IOException {
        ForwardStandIn standIn = new ForwardStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 8090,
                args.length > 1 ? args[1] : "stubs/account.json");
        System.out.println("Stand-in of the forward service and relay on 127.0.0.1:" + standIn.getPort());
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange, Function<JSONObject, JSONObject> answer) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        System.out.println(exchange.getRequestURI() + " " + body);
        JSONObject forward = JSON.parseObject(body);
        forward.put("query", exchange.getRequestURI().getQuery());
        byte[] reply = answer.apply(forward).toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, reply.length);
        exchange.getResponseBody().write(reply);
        exchange.close();
    }

    private JSONObject serverDst(JSONObject forward) {
        if (!"func=get_server_dst".equals(forward.getString("query"))
                || !account.getString("code").equals(forward.getString("token"))
                || !("user-" + account.getString("qq")).equals(forward.getString("src"))) {
            return new JSONObject().fluentPut("status", 0);
        }
        return new JSONObject().fluentPut("status", 1).fluentPut("data", new JSONObject().fluentPut("ip", "127.0.0.1")
                .fluentPut("http-port", String.valueOf(getPort())).fluentPut("token", token));
    }

    private JSONObject request(JSONObject forward) {
        if (!token.equals(forward.getString("token"))) {
            return new JSONObject().fluentPut("status", 0);
        }
        Object result = act(JSON.parseObject(forward.getString("data")));
        return new JSONObject().fluentPut("data",
                result instanceof Integer ? new JSONObject().fluentPut("Result", String.valueOf(result)) : result);
    }

    /**
     * Carries out one MessageBackCell: an int answers as {"Result": "n"}, below 0 for a target the account doesn't hold.
     */
    private Object act(JSONObject cell) {
        String me = account.getString("qq");
        String qq = cell.getString("QQ");
        String msg = cell.getString("msg");
        List<String> qqs = cell.containsKey("data") ? Arrays.asList(cell.getString("data").split("#")) : List.of();
        JSONObject users = account.getJSONObject("users");
        JSONObject user = users.getJSONObject(qq);
        JSONArray friends = account.getJSONArray("friends");
        JSONObject groups = account.getJSONObject("groups");
        JSONObject anyGroup = groups.getJSONObject(cell.getString("group"));
        JSONObject members = anyGroup == null ? null : anyGroup.getJSONObject("members");
        // the group and its members only when the robot is in it
        JSONObject group = members != null && members.containsKey(me) ? anyGroup : null;
        JSONObject myMembers = group == null ? null : members;
        JSONObject member = myMembers == null ? null : myMembers.getJSONObject(qq);
        JSONObject discussGroups = account.getJSONObject("discussGroups");
        JSONObject discuss = discussGroups.getJSONObject(cell.getString("group"));
        JSONArray discussMembers = discuss == null || !discuss.getJSONArray("members").contains(me)
                ? null : discuss.getJSONArray("members");

        TypeEnum type = Arrays.stream(TypeEnum.values()).filter(t -> t.getCode() == cell.getIntValue("type")).findFirst().get();
        return switch (type) {
            case FRIEND, SEND_SHAKE, SET_INPUT_STATUS -> result(friends.contains(qq));
            case GROUP, GROUP_ADD_HOMEWORK -> result(group != null);
            case DISCUSS -> result(discussMembers != null);
            case SEND_LIKE -> user == null ? -1 : set(user, "likes", user.getIntValue("likes") + Integer.parseInt(msg));
            case FRIEND_HANDLE_FRIEND_ADD -> {
                Object from = account.getJSONObject("friendRequests").remove(qq);
                if (from != null && "1".equals(msg)) {
                    friends.add(from);
                }
                yield result(from != null);
            }
            case GROUP_BAN -> result(member != null);
            case GROUP_QUIT -> result(group != null && members.remove(me) != null);
            case GROUP_KICK -> result(member != null && members.remove(qq) != null);
            case GROUP_SET_CARD -> set(member, "card", msg);
            case GROUP_SET_ADMIN -> set(member, "admin", "1".equals(msg));
            case GROUP_HANDLE_GROUP_IN -> "1".equals(msg) ? join(myMembers, qq) : result(group != null);
            case GROUP_INVITE -> user == null ? -1 : join(myMembers, qq);
            case GROUP_JOIN -> join(members, me);
            case GROUP_ADD_NOTICE -> group == null ? -1 : result(group.getJSONArray("notices")
                    .add(new JSONObject().fluentPut("title", msg).fluentPut("content", cell.getString("data"))));
            case DIS_CREATE -> {
                String id = String.valueOf(40001 + discussGroups.size());
                JSONArray list = new JSONArray();
                list.add(me);
                list.addAll(qqs);
                discussGroups.put(id, new JSONObject().fluentPut("id", id).fluentPut("name", msg).fluentPut("members", list));
                yield id;
            }
            case DIS_QUIT -> result(discussMembers != null && discussMembers.remove(me));
            case DIS_KICK -> result(discussMembers != null && discussMembers.removeAll(qqs));
            case DIS_INVITE -> {
                if (discussMembers == null) {
                    yield -1;
                }
                discussMembers.removeAll(qqs);
                yield result(discussMembers.addAll(qqs));
            }
            case GET_LOGIN_QQ -> me;
            case GET_QQ_ROBOT_INFO -> users.getJSONObject(me);
            case GET_STRANGER_INFO -> user == null ? -1 : user;
            case GET_QQ_LEVEL -> user == null ? -1 : user.getIntValue("level");
            case LIKE_COUNT_GET -> user == null ? -1 : user.getIntValue("likes");
            case GET_QQ_ONLINE_STATUS -> user == null ? -1 : user.getBooleanValue("online") ? 1 : 0;
            case GET_QQ_IS_FRIEND -> friends.contains(qq) ? 1 : 0;
            case GET_GROUP_LIST -> list(groups.values().stream()
                    .filter(g -> ((JSONObject) g).getJSONObject("members").containsKey(me)));
            case GET_FRIEND_LIST -> list(friends.stream().map(users::get));
            case GET_GROUP_MEMBER_LIST -> list(myMembers == null ? Stream.empty() : myMembers.values().stream());
            case GET_GROUP_MEMBER_CARD -> member == null ? null : member.getString("card");
            case GET_GROUP_NOTICE -> list(group == null ? Stream.empty() : group.getJSONArray("notices").stream());
            case GET_DIS_GROUP_LIST -> list(discussGroups.values().stream()
                    .filter(d -> ((JSONObject) d).getJSONArray("members").contains(me)));
        };
    }

    private static int result(boolean done) {
        return done ? 1 : -1;
    }

    private static int set(JSONObject target, String key, Object value) {
        if (target == null) {
            return -1;
        }
        target.put(key, value);
        return 1;
    }

    private static int join(JSONObject members, String qq) {
        return members == null ? -1 : set(members, qq, members.getOrDefault(qq, new JSONObject().fluentPut("qq", qq).fluentPut("card", "")));
    }

    private static JSONObject list(Stream<?> items) {
        return new JSONObject().fluentPut("list", items.collect(Collectors.toList()));
    }
}
